/*
 * Hosts `ParamsFragment` in a bare activity and checks that its mode card opens `SettingsActivity`
 * for the current mode, first asking for the settings password when one is set. It also checks
 * that the change-mode broadcast updates the values and icons shown on the page.
 */
package com.app.rtt.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.app.rtt.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The parameters page opens the settings of the current mode, behind the settings password. */
@RunWith(RobolectricTestRunner.class)
public class ParamsFragmentSettingsTest {

    private final SharedPreferences prefs = App_Application.getInstance().getSettings();
    private AppCompatActivity activity;
    private View modeCard;

    private void openParamsPage() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ParamsFragment page = new ParamsFragment();
        // `commitNow` attaches the fragment at once, so `requireView` below has a view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The adaptive card is the one that opens the mode settings.
        modeCard = page.requireView().findViewById(R.id.adaptive_card);
    }

    private Intent clickAndAnswer(String password) {
        modeCard.performClick();
        // The password prompt is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ParamsPage.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the answer opened nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpenBehindThePassword() {
        // Collection type "1" with eco mode off should open the continuous-mode settings.
        prefs.edit().putString("pref_sbor_type", "1").putBoolean("econom_mode", false).putString("pref_passwd", "s3cret").commit();
        openParamsPage();

        // A wrong password opens nothing.
        assertNull(clickAndAnswer("wrong"));
        Intent opened = clickAndAnswer("s3cret");
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SettingsActivity.MODE_CONTINUOUS, opened.getIntExtra("mode", 0));
    }

    @Test
    public void withoutPasswordSettingsOpenDirectly() {
        // With an empty password no dialog appears and the click opens settings at once.
        prefs.edit().putBoolean("econom_mode", true).putString("pref_passwd", "").commit();
        openParamsPage();

        modeCard.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Eco mode on selects `MODE_ECO`.
        assertEquals(SettingsActivity.MODE_ECO, opened.getIntExtra("mode", 0));
    }

    @Test
    public void theTrackerModeBroadcastShowsTheModeOnBothCards() {
        prefs.edit().putString("pref_sbor_type", "0").putBoolean("econom_mode", false).putBoolean("custom_send_all", false).commit();
        openParamsPage();
        // The broadcast's adaptive JSON (nameId 2, time 30) should put "30" on the send card and
        // the car icon on the adaptive card.
        activity.sendBroadcast(new Intent("com.app.rtt.changemode").putExtra("mode", ParamsFragment.MODE_CONTINUE)
                .putExtra("adaptive_mode", "{\"nameId\":2,\"time\":30}"));
        shadowOf(Looper.getMainLooper()).idle();

        // Searches from the root view so that views on both cards are found.
        View page = modeCard.getRootView();
        assertEquals("30", ((TextView) page.findViewById(R.id.send_value_text)).getText().toString());
        assertEquals(R.drawable.ic_car, shadowOf(((ImageView) page.findViewById(R.id.adaptive1_icon)).getDrawable()).getCreatedFromResId());
    }
}

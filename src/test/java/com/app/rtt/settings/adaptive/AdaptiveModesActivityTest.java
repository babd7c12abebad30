/*
 * Drives AdaptiveModesActivity through its list and its add and edit dialogs, checking the rows
 * left in the adaptive DAO, and checks that the main activity's parameters page shows the edited
 * time once the modes screen returns. openModes keeps the first ListView in the window, add clicks
 * the last Button, and apply fills the latest dialog. Views are found by type and position through
 * ParamsPage.views, so the layout order matters: the first Spinner is the kind and the fourth
 * EditText is the time.
 */
package com.app.rtt.settings.adaptive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.app.rtt.fragments.ParamsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveModesActivityTest {

    /**
     * The app's own DAO, used to check what each dialog stored.
     */
    private final AdaptiveDao dao = App_Application.getInstance().getAdaptiveDatabase().adaptiveDao();
    private ListView list;

    private AdaptiveModesActivity openModes(Intent intent) {
        AdaptiveModesActivity modes = Robolectric.buildActivity(AdaptiveModesActivity.class, intent).setup().get();
        list = ParamsPage.views(modes.getWindow().getDecorView(), ListView.class).get(0);
        return modes;
    }

    private void add(AdaptiveModesActivity modes) {
        List<Button> buttons = ParamsPage.views(modes.getWindow().getDecorView(), Button.class);
        // The last Button in the window is taken to be the add button.
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Fills the open mode dialog (kind, then time in seconds) and applies it. */
    private static void apply(int kind, String time) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ParamsPage.views(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(kind);
        // The fourth EditText in the dialog is the time in seconds.
        ParamsPage.views(dialog.getWindow().getDecorView(), EditText.class).get(3).setText(time);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addEditDeleteChangeTheModesAndTheParametersPageReloadsThem() throws Exception {
        App_Application.getInstance().getSettings().edit().putString("pref_sbor_type", "0").commit();   // adaptive collection
        Activity_RealTimeTracker main = ParamsPage.open();
        // Clicking the card returns the started intent, which must target the modes screen and is
        // reused to open it.
        Intent intent = ParamsPage.click(main, R.id.adaptive_card);
        assertEquals(AdaptiveModesActivity.class.getName(), intent.getComponent().getClassName());
        AdaptiveModesActivity modes = openModes(intent);
        add(modes);
        // Kind 2 with 30 s must give the first row nameId 2 and time 30.
        apply(2, "30");
        AdaptiveMode car = dao.getAll().get(0);
        assertEquals(2, car.getNameId());
        assertEquals(30, car.getTime());

        // Clicking a row opens the same dialog for editing, and saving keeps the row's id while
        // changing its time to 45.
        shadowOf(list).performItemClick(0);
        apply(2, "45");
        assertEquals(45, dao.getById(car.getId()).getTime());
        // Returning RESULT_OK to the main activity for the captured intent is what makes the page
        // reload the modes.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        TextView saveTime = main.findViewById(R.id.save_value_text);
        // Polls up to 200 times for the reloaded time to appear.
        for (int i = 0; i < 200 && !saveTime.getText().toString().equals("45"); i++) {
            Thread.sleep(10);   // the page loads the modes on the app's executor
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("45", saveTime.getText().toString());

        // The long click is given the row's id, and confirming the dialog that follows must delete
        // the only row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, car.getId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dao.count());
    }

    @Test
    public void aSecondModeOfOneKindOrAValueNotANumberIsRefused() {
        AdaptiveModesActivity modes = openModes(new Intent());
        add(modes);
        apply(0, "20");
        add(modes);
        apply(0, "25");    // a second walk mode
        add(modes);
        // A time of "x" is refused, and so is an empty time when editing the first row, which
        // keeps its 20.
        apply(1, "x");
        shadowOf(list).performItemClick(0);
        apply(0, "");
        assertEquals(1, dao.count());
        assertEquals(20, dao.getAll().get(0).getTime());
    }
}

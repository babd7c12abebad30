/*
 * Exercises the settings screens under Robolectric: values entered on the continuous and eco pages
 * must be what the tracker's config readers return, SMS control must follow the outcome of the
 * permission flow, an account reply must still be stored after its page is destroyed, and the
 * regional screen must update language, region, domain and a connection check. open builds
 * SettingsActivity with a mode extra and keeps its controller in a field, and page returns the
 * fragment in the content container after idling the looper. Each helper after open reads that
 * field, so open must run before page or any navigation.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.config.ContinousMode;
import com.app.rtt.settings.config.EcoMode;
import com.android.internal.telephony.ISms;
import com.lib.locales.RegionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;

import stubs.WebServer;

/** The settings screens: the mode pages, SMS control with its permissions, language and region. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();
    /**
     * Controller of the most recently opened settings activity, replaced by every open call and
     * read by page, switchSmsControlOn and several tests.
     */
    private ActivityController<SettingsActivity> settings;

    /**
     * The mode extra picks the first page shown; the tests pass 0 for the root page or one of the
     * SettingsActivity MODE_ constants.
     */
    private PreferenceFragmentCompat open(int mode) {
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("mode", mode)).setup();
        return page();
    }

    private PreferenceFragmentCompat page() {
        // Idling first makes a preceding click's fragment transaction commit, so the returned
        // fragment is the page just navigated to.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void modePagesChangeWhatTheTrackerUses() {
        PreferenceFragmentCompat continuous = open(SettingsActivity.MODE_CONTINUOUS);
        ((EditTextPreference) continuous.findPreference("send_interval_custom")).setText("45");
        ((ListPreference) continuous.findPreference("custom_sbor_type")).setValue("0");
        // With econom_mode off, GetSendTime returns the continuous interval: 45 from the page
        // rather than the "10" passed in.
        prefs.edit().putBoolean("econom_mode", false).commit();
        assertEquals(45, Commons.GetSendTime(app, prefs, "10"));
        // ContinousMode reads back the "0" chosen on the continuous page as provider type 0.
        assertEquals(0, new ContinousMode(app).getProviderType());

        PreferenceFragmentCompat eco = open(SettingsActivity.MODE_ECO);
        ((EditTextPreference) eco.findPreference("send_interval_econom")).setText("600");
        ((ListPreference) eco.findPreference("econom_sbor_type")).setValue("10");
        // With econom_mode on, the same call returns the eco interval, 600 rather than "310", and
        // EcoMode reads sbor type 10.
        prefs.edit().putBoolean("econom_mode", true).commit();
        assertEquals(600, Commons.GetSendTime(app, prefs, "310"));
        assertEquals(10, new EcoMode(app).getSborType());
    }

    @Test
    public void pageIsShownAgainAfterRecreation() {
        open(SettingsActivity.MODE_ECO);
        // recreate tears the activity down and builds it again; the eco fragment, not the root
        // page, must be the one restored and visible.
        settings.recreate();
        PreferenceFragmentCompat eco = page();
        assertTrue(eco instanceof SettingsActivity.EcoModeFragment);
        assertTrue(eco.requireView().isShown());
    }

    /** Switches SMS control on from the root page and answers the permission request. */
    private CheckBoxPreference switchSmsControlOn(boolean grant) {
        // The remote_sms click moves to the SMS page, which page() then returns.
        open(0).findPreference("remote_sms").performClick();
        CheckBoxPreference smsControl = page().findPreference("pref_enable_sms");
        // Checking the box must show it checked at once and also launch PermissionActivity, whose
        // intent is read next.
        smsControl.performClick();
        assertTrue(smsControl.isChecked());

        Intent request = shadowOf(settings.get()).getNextStartedActivity();
        // The captured intent is replayed into a real PermissionActivity so the permissions it
        // asks for can be read from its shadow.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Every asked permission gets the same answer; on grant the app's shadow also holds it, so
        // later permission checks by the code agree with the result.
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) shadowOf(app).grantPermissions(asked[i]);
        }
        // Answering must make PermissionActivity finish by itself; its result code is then handed
        // back to the settings activity as the result of the captured request.
        asking.onRequestPermissionsResult(1, asked, results);
        assertTrue(asking.isFinishing());
        shadowOf(settings.get()).receiveResult(request, shadowOf(asking).getResultCode(), null);
        // Idling lets the page react to that result before the caller reads the checkbox.
        shadowOf(Looper.getMainLooper()).idle();
        return smsControl;
    }

    @Test
    public void smsControlStaysOnWhenPermissionsAreGranted() {
        assertTrue(switchSmsControlOn(true).isChecked());
        assertTrue(prefs.getBoolean("pref_enable_sms", false));
    }

    @Test
    public void smsControlSwitchesOffWhenPermissionsAreDenied() {
        // On denial both the checkbox and the stored preference go back to off.
        assertFalse(switchSmsControlOn(false).isChecked());
        assertFalse(prefs.getBoolean("pref_enable_sms", true));
    }

    @Test
    public void smsControlSwitchedOffAsksForNothingAndSmsNeedsOnlySendPermission() {
        // Starting from on, switching off must store false and start no activity, so no permission
        // is asked for.
        prefs.edit().putBoolean("pref_enable_sms", true).commit();
        open(0).findPreference("remote_sms").performClick();
        page().findPreference("pref_enable_sms").performClick();
        assertFalse(prefs.getBoolean("pref_enable_sms", true));
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // Registers a stub SMS binder under the isms name so SmsManager.getDefault has a service
        // to reach.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // the phone's SMS service
            @Override public IBinder asBinder() { return new Binder(); }
        });
        // Only SEND_SMS is granted; the send being recorded shows sending needs no other
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        SmsHelper.smsSendMessage(app, "+15550001", "SOS");
        assertEquals("+15550001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void accountReplyAfterLeavingTheRemotePageIsStillApplied() throws Exception {
        // Both web-server keys point at a local port where no stub is started, and a reply with
        // result 1000 and tarfree 3 is stored under last_req_ plus the login; the test expects
        // tarif_type 1 and server control to appear all the same.
        prefs.edit().putString("web_server_com", "http://localhost:1").putString("web_server_ru", "http://localhost:1")
                .putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "right")
                .putString("last_req_anna", "{\"result\":\"1000\",\"tarfree\":\"3\"}").commit();
        open(0).findPreference("remote_server").performClick();
        page().onActivityResult(1000, Activity.RESULT_OK, null);   // back from the login form
        // The activity is destroyed before the account reply is handled, which is the case under
        // test.
        settings.pause().stop().destroy();
        // Polls up to 200 times at 50 ms for the value written in the background.
        for (int i = 0; i < 200 && prefs.getInt("tarif_type", 0) != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, prefs.getInt("tarif_type", 0));
        assertTrue(prefs.getBoolean("pref_server_control", false));
    }

    @Test
    public void backAfterALanguageChangeLeavesWithoutAWarning() {
        // Language "1" and the Europe region are stored first so the change and the kept region
        // can both be seen.
        prefs.edit().putString("pref_language", "1").putString("pref_region", RegionUtils.EUROPE).commit();
        ActivityController<RegionalSettingsActivity> regional = Robolectric.buildActivity(RegionalSettingsActivity.class).setup();
        ((Spinner) regional.get().findViewById(R.id.lang_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        regional.get().onBackPressed();
        // Leaving after the change must show no dialog and finish the screen, with the region left
        // as stored.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(regional.get().isFinishing());
        assertEquals(RegionUtils.EUROPE, prefs.getString("pref_region", ""));
    }

    /**
     * Clicks the check and waits while the button stays disabled, up to 200 rounds of 50 ms; the
     * wait relies on the click disabling the button until the check ends, then the result text is
     * returned.
     */
    private static String checkConnection(RegionalSettingsActivity screen) throws InterruptedException {
        screen.findViewById(R.id.button_check_connection).performClick();
        for (int i = 0; i < 200 && !screen.findViewById(R.id.button_check_connection).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ((TextView) screen.findViewById(R.id.connection_result_text)).getText().toString();
    }

    @Test
    public void languageAndRegionChangedAndConnectionChecked() throws Exception {
        WebServer server = new WebServer(0);
        server.start();
        // Only web_server_ru points at the stub, and the domain starts as ".com", so the check
        // reaches the stub only once the region switch has taken effect.
        prefs.edit().putString("web_server_ru", "http://localhost:" + server.getPort())
                .putString("pref_language", "1").putString("pref_region", RegionUtils.EUROPE).putString("pref_domain", ".com").commit();
        open(0).findPreference("regional_settings").performClick();
        // The regional screen is built from the intent the root page started, as it would open in
        // the app.
        ActivityController<RegionalSettingsActivity> regional =
                Robolectric.buildActivity(RegionalSettingsActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();

        ((Spinner) regional.get().findViewById(R.id.lang_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", prefs.getString("pref_language", ""));

        RegionalSettingsActivity screen = regional.get();
        String[] regions = screen.getResources().getStringArray(R.array.regions_values);
        ((Spinner) screen.findViewById(R.id.region_spinner)).setSelection(Arrays.asList(regions).indexOf(RegionUtils.RUSSIA));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RegionUtils.RUSSIA, prefs.getString("pref_region", ""));
        // Picking Russia also rewrites the domain from ".com" to ".ru".
        assertEquals(".ru", prefs.getString("pref_domain", ""));

        // The same check must succeed while the stub runs and fail once it is stopped.
        assertEquals(screen.getString(R.string.lang_region_check_connection_ok), checkConnection(screen));
        server.stop();
        assertEquals(screen.getString(R.string.lang_region_check_connection_fail), checkConnection(screen));
    }
}

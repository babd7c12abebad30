/*
 * Robolectric tests that open FirstRunActivity with a flag choosing its screen and drive it only
 * through its buttons. They check step titles, the system screens each step opens, the settings
 * stored, and the result returned. The five-step settings flow goes through battery optimisation,
 * app details, background data, app details again, and location permission. Each opened settings
 * screen is answered with RESULT_OK before its step is acknowledged. Other tests cover the privacy
 * policy checkbox, the country step, and the first screen's device id. click idles the main looper
 * after each press, so dialogs, step changes and finish calls have happened before the next check.
 */
package com.app.rtt.permissions;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.lib.customtools.Country;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first-run setup screens, driven through their own buttons. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    private App_Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
    }

    private FirstRunActivity open(int flag) {
        // The flag extra selects the screen and is expected back unchanged in the result intent.
        Intent intent = new Intent(app, FirstRunActivity.class).putExtra("flag", flag);
        return Robolectric.buildActivity(FirstRunActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen has closed with RESULT_OK and its own flag. */
    private static void assertReturned(Activity activity, int flag) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing flag extra fail the comparison.
        assertEquals(flag, shadowOf(activity).getResultIntent().getIntExtra("flag", -1));
    }

    /** The system settings screen the step opened returns. */
    private static void settingsScreenReturns(Activity activity, String action) {
        // Takes the next recorded activity start, checks its action, and feeds RESULT_OK back as
        // that screen's answer.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, opened.getAction());
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsStepsRunFromBatteryToBackgroundLocationAndFinish() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_SETTINGS_SCREEN);
        // Titles and button texts are compared with literal English strings, so the tests depend
        // on the default resources.
        assertEquals("Step 1 of 5", text(activity, R.id.step_title));

        click(activity, R.id.set_button);
        // Each step's own button opens its settings screen, and agree moves on after that screen
        // has returned.
        settingsScreenReturns(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        click(activity, R.id.agree_button);
        click(activity, R.id.set1_button);
        settingsScreenReturns(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        click(activity, R.id.agree_button);
        click(activity, R.id.set2_button);
        settingsScreenReturns(activity, Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        click(activity, R.id.agree_button);
        click(activity, R.id.set3_button);
        settingsScreenReturns(activity, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        click(activity, R.id.agree_button);
        assertEquals("Step 5 of 5", text(activity, R.id.step_title));
        click(activity, R.id.set4_button);
        // The first press asks for fine location. Once it is granted, a second press asks for
        // background location, whose grant is delivered directly with request code 3002.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        click(activity, R.id.set4_button);
        assertEquals(ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(3002, new String[]{ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        click(activity, R.id.agree_button);

        // After the last step, the description and button switch to the final state, and agree
        // closes the screen with the settings flag.
        assertTrue(text(activity, R.id.description).startsWith("All set"));
        assertEquals("Finish", text(activity, R.id.agree_button));
        click(activity, R.id.agree_button);
        assertReturned(activity, FirstRunActivity.FLAG_SETTINGS_SCREEN);
    }

    @Test
    public void settingsStepCannotBeSkippedOrLeftBeforeItsSettingReturns() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_SETTINGS_SCREEN);
        // Agree before the step's setting has returned keeps step 1 and shows a dialog, and back
        // does not close the screen either.
        click(activity, R.id.agree_button);
        assertEquals("Step 1 of 5", text(activity, R.id.step_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(activity, R.id.set_button);
        settingsScreenReturns(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        click(activity, R.id.agree_button);
        assertEquals("Step 2 of 5", text(activity, R.id.step_title));
        // Back to an acknowledged step and forward again needs no new acknowledgement.
        click(activity, R.id.manual_button);
        click(activity, R.id.agree_button);
        assertEquals("Step 2 of 5", text(activity, R.id.step_title));
    }

    @Test
    public void aStepWhoseSettingsCannotOpenMovesOnToTheNextStepNumber() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_SETTINGS_SCREEN);
        // With checkActivities on, Robolectric throws when an activity no app handles is started,
        // so the settings buttons cannot open their screens. The title must still reach step 3 and
        // then step 4 without any screen answering.
        shadowOf(app).checkActivities(true);   // no settings screen can open
        click(activity, R.id.set_button);
        click(activity, R.id.agree_button);
        click(activity, R.id.set1_button);
        assertEquals("Step 3 of 5", text(activity, R.id.step_title));
        click(activity, R.id.set2_button);
        assertEquals("Step 4 of 5", text(activity, R.id.step_title));
    }

    @Test
    public void policyIsAcceptedByItsCheckboxAndAgree() {
        // privacy_policy is cleared first so that agree starts disabled.
        settings.edit().putBoolean("privacy_policy", false).commit();
        FirstRunActivity activity = open(FirstRunActivity.FLAG_POLICY);
        assertFalse(activity.findViewById(R.id.agree_button).isEnabled());

        ((CheckBox) activity.findViewById(R.id.check_policy)).setChecked(true);
        // Checking the box alone stores privacy_policy and enables agree, before agree is pressed.
        assertTrue(settings.getBoolean("privacy_policy", false));
        assertTrue(activity.findViewById(R.id.agree_button).isEnabled());
        click(activity, R.id.agree_button);
        assertReturned(activity, FirstRunActivity.FLAG_POLICY);
    }

    /**
     * Index of the country whose code matches, ignoring case; the test fails if the spinner does
     * not offer it.
     */
    private static int position(Spinner countries, String code) {
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (((Country) countries.getAdapter().getItem(i)).getCode().equalsIgnoreCase(code)) return i;
        throw new AssertionError(code + " not offered");
    }

    @Test
    public void countryStepStoresLanguageCountryAndTheDomainOfTheCountry() {
        FirstRunActivity activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN);
        Spinner countries = activity.findViewById(R.id.country_spinner);
        countries.setSelection(position(countries, "ru"));
        click(activity, R.id.agree_button);
        // Choosing ru stores language "1", country ru and domain ".ru"; de below gets ".com", so
        // the domain is not always built from the country code.
        assertEquals("1", settings.getString("pref_language", ""));
        assertTrue(settings.getString("pref_country", "").equalsIgnoreCase("ru"));
        assertEquals(".ru", settings.getString("pref_domain", ""));
        assertReturned(activity, FirstRunActivity.FLAG_COUNTRY_SCREEN);

        // A second run on a new activity shows that the stored domain is replaced rather than kept
        // from the first choice.
        activity = open(FirstRunActivity.FLAG_COUNTRY_SCREEN);
        countries = activity.findViewById(R.id.country_spinner);
        countries.setSelection(position(countries, "de"));
        click(activity, R.id.agree_button);
        assertTrue(settings.getString("pref_country", "").equalsIgnoreCase("de"));
        assertEquals(".com", settings.getString("pref_domain", ""));
    }

    @Test
    public void firstScreenTakesTheAndroidIdAsDeviceId() {
        // ANDROID_ID is written through the shadowed secure settings before the screen opens;
        // agree must store it unchanged as pref_imei.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0badc0ffee123456");
        FirstRunActivity activity = open(FirstRunActivity.FLAG_FIRST_SCREEN);
        click(activity, R.id.agree_button);
        assertEquals("0badc0ffee123456", settings.getString("pref_imei", ""));
        assertReturned(activity, FirstRunActivity.FLAG_FIRST_SCREEN);
    }
}

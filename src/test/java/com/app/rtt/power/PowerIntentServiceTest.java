/*
 * Robolectric tests of what a charger change does. A charger broadcast makes the app record a
 * start of PowerIntentService, which the tests then build and run. They read its effect from
 * Service_start_type, econom_mode and switch_mode. plug sends the sticky battery state and the
 * broadcast and returns the recorded start. charger runs it, waits for the worker thread to stop
 * the service, and then advances the main looper by 3 s. A WifiService watcher is started from its
 * own recorded start first. The tests cover the power settings page, switching checked by alarm
 * and by job, and two opposite changes queued together.
 */
package com.app.rtt.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.Alarm_Switch_Checker;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.realtimetracker.R;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.jobs.JobSwitchChecker;
import com.app.rtt.settings.Activity_Settings_Power;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PowerIntentServiceTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();
    private PowerIntentService power;

    /** The next started service of the given class, skipping the others. */
    private Intent nextStarted(Class<? extends Service> service) {
        // Discards recorded starts of other services until one matches; those discarded starts are
        // gone, so a later call for another class cannot find them. Fails if no match is left.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        assertNotNull(service.getSimpleName() + " not started", intent);
        return intent;
    }

    /** The charger plugged in or out, with the battery state the system reports then; the start of PowerIntentService it makes. */
    private Intent plug(boolean connected) {
        // The sticky battery intent is sent before the power broadcast, so anything reading the
        // current battery state finds a status that agrees with it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                connected ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted(PowerIntentService.class);
    }

    /** The charger plugged in or out; runs the 2 s power check. */
    private void charger(boolean connected) throws InterruptedException {
        power = Robolectric.buildService(PowerIntentService.class, plug(connected)).create().startCommand(0, 1).get();
        // Polls up to 500 times, 10 ms apart (about 5 s), for the service to stop itself.
        for (int i = 0; i < 500 && !shadowOf(power).isStoppedBySelf(); i++) {
            Thread.sleep(10);   // onHandleIntent runs on the service's worker thread
        }
        // Three seconds of main-looper time then pass, so work posted with a delay runs before the
        // caller checks settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private WifiService startWatcher() {
        // Builds WifiService from the start the app recorded; nextStarted fails if the app never
        // asked for one.
        return Robolectric.buildService(WifiService.class, nextStarted(WifiService.class)).create().startCommand(0, 1).get();
    }

    @Test
    public void chargerSwitchesTheModeAsSet() throws Exception {
        // Opens the power settings from the parameters page and sets both charger actions to "1"
        // through the preferences, which must store the value.
        Intent screen = ParamsPage.click(ParamsPage.open(), R.id.battery_layout);
        assertEquals(Activity_Settings_Power.class.getName(), screen.getComponent().getClassName());
        Activity_Settings_Power settings = Robolectric.buildActivity(Activity_Settings_Power.class, screen).setup().get();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ((ListPreference) page.findPreference("power_connected")).setValue("1");
        ((ListPreference) page.findPreference("power_disconnected")).setValue("1");
        assertEquals("1", prefs.getString("power_disconnected", null));
        startWatcher();

        // From start type 2 in economy mode, plugging in must switch to start type 4, leave
        // economy mode, and mark a switch in progress.
        prefs.edit().putInt("Service_start_type", 2).putBoolean("econom_mode", true).commit();
        charger(true);
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        assertFalse(prefs.getBoolean("econom_mode", true));
        assertTrue(prefs.getBoolean("switch_mode", false));

        AlarmManager alarms = (AlarmManager) power.getSystemService(Context.ALARM_SERVICE);
        // The switch schedules Alarm_Switch_Checker, and firing that alarm must clear switch_mode.
        ShadowAlarmManager.ScheduledAlarm checker = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(Alarm_Switch_Checker.class.getName(), shadowOf(checker.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(alarms).fireAlarm(checker);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("switch_mode", true));

        // Unplugging then restores start type 2 and economy mode.
        charger(false);
        assertEquals(2, prefs.getInt("Service_start_type", 0));
        assertTrue(prefs.getBoolean("econom_mode", false));
    }

    @Test
    public void inJobModeAChangeDuringASwitchWaitsForJobSwitchChecker() throws Exception {
        // With alarm mode off, the switch check is scheduled as a job for JobSwitchChecker instead
        // of as an alarm.
        app.getRttConfig().getStableSettings().setAlarmMode(false);
        prefs.edit().putString("power_connected", "1").putString("power_disconnected", "1")
                .putInt("Service_start_type", 2).putBoolean("econom_mode", true).commit();
        Commons.startWifiService(app);
        startWatcher();

        charger(true);
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        JobScheduler jobs = (JobScheduler) power.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(JobSwitchChecker.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // An unplug while the switch is still marked changes nothing. After JobSwitchChecker has
        // run, the same unplug returns to start type 2.
        charger(false);
        assertEquals(4, prefs.getInt("Service_start_type", 0));   // the switch is still in progress

        Robolectric.buildService(JobSwitchChecker.class).create().get().onStartJob(null);
        charger(false);
        assertEquals(2, prefs.getInt("Service_start_type", 0));
    }

    @Test
    public void setToStartAndStopTheChargerRunsTheTrackerWhileCharging() throws Exception {
        // With both charger actions "2", plugging in sets start type 4 and starts
        // Service_AllTimeGps, and unplugging sets start type 0.
        prefs.edit().putString("power_connected", "2").putString("power_disconnected", "2").commit();
        Commons.startWifiService(app);
        startWatcher();

        charger(true);
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        nextStarted(Service_AllTimeGps.class);
        charger(false);
        assertEquals(0, prefs.getInt("Service_start_type", -1));
    }

    @Test
    public void unpluggedAndPluggedInAtOnceIsCheckedOnceBeforeTheServiceStops() {
        prefs.edit().putString("power_connected", "2").putString("power_disconnected", "2").commit();
        Commons.startWifiService(app);
        startWatcher();

        // The unplug start is built first. The service's worker looper, read by reflection from
        // the field mServiceLooper, is paused so both starts are queued before either runs.
        ServiceController<PowerIntentService> service = Robolectric.buildService(PowerIntentService.class, plug(false)).create();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        worker.pause();
        // withIntent swaps in the plug-in start for the second startCommand.
        service.startCommand(0, 1).withIntent(plug(true)).startCommand(0, 2);   // the second while the first waits
        worker.idle();
        worker.unPause();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        assertFalse(prefs.getBoolean("switch_mode", false));   // no second check found it started
    }
}

/*
 * Runs the tracker's boot receiver, services, scheduler receiver and settings screen against a
 * local `WebServer` stub, and checks the preferences they write and the services or screens they
 * start. `setUp` starts the stub on a free port, points both server URLs at it and stores the IMEI
 * and privacy consent, so every request made during a test reaches the stub. `post` primes the
 * stub's `/stub` endpoints and reads back what the app sent. Several services make their request
 * on a background thread and post the reply to the main looper, so tests call `awaitReply` before
 * they assert.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.SwitchPreferenceCompat;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.devadmin.DeviceAdminReceiverImpl;
import com.app.rtt.senddata.SendSetup;
import com.app.rtt.settings.SettingsActivity;
import com.lib.customtools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.WebServer;

/** Boot restart, the platform and zone services, the scheduler and the admin mode, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class WholeProgramTest {
    /**
     * Sent both as the stored device id and in the stub setups, so the stub answers for this
     * device.
     */
    private static final String IMEI = "356000000000042";

    private App_Application app;
    private SharedPreferences settings;
    private WebServer server;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
        // Port 0 lets the server pick a free port; `getPort` is only read after `start`, so the
        // URL below carries the real port.
        server = new WebServer(0);
        server.start();
        String url = "http://localhost:" + server.getPort();
        // `commit` writes synchronously, so the services and receivers read these values in the
        // same test without waiting for a background write.
        settings.edit().putString("web_server_com", url).putString("web_server_ru", url).putString("pref_imei", IMEI)
                .putBoolean("privacy_policy", true).commit();
        // Makes the Robolectric alarm shadow report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SendSetup.setOnline(app, true);
    }

    @After
    public void tearDown() {
        // Frees the port so the next test's server can bind.
        server.stop();
    }

    /** Delivers BOOT_COMPLETED and returns the tracker service started after the 40 s pause. */
    private Intent boot() {
        new Receiver_BootUp().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Advancing 41 s of virtual time runs the start posted after the 40 s pause, with one
        // second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        Intent started;
        // `getNextStartedService` removes each intent it returns, so other services are skipped
        // here and the next `boot` call sees only the services it started itself.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(Service_AllTimeGps.class.getName()) || name.equals(Service_OneTimeGps.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void bootRestartsTheModeThatWasRunning() {
        // Start type 4 with restart on and eco mode off should bring back the continuous service.
        settings.edit().putString("pref_autostart_new", "1").putInt("Service_start_type", 4)
                .putBoolean("restart_service", true).putBoolean("econom_mode", false).commit();
        assertEquals(Service_AllTimeGps.class.getName(), boot().getComponent().getClassName());
        // The stored start type must survive the restart unchanged.
        assertEquals(4, settings.getInt("Service_start_type", 0));

        // Eco mode with start type 2 should restart the one-time service instead.
        settings.edit().putInt("Service_start_type", 2).putBoolean("econom_mode", true).commit();
        assertEquals(Service_OneTimeGps.class.getName(), boot().getComponent().getClassName());
        assertEquals(2, settings.getInt("Service_start_type", 0));

        // With `restart_service` false nothing is started, and `boot` returns null.
        settings.edit().putInt("Service_start_type", 4).putBoolean("restart_service", false).putBoolean("econom_mode", false).commit();
        assertNull(boot());
    }

    private String post(String path, Map<String, String> form) {
        // Returns the stub's response body for the form posted to `path` on the local server.
        return HttpTools.get_https_post_response(app, "http://localhost:" + server.getPort() + path, form);
    }

    /** Runs the service's request thread and the reply it posts to the main thread until done (at most 5 s). */
    private void awaitReply(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, that is 5 s; each round lets the background thread run,
        // then runs whatever it posted to the main looper. On timeout it returns quietly, and the
        // asserts that follow report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void platformCheckStoresThePlatform() throws Exception {
        // Primes the stub to answer this IMEI with the given platform host.
        post("/stub/platform", Map.of("imei", IMEI, "host", "platform.localhost:9000"));
        Service_CheckPlatform service = Robolectric.buildService(Service_CheckPlatform.class).create().startCommand(0, 1).get();
        // The foreground notification's tap intent must name the update channel through
        // `Settings.EXTRA_CHANNEL_ID`.
        assertEquals(app.getString(R.string.notification_update_channel_id), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        awaitReply(() -> settings.getString("m_platform", "").equals("platform.localhost:9000") && settings.getBoolean("platform_confirm", false));
        assertEquals("platform.localhost:9000", settings.getString("m_platform", ""));
        assertTrue(settings.getBoolean("platform_confirm", false));

        // With an empty host, the platform falls back to the host and port of the configured
        // server URL, "localhost:" plus the port, and stays unconfirmed.
        post("/stub/platform", Map.of("imei", IMEI, "host", ""));
        Robolectric.buildService(Service_CheckPlatform.class).create().startCommand(0, 1);
        // The default `true` makes the check pass only once the service has explicitly written
        // false.
        awaitReply(() -> settings.getString("m_platform", "").equals("localhost:" + server.getPort()) && !settings.getBoolean("platform_confirm", true));
        assertEquals("localhost:" + server.getPort(), settings.getString("m_platform", ""));
        assertFalse(settings.getBoolean("platform_confirm", true));
    }

    @Test
    public void zoneCommandIsSent() throws Exception {
        // Registers the account on the stub before the device is added to it.
        post("/stub/account", Map.of("username", "owner", "password", "secret"));
        settings.edit().putString("pref_lgt_login", "owner").putString("pref_lgt_passwd", "secret").commit();
        // "1000" is the reply expected for a successful add.
        assertEquals("1000", DeviceViewModel.addTracker(app, "owner", "secret", IMEI, 262, "phone", 0, 1));

        // With cparam "5,s" the stub's device list should afterwards show ztype "5" and type "2".
        Intent zone = new Intent(app, Service_SetZone.class).putExtra("cparam", "5,s").putExtra("is_answer", 1);
        Robolectric.buildService(Service_SetZone.class, zone).create().startCommand(0, 1);
        // Reads the device list each round until the zone has reached the stub.
        awaitReply(() -> post("/stub/devices", Map.of()).contains("\"ztype\":\"5\""));
        String devices = post("/stub/devices", Map.of());
        assertTrue(devices, devices.contains("\"ztype\":\"5\"") && devices.contains("\"type\":\"2\""));

        // Without cparam the default zone is sent; the service stops once its request is done.
        Service_SetZone service = Robolectric.buildService(Service_SetZone.class, new Intent(app, Service_SetZone.class).putExtra("is_answer", 1))
                .create().startCommand(0, 1).get();
        // Waits for the service to call `stopSelf` after its request.
        awaitReply(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(post("/stub/devices", Map.of()).contains("\"ztype\":\"1\""));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkStateAlarmOnAWatchLeavesNoTimerThreadBehind() throws Exception {
        // Makes the package manager report the watch feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // Snapshot of live threads, so that only threads started by this broadcast are checked
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Action code 3006 is the check-state schedule action.
        new Receiver_Scheduler().onReceive(app, new Intent().putExtra("app_package", app.getPackageName()).putExtra("action_code", 3006));
        awaitReply(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).peekNextStartedActivity() != null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // `java.util.Timer` names its threads "Timer-" followed by a number.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                // Gives each new timer thread up to 2 s to finish; it must not still be alive.
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void adminModeIsSwitchedFromTheSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment of the settings screen is the preference fragment that holds the
        // admin switch.
        SwitchPreferenceCompat admin = ((androidx.preference.PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .getFragments().get(0)).findPreference("pref_devadmin");

        // With the switch off, a click must ask the system for admin rights.
        admin.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName component = new ComponentName(app, DeviceAdminReceiverImpl.class);
        // Marks the receiver active as if the user had accepted; `onEnabled` then stores the
        // preference as true.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(component);
        new DeviceAdminReceiverImpl().onEnabled(app, new Intent());
        assertTrue(settings.getBoolean("pref_devadmin", false));

        // With the switch on, the click removes the admin and clears the preference.
        admin.setChecked(true);
        admin.performClick();
        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(component));
        assertFalse(settings.getBoolean("pref_devadmin", true));
    }
}

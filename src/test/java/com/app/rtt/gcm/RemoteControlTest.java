/*
 * Robolectric tests of remote control. They cover logging in from the settings page, switching
 * control on and off, the server check that GCMIntentService runs, and how that check is scheduled
 * by alarm or by job. Each test starts a local WebServer, points both web-server settings and
 * pref_imei at it, and registers an account on it. stub() also posts to other stub paths, to queue
 * pending settings or read back the synced push code. Checks are triggered by clicking preferences
 * or through alarmFires. Their effects are read from SharedPreferences, the shadow AlarmManager or
 * JobScheduler, with waitFor polling while the main looper idles.
 */
package com.app.rtt.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.app.lgtregistration.LoginActivity;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartJobService;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.settings.ServerFragment;
import com.app.rtt.settings.SettingsActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lib.customtools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.WebServer;

/** Remote control: login, switching on, the check on the server (GCMIntentService) and its schedule. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * Stored as pref_imei and sent as the imei field of stub requests, so the app and the stub
     * refer to the same device.
     */
    private static final String IMEI = "356938035643809";
    /**
     * Pending settings that set eco_mode sbor_time to 900; the tests see them applied when
     * send_interval_econom becomes "900".
     */
    private static final String ECO_900 = "{\"settings\":{\"eco_mode\":{\"sbor_time\":\"900\"}}}";

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();
    private WebServer server;

    @Before
    public void setUp() {
        server = new WebServer(0);
        server.start();
        String base = "http://localhost:" + server.getPort();
        prefs.edit().putString("web_server_com", base).putString("web_server_ru", base).putString("pref_imei", IMEI).commit();
        // Registers the account anna/right with tarfree 3 on the stub; the login test later waits
        // for tarif_type to read 1 once this account is used.
        stub("/stub/account", "username", "anna", "password", "right", "tarfree", "3");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Posts the name, value pairs as a form through the app's own HttpTools and returns the
     * response body. For example, ("imei", IMEI) sends imei=IMEI. A repeated name keeps only its
     * last value in the HashMap.
     */
    private String stub(String path, String... fields) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) form.put(fields[i], fields[i + 1]);
        return HttpTools.get_https_post_response(app, "http://localhost:" + server.getPort() + path, form);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time, then
     * asserts the condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The scheduled remote-control checks (alarm mode). */
    private List<ScheduledAlarm> checkAlarms() {
        // Keeps only alarms whose PendingIntent targets Alarm_ServerControl, so other alarms the
        // app sets are ignored; saved intents without a component are skipped.
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Alarm_ServerControl.class.getName())) found.add(alarm);
        }
        return found;
    }

    private static void login(LoginActivity form, String user, String password) throws InterruptedException {
        // Relies on view order: the first EditText takes the user name, the second the password,
        // and the first Button submits.
        View root = form.findViewById(android.R.id.content);
        List<EditText> fields = ParamsPage.views(root, EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        Button ok = ParamsPage.views(root, Button.class).get(0);
        ok.performClick();
        // Waits until the submit button is enabled again before the caller checks the outcome.
        waitFor(ok::isEnabled);
    }

    private static PreferenceFragmentCompat page(ActivityController<SettingsActivity> settings) {
        // Idles first so pending fragment transactions, such as opening a sub-page, finish before
        // the fragment in android.R.id.content is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The scheduled check fires: Alarm_ServerControl starts the service, which runs the check. */
    private void alarmFires() {
        // The receiver is called directly. The service start it requests is only recorded, so the
        // test builds GCMIntentService from that intent and runs it, with show_result set to true.
        new Alarm_ServerControl().onReceive(app, new Intent(app, Alarm_ServerControl.class));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, started.putExtra("show_result", true)).create().startCommand(0, 1);
    }

    private void loggedIn() {
        // Stores the account and turns remote control on directly, without going through the login
        // screen.
        prefs.edit().putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "right").putBoolean("pref_server_control", true).commit();
    }

    @Test
    public void loginSwitchOnCheckNowAndPeriodicCheck() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Clicking remote_server replaces the content fragment, which is why the page is looked up
        // again next.
        page(settings).findPreference("remote_server").performClick();
        PreferenceFragmentCompat remote = page(settings);
        assertTrue(remote instanceof ServerFragment);

        // Switching on without an account asks to log in.
        remote.findPreference("pref_server_control").performClick();
        // The dialog's positive button leads to LoginActivity, which is then built from the
        // recorded start intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent loginIntent = shadowOf(settings.get()).getNextStartedActivity();
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // A wrong password keeps the form open and stores no login; only the right one finishes it
        // and stores both values.
        login(form, "anna", "wrong");
        assertFalse(form.isFinishing());
        assertEquals("", prefs.getString("pref_lgt_login", ""));
        login(form, "anna", "right");
        assertTrue(form.isFinishing());
        assertEquals("anna", prefs.getString("pref_lgt_login", ""));
        assertEquals("right", prefs.getString("pref_lgt_passwd", ""));

        // Back on the page the account (paid tariff) switches remote control on and arms the check.
        shadowOf(settings.get()).receiveResult(loginIntent, shadowOf(form).getResultCode(), null);
        // After the login result reaches the settings activity, the account is checked. Once
        // tarif_type is 1, remote control must be on with exactly one check alarm armed.
        waitFor(() -> prefs.getInt("tarif_type", 0) == 1);
        assertTrue(prefs.getBoolean("pref_server_control", false));
        assertEquals(1, checkAlarms().size());

        // Check on the server now: the pending settings are applied and the push code synced.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Marking the stored token as unsynced lets the check be seen syncing it: afterwards
        // /stub/push returns the token and push_code_sync is true.
        prefs.edit().putString("push_code", token).putBoolean("push_code_sync", false).commit();
        // Queues the eco pending settings for this IMEI; the stub answers "ok".
        assertEquals("ok", stub("/stub/pending", "imei", IMEI, "json", ECO_900));
        remote = page(settings);
        remote.findPreference("pref_check_on_server").performClick();
        // The click only records a start of GCMIntentService; the test runs it from that intent.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), check.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, check).create().startCommand(0, 1);
        waitFor(() -> prefs.getString("send_interval_econom", "").equals("900"));
        assertEquals(token, stub("/stub/push", "imei", IMEI));
        assertTrue(prefs.getBoolean("push_code_sync", false));

        // The next check is a day later (pref_server_updates); switching off disarms it.
        waitFor(() -> checkAlarms().size() == 1 && checkAlarms().get(0).triggerAtTime > System.currentTimeMillis() + 86000_000L);
        // The wait above accepts any trigger time more than 86,000,000 ms ahead (just under 24 h),
        // which leaves room for the time the test itself takes.
        remote.findPreference("pref_server_control").performClick();
        assertFalse(prefs.getBoolean("pref_server_control", true));
        assertTrue(checkAlarms().isEmpty());
    }

    @Test
    public void serverSwitchingControlOffDisarmsTheCheck() throws Exception {
        loggedIn();
        // Arms a check directly; the pending remote_control false then makes the fired check turn
        // remote control off and remove its alarm.
        Commons.startRemoteServerControlAlarm(app, 10, "test");
        assertEquals(1, checkAlarms().size());
        stub("/stub/pending", "imei", IMEI, "json", "{\"settings\":{\"remote\":{\"remote_control\":false}}}");
        alarmFires();
        waitFor(() -> !prefs.getBoolean("pref_server_control", true));
        waitFor(() -> checkAlarms().isEmpty());
    }

    @Test
    public void refusedOrUnreachableCheckChangesNothing() throws Exception {
        loggedIn();
        stub("/stub/pending", "imei", IMEI, "json", ECO_900);
        // The stored password no longer matches the stub account, and send_interval_econom is set
        // to "300" so it can be seen to stay unchanged.
        prefs.edit().putString("pref_lgt_passwd", "changed").putString("send_interval_econom", "300").commit();
        alarmFires();
        // A refused login shows the wrong-password toast; the eco value must stay "300" and the
        // stub must still hold the pending 900.
        waitFor(() -> app.getString(R.string.pref_passwd_not_correct).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("300", prefs.getString("send_interval_econom", ""));
        assertTrue("still pending", stub("/stub/pending", "imei", IMEI).contains("900"));

        // With the stub stopped, the check cannot connect: it must set pref_server_control_failed
        // and keep one alarm for a later try.
        server.stop();
        alarmFires();
        waitFor(() -> prefs.getBoolean("pref_server_control_failed", false));
        assertEquals("checked again later", 1, checkAlarms().size());
    }

    @Test
    public void jobModeArmsRunsAndDisarmsTheCheck() throws Exception {
        loggedIn();
        // Switches from alarms to jobs and calls loadPrefItems on the stable settings before the
        // check is armed.
        prefs.edit().putBoolean("pref_alarm", false).putBoolean("pref_job", true).commit();
        app.getRttConfig().getStableSettings().loadPrefItems();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);

        Commons.startRemoteServerControlAlarm(app, 60, "test");
        // In job mode the check is one pending job for StartJobService, with a minimum latency of
        // 60,000 ms for the 60 passed in.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(StartJobService.class.getName(), job.getService().getClassName());
        assertEquals(60_000, job.getMinLatencyMillis());
        // StartJobService starts the named service with the job's extras only: that start is the check.
        stub("/stub/pending", "imei", IMEI, "json", ECO_900);
        Intent byJob = new Intent(app, GCMIntentService.class).putExtra("service", job.getExtras().getString("service"));
        Robolectric.buildService(GCMIntentService.class, byJob).create().startCommand(0, 1);
        waitFor(() -> prefs.getString("send_interval_econom", "").equals("900"));

        // Stopping with the same tag must leave no pending job.
        Commons.stopRemoteServerControlAlarm(app, "test");
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}

/*
 * Runs the tracker end to end under Robolectric, with the test playing the system's part by hand.
 * runServices drains the queued service starts and stops, builds each service once and keeps its
 * controller in running. It also numbers start ids and publishes the running set through
 * ActivityManager. fix advances the main looper by one second and feeds a single GPS location to
 * every LocationManager the app's contexts hold. Tests start tracking from the state page
 * (FragmentOdometr hosted in a bare FragmentActivity) or through Commons.StartTracker. They then
 * check the ProtocolCache queues, Service_start_type, the page text, notifications, alarms, jobs
 * and track files; tearDown resets the start type and destroys whatever still runs.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.app.rtt.events.Events;
import com.app.rtt.fragments.FragmentOdometr;
import com.app.rtt.protocols.ProtocolCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The tracker's jobs as the user starts them: the state page, the services, GPS fixes, queues and files. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * A fresh directory for each test, deleted afterwards; the track-file test writes its tracks
     * under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private App_Application app;
    private SharedPreferences settings;
    private LocationManager locationManager;
    /** The services this test lets run, as the system would keep them. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each running service: 1 on its first start, then one more for
     * each later start, as onStartCommand receives them.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    /**
     * Every service instance created during the test, kept after it is destroyed, so
     * systemServices still reaches the managers those services obtained.
     */
    private final List<Service> created = new ArrayList<>();
    /**
     * The activity hosting the state page; it stays null until openStatePage runs.
     */
    private FragmentActivity page;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The eco interval of 300 s is what the alarm, job and wait tests expect below; the
        // continuous interval of 600 s is too long to pass on its own during a test.
        settings.edit().putString("send_interval_econom", "300").putString("send_interval_custom", "600").commit();
        // The app's start armed the update check; only the tracker's alarms are looked at here.
        com.lib.customtools.CustomTools.stop_alarm(app, new Intent(app, Alarm_CheckUpdate.class), "test");
    }

    @After
    public void tearDown() {
        settings.edit().putInt("Service_start_type", 0).commit();
        // Services still running are destroyed so that their onDestroy runs before the next test
        // starts.
        for (ServiceController<? extends Service> service : new ArrayList<>(running.values())) {
            service.destroy();
        }
        idle();
    }

    // ---- the system's part ----

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work also comes from the app's executor). */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of idle plus a 20 ms sleep (about 5 s of real time) for work finished
        // on other threads; then the condition is asserted, with what as the message.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Runs the started and stopped service intents and destroys the services that stopped themselves. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        // Each round handles at most one event: a queued start, otherwise a queued stop of a
        // running service, otherwise one service that stopped itself. The method returns when none
        // is left; the cap of 50 rounds ends a chain of starts that never settles.
        for (int round = 0; round < 50; round++) {
            idle();
            Intent start = shadowOf(app).getNextStartedService();
            Intent stop = shadowOf(app).getNextStoppedService();
            if (start != null) {
                String name = start.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    // On the first start the service is built through reflection and created, and
                    // the running list is published, so code that checks running services already
                    // sees it before onStartCommand.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create();
                    running.put(name, service);
                    created.add(service.get());
                    startIds.put(name, 0);
                    publishRunning();
                }
                // Example: the first start of a service passes start id 1, and a second start
                // while it runs passes 2.
                startIds.put(name, startIds.get(name) + 1);
                // withIntent replaces the controller's intent, so a later start delivers its own
                // extras rather than the first start's.
                service.withIntent(start).startCommand(0, startIds.get(name));
            } else if (stop != null && running.containsKey(stop.getComponent().getClassName())) {
                // A stop for a service this test is not running is consumed and ignored.
                destroy(stop.getComponent().getClassName());
            } else if (!destroySelfStopped()) {
                return;
            }
        }
    }

    private boolean destroySelfStopped() {
        for (Map.Entry<String, ServiceController<? extends Service>> e : running.entrySet()) {
            // Returns right after one destroy, because destroy removes the entry from the map
            // being iterated.
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                destroy(e.getKey());
                return true;
            }
        }
        return false;
    }

    private void destroy(String name) {
        // The service is removed and the list published before onDestroy runs, so the running list
        // already leaves it out while it shuts down.
        ServiceController<? extends Service> service = running.remove(name);
        publishRunning();
        service.destroy();
    }

    /** ActivityManager.getRunningServices lists the app's running services, as on a device. */
    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        // Only each entry's component name is filled in; all other RunningServiceInfo fields keep
        // their defaults.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /**
     * A system service as each service sees it, the app's last: under Robolectric every context
     * (the services use one of their own locale) has its own manager, on a device they are one.
     */
    @SuppressWarnings("unchecked")
    private <T> List<T> systemServices(String name) {
        List<T> managers = new ArrayList<>();
        for (Service service : created) {
            managers.add((T) service.getSystemService(name));
        }
        managers.add((T) app.getSystemService(name));
        return managers;
    }

    private JobInfo pendingJob(String tag) {
        for (JobScheduler scheduler : this.<JobScheduler>systemServices(Context.JOB_SCHEDULER_SERVICE)) {
            // Jobs are looked up with tag.hashCode() as the id; for example
            // pendingJob("Service_OneTimeGps") asks each scheduler for the id
            // "Service_OneTimeGps".hashCode() and returns the first match found.
            if (scheduler.getPendingJob(tag.hashCode()) != null) {
                return scheduler.getPendingJob(tag.hashCode());
            }
        }
        return null;
    }

    private boolean isRunning(Class<?> service) {
        return running.containsKey(service.getName());
    }

    /** A GPS fix at the Kremlin, a second after the previous one (GPS is asked for 1 fix/s). */
    private void fix() throws Exception {
        // Advancing the looper moves SystemClock, so each fix's elapsed-realtime stamp is one
        // second after the previous fix's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        location.setAltitude(150);
        location.setSpeed(10);
        location.setBearing(90);
        location.setAccuracy(16);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Every manager gets the same location, so it reaches whichever context's manager holds
        // the listener.
        for (LocationManager manager : this.<LocationManager>systemServices(Context.LOCATION_SERVICE)) {
            shadowOf(manager).simulateLocation(location);
        }
        idle();
        // A fix can end a service or make it start another, so the service queues are settled
        // before the test checks anything.
        runServices();
    }

    // ---- the state page ----

    private void openStatePage() {
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its view can be read as soon as this
        // method returns.
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentOdometr()).commitNow();
        idle();
    }

    private LinearLayout pageLayout() {
        // Fixed positions in the page's layout: child 0 is the state text, child 3 the eco switch
        // and child 4 the start/stop button.
        return (LinearLayout) page.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private String stateText() {
        return ((TextView) pageLayout().getChildAt(0)).getText().toString();
    }

    private Button startButton() {
        return (Button) pageLayout().getChildAt(4);
    }

    private void clickStartStop() throws Exception {
        startButton().performClick();
        runServices();
    }

    // ---- what the tracker leaves behind ----

    private int queued(int server, String protocol) {
        // Returns -1 for a table that was never created, so it is told apart from an empty table
        // (0).
        return ProtocolCache.isTableExists(server, protocol) ? ProtocolCache.getCacheCount(server, protocol) : -1;
    }

    private String lastQueued(int server, String protocol) {
        List<ProtocolCache.Cache> items = ProtocolCache.getAllCacheItems(server, protocol);
        // Returns the newest item's data; an empty table throws IndexOutOfBoundsException.
        return items.get(items.size() - 1).getData();
    }

    private String notificationText(int id) {
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == id) {
                // String.valueOf gives "null" when the text extra is missing; the method returns
                // null only when no notification has this id.
                return String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    /** CustomTools sets alarms by Calendar, which runs on the host's clock, not Robolectric's. */
    private static double secondsUntil(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Example: an alarm set 120 s ahead gives about 120.0; the callers accept a difference of
        // up to 2 s.
        return (alarm.getTriggerAtMs() - java.util.Calendar.getInstance().getTimeInMillis()) / 1000.0;
    }

    private void startContinuous() throws Exception {
        // With eco mode off, the start button starts continuous tracking, shown as type 4 with
        // Service_AllTimeGps running.
        settings.edit().putBoolean("econom_mode", false).commit();
        openStatePage();
        assertEquals(app.getString(R.string.tracker_start), startButton().getText().toString());
        clickStartStop();
        assertEquals(4, settings.getInt("Service_start_type", 0));
        assertTrue(isRunning(Service_AllTimeGps.class));
        assertEquals(app.getString(R.string.tracker_stop), startButton().getText().toString());
    }

    // ---- 1. continuous tracking ----

    @Test
    public void continuousTrackingSavesQueuesAndShowsFixesAndStopsFromThePage() throws Exception {
        startContinuous();
        // The history table may already hold rows, so the test counts them first and then expects
        // exactly one more.
        int history = app.getDatabase().locationDao().getAll().size();

        fix();

        assertEquals(history + 1, app.getDatabase().locationDao().getAll().size());
        assertEquals(1, queued(1, "livegps"));
        // A limit of -1 keeps trailing empty fields, so the record always keeps its full 17
        // fields. Fields 2 and 3 are the coordinates to six decimals, and field 4 is the speed of
        // 10 m/s converted to km/h (10 × 3.6 = 36.0).
        String[] record = lastQueued(1, "livegps").split(";", -1);
        assertEquals(17, record.length);
        assertEquals("55.750000", record[2]);
        assertEquals("37.620000", record[3]);
        assertEquals("36.0", record[4]);
        assertEquals("A", record[9]);
        assertTrue(record[15], record[15].startsWith("100,1,"));
        // The notification is updated outside the main looper's queue, so it is polled rather than
        // read at once.
        waitFor("notification shows the fix", () -> app.getString(R.string.notification_gps_read).equals(notificationText(3377)));
        assertEquals(app.getString(R.string.notification_gps_read), stateText());

        // A second click stops the tracker: the type returns to 0 and the service is gone.
        clickStartStop();
        assertEquals(0, settings.getInt("Service_start_type", -1));
        assertFalse(isRunning(Service_AllTimeGps.class));
        assertEquals(app.getString(R.string.odm_offline_off), stateText());
        assertEquals(app.getString(R.string.tracker_start), startButton().getText().toString());
    }

    @Test
    public void notificationStopActionStopsTheTracker() throws Exception {
        startContinuous();
        // The foreground notification carries a single action, the stop action.
        Notification notification = shadowOf(running.get(Service_AllTimeGps.class.getName()).get()).getLastForegroundNotification();
        assertEquals(1, notification.actions.length);

        // The action's saved intent is started the way the system would start it when the action
        // is tapped.
        app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        runServices();

        assertEquals(0, settings.getInt("Service_start_type", -1));
        assertTrue(running.isEmpty());
        assertEquals(app.getString(R.string.tracker_start), startButton().getText().toString());
    }

    @Test
    public void continuousTrackingSavesAPointEachCollectionInterval() throws Exception {
        settings.edit().putString("send_interval_custom", "2").commit();
        java.time.Instant started = java.time.Instant.now();
        startContinuous();
        fix();
        assertEquals(1, queued(1, "livegps"));

        // the service's timer ticks each (real) second and asks for the next fix after 2 ticks
        for (int i = 0; i < 100 && queued(1, "livegps") < 2; i++) {
            Thread.sleep(50);
            fix();
        }
        assertEquals(2, queued(1, "livegps"));
        // The timer ticks in real seconds, so two points cannot be queued before at least 2000 ms
        // of wall time have passed.
        assertTrue(Duration.between(started, java.time.Instant.now()).toMillis() >= 2000);
    }

    @Test
    public void oneTimeRequestWhileTrackingKeepsTheCollectionInterval() throws Exception {
        settings.edit().putString("send_interval_custom", "2").commit();
        startContinuous();
        fix();
        // A one-time request during continuous tracking must leave the type at 4.
        requestOnce();
        assertEquals(4, settings.getInt("Service_start_type", 0));
        // The third point is expected from the 2 s timer, which the one-time request did not
        // reset.
        for (int i = 0; i < 150 && queued(1, "livegps") < 3; i++) {
            Thread.sleep(50);
            fix();
        }
        assertEquals(3, queued(1, "livegps"));
    }

    @Test
    public void coordinateRequestWhileTrackingReadsAPointAndTheTimerGoesOn() throws Exception {
        startContinuous();
        fix();
        // With a 600 s interval, a second point within 50 fixes can only come from the coordinate
        // request.
        app.sendBroadcast(new Intent("coordinate_request_intent").setPackage(app.getPackageName()));
        for (int i = 0; i < 50 && queued(1, "livegps") < 2; i++) {
            fix();
        }
        assertEquals(2, queued(1, "livegps"));
        // The interval is shortened to 1 s so that the next point comes from the timer that is
        // still running.
        settings.edit().putString("send_interval_custom", "1").commit();
        for (int i = 0; i < 100 && queued(1, "livegps") < 3; i++) {
            Thread.sleep(50);
            fix();
        }
        assertEquals(3, queued(1, "livegps"));
    }

    @Test
    public void trackerStartsAgainWhenItsServiceIsDestroyedWithoutAStop() throws Exception {
        startContinuous();
        // The test's destroy runs onDestroy without any stop request, and the start type reads 0
        // right afterwards.
        destroy(Service_AllTimeGps.class.getName());
        assertEquals(0, settings.getInt("Service_start_type", -1));

        // Three seconds of looper time let the queued restart come due, and runServices then runs
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runServices();

        assertEquals(4, settings.getInt("Service_start_type", 0));
        assertTrue(isRunning(Service_AllTimeGps.class));
        String events = Events.getEventsString();
        // Three events are expected in order, separated by "|", each beginning with the codes
        // shown.
        assertTrue(events, events.matches("100,1,[^|]+\\|101,0,[^|]+\\|100,6,[^|]+"));
    }

    @Test
    public void separateSendingIsArmedAtItsOwnInterval() throws Exception {
        // Separate sending every 120 s is expected to arm Alarm_CustomSend 120 s ahead and arm it
        // again each time it fires.
        settings.edit().putBoolean("custom_send_all", true).putString("custom_send_time_all", "120").commit();
        startContinuous();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm send = alarms.peekNextScheduledAlarm();
        assertEquals(Alarm_CustomSend.class.getName(), shadowOf(send.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(120, secondsUntil(send), 2);

        // The shadow alarm manager records alarms but does not fire them; fireAlarm sends the
        // PendingIntent, and the receiver is expected to set the next one.
        alarms.fireAlarm(send);
        idle();

        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(120, secondsUntil(next), 2);
    }

    // ---- 2. eco mode ----

    private void startEco(boolean alarmMode) throws Exception {
        // alarmMode decides whether the eco cycle waits on AlarmManager alarms or on scheduled
        // jobs, as the two eco tests below show.
        app.getRttConfig().getStableSettings().setAlarmMode(alarmMode);
        openStatePage();
        SwitchCompat eco = (SwitchCompat) pageLayout().getChildAt(3);
        eco.setChecked(true);
        clickStartStop();
        assertEquals(2, settings.getInt("Service_start_type", 0));
        // The eco switch is disabled while the tracker runs, so the mode cannot be changed
        // mid-run.
        assertFalse(eco.isEnabled());
        assertTrue(isRunning(Service_OneTimeGps.class));
        assertTrue(isRunning(OneTimeRunner.class));
    }

    /** After its fix the fix service ends and the tracker waits for the next interval. */
    private void assertWaiting(int sent) throws Exception {
        assertEquals(sent, queued(1, "livegps"));
        assertFalse(isRunning(Service_OneTimeGps.class));
        assertTrue(isRunning(OneTimeRunner.class));
        assertEquals(2, settings.getInt("Service_start_type", 0));
        waitFor("the page shows the wait", () -> app.getString(R.string.notification_gps_sleep).equals(stateText()));
        assertEquals(app.getString(R.string.notification_gps_sleep), notificationText(23380));
    }

    @Test
    public void ecoModeInAlarmModeTakesAFixEachInterval() throws Exception {
        startEco(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        // The last scheduled Alarm_OneTimeGpsChecker alarm found in the list is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Alarm_OneTimeGpsChecker.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                next = alarm;
            }
        }
        assertNotNull(next);
        assertEquals(300, secondsUntil(next), 2);

        fix();
        assertWaiting(1);

        // The looper is advanced by the full 300 s interval before the alarm is fired by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        alarms.fireAlarm(next);
        runServices();
        assertTrue(isRunning(Service_OneTimeGps.class));
        fix();
        assertWaiting(2);

        clickStartStop();
        assertTrue(running.isEmpty());
        // Stopping the tracker also cancels the checker alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void ecoModeInJobModeTakesAFixEachInterval() throws Exception {
        startEco(false);
        fix();
        assertWaiting(1);

        JobInfo job = pendingJob("Service_OneTimeGps");
        assertNotNull(job);
        // The job's minimum latency is the eco interval of 300 s, converted to milliseconds.
        assertEquals(TimeUnit.SECONDS.toMillis(300), job.getMinLatencyMillis());
        runJob(job);
        assertTrue(isRunning(Service_OneTimeGps.class));
        fix();
        assertWaiting(2);
    }

    /** Runs a job as the job scheduler would. */
    private void runJob(JobInfo job) throws Exception {
        android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(android.app.job.JobService.class)).create().get();
        // Only the job's id and extras are filled in; every other JobParameters field is null,
        // zero or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        runServices();
    }

    @Test
    public void ecoFixWithoutGpsFallsBackToTheNetworkPositionAfterTheWait() throws Exception {
        // The eco wait is set to 60 s. The network position is stored on the app's manager before
        // the start and on every manager after it, because services created by the start have
        // managers of their own.
        settings.edit().putString("wait_interval_econom", "60").commit();
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(55.7);
        network.setLongitude(37.6);
        network.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        startEco(false);
        for (LocationManager manager : this.<LocationManager>systemServices(Context.LOCATION_SERVICE)) {
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        }

        JobInfo wait = pendingJob("wait_gps_stop_intent");
        assertNotNull(wait);
        assertEquals(TimeUnit.SECONDS.toMillis(60), wait.getMinLatencyMillis());
        runJob(wait);
        // A further 31 s of looper time pass before the services are settled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runServices();

        assertWaiting(1);
        String[] record = lastQueued(1, "livegps").split(";", -1);
        assertEquals("55.700000", record[2]);
        // "V" in field 9 marks a point taken from the network position, where a GPS fix gives "A".
        assertEquals("V", record[9]);
    }

    // ---- 3. one-time requests and GPS state ----

    private void requestOnce() throws Exception {
        // A one-time request needs no page: StartTracker queues the service start, and runServices
        // runs it.
        StartSettings request = new StartSettings(app, "RTT_Test");
        request.setOneTimeRequest(true);
        Commons.StartTracker(request);
        runServices();
    }

    @Test
    public void oneTimeRequestSendsOneFixAndEnds() throws Exception {
        requestOnce();
        assertEquals(1, settings.getInt("Service_start_type", 0));
        assertTrue(isRunning(Service_OneTimeGps.class));

        fix();

        assertEquals(1, queued(1, "livegps"));
        // A one-time request ends everything it started once its single fix is queued.
        assertTrue(running.isEmpty());
        assertEquals(0, settings.getInt("Service_start_type", -1));
    }

    @Test
    public void oneTimeRequestWhileEcoWaitsKeepsTheEcoCycle() throws Exception {
        startEco(true);
        fix();
        assertWaiting(1);

        requestOnce();
        assertTrue(isRunning(Service_OneTimeGps.class));
        fix();

        // The one-time request is expected to leave the eco cycle in its waiting state.
        assertWaiting(2);
    }

    @Test
    public void secondStartOfTheFixServiceLeavesNoListenerNorWifiLockBehind() throws Exception {
        requestOnce();
        requestOnce();
        // Two starts of the fix service must leave exactly one receiver for its wait intent.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("wait_gps_stop_intent")).size());
        fix();
        assertTrue(running.isEmpty());
        for (LocationManager manager : this.<LocationManager>systemServices(Context.LOCATION_SERVICE)) {
            assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        }
        // After the fix, no location listener is left on any manager and no Wi-Fi lock is held.
        assertEquals(0, shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void repeatedStartOfTheTrackerRegistersItsProviderReceiverOnce() throws Exception {
        startContinuous();
        app.startService(new Intent(app, Service_AllTimeGps.class));
        runServices();
        // Starting the running tracker again must not register a second providers-changed
        // receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION)).size());
    }

    @Test
    public void ecoStateFollowsTheEcoCollectionType() throws Exception {
        startEco(false);
        settings.edit().putString("custom_sbor_type", "10").commit();
        // The state request is broadcast after custom_sbor_type is changed, so the page shows the
        // state for the new type.
        app.sendBroadcast(new Intent("get_states_intent").setPackage(app.getPackageName()));
        idle();
        assertEquals(app.getString(R.string.notification_gps_wait), stateText());
    }

    @Test
    public void gpsSwitchedOffWhileTrackingIsRecordedAndShown() throws Exception {
        settings.edit().putBoolean("pref_event_gpsoff", true).commit();
        startContinuous();
        fix();

        // The provider is switched off on the running service's own manager, the one holding its
        // listener.
        LocationManager tracker = (LocationManager) running.get(Service_AllTimeGps.class.getName()).get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(tracker).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        runServices();

        // the event asks for a position at once: with no network position it is the last one, as LBS
        String[] record = lastQueued(1, "livegps").split(";", -1);
        assertEquals("V", record[9]);
        // Field 15 begins with the event codes for GPS turned off, where a normal fix's record
        // begins with "100,1,".
        assertTrue(record[15], record[15].startsWith("114,0,"));
        assertEquals(app.getString(R.string.notification_gps_off), stateText());
        waitFor("notification shows GPS off", () -> app.getString(R.string.notification_gps_off).equals(notificationText(3377)));
    }

    @Test
    public void fixIsLostAfter30SecondsWithoutAFix() throws Exception {
        startContinuous();
        fix();
        // At 29 s without a fix the state still reads the fix; two seconds later, past 30 s, it
        // must show the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(app.getString(R.string.notification_gps_read), stateText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getString(R.string.notification_gps_wait), stateText());
        waitFor("notification shows the lost fix", () -> app.getString(R.string.notification_gps_lost).equals(notificationText(3377)));
    }

    // ---- 4. track file ----

    @Test
    public void trackIsWrittenInTheChosenFormatAndClosedOnStop() throws Exception {
        // The expected file has the current date followed by "_default.kml", and its points are
        // written as longitude,latitude,altitude.
        File tracks = new File(folder.getRoot(), "track");
        settings.edit().putBoolean("pref_file_activate_write", true).putString("file_format", "1")
                .putString("file_change_type", "1").putString("track_folder", tracks.getPath()).commit();
        startContinuous();
        fix();

        File track = new File(tracks, com.lib.customtools.CustomTools.get_current_date("", 0) + "_default.kml");
        waitFor("the point is in " + track, () -> track.exists() && read(track).contains("37.62,55.75,150.0"));
        assertTrue(read(track).contains("<kml"));

        clickStartStop();
        // Stopping the tracker closes the KML with its closing tags and CRLF line ends.
        waitFor("the track is closed", () -> read(track).endsWith("</Placemark>\r\n</Folder>\r\n</Folder>\r\n</kml>\r\n"));
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file reads as "", so waitFor keeps polling until the file
            // exists.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    // ---- 5. the second server ----

    @Test
    public void secondServerGetsThePointInItsProtocol() throws Exception {
        settings.edit().putBoolean("server2_enabled", true).putString("server2_addr", "localhost")
                .putString("server2_port", "20332").putString("pref_imei2", "356000000000002").commit();
        // Protocol numbers 0 to 3 select these tables in order; each round queues one point in
        // server 2's table for that protocol, and one in server 1's livegps, four in all.
        String[] tables = {ProtocolCache.WIALON_TABLE, ProtocolCache.MT60_TABLE, ProtocolCache.TK102_TABLE, ProtocolCache.GL200_TABLE};
        for (int protocol = 0; protocol < tables.length; protocol++) {
            settings.edit().putInt("server2_protocol", protocol).commit();
            requestOnce();
            fix();
            assertEquals(tables[protocol], 1, queued(2, tables[protocol]));
        }
        assertEquals(4, queued(1, "livegps"));
        // Degrees become degrees plus minutes: 55.75 becomes 5545.0000 (55° 45.0') and 37.62
        // becomes 03737.2000 (37° 37.2'), followed by a speed of 36, a bearing of 90 and an
        // altitude of 150.
        assertTrue(lastQueued(2, ProtocolCache.WIALON_TABLE), lastQueued(2, ProtocolCache.WIALON_TABLE)
                .endsWith(";5545.0000;N;03737.2000;E;36;90;150;NA;2.0;NA;NA;NA;NA;NA"));
        // The GL200 record carries the pref_imei2 value, then the speed, bearing, altitude,
        // longitude and latitude of the fix.
        assertTrue(lastQueued(2, ProtocolCache.GL200_TABLE), lastQueued(2, ProtocolCache.GL200_TABLE)
                .startsWith("+RESP:GTFRI,020102,356000000000002,,0,0,1,2,36.0,90,150.0,37.620000,55.750000,"));
    }
}

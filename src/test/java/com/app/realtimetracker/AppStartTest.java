/*
 * Robolectric tests for the app's start: App_Application.onCreate, the hand-over from
 * Activity_Splash to Activity_RealTimeTracker, and the pages the main screen's pager shows. setUp
 * starts a local stub WebServer on a free port, marks the device online, sets an ANDROID_ID, and
 * points both server URL preferences at the stub. cleanInstall wipes the preferences and reruns
 * onCreate. nextStartedActivity advances the main looper until the app starts another activity.
 * The tests check the first_setup stages and the upgrade path from older old_version values. They
 * also check the stored screen list and which page the pager opens on.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.settings.config.Screen;
import com.app.rtt.senddata.SendSetup;
import com.lib.customtools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.WebServer;

/** The app's start path: App_Application, Activity_Splash and the main screen's pager. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Stored as Settings.Secure.ANDROID_ID; the clean-install test expects it in pref_imei, and
     * registerDevice sends it as the device id.
     */
    private static final String ANDROID_ID = "5f1c0a9e7b3d2468";

    private WebServer server;
    private App_Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; getPort then gives the one it got.
        server = new WebServer(0);
        server.start();
        app = (App_Application) RuntimeEnvironment.getApplication();
        // lifecycle 2.3.1 keeps the first test's Application in a static factory, so view models
        // of later tests would read that test's preferences.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // A real device has a network with internet and an ANDROID_ID.
        SendSetup.setOnline(app, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Must run after the settings exist; cleanInstall calls it again because clear() also
        // removes these keys.
        pointAtServer();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the port is freed.
        server.stop();
    }

    private void pointAtServer() {
        // commit writes synchronously, so the URLs are in place before any later step reads them.
        app.getSettings().edit()
                .putString("web_server_com", "http://localhost:" + server.getPort())
                .putString("web_server_ru", "http://localhost:" + server.getPort()).commit();
    }

    /** A clean install as the app detects it: no old_version and no first_setup, then onCreate. */
    private SharedPreferences cleanInstall() {
        // With old_version and first_setup both gone, onCreate handles the start as a clean
        // install.
        app.getSettings().edit().clear().commit();
        app.onCreate();
        // Comes after onCreate because clear() removed the stub URLs set in setUp.
        pointAtServer();
        return app.getSettings();
    }

    /** Runs the main looper until something asks for the next activity (at most ~10 s). */
    private Intent nextStartedActivity() throws InterruptedException {
        // At most 200 rounds, each of 100 ms of looper time plus 50 ms of real time. That gives
        // about 10 s of real waiting in all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Real sleep gives background threads, such as network requests, time to finish;
            // idleFor only runs the main looper.
            Thread.sleep(50);
        }
        // A null result means nothing was started; callers assert on it.
        return null;
    }

    /** Starts the launcher activity and the main screen it opens. */
    private Activity_RealTimeTracker startFromSplash() throws InterruptedException {
        // setup() drives the splash through create, start and resume.
        Robolectric.buildActivity(Activity_Splash.class).setup();
        Intent next = nextStartedActivity();
        assertNotNull(next);
        assertEquals(Activity_RealTimeTracker.class.getName(), next.getComponent().getClassName());
        // Built from the intent the splash sent, so any extras it carries reach the main screen.
        return Robolectric.buildActivity(Activity_RealTimeTracker.class, next).setup().get();
    }

    private static ViewPager pager(Activity main) {
        // Assumes the pager is the first child of the content view; the cast fails if it is not.
        return (ViewPager) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String currentPage(ViewPager pager) {
        // Asks the adapter for the fragment at the current position; only its simple class name is
        // compared.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getClass().getSimpleName();
    }

    /** No first-run setup is asked for, even after the main screen's 100 ms delay. */
    private void assertNoFirstRunSetup() {
        // One second of looper time is well past the main screen's 100 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private String registerDevice(String user, String password, int serverId) {
        // Creates the account on the stub server before the tracker is added to it; the reply is
        // ignored.
        HttpTools.get_https_post_response(app, "http://localhost:" + server.getPort() + "/stub/account",
                Map.of("username", user, "password", password));
        // Returns the server's status text, which the tests expect to be "1000". The serverId
        // given here later shows up as server1_addr.
        return DeviceViewModel.addTracker(app, user, password, ANDROID_ID, 262, "Phone", 0, serverId);
    }

    private static List<String> screenRows(List<Screen> screens) {
        List<String> names = new ArrayList<>();
        // Each row is the class name followed by the available and first flags. For example,
        // "FragmentSos11" is shown and is the first page.
        for (Screen screen : screens) names.add(screen.getScreenClass() + screen.getAvailable() + screen.getFirst());
        return names;
    }

    @Test
    public void firstStartOfUnknownDeviceOpensFirstRunSetup() throws Exception {
        SharedPreferences settings = cleanInstall();
        // first_setup 1 and old_version 80 are what a clean install leaves after onCreate.
        assertEquals(1, settings.getInt("first_setup", 0));
        assertEquals(80, settings.getInt("old_version", 0));
        assertEquals(ANDROID_ID, settings.getString("pref_imei", ""));
        assertEquals("310", settings.getString("send_interval_econom", ""));
        assertEquals(Commons.getAppPath(app) + "/track", settings.getString("track_folder", ""));
        // All 7 screens are stored, even though only some of them become pages.
        assertEquals(7, Commons.getScreens().size());

        Activity_RealTimeTracker main = startFromSplash();
        // After the splash, setup stage 2 is reached and the device counts as unknown.
        assertEquals(2, settings.getInt("first_setup", 0));
        assertFalse(settings.getBoolean("imei_valid", true));
        ViewPager pager = pager(main);
        // Of the 7 stored screens, 5 become pages, and the pager starts at the first one.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("FragmentOdometr", currentPage(pager));

        // Four setup screens are expected, in this order; finishing all of them brings first_setup
        // to 100.
        setupScreensInTurn(main, FirstRunActivity.FLAG_FIRST_SCREEN, FirstRunActivity.FLAG_COUNTRY_SCREEN,
                FirstRunActivity.FLAG_SETTINGS_SCREEN, FirstRunActivity.FLAG_POLICY);
        assertEquals(100, settings.getInt("first_setup", 0));
    }

    /** The main screen opens these setup screens one after the other, each returning its flag; then none. */
    private void setupScreensInTurn(Activity main, int... flags) throws InterruptedException {
        for (int flag : flags) {
            Intent setup = nextStartedActivity();
            // Each setup step must be a FirstRunActivity that carries the expected flag.
            assertEquals(FirstRunActivity.class.getName(), setup.getComponent().getClassName());
            assertEquals(flag, setup.getIntExtra("flag", -1));
            // Delivers RESULT_OK with the same flag to the main screen as if the setup screen
            // finished, which leads to the next request.
            shadowOf(main).receiveResult(setup, Activity.RESULT_OK, new Intent().putExtra("flag", flag));
        }
        assertNoFirstRunSetup();
    }

    @Test
    public void firstStartOfDeviceOfTheAccountSkipsFirstScreensButNotSetupSteps() throws Exception {
        SharedPreferences settings = cleanInstall();
        // The device is registered under anna with server 7, and anna's login is then saved, so
        // the start finds the device in this account.
        assertEquals("1000", registerDevice("anna", "secret", 7));
        settings.edit().putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "secret").commit();

        Activity_RealTimeTracker main = startFromSplash();
        // A known device skips to stage 100: IMEI valid, policy accepted, country "us" and server
        // 7 all come from the server.
        assertEquals(100, settings.getInt("first_setup", 0));
        assertTrue(settings.getBoolean("imei_valid", false));
        assertTrue(settings.getBoolean("privacy_policy", false));
        assertEquals("us", settings.getString("pref_country", ""));
        assertEquals(7, settings.getInt("server1_addr", 0));
        assertEquals("FragmentOdometr", currentPage(pager(main)));
        // Without the location permission the setup steps still open; the policy is accepted.
        setupScreensInTurn(main, FirstRunActivity.FLAG_SETTINGS_SCREEN);
    }

    @Test
    public void firstStartOfDeviceOfAnotherAccountAsksSetupStepsAndPolicy() throws Exception {
        SharedPreferences settings = cleanInstall();
        // The device is registered to another account, and no login is stored in the app.
        assertEquals("1000", registerDevice("boris", "other", 1));

        Activity_RealTimeTracker main = startFromSplash();
        assertEquals(100, settings.getInt("first_setup", 0));
        // The device is not valid for this app, and the policy is not accepted, so the settings
        // screen and the policy are both asked for.
        assertFalse(settings.getBoolean("imei_valid", true));
        assertFalse(settings.getBoolean("privacy_policy", false));
        setupScreensInTurn(main, FirstRunActivity.FLAG_SETTINGS_SCREEN, FirstRunActivity.FLAG_POLICY);
    }

    @Test
    public void firstStartWithServerDownFallsBackToComAndOpensMainScreenAfterTimeout() throws Exception {
        SharedPreferences settings = cleanInstall();
        // The .ru domain is chosen and the server is then stopped, so every request fails.
        settings.edit().putString("pref_domain", ".ru").commit();
        server.stop();

        long start = System.nanoTime();
        startFromSplash();
        // Must finish well under nextStartedActivity's ~10 s limit, with the domain switched to
        // .com and stage 2 reached.
        assertTrue(System.nanoTime() - start < 9_000_000_000L);
        assertEquals(".com", settings.getString("pref_domain", ""));
        assertEquals(2, settings.getInt("first_setup", 0));
        assertFalse(settings.getBoolean("imei_valid", true));
    }

    @Test
    public void firstStartDoesNotHoldTheSplashForTheDomainCheck() throws Exception {
        SharedPreferences settings = cleanInstall();
        // A ServerSocket that never accepts leaves connections waiting without a reply, so
        // requests hang until they time out.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            settings.edit().putString("web_server_com", "http://localhost:" + silent.getLocalPort())
                    .putString("web_server_ru", "http://localhost:" + silent.getLocalPort()).commit();
            long start = System.nanoTime();
            Robolectric.buildActivity(Activity_Splash.class).setup();
            // Under 4 s, less than the 10 s HTTP timeout, so creating the splash does not wait for
            // the domain check.
            assertTrue(System.nanoTime() - start < 4_000_000_000L);
        }
        // After the silent socket is closed, the splash still moves on to another activity.
        assertNotNull(nextStartedActivity());
    }

    @Test
    public void uncaughtExceptionOfTheMainThreadGoesOnToTheDefaultHandler() {
        // A one-element array lets the lambda record what reaches the previous handler.
        Throwable[] passed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed[0] = e);
        try {
            app.onCreate();
            // An exception from a thread other than the main thread must not be passed on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException());
            assertNull(passed[0]);
            RuntimeException crash = new RuntimeException("crash");
            // A crash on the main thread must reach the previous handler as the very same object.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
            assertSame(crash, passed[0]);
        } finally {
            // Restored so other tests keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void laterStartKeepsSettingsAndSkipsChecks() throws Exception {
        SharedPreferences settings = app.getSettings();
        // first_setup 100 marks setup as done; the widget states and IMEI written here must
        // survive onCreate.
        settings.edit().putInt("first_setup", 100).putString("widgets_states", "101")
                .putString("pref_imei", "kept").commit();
        // With location allowed, a later start is expected to open no setup step at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.onCreate();

        assertEquals("101", settings.getString("widgets_states", ""));
        assertEquals("kept", settings.getString("pref_imei", ""));
        // old_version is still brought to 80 while the other settings are kept.
        assertEquals(80, settings.getInt("old_version", 0));
        Activity_RealTimeTracker main = startFromSplash();
        assertEquals(100, settings.getInt("first_setup", 0));
        assertEquals(5, pager(main).getAdapter().getCount());
        assertNoFirstRunSetup();
    }

    @Test
    public void upgradeFromVersion29ClimbsTheWholeLadder() throws Exception {
        SharedPreferences settings = app.getSettings();
        // Starting from 29 runs every upgrade step; privacy_policy is removed so the test can see
        // the upgrade set it.
        settings.edit().putInt("old_version", 29).putInt("first_setup", 1).putString("widgets_states", "10")
                .remove("privacy_policy").commit();
        app.onCreate();

        assertEquals(80, settings.getInt("old_version", 0));
        assertEquals(100, settings.getInt("first_setup", 0));
        // The widget states "10" become "101".
        assertEquals("101", settings.getString("widgets_states", ""));
        assertTrue(settings.getBoolean("stop_btn_notification", false));
        assertTrue(settings.getBoolean("privacy_policy", false));
        assertTrue(settings.getBoolean("show_update_changes", false));
        // The upgrade also creates the location notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.notification_location_channel_id)));
        // Rebuilt at 44 (SOS first when no other screen was), monitoring added hidden at 72.
        assertEquals(List.of("FragmentOdometr10", "ParamsFragment10", "MapFragment10", "MonitoringFragment00",
                "FragmentSos11", "FragmentCheckState00", "FragmentEmptyScreen00"), screenRows(Commons.getScreens()));

        // Only rows with available 1 become pages: Odometr, Params, Map and Sos, so 4 pages. Sos
        // has first 1 at index 3.
        ViewPager pager = pager(startFromSplash());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("FragmentSos", currentPage(pager));
    }

    @Test
    public void upgradeFromVersion34KeepsTheUsersScreenChoicesAndHiddenWidgets() throws Exception {
        SharedPreferences settings = app.getSettings();
        List<Screen> screens = Commons.getScreens();
        // Odometr's first flag is cleared, so Params is the only first screen.
        screens.get(0).setFirst(0);
        screens.get(1).setFirst(1);   // parameters first
        screens.get(5).setAvailable(1); // check state shown
        // Stored before onCreate, so the upgrade from 34 starts from the user's choices.
        Commons.updateScreens(screens);
        settings.edit().putInt("old_version", 34).putInt("first_setup", 100).putString("widgets_states", "00").commit();
        app.onCreate();

        // The widget states "00" become "000".
        assertEquals("000", settings.getString("widgets_states", ""));
        // stop_btn_notification stays false when the upgrade starts from 34.
        assertFalse(settings.getBoolean("stop_btn_notification", true));
        // The user's choices survive: Params is still first and CheckState is still shown.
        assertEquals(List.of("FragmentOdometr10", "ParamsFragment11", "MapFragment10", "MonitoringFragment00",
                "FragmentSos10", "FragmentCheckState10", "FragmentEmptyScreen00"), screenRows(Commons.getScreens()));
        assertEquals("ParamsFragment", currentPage(pager(startFromSplash())));
    }

    @Test
    public void pagerWithoutAListHasNoPagesAndShowsAnUnknownPageBlank() {
        // A plain FragmentActivity, so the test does not depend on the app's own layout.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // A generated id gives the pager a view id to host its fragments.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        // A null list must give an adapter with no pages, not a crash.
        pager.setAdapter(new Adapter_Pager(activity.getSupportFragmentManager(), null));
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown screen name is shown as FragmentEmptyScreen.
        pager.setAdapter(new Adapter_Pager(activity.getSupportFragmentManager(), new ArrayList<>(List.of("NoSuchPage"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FragmentEmptyScreen", currentPage(pager));
    }
}

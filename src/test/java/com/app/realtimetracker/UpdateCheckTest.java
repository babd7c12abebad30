/*
 * Robolectric tests that drive the app's update check against a local stub web server and watch
 * what comes out. setUp starts the server on a free port, points both server preferences at it,
 * turns automatic checks on and registers a temporary folder as the download tree. Each test first
 * publishes builds through publish. It then runs Service_CheckUpdate, Alarm_CheckUpdate or the
 * settings update page, and uses waitFor to poll notifications, scheduled alarms, dialogs, toasts
 * and files in the tree while the main looper is idled.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.app.rtt.settings.SettingsActivity;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.downloadfile.TreeProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.WebServer;

/** Update check: automatic (Service_CheckUpdate), on demand from the update page, and the versions list. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Each test gets a fresh folder, so an apk downloaded by one test is never seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();
    /**
     * Version code of the app under test. Tests publish installed + 1 as a newer build and
     * installed itself as a build that is not newer.
     */
    private final int installed = CustomTools.get_version_code(app);
    private WebServer server;
    private File tree;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getPort.
        server = new WebServer(0);
        server.start();
        String base = "http://localhost:" + server.getPort();
        tree = folder.newFolder();
        // Both server keys get the same base, so the stub is reached whichever one the update code
        // reads. commit writes synchronously, so the values are in place before a test starts any
        // component.
        prefs.edit().putString("web_server_com", base).putString("web_server_ru", base).putBoolean("pref_auto_check_updates", true)
                .putString("app_folder", "/storage/app").putString("app_folder_tree", TreeProvider.register(tree).toString()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Posts the build details to the stub's publish endpoint. Asserting on "ok" stops the test at
     * once if publishing fails, rather than later with a confusing timeout.
     */
    private void publish(String pkg, int code, String name) {
        Map<String, String> form = new HashMap<>();
        form.put("package", pkg);
        form.put("code", String.valueOf(code));
        form.put("name", name);
        form.put("notes", "Notes of " + name);
        assertEquals("ok", HttpTools.get_https_post_response(app, "http://localhost:" + server.getPort() + "/stub/publish", form));
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so about 10 s in all.
     * Idling lets results posted back to the main thread run. The last assert fails the test if
     * the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String noticeText(String name) {
        // Matches a notification by its title, formatted with the build name, and returns its body
        // text. Returns null if no notification has that title.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (app.getString(R.string.update_new_version_title, name).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n.extras.getString(Notification.EXTRA_TEXT);
            }
        }
        return null;
    }

    /** The alarm of the automatic check armed for at least `ahead` ms from now, or null. */
    private Intent checkArmed(long ahead) {
        // Matches by the target receiver class and a trigger time strictly later than now + ahead.
        // A negative ahead such as -5000 also accepts an alarm that fell due up to 5 s ago.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Alarm_CheckUpdate.class.getName())
                    && alarm.triggerAtTime > System.currentTimeMillis() + ahead) return intent;
        }
        return null;
    }

    /** The next automatic check is armed about a day ahead. */
    private boolean nextCheckArmed() {
        // 86,000,000 ms is about 23.9 h, just under a day's 86,400,000 ms, which leaves slack for
        // time spent during the run.
        return checkArmed(86000_000L) != null;
    }

    private File apk(int code) {
        return new File(tree, "rtt-" + code + ".apk");
    }

    @Test
    public void automaticCheckDownloadsAndAnnouncesANewBuild() throws Exception {
        prefs.edit().putBoolean("pref_update_notification", true).commit();
        publish("rtt", installed + 1, "9.0.0");

        Service_CheckUpdate service = Robolectric.buildService(Service_CheckUpdate.class).create().startCommand(0, 1).get();
        // The foreground notification's content intent must name the update notification channel
        // through Settings.EXTRA_CHANNEL_ID.
        assertEquals(app.getString(R.string.notification_update_channel_id), shadowOf(shadowOf(service).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        waitFor(() -> noticeText("9.0.0") != null);
        assertEquals(app.getString(R.string.update_downloaded_text, "/storage/app"), noticeText("9.0.0"));
        // The downloaded file is named after the published code (installed + 1) and must be 4096
        // bytes.
        assertEquals(4096, apk(installed + 1).length());
        // Rearming the next check about a day ahead is the sign that the run has finished.
        waitFor(this::nextCheckArmed);
    }

    @Test
    public void startArmsTheAutomaticCheckAndItsRunFindsTheNewBuild() throws Exception {
        publish("rtt", installed + 1, "9.0.0");
        // With no update timestamp stored, onCreate must arm a check that is due now, which
        // checkArmed(-5000) then finds.
        prefs.edit().remove("update_timestamp").commit();
        app.onCreate();
        Intent alarm = checkArmed(-5000);
        assertNotNull(alarm);

        // The receiver gets the saved alarm intent. The intent it starts is then used to build the
        // service, so the test follows the same path a real alarm takes.
        new Alarm_CheckUpdate().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service_CheckUpdate.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(Service_CheckUpdate.class, started).create().startCommand(0, 1);
        waitFor(() -> noticeText("9.0.0") != null);
        waitFor(this::nextCheckArmed);
    }

    @Test
    public void switchingAutomaticChecksOnArmsTheCheck() throws Exception {
        prefs.edit().putBoolean("pref_auto_check_updates", false).commit();
        // Clears any armed check first, so the later assertNotNull proves the switch click armed
        // it.
        CustomTools.stop_alarm(app, new Intent(app, Alarm_CheckUpdate.class), "test");
        assertNull(checkArmed(-5000));

        updatePage(Robolectric.buildActivity(SettingsActivity.class).setup()).findPreference("pref_auto_check_updates").performClick();
        assertTrue(prefs.getBoolean("pref_auto_check_updates", false));
        assertNotNull(checkArmed(-5000));
    }

    @Test
    public void automaticCheckLooksForTheUsersPackageOnly() throws Exception {
        // A build with the installed code is not newer. hrtt has a higher code but belongs to a
        // different package.
        publish("rtt", installed, "installed");
        publish("hrtt", installed + 5, "hosting");
        Robolectric.buildService(Service_CheckUpdate.class).create().startCommand(0, 1);
        // Waiting for the rearmed alarm marks the end of the run, so the null checks below see its
        // final state.
        waitFor(this::nextCheckArmed);
        assertNull(noticeText("installed"));
        assertNull(noticeText("hosting"));

        // A user of a private monitoring platform gets the hosting package.
        prefs.edit().putString("m_platform", "platform.example:8443").putBoolean("platform_confirm", true).commit();
        Robolectric.buildService(Service_CheckUpdate.class).create().startCommand(0, 1);
        waitFor(() -> noticeText("hosting") != null);
    }

    private PreferenceFragmentCompat updatePage(ActivityController<SettingsActivity> settings) {
        // Idles so the settings fragment is attached, then clicks update_po. The second idle lets
        // the update page replace it in android.R.id.content, and that fragment is returned.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("update_po").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Reset first, so a toast from an earlier step is not taken as this action's result.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkNowOffersTheNewBuildAndDownloadsIt() throws Exception {
        // With update notifications off, the found build is offered in a dialog instead.
        prefs.edit().putBoolean("pref_update_notification", false).commit();
        publish("rtt", installed + 1, "9.0.0");
        PreferenceFragmentCompat page = updatePage(Robolectric.buildActivity(SettingsActivity.class).setup());

        page.findPreference("pref_check_update").performClick();
        // The dialog only appears once the background check has finished.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_new_version_title, "9.0.0"), shadowOf(offer).getTitle().toString());
        assertEquals(app.getString(R.string.update_downloaded_text, "/storage/app"),
                toastAfter(() -> offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals(4096, apk(installed + 1).length());
    }

    @Test
    public void checkNowTellsWhenNothingIsNewerOrTheServerIsAway() throws Exception {
        publish("rtt", installed, "installed");
        PreferenceFragmentCompat page = updatePage(Robolectric.buildActivity(SettingsActivity.class).setup());
        Runnable checkNow = () -> page.findPreference("pref_check_update").performClick();
        assertEquals(app.getString(R.string.update_no_update), toastAfter(checkNow));
        // With the server stopped, the same click must report a failed check rather than "no
        // update".
        server.stop();
        assertEquals(app.getString(R.string.update_check_failed), toastAfter(checkNow));
    }

    @Test
    public void versionsListShowsPublishedVersionsNewestFirst() throws Exception {
        publish("rtt", installed, "5.1.0");
        publish("rtt", installed + 1, "9.0.0");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        updatePage(settings).findPreference("pref_changes_list").performClick();
        // The activity is built from the intent the versions preference started.
        Activity_VersionsList list = Robolectric.buildActivity(Activity_VersionsList.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();

        // The list text is the first child of the first child of the content root.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String loading = app.getString(R.string.update_versions_loading);
        // Waits until the loading placeholder has been replaced by the fetched list.
        waitFor(() -> !text.getText().toString().equals(loading));
        String shown = text.getText().toString();
        // startsWith shows that the newest build (installed + 1) comes first. contains checks that
        // the installed build carries the installed marker.
        assertTrue(shown, shown.startsWith(app.getString(R.string.update_version_item, "9.0.0", installed + 1)));
        assertTrue(shown, shown.contains(app.getString(R.string.update_version_installed, "5.1.0", installed)));
    }
}

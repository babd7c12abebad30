/*
 * Checks that each page of the tracker's main screen opens and shows the data stored before it was
 * built. openMainScreen builds Activity_RealTimeTracker and takes the ViewPager that is the first
 * child of the content view. show moves the pager to a position, drains the main looper and asks
 * the adapter for that page's fragment. texts flattens every TextView under a view into
 * newline-ended lines in child order, so assertions can match whole runs of lines. Settings and
 * database rows are written before the screen opens, because the pages read them when they are
 * created.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.dao.LocationDao;
import com.app.rtt.dao.LocationHistory;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.settings.SettingsActivity;
import com.app.rtt.settings.config.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The main screen's pages, each opened in the pager and showing its data. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPagesTest {

    /**
     * Robolectric creates a new application for each test; its settings and database are what
     * every page reads.
     */
    private App_Application app;

    @Before
    public void setUp() {
        app = (App_Application) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are stored before any activity is built; the
        // first test expects a Service_start_type of 0 to read as "Tracking is off".
        app.getSettings().edit().putInt("first_setup", 100).putInt("Service_start_type", 0).commit();
    }

    private ViewPager openMainScreen() {
        // setup() runs the activity through create, start and resume, so its pager and first pages
        // exist once it returns.
        Activity_RealTimeTracker main = Robolectric.buildActivity(Activity_RealTimeTracker.class).setup().get();
        // The cast assumes the pager is the content view's first child; any other layout fails
        // here with a ClassCastException.
        return (ViewPager) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Swipes to the page and returns its fragment. */
    private static Fragment show(ViewPager pager, int position) {
        pager.setCurrentItem(position);
        // Page changes and fragment creation are queued on the main looper; idling runs them so
        // the fragment's view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /** All texts of a page, one per line. */
    private static String texts(View view) {
        // A TextView, including Button and EditText, ends the walk with its text and one newline;
        // a ViewGroup yields its children's texts in child order; any other view yields "".
        // Example: a layout holding TextViews "A" and "B" gives "A\nB\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static LocationHistory point(long date, double speed, double maxSpeed, double altitude) {
        // maxAlt is set equal to altitude, so each row adds a single height to the page's altitude
        // range.
        LocationHistory point = new LocationHistory();
        point.date = date;
        point.speed = speed;
        point.maxSpeed = maxSpeed;
        point.altitude = altitude;
        point.maxAlt = altitude;
        point.isValid = true;
        return point;
    }

    @Test
    public void everyPageOpensWithItsData() {
        app.getSettings().edit().putString("last_lat", "55.7512").putString("last_lon", "37.6184")
                .putString("web_server_com", "http://localhost:8099").commit();
        LocationDao dao = app.getDatabase().locationDao();
        long now = System.currentTimeMillis();
        // Expected from these rows: two points today (the two-day-old row is excluded), max and
        // average speed both 50.0 because only the 50 km/h row counts, and altitudes from 100 to
        // 150.
        dao.insert(point(now, 50, 50, 150));
        dao.insert(point(now, 1, 2, 100));                 // standing: left out of the speeds
        dao.insert(point(now - 2 * 86_400_000L, 90, 90, 900)); // not today
        // One item in server 1's LIVEGPS cache; the params page is expected to show it as
        // srv1_text "1", with "0" for server 2.
        ProtocolCache.insertCaheItem(1, ProtocolCache.LIVEGPS_TABLE, "packet");
        // The screen is opened only after all data is stored, because the pages read it when they
        // are created.
        ViewPager pager = openMainScreen();

        Fragment state = show(pager, 0);
        assertEquals("FragmentOdometr", state.getClass().getSimpleName());
        // The whole page text is the assertion message, so a failure shows what the page actually
        // held.
        assertTrue(texts(state.getView()), texts(state.getView()).contains("Tracking is off\n"));
        assertTrue(texts(state.getView()), texts(state.getView()).contains(
                "Points today: 2\nMax speed: 50.0 km/h\nAverage speed: 50.0 km/h\nAltitude: 100 to 150 m"));

        Fragment params = show(pager, 1);
        assertEquals("ParamsFragment", params.getClass().getSimpleName());
        assertEquals("Tracking is off", ((TextView) params.getView().findViewById(R.id.mode_text)).getText().toString());
        assertEquals("1", ((TextView) params.getView().findViewById(R.id.srv1_text)).getText().toString());
        assertEquals("0", ((TextView) params.getView().findViewById(R.id.srv2_text)).getText().toString());

        Fragment map = show(pager, 2);
        assertEquals("MapFragment", map.getClass().getSimpleName());
        // The stored last_lat and last_lon strings are expected unchanged in the map page's first
        // line.
        assertTrue(texts(map.getView()), texts(map.getView()).startsWith("Last position: 55.7512, 37.6184\n"));

        Fragment monitoring = show(pager, 3);
        assertEquals("MonitoringFragment", monitoring.getClass().getSimpleName());
        // The monitoring page's view is itself the WebView, and it loads the web_server_com
        // address exactly as stored.
        assertEquals("http://localhost:8099", shadowOf((WebView) monitoring.getView()).getLastLoadedUrl());

        Fragment sos = show(pager, 4);
        assertEquals("FragmentSos", sos.getClass().getSimpleName());
        // The SOS button is the first child of the page's root view and is identified by its
        // content description.
        View sosButton = ((ViewGroup) sos.getView()).getChildAt(0);
        assertEquals("SOS", sosButton.getContentDescription());
        sosButton.performClick();
        assertTrue(texts(sos.getView()).contains("Waiting for location"));
        // The error broadcast is limited to the app's package; after the idle delivers it, the
        // page is expected to show its message extra.
        app.sendBroadcast(new Intent("send_sos_message_error").putExtra("sendresult", true)
                .putExtra("message", "no network").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(sos.getView()), texts(sos.getView()).contains("no network"));
        // With the default screen settings the adapter holds exactly these five pages.
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void statePageFollowsNewPointsAndTrackerAndConnectionBroadcasts() throws InterruptedException {
        Fragment state = show(openMainScreen(), 0);
        app.getDatabase().locationDao().insert(point(System.currentTimeMillis(), 20, 20, 10));
        // Points are read from the database asynchronously, so this polls up to 100 times at 50 ms
        // (about 5 s), idling the looper each round, until the count line appears.
        for (int i = 0; i < 100 && !texts(state.getView()).contains("Points today: 1\n"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(texts(state.getView()), texts(state.getView()).contains("Points today: 1\n"));

        Commons.UpdateActivity(app, 0);
        // LocalBroadcastManager delivers through the main looper, so the idle below must run
        // before the page is read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("odm_update_gprs").putExtra("odm_gprs_value", 1));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = texts(state.getView());
        // After both updates the first two lines are expected to change, while the point count
        // stays as the third line.
        assertTrue(shown, shown.startsWith("Location found\nOn\nPoints today: 1\n"));
    }

    @Test
    public void reloadShowsNewlyEnabledScreensStartingOnTheOneMarkedFirst() {
        ViewPager pager = openMainScreen();
        // Screen 0 loses its first mark, screen 5 is enabled and marked first, and screen 6 is
        // enabled; updateScreens stores the list, but the pager changes only when reloadFragments
        // runs.
        List<Screen> screens = Commons.getScreens();
        screens.get(0).setFirst(0);
        screens.get(5).setAvailable(1);
        screens.get(5).setFirst(1);
        screens.get(6).setAvailable(1);
        Commons.updateScreens(screens);

        // The pager's context is the activity itself, and ViewModelProvider returns the same
        // DeviceViewModel instance for the same owner.
        Activity_RealTimeTracker main = (Activity_RealTimeTracker) pager.getContext();
        new ViewModelProvider(main).get(DeviceViewModel.class).reloadFragments();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, pager.getAdapter().getCount());
        // The pager starts on index 5, the screen marked first, and does not stay on the page that
        // was current before.
        assertEquals(5, pager.getCurrentItem());
        Fragment check = show(pager, 5);
        assertEquals("FragmentCheckState", check.getClass().getSimpleName());
        // trim drops the trailing newline that texts adds after the last line.
        assertEquals("A check waits 10 min for the answer; it can be answered 0 min before.\nCheck in", texts(check.getView()).trim());
        assertEquals("FragmentEmptyScreen", show(pager, 6).getClass().getSimpleName());
    }

    @Test
    public void menuLeadsToTheSettingsBehindThePassword() {
        Activity_RealTimeTracker main = (Activity_RealTimeTracker) openMainScreen().getContext();
        // Menu item 0 with no password set starts SettingsActivity directly.
        shadowOf(main).clickMenuItem(0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Once pref_passwd is set, the same item shows a password dialog instead of starting the
        // screen.
        app.getSettings().edit().putString("pref_passwd", "1234").commit();
        shadowOf(main).clickMenuItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ParamsPage.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removed the first start from the queue, so null here means the
        // wrong password "0000" started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

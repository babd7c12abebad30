/*
 * Drives the servers settings page and a remotely delivered profile against a local
 * tracking-server stub, then checks which protocol port receives the next one-time position and
 * under which IMEI. setUp starts the stub through SendSetup before each test and tearDown stops
 * it, so each test gets its own stub with fresh ports and point lists. requestOnce asks the
 * tracker for a single position and answers it with a chosen latitude. setSecondServer walks the
 * UI from the settings root to the servers page. The first test reconfigures the second server
 * twice, so its later send must reach only the newly chosen protocol.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.senddata.SendSetup;
import com.lib.customtools.HttpTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import stubs.TrackingServer;
import stubs.TrackingServer.Protocol;
import stubs.WebServer;

/** The servers page and the remote profile: the next send goes to the second server they set. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    /**
     * IMEI typed into the second-server fields; assertions compare received points with it to tell
     * second-server traffic from the main device's.
     */
    private static final String IMEI2 = "862000000000002";

    private final App_Application app = App_Application.getInstance();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        // The returned stub supplies the per-protocol ports that the tests write into the
        // settings.
        server = SendSetup.start(app);
    }

    @After
    public void tearDown() throws Exception {
        SendSetup.stop(server);
    }

    /** A one-time request: the tracker queues the position for both servers and sends the queue. */
    private void requestOnce(double lat) {
        // Starting the tracker with the one-time flag issues the request, and answerOneTimeRequest
        // then supplies a position with the caller's latitude and a fixed longitude, so the two
        // requests in a test can be told apart by latitude.
        StartSettings start = new StartSettings(app, "test");
        start.setOneTimeRequest(true);
        Commons.StartTracker(start);
        SendSetup.answerOneTimeRequest(app, lat, 37.61);
    }

    /** Opens the servers page from the settings root, sets the second server and leaves the page. */
    private void setSecondServer(int protocol, Protocol port, boolean wialonV1, String password) {
        // setup() brings the activity to resumed; the looper is idled so the root preference
        // fragment is attached before findFragmentById looks for it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("server_settings").performClick();
        // Idling commits the fragment transaction started by the click; only after that does the
        // content container hold the servers page.
        shadowOf(Looper.getMainLooper()).idle();
        View page = settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        ((CheckBox) page.findViewById(R.id.server2_enable_check)).setChecked(true);
        ((EditText) page.findViewById(R.id.server2_edit)).setText("localhost");
        ((EditText) page.findViewById(R.id.port2_edit)).setText(String.valueOf(server.getPort(port)));
        ((Spinner) page.findViewById(R.id.protocol2_spinner)).setSelection(protocol);
        ((EditText) page.findViewById(R.id.imei2_edit)).setText(IMEI2);
        // Idling lets the spinner's selection take effect before the Wialon card's visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The Wialon card must be shown only for spinner position 0, which the test pairs with the
        // Wialon port; position 1 is paired with MT60.
        assertEquals(protocol == 0, page.findViewById(R.id.wialon_card).isShown());
        ((RadioButton) page.findViewById(wialonV1 ? R.id.v1_button : R.id.v2_button)).setChecked(true);
        ((EditText) page.findViewById(R.id.password_edit)).setText(password);
        // The page is left with a back press, and the following send already uses the new values,
        // so leaving the page this way is enough to store them.
        settings.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondServerSetOnThePageGetsThePointsInItsProtocol() throws Exception {
        // MT60 at spinner position 1, with the Wialon v2 button and an empty password, which the
        // hidden card leaves unchecked.
        setSecondServer(1, Protocol.MT60, false, "");
        requestOnce(55.75);
        assertTrue(server.waitForPoints(Protocol.MT60, 1, 30_000));
        assertEquals(IMEI2, server.getPoints(Protocol.MT60).get(0).imei);
        // Waits for the first send to end so the second configuration does not overlap the queue
        // still being sent.
        SendSetup.awaitSendEnd();

        // The stub now demands this password, and the page is given the same one with the v1
        // button chosen.
        server.setWialonPassword("secret");
        setSecondServer(0, Protocol.WIALON, true, "secret");
        requestOnce(55.76);
        assertTrue(server.waitForPoints(Protocol.WIALON, 1, 30_000));
        assertEquals(IMEI2, server.getPoints(Protocol.WIALON).get(0).imei);
        // Latitude 55.76 proves this is the second request's point rather than one left from the
        // 55.75 request.
        assertEquals(55.76, server.getPoints(Protocol.WIALON).get(0).lat, 1e-4);
        // The MT60 count stays at one, so after reconfiguring nothing more went to the old
        // protocol.
        assertEquals(1, server.getPoints(Protocol.MT60).size());
    }

    @Test
    public void remoteProfilesSecondServerIsUsedByTheNextSend() throws Exception {
        // Port 0 is passed and the real port is read back through getPort, so no fixed port is
        // needed.
        WebServer web = new WebServer(0);
        web.start();
        try {
            String base = "http://localhost:" + web.getPort();
            // Both web-server keys point at the stub so either regional choice reaches it, and the
            // login and password are stored for the profile download; commit writes synchronously
            // before the service starts.
            app.getSettings().edit().putString("web_server_com", base).putString("web_server_ru", base)
                    .putString("pref_lgt_login", "anna").putString("pref_lgt_passwd", "right").commit();
            // Set locally so the GL200 point can be matched against IMEI2.
            app.getRttConfig().getServerMonitoring().setSecondaryImei(IMEI2); // not part of a remote profile
            // Creates the account on the stub with tarfree 3 before a profile is queued for it.
            HttpTools.get_https_post_response(app, base + "/stub/account", Map.of("username", "anna", "password", "right", "tarfree", "3"));
            // Queues a pending profile for the main device's IMEI that enables server2 at the
            // stub's GL200 port with protocol 3.
            HttpTools.get_https_post_response(app, base + "/stub/pending", Map.of("imei", SendSetup.IMEI, "json",
                    "{\"settings\":{\"server2\":{\"enable\":true,\"address\":\"localhost\",\"port\":\"" + server.getPort(Protocol.GL200) + "\",\"protocol\":3}}}"));

            // Creating the push service and giving it a start command is what makes the app fetch
            // and import the pending profile.
            Robolectric.buildService(GCMIntentService.class, new Intent(app, GCMIntentService.class)).create().startCommand(0, 1);
            // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round
            // because the import finishes on other threads and posts back.
            for (int i = 0; i < 200 && !app.getSettings().getBoolean("server2_enabled", false); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("the profile was imported", app.getSettings().getBoolean("server2_enabled", false));
            requestOnce(55.75);
            assertTrue(server.waitForPoints(Protocol.GL200, 1, 30_000));
            assertEquals(IMEI2, server.getPoints(Protocol.GL200).get(0).imei);
        } finally {
            // Stopped in finally so the stub's port is released even when an assertion fails.
            web.stop();
        }
    }
}

/*
 * Robolectric tests that drive two pages of the main screen and then check what reached the stub
 * servers. In one test, queued points are sent from the parameters page. In the other, an SOS
 * press sends the position to the tracking server, sends an SMS, and posts to a stub channel
 * endpoint. Each test starts a TrackingServer through SendSetup and a local WebServer, points both
 * web-server settings at the WebServer, and stops both afterwards. openPage builds the main
 * activity and moves its ViewPager to the wanted fragment. waitFor polls while idling the main
 * looper, because the results arrive asynchronously.
 */
package com.app.rtt.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.senddata.SendService;
import com.app.rtt.senddata.SendSetup;
import com.app.rtt.settings.config.Screen;
import com.android.internal.telephony.ISms;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.TrackingServer;
import stubs.TrackingServer.Protocol;
import stubs.WebServer;

/** The parameters page sends the queue; the SOS page sends the position to the server and the message channels. */
@RunWith(RobolectricTestRunner.class)
public class SendPagesTest {

    /**
     * The Robolectric application, cast to the app's class so that its settings can be reached.
     */
    private final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
    /**
     * Stub tracking server, started for each test by SendSetup; the tests read the points it
     * received, per protocol.
     */
    private TrackingServer server;
    /**
     * Local HTTP stub on a port chosen at start (0 asks for a free one); the app's web-server
     * settings point at it, and channelMessages queries it.
     */
    private WebServer web;

    @Before
    public void setUp() throws Exception {
        server = SendSetup.start(app);
        web = new WebServer(0);
        web.start();
        // Both web-server keys point at the stub, so the app's requests go there whichever key it
        // uses; commit writes the values before any activity is built.
        app.getSettings().edit()
                .putString("web_server_com", "http://localhost:" + web.getPort())
                .putString("web_server_ru", "http://localhost:" + web.getPort())
                .putInt("first_setup", 100).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Stops in the reverse order of start.
        web.stop();
        SendSetup.stop(server);
    }

    /** Opens the main screen on the page of the given fragment class. */
    private <T extends Fragment> T openPage(Class<T> page) {
        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter exist before the page is chosen.
        Activity_RealTimeTracker activity = Robolectric.buildActivity(Activity_RealTimeTracker.class).setup().get();
        // The pager is taken as the first child of the content view, so this helper depends on the
        // layout putting it there.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The index counts only screens with getAvailable() == 1 that come before the wanted one,
        // matched by simple class name; if none matches, the index ends at the number of available
        // screens.
        int index = 0;
        for (Screen screen : Commons.getScreens()) {
            if (screen.getAvailable() != 1) continue;
            if (screen.getScreenClass().equals(page.getSimpleName())) break;
            index++;
        }
        pager.setCurrentItem(index);
        // Idling the main looper lets the page change and the fragment resume run before the
        // fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first resumed instance of the requested class is returned; if there is none, the
            // test fails.
            if (page.isInstance(fragment) && fragment.isResumed()) return page.cast(fragment);
        }
        throw new AssertionError(page.getSimpleName() + " is not shown");
    }

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper before each sleep so
     * posted callbacks run; the final assertion fails with the given message if the condition
     * still does not hold.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private JsonArray channelMessages() throws Exception {
        // The stub answers with the channel messages posted for SendSetup.IMEI as a JSON array; a
        // body that is not an array makes getAsJsonArray throw.
        try (InputStream in = new URL("http://localhost:" + web.getPort() + "/stub/channels?imei=" + SendSetup.IMEI).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    @Test
    public void queueIsSentFromTheParametersPage() throws Exception {
        // Two points are queued for the main server before the page is built, so its counter reads
        // 2 when shown.
        SendSetup.queueMain(app, 2);
        ParamsFragment page = openPage(ParamsFragment.class);
        TextView count = page.requireView().findViewById(R.id.srv1_text);
        assertEquals("2", count.getText().toString());

        // Clicking the queue control opens a dialog whose first entry must be the send command.
        page.requireView().findViewById(R.id.queue_type_recycle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = dialog.findViewById(R.id.list_dlg);
        assertEquals(app.getString(R.string.menu_queue_send), choices.getItemAtPosition(0));
        // Choosing that entry only records a start of SendService; Robolectric does not run it, so
        // the test builds and starts the service itself from the recorded intent.
        choices.performItemClick(null, 0, 0);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SendService.class, service).create().startCommand(0, 1);
        // Waits up to 30 s for both points at the main protocol. After that, the page counter must
        // reach 0 and ProtocolCache.getCacheCount(1, "livegps") must read 0.
        assertTrue(server.waitForPoints(Protocol.MAIN, 2, 30_000));
        waitFor("the page shows the emptied queue", () -> count.getText().toString().equals("0"));
        assertEquals(0, ProtocolCache.getCacheCount(1, "livegps"));
    }

    /** Sets the SOS channels (type, recipient; all on, coordinates only) and what the phone needs for them. */
    private void setChannels(String... typeAndRecipient) {
        // Builds the alert_channels JSON from pairs. Each even index is a type written as a bare
        // JSON value, and the following odd index is its recipient. For example, ("4", "+1") gives
        // [{"type":4,"enabled":true,"recipient":"+1","message":{"coordsEnabled":true,"mapEnabled":false}}].
        // An odd-length argument list throws ArrayIndexOutOfBoundsException.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < typeAndRecipient.length; i += 2) {
            if (i > 0) json.append(',');
            json.append("{\"type\":").append(typeAndRecipient[i]).append(",\"enabled\":true,\"recipient\":\"")
                    .append(typeAndRecipient[i + 1]).append("\",\"message\":{\"coordsEnabled\":true,\"mapEnabled\":false}}");
        }
        app.getSettings().edit().putString("alert_channels", json.append(']').toString()).commit();
        // Telephony is reported as present, an isms service is registered and SEND_SMS is granted,
        // so sending through SmsManager reaches ShadowSmsManager.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // the phone's SMS service
            @Override public IBinder asBinder() { return new Binder(); }
        });
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private void pressSos(FragmentSos page) {
        ((ViewGroup) page.requireView()).getChildAt(0).performClick();
        // The press leads to a one-time position request; SendSetup answers it with 55.75, 37.61,
        // which the tests expect back in the server point and in the text "SOS 55.75,37.61".
        SendSetup.answerOneTimeRequest(app, 55.75, 37.61);
    }

    private static String text(FragmentSos page) {
        // The status text is the page view's second child and the SOS button its first, so both
        // helpers depend on that child order.
        return ((TextView) ((ViewGroup) page.requireView()).getChildAt(1)).getText().toString();
    }

    @Test
    public void sosSendsThePositionToTheServerAndTheMessageChannels() throws Exception {
        // Three channels: type 0 to @family, type 1 with an empty recipient, and type 4 to a phone
        // number. The assertions expect type 4 to go out by SMS and type 0 to be posted to the
        // channel stub.
        setChannels("0", "@family", "1", "", "4", "+15550001"); // Viber switched on without a recipient
        FragmentSos page = openPage(FragmentSos.class);
        pressSos(page);

        // The first point at the main protocol must carry the latitude that pressSos answered
        // with.
        assertTrue(server.waitForPoints(Protocol.MAIN, 1, 30_000));
        assertEquals(55.75, server.getPoints(Protocol.MAIN).get(0).lat, 1e-6);
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        waitFor("SMS sent", () -> sms.getLastSentTextMessageParams() != null);
        assertEquals("+15550001", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("SOS 55.75,37.61", sms.getLastSentTextMessageParams().getText());
        // Exactly one message must be posted, for @family, so the channel with an empty recipient
        // posts nothing.
        JsonArray posted = channelMessages();
        assertEquals(1, posted.size());
        assertEquals("@family", posted.get(0).getAsJsonObject().get("recipient").getAsString());
        assertEquals("SOS 55.75,37.61", posted.get(0).getAsJsonObject().get("text").getAsString());
        // The page names the channel that failed.
        waitFor("the page reports Viber", () -> text(page).startsWith(app.getString(R.string.sos_send_error))
                && text(page).contains(app.getString(R.string.viber_channel) + ": ") && text(page).contains("2001"));
    }

    @Test
    public void sosWithoutNetworkIsQueuedReportedAndSentWithTheNextOne() throws Exception {
        setChannels("0", "@family");
        FragmentSos page = openPage(FragmentSos.class);
        // With the network off, the SOS must stay in the cache (count 1), post nothing, and show
        // the queued-error text.
        SendSetup.setOnline(app, false);
        pressSos(page);
        waitFor("the page says the SOS is not sent yet", () -> text(page).equals(app.getString(R.string.sos_send_queue_error)));
        assertEquals(0, channelMessages().size());
        assertEquals(1, ProtocolCache.getCacheCount(1, "livegps"));

        // Back online, a second press must lead to two channel posts and two points at the main
        // server, so the queued SOS goes out with the new one.
        SendSetup.setOnline(app, true);
        pressSos(page);
        waitFor("both messages posted", () -> {
            // channelMessages throws checked exceptions, which a BooleanSupplier cannot throw, so
            // they are rethrown as AssertionError.
            try { return channelMessages().size() == 2; } catch (Exception e) { throw new AssertionError(e); }
        });
        assertTrue(server.waitForPoints(Protocol.MAIN, 2, 30_000));
    }
}

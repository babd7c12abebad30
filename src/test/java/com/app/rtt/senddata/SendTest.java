/*
 * Drives whole send passes of SendHelper against the TrackingServer stub, checking which points
 * arrive and what stays in ProtocolCache afterwards. setUp uses SendSetup to put the device online
 * and point the main server at the stub. tearDown waits for any running pass before stopping the
 * stub, so a late pass cannot touch the next test's queue. Second-server tests configure
 * ServerMonitoring through queueSecond and queue packets built by each protocol class. sendPass
 * runs one pass and blocks until SendEventListener reports its end.
 */
package com.app.rtt.senddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_NetworkChange;
import com.app.rtt.location.LocationData;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.settings.config.ServerMonitoring;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.TrackingServer;
import stubs.WebServer;
import stubs.TrackingServer.Protocol;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Differs from SendSetup.IMEI, so a point shows whether the second server's identity was sent.
     */
    private static final String IMEI2 = "862000000000002";
    // By ServerMonitoring's secondary protocol index: 0 Wialon, 1 MT60, 2 TK102, 3 GL200.
    private static final String[] TABLES = {ProtocolCache.WIALON_TABLE, ProtocolCache.MT60_TABLE, ProtocolCache.TK102_TABLE, ProtocolCache.GL200_TABLE};
    /**
     * Parallel to TABLES: one index picks both the cache table and the stub port for a protocol.
     */
    private static final Protocol[] PROTOCOLS = {Protocol.WIALON, Protocol.MT60, Protocol.TK102, Protocol.GL200};

    private final App_Application app = (App_Application) RuntimeEnvironment.getApplication();
    /**
     * A new stub for each test, started in setUp and stopped in tearDown.
     */
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = SendSetup.start(app);
    }

    @After
    public void tearDown() throws Exception {
        SendSetup.stop(server);
    }

    /** Points the second server at the replacement and queues points in its protocol as the trackers do. */
    private void queueSecond(int protocol, int wialonVersion, int count) {
        // The sender reads the second server's address, port, protocol and IMEI from these
        // settings when a pass starts.
        ServerMonitoring monitoring = app.getRttConfig().getServerMonitoring();
        monitoring.setSecondaryServerEnable(true);
        monitoring.setSecondaryServer("localhost");
        // The stub listens on a separate port per protocol, so the protocol index also picks the
        // port.
        monitoring.setSecondaryPort(String.valueOf(server.getPort(PROTOCOLS[protocol])));
        monitoring.setSecondaryProtocol(protocol);
        monitoring.setWialonProtocolVersion(wialonVersion);
        monitoring.setSecondaryImei(IMEI2);
        for (int i = 0; i < count; i++) {
            // Latitudes step by 0.01 from 55, so point n has latitude 55 + (n - 1) × 0.01, which
            // the tests use to check order.
            LocationData data = SendSetup.fix(55 + i * 0.01, 37.5);
            String packet;
            switch (protocol) {
                case 0: packet = new Wialon(app, "localhost", 0).createDataPacket(data, "", "", "", "", new ArrayList<>()); break;
                case 1: packet = new Mt60(app, "localhost", 0).createDataPacket(IMEI2, IMEI2, "S", data, Mt60.ALERT_TIMER); break;
                case 2: packet = new Tk102(app, "localhost", 0).createDataPacket(IMEI2, data, ""); break;
                default: packet = new Gl200(app, "localhost", 0).createDataPacket(IMEI2, data);
            }
            // Queue 2 holds the second server's packets; each protocol has its own table.
            ProtocolCache.insertCaheItem(2, TABLES[protocol], packet);
        }
    }

    /** One send pass of a running tracker's sender, to its end. */
    private void sendPass() throws InterruptedException {
        // Counted down once when the pass reports its end. sendPass waits on it instead of
        // sleeping.
        CountDownLatch finished = new CountDownLatch(1);
        // Registered before SendData is called, so a pass that ends quickly still reaches the
        // latch.
        SendEventListener.getInstance().addListener("test", new SendEventListener.OnSendListener() {
            @Override public void updateQueueSize() { }
            @Override public void onSendFinish() { finished.countDown(); }
        });
        // Creates the sender as a running tracker's, the way it is used in the tracker's own
        // passes.
        SendHelper.setInstance(app, "Service_AllTimeGps");
        SendHelper.getInstance().SendData();
        assertTrue("send pass did not finish", finished.await(60, TimeUnit.SECONDS));
        // Removed so a listener for this pass is not left registered for later passes.
        SendEventListener.getInstance().deleteListener("test");
    }

    @Test
    public void mainServerGetsTheQueueInBatchesAndTheQueueEmpties() throws Exception {
        SendSetup.queueMain(app, 21);
        sendPass();
        // 21 queued records arrive as 20 in one packet and 1 in the next.
        assertEquals(2, server.getPackets(Protocol.MAIN).size()); // at most 20 records a packet
        List<TrackingServer.Point> points = server.getPoints(Protocol.MAIN);
        assertEquals(21, points.size());
        assertEquals(SendSetup.IMEI, points.get(0).imei);
        assertEquals(55.0, points.get(0).lat, 1e-6);
        // The 21st point, index 20, has latitude 55 + 20 × 0.01 = 55.2, so order was kept across
        // the two packets.
        assertEquals(55.2, points.get(20).lat, 1e-6);
        assertEquals(37.5, points.get(20).lon, 1e-6);
        assertEquals(0, ProtocolCache.getCacheCount(1, "livegps"));
    }

    @Test
    public void mainServerRepliesDecideWhetherTheQueueIsKept() throws Exception {
        SendSetup.queueMain(app, 2);
        // The stub receives the packet but refuses it, so both records must stay queued.
        server.setRefuse(Protocol.MAIN, true);
        sendPass();
        assertEquals(1, server.getPackets(Protocol.MAIN).size());
        assertEquals(2, ProtocolCache.getCacheCount(1, "livegps"));

        server.setRefuse(Protocol.MAIN, false);
        server.setMainReply("3"); // accepted, tariff 1
        sendPass();
        assertEquals(2, server.getPoints(Protocol.MAIN).size());
        assertEquals(0, ProtocolCache.getCacheCount(1, "livegps"));
        // The tariff from the reply is stored in the app settings.
        assertEquals(1, app.getSettings().getInt("tarif_type", 0));

        SendSetup.queueMain(app, 1);
        // With the stub down, the connection fails and the queued point is kept for a later pass.
        server.stop();
        sendPass();
        assertEquals(1, ProtocolCache.getCacheCount(1, "livegps"));
    }

    @Test
    public void queueOfAFailedPassIsSentWhenTheNetworkReturns() throws Exception {
        // A web stub stands in for both web server addresses the app reads from its settings.
        WebServer web = new WebServer(0);
        web.start();
        String base = "http://localhost:" + web.getPort();
        // Start type 4 and no internet flag are the state the network receiver acts on when
        // connectivity returns.
        app.getSettings().edit().putString("web_server_com", base).putString("web_server_ru", base)
                .putInt("Service_start_type", 4).putBoolean("is_internet", false).commit();
        SendSetup.queueMain(app, 1);
        server.setRefuse(Protocol.MAIN, true);
        sendPass();
        // The refused pass marks itself failed in the settings.
        assertTrue(app.getSettings().getBoolean("send_failed", false));

        server.setRefuse(Protocol.MAIN, false);
        // Delivers the connectivity broadcast directly to the receiver, which should start a new
        // pass for the failed queue.
        new Receiver_NetworkChange().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits up to 200 × 50 ms = 10 s, running main-looper tasks each time, until the retry
        // clears send_failed.
        for (int i = 0; i < 200 && app.getSettings().getBoolean("send_failed", true); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        web.stop();
        assertEquals(1, server.getPoints(Protocol.MAIN).size());
        assertFalse(app.getSettings().getBoolean("send_failed", true));
    }

    @Test
    public void secondServerGetsTheQueueInEachProtocol() throws Exception {
        // protocol, Wialon version (0 = 1.1, 1 = 2.0), points: one message, a box, boxes of 15
        int[][] cases = {{0, 0, 1}, {0, 0, 2}, {0, 1, 1}, {0, 1, 16}, {1, 0, 2}, {2, 0, 2}, {3, 0, 2}};
        for (int[] c : cases) {
            String name = TABLES[c[0]] + " v" + c[1] + " x" + c[2];
            // Clears the stub between cases, so point counts and indexes refer to this case only.
            server.clear();
            queueSecond(c[0], c[1], c[2]);
            sendPass();
            List<TrackingServer.Point> points = server.getPoints(PROTOCOLS[c[0]]);
            assertEquals(name, c[2], points.size());
            assertEquals(name, IMEI2, points.get(0).imei);
            // The last point's latitude proves every point arrived in order. With 16 points it is
            // 55 + 15 × 0.01 = 55.15.
            assertEquals(name, 55 + (c[2] - 1) * 0.01, points.get(c[2] - 1).lat, 1e-4);
            assertEquals(name, 37.5, points.get(c[2] - 1).lon, 1e-4);
            assertEquals(name, 0, ProtocolCache.getCacheCount(2, TABLES[c[0]]));
        }
    }

    @Test
    public void secondServerKeepsTheQueueWhenRefusedOrUnreachable() throws Exception {
        // Each protocol in turn, with Wialon in both versions, and two points queued each time.
        int[][] refusable = {{0, 0}, {0, 1}, {1, 0}, {2, 0}, {3, 0}};
        for (int[] c : refusable) {
            server.setRefuse(PROTOCOLS[c[0]], true);
            queueSecond(c[0], c[1], 2);
            sendPass();
            assertEquals(TABLES[c[0]] + " v" + c[1], 2, ProtocolCache.getCacheCount(2, TABLES[c[0]]));
            // Emptied after each case, so the next count starts from zero.
            ProtocolCache.deleteAllCacheItems(2, TABLES[c[0]]);
        }
        // Now unreachable: each protocol's two points must stay queued.
        server.stop();
        for (int protocol = 0; protocol < 4; protocol++) {
            queueSecond(protocol, 0, 2);
            sendPass();
            assertEquals(TABLES[protocol], 2, ProtocolCache.getCacheCount(2, TABLES[protocol]));
        }
    }

    @Test
    public void secondServerKeepsThePointsItDidNotAccept() throws Exception {
        // A point the server does not take, in the protocol's framing, between good points.
        String[] bad = {"bad", "bad!", "bad\r\n", "bad$"};
        // protocol, points before and after it: a box of 2, boxes of 15 and 1 twice; MT60, TK102, GL200
        int[][] cases = {{0, 1, 0}, {0, 14, 1}, {0, 15, 0}, {1, 1, 1}, {2, 1, 1}, {3, 1, 1}};
        // c[1] good points, then the bad one, then c[2] good points. The bad point and every point
        // after it must remain: for {0, 14, 1}, 1 + 1 = 2 stay queued.
        for (int[] c : cases) {
            // Called twice, for the points before and after the bad one. The second call writes
            // the same settings again.
            queueSecond(c[0], 0, c[1]);
            ProtocolCache.insertCaheItem(2, TABLES[c[0]], bad[c[0]]);
            queueSecond(c[0], 0, c[2]);
            sendPass();
            assertEquals(TABLES[c[0]] + " x" + c[1], 1 + c[2], ProtocolCache.getCacheCount(2, TABLES[c[0]]));
            ProtocolCache.deleteAllCacheItems(2, TABLES[c[0]]);
        }
    }

    @Test
    public void backgroundSendGoesThroughTheTrackersSenderOrTheSendService() throws Exception {
        SendSetup.queueMain(app, 1);
        // With no sender instance, the background send starts SendService instead.
        Commons.send_data_in_background(app, "test"); // no tracker running
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(SendService.class.getName(), service.getComponent().getClassName());
        SendService sender = Robolectric.buildService(SendService.class, service).create().startCommand(0, 1).get();
        // The service's foreground notification must open the channel settings for the
        // send-service channel.
        PendingIntent open = shadowOf(sender).getLastForegroundNotification().contentIntent;
        assertEquals(app.getString(R.string.notification_send_service_channel_id), shadowOf(open).getSavedIntent().getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertTrue(server.waitForPoints(Protocol.MAIN, 1, 30_000));
        // Waits up to 100 × 50 ms = 5 s for the service to release the sender after delivery.
        for (int i = 0; i < 100 && SendHelper.getInstance() != null; i++) Thread.sleep(50);
        assertNull("the send service drops its sender when done", SendHelper.getInstance());
        assertEquals(0, ProtocolCache.getCacheCount(1, "livegps"));

        // With a sender instance present, the background send must use it and start no service.
        SendHelper.setInstance(app, "Service_AllTimeGps"); // a tracker is running
        SendSetup.queueMain(app, 1);
        Commons.send_data_in_background(app, "test");
        assertNull(shadowOf(app).getNextStartedService());
        // The count includes the earlier point, so 2 means the second point arrived.
        assertTrue(server.waitForPoints(Protocol.MAIN, 2, 30_000));
    }
}

package com.app.rtt.senddata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.rtt.location.DataProtocol;
import com.app.rtt.location.LocationData;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Server;
import com.app.rtt.settings.config.ServerMonitoring;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.TrackingServer;

/** Shared by the send tests: a device online, pointed at a running tracking server replacement. */
public final class SendSetup {
    public static final String IMEI = "356000000000001";

    public static TrackingServer start(App_Application app) throws IOException {
        // The sender singleton and its listeners are reset, so nothing carries over from the
        // previous test.
        SendHelper.deleteInstance();
        SendEventListener.getInstance().clearAll();
        setOnline(app, true);
        TrackingServer server = new TrackingServer(0, 0, 0, 0, 0);
        server.start();
        // The way the splash screen stores the server list it got for this device.
        ServerMonitoring monitoring = app.getRttConfig().getServerMonitoring();
        monitoring.setServers(new ArrayList<>(List.of(new Server(1, "localhost", "localhost", "us", ""))));
        monitoring.setPrimaryServer(1);
        monitoring.setPrimaryPort(String.valueOf(server.getMainPort()));
        monitoring.setPrimaryImei(IMEI);
        return server;
    }

    /** Lets a send pass still running end first: it would delete from the next test's queue. */
    public static void stop(TrackingServer server) throws InterruptedException {
        // The wait must come before server.stop, or a running pass would log a failure and keep
        // its points.
        awaitSendEnd();
        server.stop();
        SendHelper.deleteInstance();
        SendEventListener.getInstance().clearAll();
    }

    /** Waits (at most 30 s) until no send pass runs; a point queued during a pass waits for the next one. */
    public static void awaitSendEnd() throws InterruptedException {
        // 600 × 50 ms = 30 s.
        for (int i = 0; i < 600 && SendHelper.getInstance() != null && SendHelper.getInstance().is_send_started(); i++) {
            Thread.sleep(50);
        }
    }

    public static void setOnline(App_Application app, boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Without NET_CAPABILITY_INTERNET the active network reports offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Queues points for the main server as the trackers do. */
    public static void queueMain(App_Application app, int count) {
        DataProtocol protocol = new DataProtocol(app, "", 0);
        for (int i = 0; i < count; i++) {
            // Point i is at latitude 55 + i × 0.01, so a test can tell the points apart and check
            // their order.
            protocol.setLocationData(fix(55 + i * 0.01, 37.5));
            // One point may produce several records; each one becomes its own queue row.
            for (String record : protocol.CreateProtocolString()) {
                ProtocolCache.insertCaheItem(1, "livegps", record);
            }
        }
    }

    /** Runs the one-time request the app just started; the network provider answers with this position. */
    public static void answerOneTimeRequest(App_Application app, double lat, double lon) {
        // The permission and the enabled provider must be in place before startCommand, where the
        // service asks for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent request = shadowOf(app).getNextStartedService();
        // Any other service started before this one makes the check fail.
        assertEquals(Service_OneTimeGps.class.getName(), request.getComponent().getClassName());
        ServiceController<Service_OneTimeGps> tracker = Robolectric.buildService(Service_OneTimeGps.class, request).create();
        LocationManager locations = tracker.get().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tracker.startCommand(0, 1);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // The location callbacks run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static LocationData fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(120);
        location.setSpeed(10);
        location.setAccuracy(16);
        location.setTime(System.currentTimeMillis());
        return new LocationData(location, "A", 7, new LocationData.LbsInfo(250, 1, 7701, 12345, -82));
    }
}

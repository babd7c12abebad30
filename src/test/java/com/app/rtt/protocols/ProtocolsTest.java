/*
 * Checks the packet builders for the MT60 and TK102 protocols, the coordinate formatters in
 * GpsUtil, the socket reader in ConnectionManager and the SQLite-backed ProtocolCache queue, all
 * under Robolectric with the plain Application as the context. Both packet tests build their input
 * from the same fix() location, so a change there shifts the expected fields in each. The cache
 * test first initialises SQL_DataBaseManager, because ProtocolCache's static calls go through its
 * singleton.
 */
package com.app.rtt.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.BatteryManager;

import com.app.rtt.location.LocationData;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolsTest {

    /**
     * The Robolectric application: it provides the battery service for MT60 and the database
     * location for SQL_DataBaseManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fix north of the equator and west of Greenwich, so the packets must show N and W. The 7
     * and the LbsInfo values reappear as fields the tests check.
     */
    private static LocationData fix() {
        Location location = new Location("gps");
        location.setLatitude(55.5);
        location.setLongitude(-37.25);
        location.setAltitude(120);
        location.setSpeed(10);
        location.setBearing(90);
        location.setAccuracy(16);
        location.setTime(1700000000000L);
        return new LocationData(location, "A", 7, new LocationData.LbsInfo(250, 1, 7701, 12345, -82));
    }

    @Test
    public void mt60PacketFromLocation() {
        // The packet reads the battery level from BatteryManager, so the shadow sets it to 64 for
        // the test to find at the end of the packet.
        Shadows.shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        String packet = new Mt60(context, "localhost", 0).createDataPacket("356000000000001", "car", "1", fix(), Mt60.ALERT_TIMER);
        // A limit of -1 keeps trailing empty fields, so field indexes stay fixed even when the
        // last fields are empty.
        String[] f = packet.split(",", -1);
        assertEquals("356000000000001", f[0]);
        assertEquals("car", f[1]);
        // 1700000000000 ms is written in UTC, as ddMMyy in field 3 and HHmmss in field 4.
        assertEquals("141123", f[3]);
        assertEquals("221320", f[4]);
        assertEquals("A", f[5]);
        assertEquals("N", f[7]);
        assertEquals("W", f[9]);
        assertEquals("7", f[11]);
        assertEquals("2.0", f[13]);
        assertEquals("90", f[15]);
        assertEquals("120", f[16]);
        assertEquals("250", f[18]);
        assertEquals("12345", f[21]);
        // Unlike field 11, fields 13 and 22 are not simply copied from fix(), so changing the
        // location or LbsInfo values can change them.
        assertEquals("50", f[22]);
        // The packet must end with the battery level set above, then the alert name for
        // ALERT_TIMER, then the ";!" terminator.
        assertTrue(packet.endsWith(",64,Timer;!"));
    }

    @Test
    public void mt60PacketWithoutLocation() {
        // A null Location with validity V: the packet is still built, with the position fields
        // left empty and placeholder values in fields 13 and 14.
        String[] f = new Mt60(context, "localhost", 0).createDataPacket("1", "car", "1", new LocationData(null, "V", -1, null), Mt60.ALERT_TIMER).split(",", -1);
        assertEquals("V", f[5]);
        assertEquals("", f[6]);
        assertEquals("NA", f[13]);
        assertEquals("0", f[14]);
    }

    @Test
    public void answerWithoutLineBreakIsReadAsSent() throws Exception {
        // Port 0 lets the OS pick a free port, so the test never collides with another listener.
        try (ServerSocket server = new ServerSocket(0)) {
            ConnectionManager connection = new ConnectionManager("localhost", server.getLocalPort());
            connection.openConnection();
            try (Socket peer = server.accept()) {
                // No newline is sent, so readData must return what arrived without waiting for a
                // line end.
                peer.getOutputStream().write("DATA ACCEPT".getBytes());
                assertEquals("DATA ACCEPT", connection.readData());
            }
            connection.closeConnection();
        }
    }

    @Test
    public void tk102PacketFromLocation() {
        // The third argument is written as field 1 with a leading "+".
        String packet = new Tk102(context, "localhost", 0).createDataPacket("356000000000001", fix(), "79001234567");
        assertTrue(packet.endsWith("\r\n"));
        // The trailing CRLF is trimmed first, so the last field compares as plain 12345.
        String[] f = packet.trim().split(",", -1);
        assertEquals("+79001234567", f[1]);
        assertEquals("GPRMC", f[2]);
        assertEquals("A", f[4]);
        assertEquals("N", f[6]);
        assertEquals("W", f[8]);
        // 10 m/s from fix() comes out as 22.37, which is 10 m/s in miles per hour. The 90° bearing
        // comes out with two decimals.
        assertEquals("22.37", f[9]);
        assertEquals("90.00", f[10]);
        // The IMEI field keeps a leading space, and the 7 from fix() is padded to two digits in
        // field 18.
        assertEquals(" imei:356000000000001", f[17]);
        assertEquals("07", f[18]);
        assertEquals("120.0", f[19]);
        assertEquals("12345", f[f.length - 1]);
    }

    @Test
    public void coordinatesKeepTheirDigitPositions() {
        // Degrees stay whole and the fraction becomes minutes: 55.05 gives 55 and 0.05 × 60 = 3
        // minutes, so 5503.0000. Longitude pads degrees to three digits, giving 03703.0000.
        assertEquals("5503.0000", GpsUtil.convertLat(55.05));
        assertEquals("03703.0000", GpsUtil.convertLon(37.05));
        // The Wialon forms pad the same way: 10.5 gives 010 degrees and 30 minutes, and 5.1 gives
        // 05 degrees and 6 minutes.
        assertEquals("01030.0000", GpsUtil.convertLonWialon(10.5));
        assertEquals("0506.0000", GpsUtil.convertLatWialon(5.1));
    }

    @Test
    public void cacheQueueKeepsOrderLimitsAndDeletes() {
        // ProtocolCache reaches the database through this singleton, so it must be initialised
        // before any cache call.
        SQL_DataBaseManager.initialize(context, "rtt_queue.db", Collections.emptyMap(), 7);
        // 2 is the same first argument the send tests use for the second server's tables.
        ProtocolCache.createCacheTable(2, ProtocolCache.MT60_TABLE);
        assertTrue(ProtocolCache.isTableExists(2, ProtocolCache.MT60_TABLE));
        for (int i = 1; i <= 5; i++) {
            ProtocolCache.insertCaheItem(2, ProtocolCache.MT60_TABLE, "packet " + i);
        }
        assertEquals(5, ProtocolCache.getCacheCount(2, ProtocolCache.MT60_TABLE));

        // Items come back in insertion order, so the first three are packets 1 to 3.
        List<ProtocolCache.Cache> first = ProtocolCache.getLimitCacheItems(2, ProtocolCache.MT60_TABLE, 3);
        List<String> data = new ArrayList<>();
        for (ProtocolCache.Cache item : first) {
            data.add(item.getData());
        }
        assertEquals(List.of("packet 1", "packet 2", "packet 3"), data);

        // Only the listed items are deleted, which leaves packets 4 and 5 still in order.
        ProtocolCache.deleteCacheItems(2, ProtocolCache.MT60_TABLE, first);
        List<ProtocolCache.Cache> rest = ProtocolCache.getAllCacheItems(2, ProtocolCache.MT60_TABLE);
        assertEquals(2, rest.size());
        assertEquals("packet 4", rest.get(0).getData());

        ProtocolCache.deleteAllCacheItems(2, ProtocolCache.MT60_TABLE);
        assertEquals(0, ProtocolCache.getCacheCount(2, ProtocolCache.MT60_TABLE));
        // Opening and closing once more must really close the handle. That holds only if every
        // earlier cache call closed what it opened.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        SQL_DataBaseManager.getInstance().closeDatabase();
        assertFalse("the reads leave the database to close", db.isOpen());
    }
}

/*
 * Builds and sends GL200-style location reports. createDataPacket turns one LocationData into a
 * comma-separated GTFRI line, and sendDataPacket writes it through the inherited exchange call and
 * returns the reply. The GPS fields come from the Location, the cell fields from the LBS info, and
 * the battery level from the context given at construction. A static counter shared by every
 * instance numbers the packets, so the count field keeps rising across connections until it wraps.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queclink GL200 ASCII reports: one "+RESP:GTFRI,...$" per point; the server acknowledges with
 * "+SACK:<count number>$".
 */
public class Gl200 extends ConnectionManager {

    private static final String Tag = "GL200";
    private static final String PROTOCOL_VERSION = "020102";
    /**
     * Atomic, so concurrent packet builds each get a distinct count.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private final Context context;

    public Gl200(Context context, String server, int port) {
        super(server, port);
        this.context = context;
    }

    /**
     * +RESP:GTFRI,version,imei,device name,report id,report type,number,gps accuracy,speed,azimuth,
     * altitude,longitude,latitude,gps utc time,mcc,mnc,lac,cell id,reserved,battery,send time,count$
     */
    public String createDataPacket(String imei, LocationData data) {
        Location location = data.getLocation();
        LocationData.LbsInfo lbs = data.getLbsInfo();
        // The accuracy field is filled only for a fix of type "A"; any other type, or no location,
        // sends 0.
        boolean fix = location != null && "A".equals(data.getLocationType());
        long now = System.currentTimeMillis();

        StringBuilder packet = new StringBuilder("+RESP:GTFRI,");
        packet.append(PROTOCOL_VERSION).append(",").append(imei).append(",,0,0,1,");
        packet.append(fix ? getAccuracy(data) : 0).append(",");
        // Speed arrives in m/s and is sent in km/h: 10 m/s gives "36.0".
        packet.append(location != null && location.hasSpeed() ? String.format(Locale.US, "%.1f", location.getSpeed() * 3.6) : "0.0").append(",");
        // The modulo keeps the azimuth in 0..359, since rounding 359.6 gives 360, which becomes 0.
        packet.append(location != null && location.hasBearing() ? Math.round(location.getBearing()) % 360 : 0).append(",");
        packet.append(location != null && location.hasAltitude() ? String.format(Locale.US, "%.1f", location.getAltitude()) : "0.0").append(",");
        packet.append(location != null ? String.format(Locale.US, "%.6f", location.getLongitude()) : "").append(",");
        packet.append(location != null ? String.format(Locale.US, "%.6f", location.getLatitude()) : "").append(",");
        // A missing location or a zero fix time falls back to the send time, so the field is never
        // empty.
        packet.append(formatUtc("yyyyMMddHHmmss", location != null && location.getTime() != 0 ? location.getTime() : now)).append(",");
        packet.append(String.format(Locale.US, "%04d,%04d,%04X,%04X,", lbs.getMcc(), lbs.getMnc(), lbs.getLac(), lbs.getCell()));
        packet.append("00,");
        packet.append(getBatteryPercentage(context)).append(",");
        packet.append(formatUtc("yyyyMMddHHmmss", now)).append(",");
        // Only the low 16 bits are sent, so the count after FFFF is 0000.
        packet.append(String.format("%04X", counter.getAndIncrement() & 0xFFFF)).append("$");

        Logger.i(Tag, "Create data package: " + packet, true);
        return packet.toString();
    }

    /** Returns the server's acknowledgement ("+SACK:<count>$"), "" when none came. */
    public String sendDataPacket(String packet) {
        String answer = exchange(packet.getBytes(StandardCharsets.UTF_8));
        Logger.i(Tag, "Send data package: " + packet + " answer: " + answer, true);
        return answer;
    }

    /** GPS accuracy field: the HDOP rounded to 1..50. */
    private int getAccuracy(LocationData data) {
        try {
            // Clamping example: HDOP "0.4" rounds to 0 and becomes 1; "73.2" rounds to 73 and
            // becomes 50.
            return (int) Math.min(50, Math.max(1, Math.round(Double.parseDouble(getHDOP(data)))));
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}

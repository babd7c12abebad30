package com.app.rtt.location;

import android.content.Context;
import android.location.Location;

import com.app.rtt.customparams.CustomParams;
import com.app.rtt.events.Events;
import com.app.rtt.protocols.ConnectionManager;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The main server's protocol (rtt006). One record per point, 17 fields separated by ";" (no field
 * ever holds a ";", so the server splits a packet into records by count):
 * date(ddMMyy UTC);time(HHmmss UTC);lat;lon(decimal degrees, 6 places, "" without a fix);
 * speed(km/h, 1 place);course(deg);alt(m);sats;hdop(getHDOP, "NA" unknown);type(A/V/P);
 * mcc;mnc;lac;cell;battery(%);events(Events.getEventsString(): code,param,datetime joined by "|");
 * cparams(key#measure#value joined by "|", CustomParams.getCustomParamsString()).
 * SendHelper sends "0000123rtt006;imei;record[;record...]" (7-digit byte length in front) and reads
 * one reply: "0"/"1" accepted, "2" refused, "3"/"4" accepted with tariff 1/2.
 */
public class DataProtocol extends ConnectionManager {

    private static final String Tag = "RTT_DataProtocol";

    private final Context context;
    private LocationData locationData;

    public DataProtocol(Context context, String server, int port) {
        super(server, port);
        this.context = context;
    }

    public void setLocationData(LocationData locationData) {
        this.locationData = locationData;
    }

    /**
     * Builds the records of the current point; the pending events and custom params go into it and
     * leave their tables, so each is sent once.
     */
    public ArrayList<String> CreateProtocolString() {
        ArrayList<String> records = new ArrayList<>();
        // Without location data the caller gets an empty list, never null.
        if (locationData == null) {
            Logger.i(Tag, "No location data, nothing to build", true);
            return records;
        }
        Location location = locationData.getLocation();
        // A point without a fix, or whose fix has no time, is dated now, so the date and time
        // fields are never empty.
        long time = location != null && location.getTime() != 0 ? location.getTime() : System.currentTimeMillis();
        LocationData.LbsInfo lbs = locationData.getLbsInfo();

        StringBuilder record = new StringBuilder();
        record.append(formatUtc("ddMMyy", time)).append(";");
        record.append(formatUtc("HHmmss", time)).append(";");
        // Locale.US forces a "." decimal point whatever the device locale, e.g. "55.751244" and
        // never "55,751244".
        record.append(location != null ? String.format(Locale.US, "%.6f", location.getLatitude()) : "").append(";");
        record.append(location != null ? String.format(Locale.US, "%.6f", location.getLongitude()) : "").append(";");
        // getSpeed is in m/s and 3.6 turns it into km/h, e.g. 10 m/s gives "36.0". Without a speed
        // the field is "0.0".
        record.append(location != null && location.hasSpeed() ? String.format(Locale.US, "%.1f", location.getSpeed() * 3.6) : "0.0").append(";");
        record.append(location != null && location.hasBearing() ? Math.round(location.getBearing()) : 0).append(";");
        record.append(location != null && location.hasAltitude() ? Math.round(location.getAltitude()) : 0).append(";");
        // The unknown count (-1) is sent as 0.
        record.append(Math.max(locationData.getSatellites(), 0)).append(";");
        record.append(location != null ? getHDOP(locationData) : "NA").append(";");
        record.append(locationData.getLocationType()).append(";");
        record.append(lbs.getMcc()).append(";").append(lbs.getMnc()).append(";");
        record.append(lbs.getLac()).append(";").append(lbs.getCell()).append(";");
        record.append(getBatteryPercentage(context)).append(";");
        // The pending events and params are read here and leave their tables, so the next record
        // does not repeat them.
        record.append(clean(Events.getEventsString())).append(";");
        record.append(clean(CustomParams.getCustomParamsString()));

        records.add(record.toString());
        Logger.i(Tag, "Create record: " + record, true);
        return records;
    }

    /** Sends one whole packet built by SendHelper and returns the server's reply line. */
    public String sendDataPacket(String packet) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        String answer = exchange(packet.getBytes());
        Logger.i(Tag, "Send data package: " + packet, true);
        return answer;
    }

    /**
     * ";" would start a new field and a line break could split the reply, so both are replaced.
     * null becomes "".
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace(";", ",").replace("\r", " ").replace("\n", " ");
    }
}

/*
 * Builds a comma-separated text record from a LocationData and sends it over the inherited
 * connection. createDataPacket joins device, time, position, quality, cell and battery fields and
 * ends them with ";!". sendDataPacket prefixes "$MGV002,", writes the record and returns the
 * server's reply as read by readData.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;
import android.os.BatteryManager;

import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Mt60 extends ConnectionManager {

    private static final String Tag = "MT60";

    //Protocol version
    private static final String VERSION_PROTOCOL = "MGV002";

    //Alerts
    public static final String ALERT_SOS = "Sos";
    public static final String ALERT_TIMER = "Timer";

    /**
     * Used only to reach the battery service.
     */
    private final Context context;

    public Mt60(Context context, String server, int port)
    {
        super(server, port);
        this.context = context;
    }



    /**
     * The packet is logged after the reply is read; the returned string is readData's result,
     * which is empty when no reply arrives.
     */
    public String sendDataPacket(String packet){
        packet = "$" + VERSION_PROTOCOL + "," + packet;
        writeData(packet.getBytes());
        String result = readData();

        Logger.i(Tag, "Send data package: " + " " + packet, true);
        return  result;
    }

    public String createDataPacket(String imei, String obj_name, String status, LocationData locationData, String alert){

        Location location = locationData.getLocation();
        String loc_status = locationData.getLocationType().equals("A") ? "A" : "V";
        String packet_gps = "";
        String gps_time;
        String gps_date;

        // A null location still yields a packet: date and time come from the current clock and the
        // position fields stay empty.
        if(location != null) {
            // A location time of 0 makes both the date and time fields "NA".
            gps_time = getTime(location.getTime());
            gps_date = getDate(location.getTime());
        }
        else
        {
            gps_time = getTime(System.currentTimeMillis());
            gps_date = getDate(System.currentTimeMillis());
        }

        // parameters
        packet_gps    +=  imei + ",";// Device imei
        packet_gps    +=  obj_name + ",";// Device name
        packet_gps    +=  status + ",";// Device mode
        packet_gps    +=  gps_date+ ",";
        packet_gps    +=  gps_time+ ",";
        packet_gps    +=  loc_status + ",";
        // Latitude and its hemisphere letter go in separate fields; the number itself is unsigned.
        packet_gps    += (location != null? GpsUtil.convertLat(location.getLatitude()):"") + ",";// latitude
        packet_gps    += (location != null? GpsUtil.latitudeRef(location.getLatitude()):"") + ",";// latitude
        packet_gps    += (location != null? GpsUtil.convertLon(location.getLongitude()):"") + ",";// longitude
        packet_gps    += (location != null? GpsUtil.longitudeRef(location.getLongitude()):"") + ",";// longitude
        packet_gps    += "00,";
        packet_gps    += (locationData.getSatellites() == -1 ? 0 : locationData.getSatellites()) + ",";
        packet_gps    += "00,";
        // HDOP is NA without a location; with one, getHDOP also gives NA when the location has no
        // accuracy.
        packet_gps    += (location != null ? getHDOP(locationData) : "NA") + ",";
        // Converts m/s to knots: ×3.6 gives km/h, then ÷1.852. For example, 10 m/s ≈ 19.44.
        packet_gps    += (location != null && location.hasSpeed() ? (location.getSpeed() * 3.6 / 1.852)  : "0") + ",";
        packet_gps    += (location != null && location.hasBearing() ? Math.round(location.getBearing()) : "0")+ ",";
        packet_gps    += (location != null && location.hasAltitude() ? Math.round(location.getAltitude()) : "0")+ ",";
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  locationData.getLbsInfo().getMcc() + ",";// mcc
        packet_gps    +=  locationData.getLbsInfo().getMnc() + ",";// mnc
        packet_gps    +=  locationData.getLbsInfo().getLac() + ",";// lac
        packet_gps    +=  locationData.getLbsInfo().getCell() + ",";// cell
        packet_gps    +=  getGSMSignalStrength(locationData) + ",";// gsm
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "" + ",";// empty field
        packet_gps    +=  "00" + ",";
        // Calls this class's no-argument overload, which reads the capacity property from
        // BatteryManager through the stored context.
        packet_gps    +=  getBatteryPercentage() + ",";// Battery status
        packet_gps    +=  alert + ";";// Alert type
        packet_gps    +=  "!";

        Logger.i(Tag, "Create data package: " + " " + packet_gps, true);

        return packet_gps;
    }

    /**
     * Date as ddMMyy and time as HHmmss, both in UTC and 6 digits each; a time of 0 gives NA.
     */
    private String getDate(long time) {
        if (time != 0) {
            DateFormat sdf = new SimpleDateFormat("ddMMyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(time);
        } else {
            return "NA";
        }
    }

    private String getTime(long time) {
        if (time != 0) {
            DateFormat sdf = new SimpleDateFormat("HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(time);
        } else {
            return "NA";
        }
    }

    private int getBatteryPercentage() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Maps a dBm reading in -113..-51 linearly onto 0..100 with integer division; e.g. -82 gives
     * (31 × 100) / 62 = 50. -113 gives 0, -51 gives 100, and readings outside the range give "0".
     */
    private String getGSMSignalStrength(LocationData locationData)
    {
        String rst_signal = "0";

        final int min = -113;
        final int max = -51;

        if(locationData.getLbsInfo().getStrength() >= min && locationData.getLbsInfo().getStrength() <= max)
        {

            int scaled_strength = (locationData.getLbsInfo().getStrength() -  min) * 100;
            rst_signal = String.valueOf(scaled_strength / (max-min));

        }

        return rst_signal;
    }
}

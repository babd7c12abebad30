/*
 * Builds and sends the text reports of the Tk102 protocol over the socket handled by
 * ConnectionManager. createDataPacket assembles one line in this order: a UTC header stamp, the
 * admin phone field, a GPRMC-like sentence with its own checksum, a device block (IMEI,
 * satellites, altitude, battery voltage, length and CRC), then the cell-tower fields, ended by CR
 * LF. sendDataPacket writes a finished line and turns the server's reply into a status string.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;

import com.app.realtimetracker.Commons;
import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Tk102 extends ConnectionManager{
    private static final String Tag = "TK102";
    private final Context context;

    public Tk102 (Context context, String host, int port) {
        super(host, port);
        this.context = context;
    }

    /**
     * An empty reply is reported as "DATA ACCEPT", which is the string SendHelper treats as
     * success, so a server that answers nothing counts as accepting. A failed write returns "write
     * error" without reading.
     */
    public String sendDataPacket (String data) {
        String answer_text = "";

        if (writeData(data.getBytes())) {
            answer_text = readData();
            if (answer_text.length() == 0) {
                answer_text = "DATA ACCEPT";
            }
        } else {
            answer_text = "write error";
        }

        Logger.i(Tag, "Send data package:  " + data, true);

        return answer_text;
    }

    public String createDataPacket(String imei,
                                   LocationData data,
                                   String admin_number) {
        Location location = data.getLocation();
        String admin = "";

        // A "+" is added when missing, so "12345" becomes "+12345,". An empty number still leaves
        // the comma, so the field count stays fixed.
        if (admin_number.length() != 0) {
            if (!admin_number.contains("+")) {
                admin_number = "+" + admin_number;
            }
            admin = admin_number + ",";
        } else {
            admin = ",";
        }

        StringBuilder packet = new StringBuilder();

        packet.append("GPRMC,");
        packet.append(getTime(System.currentTimeMillis())).append(",A,");
        // With no location the coordinate fields stay empty, and speed and course become "0.00".
        packet.append(location != null ? GpsUtil.convertLat(location.getLatitude()) : "").append(",");
        packet.append(location != null ? GpsUtil.latitudeRef(location.getLatitude()) : "").append(",");
        packet.append(location != null ? GpsUtil.convertLon(location.getLongitude()) : "").append(",");
        packet.append(location != null ? GpsUtil.longitudeRef(location.getLongitude()) : "").append(",");
        // Speed arrives in m/s: times 3.6 gives km/h, and dividing by 1.60934 gives mph, so 10 m/s
        // prints 22.37. The replace turns a locale decimal comma into a dot.
        packet.append(location != null && location.hasSpeed()
                ? String.format("%.2f", location.getSpeed() * 3.6 / 1.60934).replace(",", ".") : "0.00")
                .append(",");
        packet.append(location != null && location.hasBearing()
                ? String.format("%.2f", location.getBearing()).replace(",", ".") : "0.00").append(",");
        packet.append(getDate(System.currentTimeMillis())).append(",,,");
        String gps_data = packet.toString();
        packet.append("A*");
        // The CRC of gps_data, taken before "A*", is cut to its low 12 bits, printed as at least
        // two hex digits, and its first character dropped. So 0x1A2B gives "A2B" then "2B", while
        // 0x00F gives "0F" then "F".
        packet.append(String.format("%02X", getCrc16(gps_data.getBytes()) & 0xFFF).substring(1));

        String gprmc = packet.toString();
        packet = new StringBuilder();
        // A satellite count of -1 prints as 0, and counts below 10 are zero-padded, so 7 gives
        // "07". Altitude is appended as the raw double when present.
        packet.append("F,, imei:").append(imei).append(",")
                .append(data.getSatellites() == -1 ? 0 : (data.getSatellites() < 10 ? "0" + data.getSatellites() : data.getSatellites())).append(",")
                .append(location == null || !location.hasAltitude() ? "0.00" : location.getAltitude()).append(",F:")
                .append(String.format("%.2f", getBatteryVoltage()).replace(",", ".")).append("V,").append("0,");

        // Length covers the GPRMC part and the device info part
        int length = (gprmc + packet).getBytes().length;
        // The sum joins the two parts without the comma that is later put between them, and it
        // does not count the header or the admin field.
        packet.append(length).append(",");

        // This CRC covers the device block up to and including the length, and it is printed in
        // decimal.
        int crc16 = Tk102.getCrc16(packet.toString().getBytes());
        packet.append(crc16).append(",");

        packet.append(data.getLbsInfo().getMcc()).append(",");
        packet.append(data.getLbsInfo().getMnc()).append(",");
        packet.append(data.getLbsInfo().getLac()).append(",");
        packet.append(data.getLbsInfo().getCell());

        String data_packet = getHeaderDate(System.currentTimeMillis()) + ",";
        data_packet += admin + gprmc + "," + packet;

        Logger.i(Tag, "Create data package:  " + data_packet, true);

        return data_packet + "\r\n";
    }

    private String getHeaderDate(long timeI) {
        String time = "";
        if (timeI != 0){
            SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = df.format(timeI);
        }
        return time;
    }

    private String getDate (long timeI) {
        String time = "";
        if (timeI != 0){
            SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = df.format(timeI);
        }
        return time;
    }

    private String getTime (long timeI) {
        String time = "";
        if (timeI != 0){
            SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = df.format(timeI);
        }
        return time;
    }

    /**
     * Runs a bitwise CRC over each byte, most significant bit first, with polynomial 0x1021 and
     * start value 0, and masks the result to 16 bits. A null or empty buffer yields 0.
     */
    private static int getCrc16(final byte[] buffer) {
        int crc = 0x0000;

        if (buffer == null || buffer.equals(""))
            return 0;
        else if (buffer != null) {

            for (byte b : buffer) {
                for (int i = 0; i < 8; i++) {
                    boolean bit = ((b >> (8 - i - 1)) & 1) == 1;
                    boolean c15 = ((crc >> 15) & 1) == 1;
                    crc <<= 1;
                    if (c15 ^ bit)
                        crc ^= 0x1021;
                }
            }

            crc &= 0xffff;
        }
        return crc;
    }

    /**
     * EXTRA_VOLTAGE is in millivolts, so 4123 becomes 4.123. When no battery intent comes back,
     * the result is 0.
     */
    private float getBatteryVoltage() {
        int voltage = 0;

        IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battery_status = Commons.registerBroadcastReceiver(context, null, batFilter, Context.RECEIVER_NOT_EXPORTED, Tag);

        if (battery_status != null) {
            voltage = battery_status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }

        return (float)(voltage * 0.001);
    }

}

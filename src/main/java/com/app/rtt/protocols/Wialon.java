package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.realtimetracker.App_Application;
import com.app.rtt.location.LocationData;
import com.lib.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Wialon IPS over TCP: #L# login, #D# data and #B# black box packets, in version 1.1 or 2.0
 * (ServerMonitoring.getWialonProtocolVersion(): 0 = 1.1, 1 = 2.0, which adds the version to the
 * login and a CRC16 to every packet).
 */
public class Wialon extends ConnectionManager {

    private static final String Tag = "Wialon";

    /** One additional parameter NAME:TYPE:VALUE; type 1 = int, 2 = double, 3 = string. */
    public static class Param {
        private final String name;
        private final String type;
        private final String value;

        public Param(String name, String type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + ":" + type + ":" + value;
        }
    }

    public Wialon(Context context, String server, int port) {
        super(server, port);
    }

    /**
     * The body of one message, "date;time;lat1;lat2;lon1;lon2;speed;course;height;sats;hdop;
     * inputs;outputs;adc;ibutton;params", used as is in #D# and, joined by "|", in #B#. Empty
     * fields are sent as NA.
     */
    public String createDataPacket(LocationData data, String inputs, String outputs, String adc,
                                   String ibutton, ArrayList<Param> params) {
        Location location = data.getLocation();
        // Time falls back to now when there is no location or its time is 0.
        long time = location != null && location.getTime() != 0 ? location.getTime() : System.currentTimeMillis();
        StringBuilder packet = new StringBuilder();
        packet.append(formatUtc("ddMMyy", time)).append(";");
        packet.append(formatUtc("HHmmss", time)).append(";");
        if (location != null) {
            packet.append(GpsUtil.convertLatWialon(location.getLatitude())).append(";");
            packet.append(GpsUtil.latitudeRef(location.getLatitude())).append(";");
            packet.append(GpsUtil.convertLonWialon(location.getLongitude())).append(";");
            packet.append(GpsUtil.longitudeRef(location.getLongitude())).append(";");
        } else {
            // Latitude, N/S, longitude and E/W all become NA without a location.
            packet.append("NA;NA;NA;NA;");
        }
        // Whole km/h, e.g. 10 m/s -> 36.
        packet.append(location != null && location.hasSpeed() ? Math.round(location.getSpeed() * 3.6) : 0).append(";");
        packet.append(location != null && location.hasBearing() ? Math.round(location.getBearing()) : 0).append(";");
        packet.append(location != null && location.hasAltitude() ? Math.round(location.getAltitude()) : 0).append(";");
        // A negative satellite count means unknown and is sent as NA.
        packet.append(data.getSatellites() < 0 ? "NA" : String.valueOf(data.getSatellites())).append(";");
        packet.append(location != null ? getHDOP(data) : "NA").append(";");
        packet.append(orNA(inputs)).append(";");
        packet.append(orNA(outputs)).append(";");
        packet.append(orNA(adc)).append(";");
        packet.append(orNA(ibutton)).append(";");
        StringBuilder extras = new StringBuilder();
        if (params != null) {
            for (Param param : params) {
                if (extras.length() > 0) extras.append(",");
                extras.append(param);
            }
        }
        // No parameters, or a null list, is sent as NA.
        packet.append(orNA(extras.toString()));

        Logger.i(Tag, "Create data package: " + packet, true);
        return packet.toString();
    }

    public String sendLoginPacket(String imei, String password) {
        String pass = orNA(password);
        // 2.0 puts the version first and ends with ";" before the CRC; 1.1 has neither.
        String body = isVersion2() ? "2.0;" + imei + ";" + pass + ";" : imei + ";" + pass;
        return send("#L#", body);
    }

    /** 1 = logged in, 0 = rejected, 2 = wrong password, 3 = checksum error, -1 = no or bad answer. */
    public int getLoginResult(String answer) {
        String code = answerCode(answer, "#AL#");
        if (code == null) return -1;
        switch (code) {
            case "1": return 1;
            case "0": return 0;
            // Compared as strings, so "01" and "10" stay apart from "1" and "0".
            case "01": return 2;
            case "10": return 3;
            default: return -1;
        }
    }

    public String sendDataPacket(String data) {
        // In 2.0 the message body ends with ";" so the CRC follows a separator.
        return send("#D#", isVersion2() ? data + ";" : data);
    }

    /**
     * 6 = accepted (#AD#1); otherwise the server's code (-1 structure, 0 time, 10 coordinates,
     * 11 speed/course/height, 12 sats/hdop, 13 inputs/outputs, 14 adc, 15 params, 16 checksum),
     * and -1 for no or a garbled answer.
     */
    public int getDataResult(String answer) {
        String code = answerCode(answer, "#AD#");
        if (code == null) return -1;
        // "1" becomes 6; any other number passes through, so a server "-1" looks the same as no
        // answer.
        if (code.equals("1")) return 6;
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Messages joined by "|"; for 2.0 the caller ends them with "|" and the CRC16 follows. */
    public String sendBoxPacket(String data) {
        return send("#B#", data);
    }

    /** The number of messages the server accepted, or -1 when it accepted none or did not answer. */
    public int getBoxResult(String answer) {
        String code = answerCode(answer, "#AB#");
        if (code == null) return -1;
        try {
            int count = Integer.parseInt(code);
            // "#AB#0" gives -1, just like no answer.
            return count > 0 ? count : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** CRC-16/ARC (polynomial 0xA001 reflected, start 0) as 4 upper-case hex digits. */
    public static String crc16(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // & 0xFF because Java bytes are signed; text beyond ASCII goes in as its UTF-8 bytes.
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // Check value: crc16("123456789") is "BB3D".
        return String.format("%04X", crc);
    }

    /** Writes type + body (+ CRC16 of the body for 2.0) + CRLF and returns the answer line. */
    private String send(String type, String body) {
        // The CRC covers only the body, never the type prefix or the CRLF.
        String packet = type + body + (isVersion2() ? crc16(body) : "") + "\r\n";
        String answer = exchange(packet.getBytes(StandardCharsets.UTF_8));
        Logger.i(Tag, "Send package: " + packet.trim() + " answer: " + answer, true);
        return answer;
    }

    private boolean isVersion2() {
        // Read on every call, so a changed version applies from the next packet, even in the
        // middle of a session.
        return App_Application.getInstance().getRttConfig().getServerMonitoring().getWialonProtocolVersion() == 1;
    }

    private static String answerCode(String answer, String prefix) {
        if (answer == null) return null;
        int index = answer.indexOf(prefix);
        // Whatever follows the first prefix, trimmed, e.g. "#AL#1\r\n" -> "1".
        return index < 0 ? null : answer.substring(index + prefix.length()).trim();
    }

    private static String orNA(String value) {
        return value == null || value.isEmpty() ? "NA" : value;
    }
}

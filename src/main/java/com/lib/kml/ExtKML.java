package com.lib.kml;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

// Google extended KML: the track is one gx:Track of when/gx:coord pairs.
public class ExtKML {

    /**
     * Opens the document and the track; it ends with the gx:Track opening tag, by which a file is
     * told apart from plain KML.
     */
    public static String get_gps_start_section() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n" +
                "<Document>\n" +
                "<name>Track</name>\n" +
                "<Placemark>\n" +
                "<name>Track</name>\n" +
                "<gx:Track>\n";
    }

    /**
     * One point; time_format 0 writes UTC time with a trailing Z, any other value device local
     * time.
     */
    public static String get_coords_section(String latitude, String longitude, String altitude, int time_format) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Sharing one instance would need locking.
        DateFormat df = new SimpleDateFormat((time_format == 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss"));
        if (time_format == 0) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        // The time is the moment of this call, not of the fix. gx:coord takes longitude, latitude
        // and altitude in that order, space-separated, which differs from the parameter order.
        return "<when>" + df.format(new Date()) + "</when>\n" +
                "<gx:coord>" + longitude + " " + latitude + " " + altitude + "</gx:coord>\n";
    }

    /** Begins with the gx:Track closing tag, the end marker TrackTools looks for. */
    public static String get_close_file() {
        return "</gx:Track>\n" +
                "</Placemark>\n" +
                "</Document>\n" +
                "</kml>";
    }
}

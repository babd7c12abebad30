/*
 * Builds GPX 1.0 track text as string pieces that a caller joins in order. The order is
 * get_gps_start_section, which already opens the first track segment, then one get_coords_section
 * block per point, then get_end_section. Further segments can follow as get_begin_section and
 * get_end_section pairs, and get_close_file comes last. No state is kept between calls, so the
 * caller owns the ordering.
 */
package com.lib.gpx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//Standard GPX format
public class GPX {
    public static String get_gps_start_section() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<gpx xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0\"\r\n" +
                "xmlns=\"http://www.topografix.com/GPX/1/0\" creator=\"Polar WebSync 2.3 - www.polar.fi\"\r\n" +
                "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n\r\n" +
                "<metadata>\r\n" +
                "<link href=\"http://www.garmin.com\">\r\n" +
                "<text>Garmin International</text>\r\n" +
                "</link>\r\n" +
                "</metadata>\r\n\r\n" +
                "<trk>\r\n" +
                "<name></name>\r\n" +
                "<extensions>\r\n" +
                "<gpxx:TrackExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\r\n" +
                "<gpxx:DisplayColor>White</gpxx:DisplayColor>\r\n" +
                "</gpxx:TrackExtension>\r\n" +
                "</extensions>\r\n\r\n" +
                "<trkseg>\r\n\r\n";
    }

    /**
     * Values are inserted as given, and the time is the clock at the moment of the call. A
     * time_format of 0 writes UTC with a trailing Z, while any other value writes the device's
     * local time with no zone suffix.
     */
    public static String get_coords_section(String latitude, String longitude, String altitude, String speed, String magvar, String sat, String hdop, int time_format) {
        DateFormat df = new SimpleDateFormat((time_format == 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss"));
        if (time_format == 0) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return "<trkpt lat=\"" + latitude + "\" lon=\"" + longitude + "\">\r\n" +
                "<time>" + df.format(new Date()) + "</time>\r\n" +
                "<ele>" + altitude + "</ele>\r\n" +
                "<speed>" + speed + "</speed>\r\n" +
                "<magvar>" + magvar + "</magvar>\r\n" +
                "<sat>" + sat + "</sat>\r\n" +
                "<hdop>" + hdop + "</hdop>\r\n" +
                "<fix>2d</fix>\r\n" +
                "</trkpt>\r\n\r\n";
    }

    /**
     * Closes only the track and root elements, so an open segment has to be ended with
     * get_end_section first.
     */
    public static String get_close_file() {
        return "</trk>\r\n" +
                "</gpx>";
    }

    /**
     * Used in pairs with get_end_section to add more segments inside the one track.
     */
    public static String get_begin_section() {
        return "<trkseg>\r\n\r\n";
    }

    public static String get_end_section() {
        return "</trkseg>\r\n";
    }
}

/*
 * Sends one form-encoded POST to a given URL and returns the reply body as trimmed text.
 * get_https_post_response builds the body from the map, opens and configures the connection,
 * writes the body, checks the status, then reads the reply. Every failure, including a status
 * other than 200, is logged and turned into "", so callers only test the returned string.
 * isURLReachable sends nothing itself and hands the check to CustomTools.
 */
package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Network requests to the app's web server. Never call on the main thread. */
public class HttpTools {
    private static final String Tag = "HttpTools";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Sends params as a form-encoded POST (http or https) and returns the trimmed reply body,
     * or "" on any failure or non-200 status.
     */
    public static String get_https_post_response(Context context, String url, Map<String, String> params) {
        // Declared outside the try so the finally block can disconnect it, even when a failure
        // comes after openConnection.
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                // Pairs are joined with '&' in the map's iteration order. For example, {user="a
                // b", pw="x&y"} becomes "user=a+b&pw=x%26y". A null or empty map sends an empty
                // body.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (form.length() != 0) form.append('&');
                    // A null value is sent as an empty value ("k="). A null key makes URLEncoder
                    // throw, which the RuntimeException catch turns into "".
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
                }
            }
            byte[] data = form.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length must be the count of encoded bytes and must be set before
            // getOutputStream, because the stream then accepts exactly that many bytes.
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }

            // Statuses such as 201 or 204 also count as failure here, since only 200 is accepted.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.w(Tag, "POST " + url + " failed with HTTP " + code, false);
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
                // Trimming drops surrounding whitespace such as a trailing newline, so replies
                // like "1000" can be compared directly.
                return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException | RuntimeException e) {
            Logger.e(Tag, "POST " + url + " failed", e, false);
            return "";
        } finally {
            // This runs after the returns inside try, so the connection is released on every path.
            if (connection != null) connection.disconnect();
        }
    }

    /** True when the app's server can actually be reached. */
    public static boolean isURLReachable(Context context) {
        return CustomTools.checkConnectToDomain(context);
    }
}

package com.lib.customtools;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** File helpers for the storage model in use (SAF document tree on Android 11 and later). */
public class FileUtils {

    private static final String Tag = "FileUtils";

    /** True when app folders have to be reached through SAF tree URIs (Android 11+). */
    public static boolean isNewApiRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Reads the whole document as UTF-8 text; returns "" on any failure. */
    public static String readConfigFile(Context context, String documentUri) {
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(documentUri))) {
            // A null stream is treated like a failed read, so the caller still gets "".
            if (input == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding happens once after all bytes are collected, so a multi-byte UTF-8 character
            // split across two 8192-byte reads is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // The caught RuntimeException includes bad URIs and permission errors, so this method
            // never throws.
            Logger.e(Tag, "Read error: " + documentUri, e, false);
            return "";
        }
    }
}

/*
 * Static logger whose behaviour is set through setters. Every level method funnels into log. log
 * prints to logcat when debug logging is on, and appends a line to filePath/fileName.log when file
 * logging is on and the caller passes toFile. writeFile is synchronized, so lines from different
 * threads reach the file whole and one at a time. deleteOldLogs prunes old .log files, using a
 * retention period read from preferences through the stored context. ThreadQueue is a separate
 * helper that runs posted work in order on one background thread.
 */
package com.lib.logger;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static app logger: logcat output when debug logging is on, and lines appended to
 * file_path/file_name.log when file logging is on and the call asks for it.
 */
public final class Logger {

    /**
     * Both switches are off by default, so nothing is emitted until setDebugLogging or
     * setFileLogging turns them on.
     */
    private static boolean debugLogging = false;
    private static boolean fileLogging = false;
    private static String filePath = "";
    private static String fileName = "log";
    private static String appVersion = "";
    private static Uri logFolder;
    /**
     * Only deleteOldLogs reads the context; while it is null the 7-day default applies.
     */
    private static Context context;

    private Logger() {
    }

    public static void setDebugLogging(boolean value) {
        debugLogging = value;
    }

    public static void setFileLogging(boolean value) {
        fileLogging = value;
    }

    public static void setFileName(String value) {
        fileName = value;
    }

    public static void setFilePath(String value) {
        // A null path is stored as "", so the single isEmpty check in writeFile covers both cases.
        filePath = value == null ? "" : value;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static void setLogFolder(Uri value) {
        logFolder = value;
    }

    public static void i(String tag, String msg, boolean toFile) {
        log(Log.INFO, tag, msg, null, toFile);
    }

    public static void v(String tag, String msg, boolean toFile) {
        log(Log.VERBOSE, tag, msg, null, toFile);
    }

    public static void v(String tag, String msg, Throwable t, boolean toFile) {
        log(Log.VERBOSE, tag, msg, t, toFile);
    }

    public static void d(String tag, String msg, boolean toFile) {
        log(Log.DEBUG, tag, msg, null, toFile);
    }

    public static void e(String tag, String msg, boolean toFile) {
        log(Log.ERROR, tag, msg, null, toFile);
    }

    public static void e(String tag, String msg, Throwable t, boolean toFile) {
        log(Log.ERROR, tag, msg, t, toFile);
    }

    public static void w(String tag, String msg, boolean toFile) {
        log(Log.WARN, tag, msg, null, toFile);
    }

    public static void w(String tag, String msg, Throwable t, boolean toFile) {
        log(Log.WARN, tag, msg, t, toFile);
    }

    private static void log(int priority, String tag, String msg, Throwable t, boolean toFile) {
        // String.valueOf makes a null message print as "null" instead of throwing.
        String text = String.valueOf(msg);
        if (t != null) text += "\n" + Log.getStackTraceString(t);
        // Logcat output and file output are decided separately: a call with toFile false can still
        // reach logcat.
        if (debugLogging) Log.println(priority, tag, text);
        // Log.VERBOSE..Log.ERROR are 2..6.
        if (fileLogging && toFile) writeFile("??VDIWE".charAt(priority), tag, text);
    }

    // Writes made before setFilePath are skipped.
    private static synchronized void writeFile(char level, String tag, String text) {
        if (filePath.isEmpty()) return;
        File dir = new File(filePath);
        // The folder is created on the first write; if it cannot be created, the line is dropped
        // without any report.
        if (!dir.exists() && !dir.mkdirs()) return;
        File file = new File(dir, fileName + ".log");
        StringBuilder line = new StringBuilder();
        // The header is added only when the file does not exist yet. This check runs before
        // FileWriter creates the file, so each log file starts with one version line.
        if (!file.exists()) line.append("App version: ").append(appVersion).append('\n');
        // Device local time with milliseconds, followed by level, tag and text, for example
        // "<time> W/Logger: Log file not deleted: a.log".
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append('/').append(tag).append(": ").append(text).append('\n');
        // Opened in append mode and closed after each line, so earlier lines are kept.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.append(line);
        } catch (IOException e) {
            // Write errors go only to logcat, and only in debug mode, so a failed write never
            // calls writeFile again.
            if (debugLogging) Log.e("Logger", "Write log error", e);
        }
    }

    /** Deletes the .log files in path older than pref_log_period days (7 by default; stored as int or String). */
    public static void deleteOldLogs(String path) {
        int days = 7;
        if (context != null) {
            // getAll gives the raw value whatever type it was stored as; getInt on a String value
            // would throw. For example, "14" gives 14, " 3 " is trimmed to 3, and "abc" falls back
            // to 7.
            Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get("pref_log_period");
            try {
                if (value != null) days = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                days = 7;
            }
        }
        // listFiles returns null when path is not a readable directory, and then nothing is
        // deleted.
        File[] files = new File(path).listFiles();
        if (files == null) return;
        // With days = 7, border is now minus 604,800,000 ms; any .log file last modified before
        // that is removed.
        long border = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".log") && file.lastModified() < border) {
                // The warning uses toFile false, so pruning never writes a new line into the log
                // folder.
                if (!file.delete()) w("Logger", "Log file not deleted: " + file.getName(), false);
            }
        }
    }

    /** One background thread that runs the posted tasks in order. */
    public static class ThreadQueue {
        private final Handler handler;

        public ThreadQueue(String name) {
            HandlerThread thread = new HandlerThread(name);
            // The thread must be started before getLooper, which waits for the looper of a started
            // thread.
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        public void postRunnable(Runnable runnable) {
            // Runnables run one after another on that single thread, in the order they were
            // posted, so they never overlap.
            handler.post(runnable);
        }
    }
}

/*
 * Groups stateless static helpers that each act through a Context and a system service: hashing,
 * network checks, toasts, service and job starts, alarms, Wi-Fi locks, version and folder checks,
 * dates, a domain probe and notifications. Alarms flow through set_alarm, which picks exact or
 * inexact delivery by OS level and permission, and they are cancelled through cancel_alarm;
 * start_alarm and stop_alarm share one fixed request code, so they address the same alarm for an
 * equal intent. Jobs are keyed by the tag's hashCode, so start_job and stop_job must get the same
 * tag. Every notification is assembled by the private builder.
 */
package com.lib.customtools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

/** Static helpers shared by the app: services, alarms, jobs, notifications, network and files. */
public class CustomTools {

    private static final String Tag = "CustomTools";
    private static final int ALARM_REQUEST_CODE = 13;
    /**
     * FLAG_UPDATE_CURRENT makes a later request with an equal intent replace the extras of the
     * existing PendingIntent; an explicit mutability flag is required when targeting Android 12
     * and above.
     */
    private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or "" for null or when MD5 is
     * unavailable; the account requests send it as passmd.
     */
    public static String getMD5String(String value) {
        if (value == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                // The mask maps the signed byte to 0..255, so a byte of -1 prints as "ff", and
                // %02x pads 10 to "0a", keeping two characters per byte.
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e(Tag, "", e, false);
            return "";
        }
    }

    public static boolean haveNetworkConnection(Context context, String tag) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm != null) {
            // From Android 6 the active network's capabilities are read; NET_CAPABILITY_INTERNET
            // means the network claims internet access, not that it has been validated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
                connected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                connected = info != null && info.isConnected();
            }
        }
        Logger.v(tag, "Network connection: " + connected, false);
        return connected;
    }

    public static boolean check_permission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void ShowToast(Context context, String text) {
        // Posting to the main looper lets worker threads call this, since a toast must be shown
        // from a looper thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    public static void recreateActivityCompat(Activity activity) {
        ActivityCompat.recreate(activity);
    }

    public static void startForegroundService(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }

    // Starts one of the app's foreground services; the int is kept for the callers' form.
    public static void start_service(Context context, Intent intent, int code) {
        // A start refused by the system is only logged, so the caller is not told that the service
        // did not start.
        try {
            startForegroundService(context, intent);
        } catch (IllegalStateException | SecurityException e) {
            Logger.e(Tag, "Start service error", e, true);
        }
    }

    /** Schedules a one-shot job whose extra "service" names the service the job service starts. */
    public static void start_service(Context context, String serviceName, PersistableBundle extras, Class<?> jobServiceClass, int code) {
        // Copying the extras keeps the caller's bundle free of the added "service" key.
        PersistableBundle bundle = extras != null ? new PersistableBundle(extras) : new PersistableBundle();
        bundle.putString("service", serviceName);
        // No delay, and the job id comes from serviceName, so a second call for the same service
        // replaces a job that has not yet run.
        start_job(context, jobServiceClass, bundle, 0, serviceName);
    }

    public static void start_job(Context context, Class<?> jobServiceClass, PersistableBundle extras, long delayMillis, String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The id is tag.hashCode(), so stop_job cancels only a job started with an equal tag, and
        // two tags with the same hash share one job slot.
        JobInfo.Builder builder = new JobInfo.Builder(tag.hashCode(), new ComponentName(context, jobServiceClass))
                .setMinimumLatency(delayMillis);
        if (extras != null) builder.setExtras(extras);
        // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0); the result is only logged.
        int result = scheduler.schedule(builder.build());
        Logger.v(tag, "Job scheduled in " + delayMillis + " ms, result " + result, false);
    }

    public static void stop_job(Context context, Class<?> jobServiceClass, String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(tag.hashCode());
        Logger.v(tag, "Job canceled", false);
    }

    /** Sets a one-shot exact alarm amount units of Calendar field from now that sends intent. */
    public static void start_alarm(Context context, Intent intent, String tag, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        // For example, field Calendar.MINUTE with amount 5 at 10:58 gives 11:03; a negative amount
        // gives a past time, which AlarmManager fires at once.
        calendar.add(field, amount);
        // The fixed request code means each call with an intent equal by filterEquals (extras
        // ignored) overwrites the previous alarm rather than adding one.
        set_alarm(context, calendar.getTimeInMillis(), PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PENDING_FLAGS));
        Logger.v(tag, "Alarm set: +" + amount + " (field " + field + ")", false);
    }

    /** Sets a one-shot wake-up alarm at time: exact where the app may set exact alarms. */
    public static void set_alarm(Context context, long time, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Below Android 6 there is no Doze, so a plain exact alarm is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        } else if (isAlarmEnabled(context)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            // Without exact-alarm permission the alarm still wakes the device in idle, but the
            // system may deliver it late.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    public static void stop_alarm(Context context, Intent intent, String tag) {
        cancel_alarm(context, ALARM_REQUEST_CODE, intent);
        Logger.v(tag, "Alarm canceled", false);
    }

    /** Cancels the alarm of this request code and intent, if one was set. */
    public static void cancel_alarm(Context context, int requestCode, Intent intent) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
        // just to be cancelled; matching uses the request code and intent equality without extras,
        // which lets a bare intent find one that was set with extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent itself also makes later FLAG_NO_CREATE lookups return
            // null for it.
            pi.cancel();
        }
    }

    /** Whether exact alarms are allowed (always below Android 12). */
    public static boolean isAlarmEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // canScheduleExactAlarms is false when the exact-alarm permission is not granted or was
        // revoked by the user.
        return am != null && am.canScheduleExactAlarms();
    }

    public static WifiManager.WifiLock keepWiFiConnection(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "rtt_wifi_lock");
        // Not reference counted: repeated acquires do not stack, and a single release frees the
        // lock; the caller keeps the returned lock (null without a WifiManager) and hands it to
        // releaseWiFiConnection.
        lock.setReferenceCounted(false);
        lock.acquire();
        return lock;
    }

    public static void releaseWiFiConnection(WifiManager.WifiLock lock) {
        // Accepts null and releases only a held lock, so calling it twice is harmless.
        if (lock != null && lock.isHeld()) lock.release();
    }

    public static int get_version_code(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, false);
            // Callers get 0 when the package lookup fails, a value no installed build reports.
            return 0;
        }
    }

    /** True if a file can be created in the directory (created first when missing). */
    public static boolean is_write_access(String dirPath) {
        File dir = new File(dirPath);
        // mkdirs also creates missing parents; a directory that cannot be made counts as not
        // writable.
        if (!dir.exists() && !dir.mkdirs()) return false;
        try {
            // A temp file with a generated name is used, so no existing file in the directory is
            // overwritten by the test.
            File test = File.createTempFile("rtt", ".tmp", dir);
            test.delete();
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /** format 0: yyyy sep MM sep dd; format 1: dd sep MM sep yyyy. */
    public static String get_current_date(String separator, int format) {
        Calendar calendar = Calendar.getInstance();
        String year = String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so March (2) becomes "03"; Locale.US keeps the digits
        // ASCII whatever the device locale is.
        String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
        String day = String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
        // Any format other than 1 falls through to the year-first form.
        if (format == 1) return day + separator + month + separator + year;
        return year + separator + month + separator + day;
    }

    /** True when the server answers with any HTTP response code. Call off the main thread. */
    public static boolean checkConnectToDomain(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(WebApi.getHttpsDomainPath(context)).openConnection();
            // Each timeout is 3 seconds, so an unreachable server returns false after a few
            // seconds rather than hanging the calling thread.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            Logger.i(Tag, "Domain check, response code " + code, false);
            // Any status, including 404 or 500, counts as reachable; getResponseCode returns -1
            // only when the reply is not valid HTTP.
            return code != -1;
        } catch (IOException e) {
            Logger.e(Tag, "Domain check failed", e, false);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Plain notification, for Android below 8. */
    public static Notification get_notification(Context context, Intent contentIntent, int smallIcon, int largeIcon, String title,
                                                String text, int id, boolean autoCancel, boolean ongoing, Intent stopIntent) {
        // Passing a null channel selects the channel-less builder constructor.
        return builder(context, null, contentIntent, smallIcon, largeIcon, title, text, autoCancel, ongoing, stopIntent).build();
    }

    public static Notification get_chanel_notification(Context context, String channelId, Intent contentIntent, int smallIcon, int largeIcon,
                                                       String title, String text, boolean autoCancel, boolean ongoing, Intent stopIntent) {
        return builder(context, channelId, contentIntent, smallIcon, largeIcon, title, text, autoCancel, ongoing, stopIntent).build();
    }

    public static Notification get_chanel_notification(Context context, String channelId, Intent contentIntent, int smallIcon, int largeIcon,
                                                       String title, String text, boolean autoCancel, boolean ongoing) {
        // Without a stop intent the notification gets no Stop action.
        return get_chanel_notification(context, channelId, contentIntent, smallIcon, largeIcon, title, text, autoCancel, ongoing, null);
    }

    public static void ShowNotification(Context context, Intent contentIntent, NotificationManager nm, int smallIcon, int largeIcon,
                                        String title, String text, int id, boolean autoCancel, boolean ongoing, Intent stopIntent) {
        if (nm == null) nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under id through the channel-less builder.
        nm.notify(id, get_notification(context, contentIntent, smallIcon, largeIcon, title, text, id, autoCancel, ongoing, stopIntent));
    }

    @SuppressWarnings("deprecation")
    private static NotificationCompat.Builder builder(Context context, String channelId, Intent contentIntent, int smallIcon, int largeIcon,
                                                      String title, String text, boolean autoCancel, boolean ongoing, Intent stopIntent) {
        NotificationCompat.Builder builder = channelId == null
                ? new NotificationCompat.Builder(context)
                : new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(autoCancel)
                .setOngoing(ongoing)
                .setWhen(System.currentTimeMillis());
        if (contentIntent != null) {
            // Request code 0 is shared by every content intent built here, so with
            // FLAG_UPDATE_CURRENT a new notification whose intent differs only in extras updates
            // the extras of an earlier one still showing.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PENDING_FLAGS));
        }
        if (largeIcon != 0) {
            // 0 means no large icon; otherwise the resource is decoded to a bitmap on each call.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        if (stopIntent != null) {
            // The stop intent is sent through getService, so it must target a service; the label
            // is fixed English text and request code 0 is shared across notifications.
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                    PendingIntent.getService(context, 0, stopIntent, PENDING_FLAGS));
        }
        return builder;
    }
}

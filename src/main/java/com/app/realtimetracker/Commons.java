package com.app.realtimetracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Window;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.senddata.SendHelper;
import com.app.rtt.senddata.SendService;
import com.app.rtt.settings.config.Screen;
import com.app.rtt.settings.config.TrackFile;
import com.app.rtt.wear.WearLink;
import com.app.rtt.wear.WearViewModel;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The app's shared helpers: tracker control, screens, locale, receivers and paths. */
public final class Commons {

    /**
     * Static helpers only. The class is never instantiated.
     */
    private Commons() {
    }

    /**
     * Registers the receiver with the export flags on API 33 and later; a null receiver returns
     * the current sticky intent of the filter.
     */
    public static Intent registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags, String tag) {
        Logger.v(tag, "Register receiver " + (receiver != null ? receiver.getClass().getSimpleName() : "sticky"), false);
        // The flags overload exists only from API 33. Below it, the flags are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** The rows of screens_table in _id order; a new, mutable list that is never null. */
    public static ArrayList<Screen> getScreens() {
        ArrayList<Screen> screens = new ArrayList<>();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // The column indexes below follow this SELECT order. The cursor closes before
        // closeDatabase runs in finally.
        try (Cursor c = db.rawQuery("SELECT _id, screen_name, screen_available, screen_first, screen_class FROM screens_table ORDER BY _id", null)) {
            while (c.moveToNext())
                screens.add(new Screen(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4)));
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return screens;
    }

    /** Inserts the screens in list order, sets their new ids and returns those ids. */
    public static List<Long> insertScreens(List<Screen> screens) {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            for (Screen screen : screens) {
                // insert returns -1 on failure. That screen keeps its old id, but -1 is still
                // added, so ids stays aligned with the input list.
                long id = db.insert("screens_table", null, screenValues(screen));
                if (id != -1)
                    screen.setId(id);
                ids.add(id);
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return ids;
    }

    /** Updates name, flags and class of each screen's row, found by its id. */
    public static void updateScreens(List<Screen> screens) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            for (Screen screen : screens)
                db.update("screens_table", screenValues(screen), "_id = ?", new String[]{String.valueOf(screen.getId())});
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    public static void deleteAllScreens() {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            // A null where clause deletes every row.
            db.delete("screens_table", null, null);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    private static ContentValues screenValues(Screen screen) {
        ContentValues values = new ContentValues();
        // Null name or class is stored as "", so reads return "" rather than null.
        values.put("screen_name", screen.getFullName() != null ? screen.getFullName() : "");
        values.put("screen_available", screen.getAvailable());
        values.put("screen_first", screen.getFirst());
        values.put("screen_class", screen.getScreenClass() != null ? screen.getScreenClass() : "");
        return values;
    }

    /** Two-letter code of the app language ("en", "ru", "es", "et"). */
    public static String getCurrentLocale(Context context) {
        return Connection.getCurrentLocale(context);
    }

    /** Default app folder: shared storage (public Documents from Android 11) plus app_root_folder. */
    public static String getAppPath(Context context) {
        // No separator is added; the app_root_folder value is appended as is.
        return storageRoot() + context.getString(R.string.app_root_folder);
    }

    /** Default folder of the online map tiles: the same storage root plus "/osmdroid". */
    public static String getMapPath(Context context) {
        return storageRoot() + "/osmdroid";
    }

    private static String storageRoot() {
        // Below Android 11 (API 30) the root is external storage. From Android 11 on it is the
        // public Documents folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    /** Broadcast of the tracker's GPS state to the open screens, with the state in EXTRA_STATE. */
    public static final String ACTION_UPDATE_STATE = "com.app.rtt.update_state";
    public static final String EXTRA_STATE = "state";

    /** 0 fix, 1 waiting for a fix, 2 GPS off, 3 eco wait, 4 stopped, 5 LBS only. */
    public static void UpdateActivity(Context context, int state) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(ACTION_UPDATE_STATE).putExtra(EXTRA_STATE, state).setPackage(context.getPackageName()));
    }

    /** Applies the app language (pref_language) to a context; "0" or none means the system language. */
    public static class ContextUtils extends ContextWrapper {

        public ContextUtils(Context base) {
            super(base);
        }

        public static Context setLocale(Context base) {
            Locale locale = new Locale(Connection.getCurrentLocale(base));
            // setDefault changes the default locale for the whole process, not just this context.
            Locale.setDefault(locale);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            // The base resources are updated too, in addition to the returned context built from
            // the same configuration.
            base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
            return new ContextUtils(base.createConfigurationContext(config));
        }
    }

    /** Applies the app language to the context and returns its 1-based index (1 en, 2 ru, 3 es, 4 et). */
    public static int initLocale(Context context) {
        ContextUtils.setLocale(context);
        // An unknown code gives indexOf -1 and so returns 0. "ru" gives 2.
        return Arrays.asList("en", "ru", "es", "et").indexOf(Connection.getCurrentLocale(context)) + 1;
    }

    public static boolean isWearable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    /** A wearos package on a non-wearable device is the companion app. */
    public static boolean isCompanion(Context context) {
        return context.getPackageName().contains("wearos") && !isWearable(context);
    }

    /** Writing to shared storage: WRITE_EXTERNAL_STORAGE before Android 11, the granted folder tree after. */
    public static boolean checkWritePermission(Context context) {
        return FileUtils.isNewApiRequired() || CustomTools.check_permission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device IMEI where the system still gives it, else "". */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei from API 26, getDeviceId before it. A null result and a refusal both end as
            // "".
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei != null ? imei : "";
        } catch (SecurityException | UnsupportedOperationException e) {
            Logger.e("RTT_Commons", "", e, false);
            return "";
        }
    }

    /** The "Log" folder of the granted app folder tree, created when missing; null without a tree. */
    public static Uri getLogFolderUri(Context context) {
        String tree = PreferenceManager.getDefaultSharedPreferences(context).getString("app_folder_tree", "");
        // No granted folder tree stored, so there is no log folder.
        if (tree.isEmpty()) {
            return null;
        }
        DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        if (root == null) {
            return null;
        }
        DocumentFile log = root.findFile("Log");
        if (log == null) {
            // Created only when missing. A failed creation makes the method return null.
            log = root.createDirectory("Log");
        }
        return log != null ? log.getUri() : null;
    }

    /** A titleless dialog with the given content, not shown yet. */
    public static Dialog init_alert(Context context, Activity activity, int layout) {
        Dialog dialog = new Dialog(activity != null ? activity : context);
        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    /** The actions a schedule can run, with the codes Receiver_Scheduler handles. */
    public static JSONArray getScheduleActionsArray(Context context) {
        int[] names = {R.string.mode_alltime, R.string.mode_onetime, R.string.schedule_stop,
                R.string.menu_queue_send, R.string.mode_onetime_request, R.string.schedule_request_channels, R.string.screen_check};
        JSONArray actions = new JSONArray();
        try {
            for (int i = 0; i < names.length; i++) {
                // Codes are 3000 plus the array position (mode_onetime is 3001), so reordering the
                // array changes every code after the change.
                actions.put(new JSONObject().put("code", 3000 + i).put("name", context.getString(names[i])));
            }
        } catch (JSONException e) {
            Logger.e("RTT_Commons", "", e, false);
        }
        return actions;
    }

    /**
     * Starts the tracker: a one-time (or SOS) request goes to the running tracker or starts the
     * one-time service (type 1); otherwise econom_mode chooses the eco cycle (type 2) or the
     * continuous mode (type 4).
     */
    public static void StartTracker(StartSettings startSettings) {
        Context context = startSettings.getContext();
        String tag = startSettings.getTag();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int type = settings.getInt("Service_start_type", 0);
        if (startSettings.isOneTimeRequest()) {
            Intent request = new Intent(context, Service_OneTimeGps.class)
                    .putExtra("result_chanel", startSettings.getResultChanel())
                    .putExtra("sos_mode", startSettings.isSos());
            // A running continuous tracker (4), or an eco cycle (2) whose one-time service is
            // running, answers the request by broadcast instead of starting a new service.
            if (type == 4 || (type == 2 && Service_Manager.isServiceRunning(context, context.getPackageName(), Service_OneTimeGps.class.getName()))) {
                Logger.i(tag, "Request the position from the running tracker", true);
                // putExtras copies the request's result_chanel and sos_mode into the broadcast.
                context.sendBroadcast(new Intent("request_notification").putExtras(request).setPackage(context.getPackageName()));
            } else {
                Logger.i(tag, "Start one-time request", true);
                // In eco mode the stored type stays 2 so the cycle continues. Otherwise type 1
                // marks a one-time run and opens the track file.
                if (type != 2) {
                    settings.edit().putInt("Service_start_type", 1).commit();
                    startTrackFile(context, settings);
                }
                CustomTools.startForegroundService(context, request);
            }
            return;
        }
        boolean eco = settings.getBoolean("econom_mode", false);
        int startType = eco ? 2 : 4;
        Logger.i(tag, "Start tracker, type " + startType + ", event " + startSettings.getEventParam(), true);
        // Committed before any service starts, so the services read the new type and restart flag.
        settings.edit().putInt("Service_start_type", startType).putBoolean("restart_service", true)
                .putLong("live_timestamp", System.currentTimeMillis()).commit();
        Events.makeEvent(context, 6, 100, startSettings.getEventParam());
        startTrackFile(context, settings);
        Runnable start = () -> {
            CustomTools.startForegroundService(context, new Intent(context, eco ? Service_OneTimeGps.class : Service_AllTimeGps.class));
            if (eco && App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                // Eco interval in seconds, 310 when not set.
                CustomTools.start_alarm(context, new Intent(context, Alarm_OneTimeGpsChecker.class), tag, Calendar.SECOND, GetSendTime(context, settings, "310"));
            }
            if (settings.getBoolean("custom_send_all", false)) {
                SetSendAlarm(context, tag, startType, settings);
            }
        };
        // Pause time is in seconds; 5 posts the start after 5000 ms. Settings, event and track
        // file are written at once, and only the service start waits.
        if (startSettings.getPauseTime() > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(start, startSettings.getPauseTime() * 1000L);
        } else {
            start.run();
        }
    }

    /** With pref_file_activate_write on, sets the track file up from the settings and opens it. */
    private static void startTrackFile(Context context, SharedPreferences settings) {
        if (settings.getBoolean("pref_file_activate_write", false)) {
            TrackFile trackFile = new TrackFile(context, settings);
            TrackTools.setFilePath(trackFile.getTrackFolder());
            TrackTools.setFileExtention(trackFile.getFileFormat());
            TrackTools.setFileChangeType(trackFile.getCreateNewFile());
            // Prefix from the current time: 14:05:09 gives "140509". Locale.US keeps the digits
            // ASCII.
            TrackTools.setFilePrefix(new SimpleDateFormat("HHmmss", Locale.US).format(new Date()));
            TrackTools.setTimeZone(trackFile.getTimezone());
            TrackTools.start_file_write();
        }
    }

    public static void startTracker(SharedPreferences settings, StartSettings startSettings) {
        StartTracker(startSettings);
    }

    /** Stops every part of the tracker; the start type is cleared first so no service restarts itself. */
    public static void StopTracker(Context context, boolean isFinal, String tag, String eventParam) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.i(tag, "Stop tracker (" + isFinal + "), event " + eventParam, true);
        // Committed before anything stops, as the method comment requires.
        settings.edit().putInt("Service_start_type", 0).commit();
        Events.makeEvent(context, 6, 101, eventParam);
        stopService(context, Service_AllTimeGps.class, settings);
        stopService(context, Service_OneTimeGps.class, settings);
        context.stopService(new Intent(context, OneTimeRunner.class));
        CustomTools.stop_alarm(context, new Intent(context, Alarm_OneTimeGpsChecker.class), tag);
        CustomTools.stop_alarm(context, new Intent(context, Alarm_CustomSend.class), tag);
        CustomTools.stop_job(context, StartJobService.class, "Service_OneTimeGps");
        if (settings.getBoolean("pref_file_activate_write", false)) TrackTools.stop_file_write();
        // State 4 tells the open screens the tracker is stopped.
        UpdateActivity(context, 4);
    }

    /** The SOS one-time request: its position goes out on the SOS channels (result channel 2). */
    public static void startSos(Context context, String tag) {
        StartSettings startSettings = new StartSettings(context, tag);
        startSettings.setEventParam("1");
        startSettings.setOneTimeRequest(true);
        startSettings.setResultChanel(2);
        startSettings.setSos(true);
        StartTracker(startSettings);
    }

    /** Starts the tracker after the delay, in the mode now stored (it follows a StopTracker). */
    public static void startPostDelayd(Context context, String tag, int delaySeconds, String eventParam) {
        // StartSettings is built when the delay ends, so StartTracker reads the settings as they
        // are then. Seconds times 1000; 1 gives 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            StartSettings startSettings = new StartSettings(context, tag);
            startSettings.setEventParam(eventParam);
            StartTracker(startSettings);
        }, delaySeconds * 1000L);
    }

    /** Stops a running tracker service through its "stop_service" action. */
    public static void stopService(Context context, Class<? extends Service> service, SharedPreferences settings) {
        // Only a running service is sent the action, so a stopped one is not started just to stop.
        // The service carries out the stop itself.
        if (Service_Manager.isServiceRunning(context, context.getPackageName(), service.getName())) {
            context.startService(new Intent(context, service).setAction("stop_service"));
        }
    }

    /** The collection interval in seconds: the eco one in eco mode, else the custom one. */
    public static int GetSendTime(Context context, SharedPreferences settings, String defSeconds) {
        String value = settings.getBoolean("econom_mode", false)
                ? settings.getString("send_interval_econom", defSeconds) : settings.getString("send_interval_custom", defSeconds);
        // A stored value that is not a number falls back to the default; "abc" gives 310 with
        // "310". The default itself must parse.
        return parseInt(value, Integer.parseInt(defSeconds));
    }

    /** Arms the next custom send: custom_send_time_all in continuous mode, the eco interval otherwise. */
    public static void SetSendAlarm(Context context, String tag, int startType, SharedPreferences settings) {
        // Continuous mode (4) uses custom_send_time_all, 10 s when not a number. Any other type
        // uses the collection interval.
        int seconds = startType == 4 ? parseInt(settings.getString("custom_send_time_all", "10"), 10) : GetSendTime(context, settings, "310");
        CustomTools.start_alarm(context, new Intent(context, Alarm_CustomSend.class), tag, Calendar.SECOND, seconds);
    }

    public static boolean isTimerPrefSelected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_timer_mode", false);
    }

    public static boolean is_offline_mode(Context context, SharedPreferences settings) {
        return settings.getBoolean("pref_file_activate_write", false) && settings.getBoolean("pref_file_offline", false);
    }

    /**
     * Wakes the device from doze for pref_time_screenon minutes when pref_wakeup_device is on and
     * pref_wakeup_mode (0 continuous, 1 eco, 2 both) covers the tracker type.
     */
    @SuppressWarnings("deprecation")
    public static void wake_up_from_idle(Context context, int startType, SharedPreferences settings) {
        // An unparsable mode counts as 1, eco only.
        int mode = parseInt(settings.getString("pref_wakeup_mode", "1"), 1);
        // Mode 0 wakes only for type 4, mode 1 only for type 2, and mode 2 for both.
        if (settings.getBoolean("pref_wakeup_device", false) && (mode == 2 || (mode == 0 && startType == 4) || (mode == 1 && startType == 2))) {
            float minutes = settings.getFloat("pref_time_screenon", 0.5f);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "rtt:wakeup");
            // Minutes to milliseconds: 0.5 gives 30000 ms. The lock releases itself when the
            // timeout ends.
            wakeLock.acquire((long) (minutes * 60000));
        }
    }

    public static boolean isPolicy(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("privacy_policy", false);
    }

    /** The policy is not accepted yet: a notification opens the setup to accept it. */
    public static void showPolicyNotification(Context context) {
        // NEW_TASK is needed because the notification may start the activity from a non-activity
        // context.
        Intent intent = new Intent(context, FirstRunActivity.class).putExtra("flag", FirstRunActivity.FLAG_POLICY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Id 100010: a newer policy notification replaces the shown one.
        CustomTools.ShowNotification(context, intent, null, R.drawable.ic_launcher, R.drawable.ic_launcher,
                context.getString(R.string.policy_title), context.getString(R.string.policy_service_stop), 100010, true, false, null);
    }

    /** The text of a message channel's error code. */
    public static String getTparamError(Context context, int code) {
        return context.getString(R.string.sos_send_error) + " (" + code + ")";
    }

    static int parseInt(String value, int def) {
        try {
            // Integer.parseInt throws NumberFormatException for null too, so null also returns
            // def.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Sends the queue: through the running tracker's sender when it is idle, else by the send service. */
    public static void send_data_in_background(Context context, String tag) {
        SendHelper helper = SendHelper.getInstance();
        // No helper instance means no running sender. When a send is already in progress, nothing
        // more is started.
        if (helper != null) {
            if (!helper.is_send_started()) {
                Logger.i(tag, "Send data by " + SendHelper.getInstanceUser(), true);
                helper.SendData();
            }
        } else {
            Logger.i(tag, "Send data by the send service", true);
            CustomTools.startForegroundService(context, new Intent(context, SendService.class));
        }
    }

    /**
     * Schedules the remote-control check (GCMIntentService "cmd") in `seconds`: an alarm to
     * Alarm_ServerControl in alarm mode, else a job that starts GCMIntentService by name.
     */
    public static void startRemoteServerControlAlarm(Context context, int seconds, String tag) {
        Logger.i(tag, "Remote control check in " + seconds + " s", true);
        if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.start_alarm(context, new Intent(context, com.app.rtt.gcm.Alarm_ServerControl.class), tag, Calendar.SECOND, seconds);
        } else {
            android.os.PersistableBundle extras = new android.os.PersistableBundle();
            extras.putString("service", "GCMIntentService");
            // The job delay is in milliseconds; 60 s gives 60000.
            CustomTools.start_job(context, StartJobService.class, extras, seconds * 1000L, REMOTE_CONTROL_JOB);
        }
    }

    /**
     * Arms the automatic update check for the next check time that Service_CheckUpdate stored (at
     * once when it is past or none was stored), so a pending check is set again unchanged: an
     * alarm to Alarm_CheckUpdate in alarm mode, else JobCheckUpdater.
     */
    public static void startUpdateCheck(Context context, String tag) {
        // No stored time (0) makes the wait negative, and max then gives 0, which runs the check
        // at once.
        long wait = PreferenceManager.getDefaultSharedPreferences(context).getLong("update_timestamp", 0) - System.currentTimeMillis();
        // Integer division truncates: 1500 ms left gives 1 s.
        int seconds = (int) Math.max(0, wait / 1000);
        Logger.i(tag, "Update check in " + seconds + " s", true);
        if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.start_alarm(context, new Intent(context, Alarm_CheckUpdate.class), "update", Calendar.SECOND, seconds);
        } else {
            CustomTools.start_job(context, com.app.rtt.jobs.JobCheckUpdater.class, null, seconds * 1000L, "update");
        }
    }

    /** Cancels the scheduled remote-control check, alarm and job alike. */
    public static void stopRemoteServerControlAlarm(Context context, String tag) {
        Logger.i(tag, "Remote control check off", true);
        // Both the alarm and the job are cancelled whatever the mode, so a check armed in the
        // other mode is removed too.
        CustomTools.stop_alarm(context, new Intent(context, com.app.rtt.gcm.Alarm_ServerControl.class), tag);
        CustomTools.stop_job(context, StartJobService.class, REMOTE_CONTROL_JOB);
    }

    /**
     * (Re)starts the network and power watcher WifiService when a Wi-Fi action or a power setting
     * needs it, else stops it. The running one is stopped first, so the new one registers its
     * receivers once.
     */
    public static void startWifiService(Context context) {
        Intent intent = new Intent(context, WifiService.class);
        // Stopped first in every case. If the service is no longer needed, it stays stopped.
        context.stopService(intent);
        if (WifiService.isNeeded(PreferenceManager.getDefaultSharedPreferences(context))) {
            CustomTools.start_service(context, intent, 0);
        }
    }

    public static void sendWearMesasage(Context context, WearViewModel.WearMesssage message, String tag) {
        WearLink.send(context, message, tag);
    }

    public static void sendPhoneMesasage(Context context, WearViewModel.WearMesssage message, String tag) {
        WearLink.send(context, message, tag);
    }

    /** A user of a private (hosting) monitoring platform: a confirmed platform other than the main server. */
    public static boolean isHostingUser(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String platform = settings.getString("m_platform", "");
        // An empty platform, or the main server's own domain, is not hosting. platform_confirm
        // must also be true.
        return settings.getBoolean("platform_confirm", false) && !platform.isEmpty() && !platform.equals(WebApi.getDomain(context));
    }

    /** On a tariff without remote control (tarif_type other than 1) remote control is switched off. */
    public static void check_servercontrol(Context context, SharedPreferences settings, String tag) {
        // A missing tarif_type reads 0, which also switches remote control off.
        if (settings.getInt("tarif_type", 0) != 1 && settings.getBoolean("pref_server_control", false)) {
            Logger.i(tag, "Remote control is not in the tariff. Switch off", true);
            settings.edit().putBoolean("pref_server_control", false).commit();
            stopRemoteServerControlAlarm(context, tag);
        }
    }

    /** The server's tariff limits are applied by the server itself; the app only records the check. */
    public static void check_intervals(Context context, SharedPreferences settings, String tag) {
        Logger.i(tag, "Tariff " + settings.getInt("tarif_type", 0) + ": intervals checked", true);
    }

    /** Job tag (and so job id) of the scheduled remote-control check in job mode. */
    private static final String REMOTE_CONTROL_JOB = "RemoteServerControl";

    /**
     * Flags of the account's app pass (pref apppass, zero-padded to 9 digits by ServerFragment;
     * DeviceViewModel stores it unpadded): a first digit 1 means the account forbids switching
     * remote control off.
     */
    public static class PincodeParams {
        private final String appPass;

        public PincodeParams(Context context) {
            // "123" is padded to "000000123", whose first digit 0 allows switching off. A value of
            // 9 or more digits is kept unchanged.
            String value = PreferenceManager.getDefaultSharedPreferences(context).getString("apppass", "0");
            StringBuilder padded = new StringBuilder(value != null ? value : "0");
            while (padded.length() < 9) {
                padded.insert(0, '0');
            }
            appPass = padded.toString();
        }

        public boolean isControlDeny() {
            // Padding makes the string at least 9 characters long, so charAt(0) never fails, even
            // for "".
            return appPass.charAt(0) == '1';
        }
    }

    /** A plain message dialog with an OK button. */
    public static void showAlertDialog(Activity activity, String message) {
        new android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Opens the system screen that allows exact alarms (Android 12 and later; the launcher is null below). */
    public static void startAlarmActivity(Context context, String tag, androidx.activity.result.ActivityResultLauncher<Intent> launcher) {
        // Below Android 12 the launcher is null, and nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && launcher != null) {
            Logger.i(tag, "Ask for exact alarms", false);
            launcher.launch(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName())));
        }
    }

    /** Companion app: asks the watch to run the remote-control check itself. */
    public static void checkRemoteServerOnWear(Context context, String tag, boolean showResult) {
        WearLink.send(context, new WearViewModel.WearMesssage("check_remote_server", String.valueOf(showResult)), tag);
    }

    /** The login form (LoginActivity) for the account of the given monitoring server. */
    public static Intent get_login_form_params(Context context, int primaryServerId) {
        return new Intent(context, com.app.lgtregistration.LoginActivity.class).putExtra("server_id", primaryServerId);
    }

    /** Restarts the tracker in the mode now stored in econom_mode (true eco, type 2; false continuous, type 4); nothing if it already runs so. */
    public static void SwitchEcoMode(Context context, String tag, String eventParam) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int target = settings.getBoolean("econom_mode", false) ? 2 : 4;
        // Already running in the target type: no stop and no restart.
        if (settings.getInt("Service_start_type", 0) == target) {
            Logger.i(tag, "Tracker already runs in mode " + target, true);
            return;
        }
        Logger.i(tag, "Switch tracker to mode " + target, true);
        // StopTracker commits type 0 before the delayed start, which then reads econom_mode and
        // stores 2 or 4 again.
        StopTracker(context, false, tag, "0");
        // One second after the stop, with the caller's event parameter; the stop itself logs event
        // "0".
        startPostDelayd(context, tag, 1, eventParam);
    }

    /** Starts a state check: Activity_CheckState opened with FLAG_ACTIVITY_NEW_TASK, its deadline alarm and notification. */
    public static void startCheckState(Context context, String tag) {
        com.app.rtt.checkstate.Activity_CheckState.startCheck(context, tag);
    }

    /** After a restart the tracker could not start because exact alarms are not allowed: tell the user. */
    public static void sendEventAlarmOff(Context context) {
        // From Android 12 the notification opens the exact-alarm permission screen. Below that it
        // opens the main screen.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()))
                : new Intent(context, Activity_RealTimeTracker.class);
        // Id 100011: a repeated notice replaces the shown one.
        CustomTools.ShowNotification(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, R.drawable.ic_launcher, R.drawable.ic_launcher,
                context.getString(R.string.app_name), context.getString(R.string.alarm_off_message), 100011, true, false, null);
    }
}

package com.app.realtimetracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Window;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.config.Screen;
import com.app.rtt.wear.WearViewModel;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's shared helpers: tracker control, screens, locale, receivers and paths. */
public final class Commons {

    private Commons() {
    }

    /**
     * Registers the receiver with the export flags on API 33 and later; a null receiver returns
     * the current sticky intent of the filter.
     */
    public static Intent registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags, String tag) {
        Logger.v(tag, "Register receiver " + (receiver != null ? receiver.getClass().getSimpleName() : "sticky"), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** The rows of screens_table in _id order; a new, mutable list that is never null. */
    public static ArrayList<Screen> getScreens() {
        ArrayList<Screen> screens = new ArrayList<>();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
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
            db.delete("screens_table", null, null);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    private static ContentValues screenValues(Screen screen) {
        ContentValues values = new ContentValues();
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
        return storageRoot() + context.getString(R.string.app_root_folder);
    }

    /** Default folder of the online map tiles: the same storage root plus "/osmdroid". */
    public static String getMapPath(Context context) {
        return storageRoot() + "/osmdroid";
    }

    private static String storageRoot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    }

    /** Broadcast of the tracker's GPS state to the open screens, with the state in EXTRA_STATE. */
    public static final String ACTION_UPDATE_STATE = "com.app.rtt.update_state";
    public static final String EXTRA_STATE = "state";

    /** 0 fix, 1 waiting for a fix, 2 GPS off, 3 eco wait, 4 stopped, 5 LBS only. */
    public static void UpdateActivity(Context context, int state) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_STATE).putExtra(EXTRA_STATE, state).setPackage(context.getPackageName()));
    }

    /** Applies the app language (pref_language) to a context; "0" or none means the system language. */
    public static class ContextUtils extends ContextWrapper {

        public ContextUtils(Context base) {
            super(base);
        }

        public static Context setLocale(Context base) {
            Locale locale = new Locale(Connection.getCurrentLocale(base));
            Locale.setDefault(locale);
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(locale);
            base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
            return new ContextUtils(base.createConfigurationContext(config));
        }
    }

    /** Applies the app language to the context and returns its 1-based index (1 en, 2 ru, 3 es, 4 et). */
    public static int initLocale(Context context) {
        ContextUtils.setLocale(context);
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
        if (tree.isEmpty()) {
            return null;
        }
        DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(tree));
        if (root == null) {
            return null;
        }
        DocumentFile log = root.findFile("Log");
        if (log == null) {
            log = root.createDirectory("Log");
        }
        return log != null ? log.getUri() : null;
    }

    /** A titleless dialog with the given content, not shown yet. */
    public static Dialog init_alert(Context context, Activity activity, int layout) {
        Dialog dialog = new Dialog(activity != null ? activity : context);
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
                actions.put(new JSONObject().put("code", 3000 + i).put("name", context.getString(names[i])));
            }
        } catch (JSONException e) {
            Logger.e("RTT_Commons", "", e, false);
        }
        return actions;
    }

    public static void StartTracker(StartSettings startSettings) {
        Logger.i(startSettings.getTag(), "Start tracker. Event " + startSettings.getEventParam(), true);
    }

    public static void StopTracker(Context context, boolean isFinal, String tag, String eventParam) {
        Logger.i(tag, "Stop tracker. Event " + eventParam, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("Service_start_type", 0).commit();
    }

    /** Starts the tracker after the delay, in the mode now stored (it follows a StopTracker). */
    public static void startPostDelayd(Context context, String tag, int delaySeconds, String eventParam) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            StartSettings startSettings = new StartSettings(context, tag);
            startSettings.setEventParam(eventParam);
            StartTracker(startSettings);
        }, delaySeconds * 1000L);
    }

    public static void send_data_in_background(Context context, String tag) {
        Logger.i(tag, "Send data in background", true);
    }

    public static void startRemoteServerControlAlarm(Context context, int seconds, String tag) {
        Logger.i(tag, "Remote control check in " + seconds + " s", true);
    }

    public static void stopRemoteServerControlAlarm(Context context, String tag) {
        Logger.i(tag, "Remote control check off", true);
    }

    public static void startWifiService(Context context) {
    }

    public static void sendWearMesasage(Context context, WearViewModel.WearMesssage message, String tag) {
        Logger.i(tag, "Message to the watch: " + message.getMessage(), false);
    }
}

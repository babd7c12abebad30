/*
 * Sets up process-wide state when the app process starts, then starts background work according to
 * stored preferences. onCreate runs a fixed order: preferences and logger, the Room and SQLite
 * databases, a wipe-and-defaults pass on a fresh install, a shared four-thread executor and event
 * handler, folders, notification channels, migrations, config, services, alarms and an
 * uncaught-exception handler. UpdateVersions walks the stored "old_version" number forward one
 * step at a time; each step rewrites settings or tables and commits the next number, so later
 * steps see earlier results. The static instance and executor stay null until onCreate assigns
 * them; the getters hand out the databases, config, event handler and LiveData objects.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import com.app.rtt.dao.LocationDatabase;
import com.app.rtt.devadmin.DeviceAdminReceiverImpl;
import com.app.rtt.events.EventHandler;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.sensors.AccelerometerService;
import com.app.rtt.settings.Settings_Export;
import com.app.rtt.settings.Settings_Import;
import com.app.rtt.settings.adaptive.AdaptiveDatabase;
import com.app.rtt.settings.config.RttConfig;
import com.app.rtt.settings.config.Screen;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application subclass that the platform creates once per process; callers reach the running
 * object through the static getInstance rather than through a context.
 */
public class App_Application extends Application {

    private final String Tag = "RTT_App_Application";
    /**
     * Public and settable from outside; nothing in this class reads it except isAppStart.
     */
    public boolean appStart = false;
    /**
     * Stays -1 until setSendTime is called; saveTime below follows the same rule. Neither is
     * stored in preferences, so both go back to -1 in a new process.
     */
    private long sendTime = -1;
    private long saveTime = -1;
    public static final int SERVICE_RUN = 0;
    public static final int SERVICE_STOP = 1;
    public static final int SERVICE_WAIT = 2;

    private LocationDatabase database;
    private AdaptiveDatabase adaptiveDatabase;
    private RttConfig rttConfig;

    /**
     * Held in memory only, so it is false again in every new process until
     * setWriteCatalogForNewApiChecked stores true.
     */
    private boolean isWriteCatalogForNewApiChecked = false;
    /**
     * Assigned in onCreate after the databases are built and after the fresh-install pass, so
     * getInstance returns null before that point.
     */
    public static App_Application instance;
    private SharedPreferences settings;

    private SharedPreferences.Editor settings_editor;

    /**
     * Created with no initial value, so getValue returns null until something posts or sets a
     * state.
     */
    private MutableLiveData<Integer> gpsServiceState = new MutableLiveData<>();

    public MutableLiveData<Intent> getServiceData() {
        return serviceData;
    }

    /**
     * Empty LiveData that this class never fills; getServiceData is the only access. sendData
     * below is the same.
     */
    private MutableLiveData<Intent> serviceData = new MutableLiveData<>();

    public MutableLiveData<Intent> getSendData() {
        return sendData;
    }

    private MutableLiveData<Intent> sendData = new MutableLiveData<>();


    /**
     * Loaded from the "hide_after_start" preference in onCreate. setHideAfterStart changes only
     * this field and logs it; it does not write the preference.
     */
    private boolean hideAfterStart = false;

    public boolean isHideAfterStart() {
        return hideAfterStart;
    }

    public void setHideAfterStart(boolean hideAfterStart) {
        this.hideAfterStart = hideAfterStart;
        Logger.v(Tag, "Set hide app after start flag to " + this.hideAfterStart, true);
    }

    /**
     * Static pool that onCreate creates with four threads. getExecutorService returns null if it
     * is called before onCreate has run.
     */
    private static ExecutorService executorService;

    public SharedPreferences getSettings() {
        return settings;
    }

    public long getSendTime() {
        return sendTime;
    }

    public MutableLiveData<Integer> getGpsServiceState() {
        return gpsServiceState;
    }

    public void setSendTime(long sendTime) {
        Logger.v(Tag, "Set send coords time in send service: " + sendTime, false);
        this.sendTime = sendTime;
    }

    public boolean isWriteCatalogForNewApiChecked() {
        return isWriteCatalogForNewApiChecked;
    }

    public void setWriteCatalogForNewApiChecked(boolean writeCatalogForNewApiChecked) {
        isWriteCatalogForNewApiChecked = writeCatalogForNewApiChecked;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        Logger.v(Tag, "Set save coords time in all time service: " + saveTime, false);
        this.saveTime = saveTime;
    }

    public boolean isAppStart() {
        return appStart;
    }

    public void setAppStart(boolean appStart) {
        this.appStart = appStart;
    }

    private EventHandler eventHandler;

    public EventHandler getEventHandler() {
        // Built lazily with the application context if it is still null. onCreate normally creates
        // it up front, so this path covers calls made before that assignment.
        if (eventHandler == null)
            eventHandler = new EventHandler(getApplicationContext());
        return eventHandler;
    }

    public void newEventInstace(Context context) {
        // Replaces the shared handler with one bound to the given context; later getEventHandler
        // calls return this new instance.
        eventHandler = new EventHandler(context);
    }



    public App_Application() {

    }


    /**
     * Static access to the object that onCreate stored, with no null check, so it returns null
     * before onCreate runs.
     */
    public static App_Application getInstance() {
        return instance;
    }


    public LocationDatabase getDatabase() {
        return database;
    }

    public AdaptiveDatabase getAdaptiveDatabase() {
        return adaptiveDatabase;
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public RttConfig getRttConfig() {
        return rttConfig;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before super attaches it, so resources loaded
        // through this application use the chosen language.
        Commons.ContextUtils.setLocale(base);
        super.attachBaseContext(base);
        // SplitCompat and MultiDex install after super.attachBaseContext, because both work on
        // this application once it has its base context.
        SplitCompat.install(this);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Preferences must be loaded first: initLogger, the fresh-install check and every later
        // step read them through this field and its editor.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = settings.edit();

        // The logger is set up before the first Logger call in this method, so those messages use
        // the configured debug and file settings.
        initLogger();
        Logger.i(Tag, "onCreate", true);
        Logger.i(Tag, "Package name: " + getPackageName(), true);

        // Databases and their tables are made before the fresh-install pass and UpdateVersions,
        // because both run SQL against screens_table, events_table and link_table.
        initAppSQLDataBases();

        // 9 is the default when "old_version" is absent. Together with a "first_setup" of 0 it
        // marks a fresh install. For example, a wiped app reads 9 and 0, so the wipe and defaults
        // below run, while an upgraded one has a stored version and skips them.
        int prevVersion = settings.getInt("old_version", 9);
        boolean fs = settings.getInt("first_setup", 0) == 0;
        if (prevVersion == 9 && fs) {
            Logger.i(Tag, "Reinstall of app. Delete all settings", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deleteSharedPreferences(getPackageName() + "_preferences");
            } else
                settings_editor.clear().commit();
            // The preferences object and editor are fetched again after the wipe, so the default
            // import and later writes go through the current instance.
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings_editor = settings.edit();
            // setupFirstInstall stores the current version code in "old_version". UpdateVersions
            // then sees saved equal to current and runs no migration steps on a fresh install.
            setupFirstInstall();
            settings_editor.putInt("first_setup", 1);
            // This commit also saves the lock flags and tarif_type that setupFirstInstall put into
            // the editor without committing them.
            settings_editor.commit();
        }
        instance = this;
        hideAfterStart = settings.getBoolean("hide_after_start", false);
        Logger.v(Tag, "Set hide app after start flag to " + this.hideAfterStart, true);

        // A fixed pool of four worker threads, shared through the static getter.
        executorService = Executors.newFixedThreadPool(4);
        eventHandler = new EventHandler(getApplicationContext());

        // The is_foreground flag is reset to false only when the package name matches exactly and
        // the device runs API 23 or newer.
        if (getPackageName().equals("com.app.realtimetracker")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                settings_editor.putBoolean("is_foreground", false).commit();
        }


        initAppFolders();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            CreateNotificationChannels();

        UpdateVersions();

        // The config is built after the migrations, so it reads the updated preferences. The
        // accelerometer check below reads it back through getInstance, which is already set by
        // now.
        rttConfig = new RttConfig(getApplicationContext(), settings);
        // When "pref_job" has never been stored, the config is switched to alarm mode.
        if (!settings.contains("pref_job")) {
            rttConfig.getStableSettings().setAlarmMode(true);
        }



        Commons.startWifiService(App_Application.this);

        // A non-numeric "pref_acc_mode" is logged and treated as 0, which leaves the accelerometer
        // service stopped.
        int acc_mode = 0;
        try {
            acc_mode = Integer.valueOf(settings.getString("pref_acc_mode", "0"));
        } catch (NumberFormatException nfe) {
            Logger.e(Tag, "", nfe, false);
        }

        // Mode 1 starts the accelerometer service: directly in alarm mode, otherwise through
        // StartJobService under the name "AccelerometerService".
        if (acc_mode == 1) {
            if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                CustomTools.start_service(App_Application.this, new Intent(App_Application.this, AccelerometerService.class), 1);
            } else {
                CustomTools.start_service(App_Application.this, "AccelerometerService", null, StartJobService.class, 1);
            }
        }

        // Server-control alarms are set again on every process start; see setServerAlarms for when
        // they start or stop.
        setServerAlarms(this);
        // The update check runs unless "pref_auto_check_updates" is stored as false; a missing key
        // counts as true.
        if (settings.getBoolean("pref_auto_check_updates", true))
            Commons.startUpdateCheck(this, Tag);


        Settings_Export se = new Settings_Export(getApplicationContext());
        // Exports the settings with the first two of thirty flags false and the rest true, and
        // writes the result to the log at every start.
        Logger.i(Tag, se.export(
                false, false,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true).toString(), true);
        // In the uncaught-exception handler, a positive Service_start_type means the tracker was
        // running. It is stopped and a delayed restart is scheduled. An exception of another
        // thread is not passed on to the default handler; one of the main thread is, since its
        // looper has ended and the app cannot go on.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                Logger.e(Tag, "uncaughtException" + " \r\n" + Arrays.toString(exception.getStackTrace()), true);
                int st = settings.getInt("Service_start_type", -1);
                if (st > 0 && st != 0) {
                    Logger.i(Tag, "Background processes were dead. Restart", true);
                    Commons.StopTracker(getApplicationContext(), true, Tag, "0");
                    Commons.startPostDelayd(getApplicationContext(), Tag, 5, "6");
                }
                if (thread == Looper.getMainLooper().getThread() && defaultHandler != null)
                    defaultHandler.uncaughtException(thread, exception);
            }

        });
        super.onCreate();
    }

    /**
     * Static so that it can run with any context. It reads the default preferences itself instead
     * of using this object's fields.
     */
    public static void setServerAlarms(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing "pref_server_control" counts as true. With control on, the alarm starts only
        // when both the login and the password are non-empty. With control on and either one
        // empty, nothing is started or stopped.
        if (settings.getBoolean("pref_server_control", true)) {
            String login = settings.getString("pref_lgt_login", "");
            String password = settings.getString("pref_lgt_passwd", "");
            if (!login.equals("") && !password.equals(""))
                Commons.startRemoteServerControlAlarm(context, 5, "RTT_Application");
        } else {
            Commons.stopRemoteServerControlAlarm(context, "RTT_Application");
        }
    }

    /**
     * Migration ladder. Each block tests the stored "old_version", changes settings or tables,
     * then commits a higher number. The next block reads that number again, so one launch can
     * climb through several steps.
     */
    private void UpdateVersions() {
        Logger.i(Tag, "Start UpdateVersions", false);
        // Returns 0 if the package lookup fails. The saved version can then never be lower, so no
        // migration runs.
        int current_version = getAppVersionCode();

        // "switch_mode" is reset to false on every start, whether or not an update follows.
        settings_editor.putBoolean("switch_mode", false);
        settings_editor.commit();
        Logger.i(Tag, "Swith mode = false", false);


        // Example: a stored 25 passes the map step to 26, then 27, 28, 29, 30, then the
        // events-table step to 32, and so on up to the current code.
        int saved_version = settings.getInt("old_version", 9);
        Logger.i(Tag, "Updated version is " + saved_version, false);
        if (saved_version < current_version) {
            // 9 means no stored version. Such a value receives the alarm and collection defaults
            // and jumps directly to 19.
            if (saved_version == 9) {
                settings_editor.putBoolean("notgps_alert", true);
                settings_editor.putString("custom_sbor_type", String.valueOf(1));
                settings_editor.putString("econom_sbor_type", String.valueOf(1));
                settings_editor.putInt("old_version", 19);
                settings_editor.commit();
            }

            // Steps marked with "<" carry versions that fall between exact-match steps. A stored
            // 22 skips the ==19 block, is lifted to 25 here at the next "<" check, and then the
            // ==25 block runs.
            if (settings.getInt("old_version", 9) < 19) {
                settings_editor.putInt("old_version", 19);
                settings_editor.commit();
            }

            if (settings.getInt("old_version", 9) == 19) {
                settings_editor.putBoolean("pref_update_notification", false);
                settings_editor.putBoolean("pref_auto_check_updates", true);
                settings_editor.putBoolean("pref_devadmin", false);

                settings_editor.putInt("old_version", 25);
                settings_editor.commit();
            }

            if (settings.getInt("old_version", 9) < 25) {
                settings_editor.putInt("old_version", 25);
                settings_editor.commit();
            }

            if (settings.getInt("old_version", 9) == 25) {
                // The map choice changes from a stored display name to its index in R.array.mmaps.
                // For example, a name equal to mapNames[2] becomes "2", and a name that is not in
                // the array is left as it is.
                String mapName = settings.getString("pref_smsedit_mapslist", "Yandex maps");
                Resources res = getResources();
                String[] mapNames = res.getStringArray(R.array.mmaps);
                for (int i = 0; i < mapNames.length; i++) {
                    if (mapName.equals(mapNames[i])) {
                        settings_editor.putString("pref_smsedit_mapslist", String.valueOf(i));
                        settings_editor.commit();
                        break;
                    }
                }

                // The text position changes to an index: empty or the first array entry becomes
                // "0" and the second entry becomes "1"; any other value stays unchanged.
                String textPlaces[] = res.getStringArray(R.array.text_place);
                String textPlace = settings.getString("pref_smsedit_textplace", "");
                if (textPlace.equals(""))
                    settings_editor.putString("pref_smsedit_textplace", "0");
                else {
                    if (textPlace.equals(textPlaces[0]))
                        settings_editor.putString("pref_smsedit_textplace", "0");
                    else if (textPlace.equals(textPlaces[1])) {
                        settings_editor.putString("pref_smsedit_textplace", "1");
                    }
                }
                settings_editor.putInt("old_version", 26);
                settings_editor.commit();
            }

            // Each of the ==26, ==27 and ==28 steps writes fixed defaults for newly added
            // preferences and advances the version by one.
            if (settings.getInt("old_version", 9) == 26) {
                settings_editor.putString("pref_server_updates", "86400");
                settings_editor.putInt("old_version", 27);
                settings_editor.commit();
            }

            if (settings.getInt("old_version", 9) == 27) {
                settings_editor.putString("pref_acc_sense", "1.0");
                settings_editor.putString("pref_acc_time_sense", "60");
                settings_editor.putString("pref_acc_mode", "0");
                settings_editor.putString("pref_acc_shake", "0");
                settings_editor.putString("pref_acc_sleep", "0");

                settings_editor.putInt("old_version", 28);
                settings_editor.commit();
            }


            if (settings.getInt("old_version", 9) == 28) {
                settings_editor.putString("accuracy_econom", "1");

                settings_editor.putBoolean("pref_acc_screen", false);
                settings_editor.putBoolean("pref_wakeup_device", false);
                settings_editor.putFloat("pref_brightness", 0.1f);
                settings_editor.putString("pref_time_screenon", "0.5");
                settings_editor.putString("pref_wakeup_mode", "0");

                settings_editor.putInt("old_version", 29);
                settings_editor.commit();
            }


            // Imports the built-in default JSON with only the twenty-first of thirty flags set.
            if (settings.getInt("old_version", 9) == 29) {
                Settings_Import si = new Settings_Import(App_Application.this);
                String sparams = "{\"language\":\"0\",\"job_schedule\": false,\"stop_button\": true,\"sos_mode\":{\"number1\":\"\",\"number2\":\"\",\"number3\":\"\",\"sos_sms\": {\"save_outcome\":false,\"coordinate\":false,\"map_link\":true,\"map\": \"2\",\"custom_text_state\":false,\"custom_text_text\":\"\",\"custom_text_possition\":\"0\"}},\"sms_control\":{\"state\":false,\"number1\":\"\",\"number2\":\"\",\"number3\":\"\"},\"update_po\": {\"indicator\": true,\"check_updates\": true},\"widgets\": \"111\",\"indicator\": true,\"imei\": \"\",\"server1\": {\"address\": \"0\",\"port\": \"3349\",\"protocol\": \"0\"},\"imei2\": \"\",\"server2\": {\"enable\": \"false\",\"address\": \"\",\"port\": \"\",\"protocol\": \"0\",\"version\": \"1\",\"password\": \"\"},\"authorization\": {\"password\": \"\",\"server\": \"\",\"login\": \"\",\"coded\": false},\"eco_mode\": {\"sbor_time\": \"310\",\"sbor_type\": \"1\",\"accuracy\": \"1\",\"wait_time\": \"180\"},\"log\": false,\"write_file_mode\": {\"lbs_data\": false,\"state\": false,\"offline_mode\": false,\"create_file\": \"1\",\"file_format\": \"0\"},\"full_time_mode\": {\"foreground_mode\": false,\"sbor_time\": \"10\",\"sbor_and_send_time\": \"10\",\"sbor_type\": \"1\",\"sbor_and_send\": false,\"adaptive_track\":{\"adaptive\":false,\"angle\":3,\"acceleration\":1,\"speed\":5}},\"gps_off_alert\": false,\"schedule\": {},\"settings_password\": {\"password\": \"\",\"coded\": false},\"charge\": {\"chargeon\": \"0\",\"chargeoff\": 0},\"admin_mode\": false,\"start_after_reboot\": \"1\",\"remote\":{\"remote_control\":false,\"update_time\":\"86400\"},\"accelerometr\":{\"sense\":\"1.0\",\"time\":\"60\",\"acc_mode\":\"0\",\"acc_shake\":\"0\",\"acc_sleep\":\"0\",\"screen_on_state\": false},\"a6settings\":{\"wakeup\":false,\"brightness\":\"0.1\",\"screen_on_time\":\"0.5\",\"modes\":\"0\"},\"events\":{\"event_start\":true,\"event_stop\":true,\"event_change_mode\":true,\"event_charge_on\":false,\"event_charge_off\":false,\"event_settings_change\":false,\"event_screen_on\":false,\"event_screen_off\":false,\"event_internet_on\":false,\"event_internet_off\":false,\"event_gps_off\":false,\"event_gps_on\":false,\"event_gps_lost\":false,\"event_gps_accuire\":false},\"screens\":{\"screens_array\":[{\"name\":\"odometr\",\"available\":1,\"first\":1},{\"name\":\"parameters\",\"available\":1,\"first\":0},{\"name\":\"map\",\"available\":1,\"first\":0},{\"name\":\"monitor\",\"available\":1,\"first\":0},{\"name\":\"sos\",\"available\":1,\"first\":0},{\"name\":\"check_state\",\"available\":0,\"first\":0},{\"name\":\"empty\",\"available\":0,\"first\":0}]},\"check_state\":{\"time_wait\": 10,\"time_before\":0,\"sound\":\"\",\"vibro\":false}}";
                si.import_settings(sparams,
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false,
                        true, false, false, false, false, false, false, false, false, false);

                // A map index above 1 is clamped to "2"; for example "5" becomes "2". A value that
                // does not parse is left alone, because the exception is caught silently.
                try {
                    int i = Integer.valueOf(settings.getString("pref_smsedit_mapslist", "0"));
                    Logger.i("app_appl", "value = " + i, false);
                    if (i > 1) {
                        settings_editor.putString("pref_smsedit_mapslist", "2");
                        settings_editor.commit();
                    }
                } catch (NumberFormatException nfe) {

                }


                settings_editor.putInt("old_version", 30);
                settings_editor.commit();
            }

            saved_version = settings.getInt("old_version", 9);
            // Both 30 and 31 rebuild events_table from scratch, which discards its stored events,
            // clear the three lock flags, and move to 32.
            if (saved_version == 30 || saved_version == 31) {
                SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS events_table");
                SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS events_table( _id integer primary key autoincrement, event_code integer not null, event_param text not null,event_datetime text not null);");

                settings_editor.putBoolean("is_main_blocked", false);
                settings_editor.putBoolean("is_settings_blocked", false);
                settings_editor.putBoolean("is_buttons_blocked", false);
                settings_editor.commit();

                settings_editor.putInt("old_version", 32);
                settings_editor.commit();
            }

            saved_version = settings.getInt("old_version", 9);
            // For 32 or 33 the screens table is created if missing, the default JSON is imported
            // with only flags twenty-two and twenty-three set, and the adaptive-track defaults are
            // written before moving to 34.
            if (saved_version == 32 || saved_version == 33) {
                settings_editor.putInt("tarif_type", 0);
                settings_editor.commit();

                SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS screens_table( _id integer primary key autoincrement, screen_name text not null,screen_available tinyint not null,screen_first tinyint not null,screen_class text not null);");
                Settings_Import si = new Settings_Import(App_Application.this);
                String sparams = "{\"language\":\"0\",\"job_schedule\": false,\"stop_button\": true,\"sos_mode\":{\"number1\":\"\",\"number2\":\"\",\"number3\":\"\",\"sos_sms\": {\"save_outcome\":false,\"coordinate\":false,\"map_link\":true,\"map\": \"2\",\"custom_text_state\":false,\"custom_text_text\":\"\",\"custom_text_possition\":\"0\"}},\"sms_control\":{\"state\":false,\"number1\":\"\",\"number2\":\"\",\"number3\":\"\"},\"update_po\": {\"indicator\": true,\"check_updates\": true},\"widgets\": \"111\",\"indicator\": true,\"imei\": \"\",\"server1\": {\"address\": \"0\",\"port\": \"3349\",\"protocol\": \"0\"},\"imei2\": \"\",\"server2\": {\"enable\": \"false\",\"address\": \"\",\"port\": \"\",\"protocol\": \"0\",\"version\": \"1\",\"password\": \"\"},\"authorization\": {\"password\": \"\",\"server\": \"\",\"login\": \"\",\"coded\": false},\"eco_mode\": {\"sbor_time\": \"310\",\"sbor_type\": \"1\",\"accuracy\": \"1\",\"wait_time\": \"180\"},\"log\": false,\"write_file_mode\": {\"lbs_data\": false,\"state\": false,\"offline_mode\": false,\"create_file\": \"1\",\"file_format\": \"0\"},\"full_time_mode\": {\"foreground_mode\": false,\"sbor_time\": \"10\",\"sbor_and_send_time\": \"10\",\"sbor_type\": \"1\",\"sbor_and_send\": false,\"adaptive_track\":{\"adaptive\":false,\"angle\":3,\"acceleration\":1,\"speed\":5}},\"gps_off_alert\": false,\"schedule\": {},\"settings_password\": {\"password\": \"\",\"coded\": false},\"charge\": {\"chargeon\": \"0\",\"chargeoff\": 0},\"admin_mode\": false,\"start_after_reboot\": \"1\",\"remote\":{\"remote_control\":false,\"update_time\":\"86400\"},\"accelerometr\":{\"sense\":\"1.0\",\"time\":\"60\",\"acc_mode\":\"0\",\"acc_shake\":\"0\",\"acc_sleep\":\"0\",\"screen_on_state\": false},\"a6settings\":{\"wakeup\":false,\"brightness\":\"0.1\",\"screen_on_time\":\"0.5\",\"modes\":\"0\"},\"events\":{\"event_start\":true,\"event_stop\":true,\"event_change_mode\":true,\"event_charge_on\":false,\"event_charge_off\":false,\"event_settings_change\":false,\"event_screen_on\":false,\"event_screen_off\":false,\"event_internet_on\":false,\"event_internet_off\":false,\"event_gps_off\":false,\"event_gps_on\":false,\"event_gps_lost\":false,\"event_gps_accuire\":false},\"screens\":{\"screens_array\":[{\"name\":\"odometr\",\"available\":1,\"first\":1},{\"name\":\"parameters\",\"available\":1,\"first\":0},{\"name\":\"map\",\"available\":1,\"first\":0},{\"name\":\"monitor\",\"available\":1,\"first\":0},{\"name\":\"sos\",\"available\":1,\"first\":0},{\"name\":\"check_state\",\"available\":0,\"first\":0},{\"name\":\"empty\",\"available\":0,\"first\":0}]},\"check_state\":{\"time_wait\": 10,\"time_before\":0,\"sound\":\"\",\"vibro\":false}}";
                si.import_settings(sparams,
                        false, false, false, false, false, false, false, false, false, false,
                        false, false, false, false, false, false, false, false, false, false,
                        false, true, true, false, false, false, false, false, false, false);
                settings_editor.putBoolean("adaptive_track", false);
                settings_editor.putString("adaptive_angle", "3");
                settings_editor.putString("adaptive_acceleration", "1");
                settings_editor.putString("adaptive_speed", "5");

                settings_editor.commit();

                settings_editor.putInt("old_version", 34);
                settings_editor.commit();
            }

            saved_version = settings.getInt("old_version", 9);
            if (saved_version == 34) {
                // The widget string gains one character: "00" becomes "000", and any other value
                // gets a "1" appended, so "11" becomes "111".
                String widgets_state = settings.getString("widgets_states", "111");

                if (widgets_state.equals("00")) {
                    settings_editor.putString("widgets_states", "000");
                    settings_editor.commit();

                } else {
                    settings_editor.putString("widgets_states", widgets_state + "1");
                    settings_editor.commit();
                }
                settings_editor.putInt("old_version", 35);
                settings_editor.commit();
            }

            // Every notification channel is deleted; the current ones, which
            // CreateNotificationChannels made earlier in onCreate, are made again at once.
            if (settings.getInt("old_version", 9) < 38) {
                setFirstLocale();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
                    for(NotificationChannel notificationChannel : notificationChannels) {
                        notificationManager.deleteNotificationChannel(notificationChannel.getId());
                    }
                    CreateNotificationChannels();
                }

                settings_editor.putInt("old_version", 38);
                settings_editor.commit();
            }

            if (settings.getInt("old_version", 9) < 40) {
                // A null or empty widget string counts as "111". The stop button shows only when
                // buttons are not blocked and the first character is '1'; for example, unblocked
                // with "011" gives false.
                String widgets_state = settings.getString("widgets_states", "111");
                if (widgets_state == null || widgets_state.equals(""))
                    widgets_state = "111";
                settings_editor.putBoolean("stop_btn_notification", !settings.getBoolean("is_buttons_blocked", false) && widgets_state.charAt(0) == '1'); // видно == не блокировано &&значение равно 1
                settings_editor.putInt("old_version", 40);
                settings_editor.commit();
            }

            // link_table gains two integer columns. Any exception from the ALTER statements is
            // logged, and the version still moves to 43.
            if (settings.getInt("old_version", 9) < 43) {
                try {
                    SQL_DataBaseWrapper.ExecuteQuery("ALTER TABLE link_table ADD track_deny INTEGER DEFAULT 0;");
                    SQL_DataBaseWrapper.ExecuteQuery("ALTER TABLE link_table ADD chat INTEGER DEFAULT 0;");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("APP", "Update link table faild. Can't create fields.", true);
                }

                settings_editor.putInt("old_version", 43);
                settings_editor.commit();
            }

            // Rebuilds screens_table in a fixed order. Only the sos, check and empty rows keep
            // their old availability, and the first-screen mark of the old table is kept.
            if (settings.getInt("old_version", 9) < 44) {
                SQLiteDatabase database = SQL_DataBaseManager.getInstance().openDatabase();
                Cursor cursor_screen = database.rawQuery("SELECT * FROM screens_table", null);
                boolean create_sos = false;
                boolean create_check = false;
                boolean create_empty = false;
                // Starts at 1, so when no matching row is marked first, the sos row becomes first.
                // Later rows in cursor order overwrite earlier ones; an old check row with
                // screen_first 1 gives 2, and the check row is marked first.
                int first_screen = 1;
                if (cursor_screen.moveToFirst()) {
                    do {
                        // Rows are matched by comparing screen_name with string resources resolved
                        // in the current locale.
                        if (cursor_screen.getString(cursor_screen.getColumnIndex("screen_name")).equals(getString(R.string.screen_sos))) {
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_available")) == 1)
                                create_sos = true;
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_first")) == 1)
                                first_screen = 1;
                        }

                        if (cursor_screen.getString(cursor_screen.getColumnIndex("screen_name")).equals(getString(R.string.screen_check))) {
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_available")) == 1)
                                create_check = true;
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_first")) == 1)
                                first_screen = 2;
                        }

                        if (cursor_screen.getString(cursor_screen.getColumnIndex("screen_name")).equals(getString(R.string.screen_params))) {
                            cursor_screen.getInt(cursor_screen.getColumnIndex("screen_available"));
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_first")) == 1)
                                first_screen = 3;
                        }

                        if (cursor_screen.getString(cursor_screen.getColumnIndex("screen_name")).equals(getString(R.string.screen_empty))) {
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_available")) == 1)
                                create_empty = true;
                            if (cursor_screen.getInt(cursor_screen.getColumnIndex("screen_first")) == 1)
                                first_screen = 4;
                        }
                    } while (cursor_screen.moveToNext());
                }
                // The cursor is closed before the drop, and the database from openDatabase is
                // released with closeDatabase after the inserts.
                cursor_screen.close();

                database.execSQL("DROP TABLE IF EXISTS screens_table");
                database.execSQL("CREATE TABLE IF NOT EXISTS screens_table( _id integer primary key autoincrement, screen_name text not null,screen_available tinyint not null,screen_first tinyint not null,screen_class text not null);");
                // The state, parameters and map rows are always available. The other three take
                // their availability flags from the scan above.
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_state) + "','1','0','FragmentOdometr')");
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_parameters) + "','1','" + (first_screen == 3 ? "1" : "0") + "','ParamsFragment')");
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_map) + "','1','0','MapFragment')");
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_sos) + "','" + (create_sos ? "1" : "0") + "','" + (first_screen == 1 ? "1" : "0") + "','FragmentSos')");
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_check) + "','" + (create_check ? "1" : "0") + "','" + (first_screen == 2 ? "1" : "0") + "','FragmentCheckState')");
                database.execSQL("INSERT INTO screens_table (screen_name,screen_available,screen_first,screen_class) VALUES ('" + getString(R.string.screen_empty) + "','" + (create_empty ? "1" : "0") + "','" + (first_screen == 4 ? "1" : "0") + "','FragmentEmptyScreen')");

                SQL_DataBaseManager.getInstance().closeDatabase();

                settings_editor.putInt("old_version", 44);
                settings_editor.putBoolean("stat_enabled",true);
                settings_editor.commit();
            }

            saved_version = settings.getInt("old_version", 9);
            // Runs for every version below 53 except 52, which goes directly on to the <54 step.
            if (saved_version < 53 && saved_version != 52) {
                // The Wi-Fi switch is turned on when "wifi_actions" holds any text; it is never
                // turned off here.
                if (settings.getString("wifi_actions", "").length() != 0)
                    settings_editor.putBoolean("wifi_switch_enabled", true);

                // Removes four earlier channel ids that the current CreateNotificationChannels set
                // does not use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        Logger.v("App_Application", "Delete old notfication channels", false);
                        manager.deleteNotificationChannel("Service_FakeChecker");
                        manager.deleteNotificationChannel("Service_WiFi");
                        manager.deleteNotificationChannel("FCM Channel");
                        manager.deleteNotificationChannel("PowerService");
                    }
                }

                // With file logging on, the log period is set to 7 and old logs are deleted from
                // the logger path, or from the external storage root if that path is empty, but
                // only when write permission is granted.
                if (settings.getBoolean("pref_log_mode", false)) {
                    settings_editor.putInt("pref_log_period", 7).commit();

                    if (Commons.checkWritePermission(this)) {
                        String path = Logger.getFilePath();
                        if (path.equals("") || path == null)
                            path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        Logger.deleteOldLogs(path);
                    }
                }
                // The wake-up option is switched off on every API level except 23.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
                    settings_editor.putBoolean("pref_wakeup_device", false);
                settings_editor.putBoolean("privacy_policy", true).commit();


                settings_editor.putInt("old_version", 53);
                settings_editor.putBoolean("stat_enabled", true);
                settings_editor.commit();
            }

            // On API 30 or newer, each stored folder that is non-empty but not writable is
            // replaced by a path under the public Documents directory. mkdir creates only the last
            // path segment, so the parent has to exist already.
            if (settings.getInt("old_version", 9) < 54) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String app_folder = settings.getString("app_folder", "");
                    String map_folder = settings.getString("pref_map_folder", "");
                    String map_forge_folder = settings.getString("pref_mapsforge_folder", "");

                    if (app_folder != null && app_folder.trim().length() != 0 && !CustomTools.is_write_access(app_folder)) {
                        app_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + getString(R.string.app_root_folder);
                        settings_editor.putString("app_folder", app_folder);
                        File file = new File(app_folder);
                        if (!file.exists())
                            file.mkdir();
                    }

                    if (map_folder != null && map_folder.trim().length() != 0 && !CustomTools.is_write_access(map_folder)) {
                        map_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/osmdroid";
                        settings_editor.putString("pref_map_folder", map_folder);
                        File file = new File(map_folder);
                        if (!file.exists())
                            file.mkdir();
                    }

                    if (map_forge_folder != null && map_forge_folder.trim().length() != 0 && !CustomTools.is_write_access(map_forge_folder)) {
                        map_forge_folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + getString(R.string.app_root_folder);
                        settings_editor.putString("pref_mapsforge_folder", map_forge_folder);
                        File file = new File(map_forge_folder);
                        if (!file.exists())
                            file.mkdir();
                    }
                }

                settings_editor.putInt("old_version", 54);
                settings_editor.commit();
            }
            // "pref_alarm" becomes the opposite of "pref_job", and a missing job flag counts as
            // false.
            if (settings.getInt("old_version", 9) < 65) {
                settings_editor.putBoolean("pref_alarm", !(settings.getBoolean("pref_job", false)));
                settings_editor.putInt("old_version", 65);
                settings_editor.commit();
            }
            // The collection type follows the adaptive flag: "0" if adaptive tracking is on,
            // otherwise "1".
            if (settings.getInt("old_version", 9) < 70) {
                if (settings.getBoolean("adaptive_track", false))
                    settings_editor.putString("pref_sbor_type", "0");
                else
                    settings_editor.putString("pref_sbor_type", "1");
                settings_editor.putInt("old_version", 70);
                settings_editor.commit();
            }
            // A monitoring screen, not available and not first, is placed fourth and all rows are
            // written again. add at index 3 needs at least three screens in the list; a null list
            // skips the change but still advances to 72.
            if (settings.getInt("old_version", 9) < 72) {
                List<Screen> screens = Commons.getScreens();
                if (screens != null) {
                    Commons.deleteAllScreens();

                    screens.add(3, new Screen(getString(R.string.screen_monitor), 0, 0, "MonitoringFragment"));

                    List<Long> rowIds = Commons.insertScreens(screens);
                    String result = "";
                    // The log line joins the new row ids, for example "4; 5; 6; ".
                    for (Long rowId : rowIds)
                        result += String.valueOf(rowId) + "; ";

                    Logger.d(Tag, "Add new screen. Screen table changed. Result: " + result, true);
                }

                settings_editor.putInt("old_version", 72);
                settings_editor.commit();
            }
            if (settings.getInt("old_version", 9) < 79) {
                settings_editor.putBoolean("pref_timer_mode", false);
                settings_editor.commit();
                settings_editor.putInt("old_version", 79);
                settings_editor.commit();
            }

            // Sets "first_setup" to 100 and removes the first-dialog flag.
            if (settings.getInt("old_version", 9) < 80) {
                settings_editor.putInt("first_setup", 100);
                settings_editor.remove("first_dlg_run");
                settings_editor.commit();

                // Only when the domain is ".com", and both the system country and the saved
                // country are "ru" (case ignored), are the domain and region switched.
                if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")) {
                    String cur_country_code = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        cur_country_code = String.valueOf(Resources.getSystem().getConfiguration().getLocales().get(0).getCountry());
                    else
                        cur_country_code = String.valueOf(Resources.getSystem().getConfiguration().locale.getCountry());
                    if (cur_country_code.equalsIgnoreCase("ru") && settings.getString("pref_country", "").equalsIgnoreCase("ru")) {
                        settings_editor.putString("pref_domain", ".ru");
                        settings_editor.putString("pref_region", RegionUtils.RUSSIA);
                        settings_editor.commit();
                        // A nonzero start type means the tracker was running, so it is stopped and
                        // started again with event parameter "1".
                        if (settings.getInt("Service_start_type", 0) != 0) {
                            Commons.StopTracker(this, true, Tag, "0");
                            StartSettings startSettings = new StartSettings(App_Application.this, Tag);
                            startSettings.setEventParam("1");
                            Commons.StartTracker(startSettings);
                        }
                    }
                }


                // Clears the stored update offer and marks that the change list should be shown.
                reset_update(settings, true);
                settings_editor.putInt("old_version", 80);
                settings_editor.commit();
            }

            // Final step for any version still below the current code; a version that this ladder
            // does not know still reaches current_version here.
            if (settings.getInt("old_version", 9) < current_version) {
                reset_update(settings, true);

                settings_editor.putInt("old_version", current_version);
                settings_editor.commit();
            }

            Logger.i(Tag, "Now version is " + current_version, false);
        } else
            Logger.i(Tag, "No update to version", false);
        Logger.i(Tag, "End UpdateVersions", false);
    }

    /**
     * Does nothing if "pref_language" already exists. Otherwise it picks a language value from the
     * first system locale, stores the system country, and applies the chosen Locale to the base
     * context resources.
     */
    private void setFirstLocale() {
        if (!settings.contains("pref_language")) {
            String lang, client_country;
            String ln = "en";
            // On API 24 or newer the first entry of the locale list is read; older devices use the
            // single configuration locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lang = String.valueOf(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
                client_country = String.valueOf(Resources.getSystem().getConfiguration().getLocales().get(0).getCountry());
            } else {
                lang = String.valueOf(Resources.getSystem().getConfiguration().locale.getLanguage());
                client_country = String.valueOf(Resources.getSystem().getConfiguration().locale.getCountry());
            }


            // Only Russian also sets the ".ru" domain, and only when the country is Russia as
            // well. Belarusian and Ukrainian map to the same value, index 1, without changing the
            // domain.
            if (lang.equals("ru")) {
                settings_editor.putString("pref_language", getResources().getStringArray(R.array.language_int_values)[1]).commit();
                ln = "ru";
                if (client_country.equalsIgnoreCase("ru")) {
                    settings_editor.putString("pref_domain", ".ru");
                    settings_editor.commit();
                }
            } else if (lang.equals("be") || lang.equals("uk")) {
                settings_editor.putString("pref_language", getResources().getStringArray(R.array.language_int_values)[1]).commit();
                ln = "ru";
            } else if (lang.equals("es")) {
                settings_editor.putString("pref_language", getResources().getStringArray(R.array.language_int_values)[2]).commit();
                ln = "es";
            } else if (lang.equals("et")) {
                settings_editor.putString("pref_language", getResources().getStringArray(R.array.language_int_values)[3]).commit();
                ln = "et";
            } else
                settings_editor.putString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]).commit(); //en set as standart


            // The system country is stored whatever language was chosen.
            settings_editor.putString("pref_country", client_country).commit(); // страна пользователя берется с системы

            // The process default and the base resources switch to the chosen language at once, so
            // strings loaded later in this start already use it.
            Locale locale = new Locale(ln);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

    }

    /**
     * Clears any pending update data and marks a start after an update. The start argument decides
     * whether the change list is shown.
     */
    private void reset_update(SharedPreferences settings, boolean start) {
        settings_editor.putBoolean("update_available", false);
        settings_editor.putString("update_params", "");
        settings_editor.putLong("update_timestamp", 0);
        settings_editor.putBoolean("start_after_update", true);
        settings_editor.putBoolean("show_update_changes", start);
        settings_editor.commit();
    }

    /**
     * Builds nine channels, all at low importance except the Wi-Fi channel at minimum. Callers
     * guard it with an API 26 check, because NotificationChannel needs that level.
     */
    private void CreateNotificationChannels() {
        CreateChannel(getString(R.string.notification_location_channel_id), getString(R.string.notification_main_service_channel), "", NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_update_channel_id), getString(R.string.notification_update_channel), getString(R.string.notification_update_channel_desc), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_send_service_channel_id), getString(R.string.notification_send_service_channel), getString(R.string.notification_send_service_channel_desc), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_fcm_channel_id), getString(R.string.notification_fcm_channel), getString(R.string.notification_fcm_channel_desc), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_wifi_channel_id), getString(R.string.notification_wifi_channel), getString(R.string.notification_wifi_channel_desc), NotificationManager.IMPORTANCE_MIN);

        CreateChannel(getString(R.string.notification_power_channel_id), getString(R.string.notification_power_channel), getString(R.string.notification_power_channel_desc), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_accel_channel_id), getString(R.string.notification_accel_channel), getString(R.string.bckg_accelerometr_description), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_state_channel_id), getString(R.string.notification_state_channel), getString(R.string.notification_state_channel_desc), NotificationManager.IMPORTANCE_LOW);

        CreateChannel(getString(R.string.notification_download_channel_id), getString(R.string.map_loaded_title), getString(R.string.map_loaded_title), NotificationManager.IMPORTANCE_LOW);


    }

    /**
     * When the id already exists, the platform updates the name and description but keeps the
     * user's importance. This is why the <38 migration deletes every channel before calling this
     * again.
     */
    private void CreateChannel(String id, String name, String desc, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(desc);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Runs only on a fresh install, right after the preference wipe. It stores the version,
     * imports every default, sets the locale and device id, and removes device-admin rights that
     * are still active.
     */
    private void setupFirstInstall() {
        int current_version = getAppVersionCode();
        // After a wipe "old_version" is absent and reads 0 here, so the current version code is
        // stored.
        if (settings.getInt("old_version", 0) == 0) { //Запускаем приложение после установки
            settings_editor.putInt("old_version", current_version);
            settings_editor.commit();
            Logger.i(Tag, "App Version is set to  " + String.valueOf(current_version), false);
        }

        settings_editor.putBoolean("imei_valid", false).commit();
        Settings_Import si = new Settings_Import(App_Application.this);
        Logger.i(Tag, "Import default values", false);

        // Default JSON import; all thirty flags are true except the twenty-fourth and
        // twenty-fifth.
        si.import_settings("{\"language\":\"0\",\"job_schedule\": false,\"stop_button\": true,\"sos_mode\":{\"number1\":\"\",\"number2\":\"\",\"number3\":\"\",\"sos_sms\": {\"save_outcome\":false,\"coordinate\":false,\"map_link\":true,\"map\": \"2\",\"custom_text_state\":false,\"custom_text_text\":\"\",\"custom_text_possition\":\"0\"}},\"sms_control\":{\"state\":false,\"number1\":\"\",\"number2\":\"\",\"number3\":\"\"},\"update_po\": {\"indicator\": true,\"check_updates\": true},\"widgets\": \"111\",\"indicator\": true,\"imei\": \"\",\"server1\": {\"address\": \"0\",\"port\": \"3349\",\"protocol\": \"0\"},\"imei2\": \"\",\"server2\": {\"enable\": \"false\",\"address\": \"\",\"port\": \"\",\"protocol\": \"0\",\"version\": \"1\",\"password\": \"\"},\"authorization\": {\"password\": \"\",\"server\": \"\",\"login\": \"\",\"coded\": false},\"eco_mode\": {\"sbor_time\": \"310\",\"sbor_type\": \"1\",\"accuracy\": \"1\",\"wait_time\": \"180\"},\"log\": false,\"write_file_mode\": {\"lbs_data\": false,\"state\": false,\"offline_mode\": false,\"create_file\": \"1\",\"file_format\": \"0\"},\"full_time_mode\": {\"foreground_mode\": false,\"sbor_time\": \"10\",\"sbor_and_send_time\": \"10\",\"sbor_type\": \"1\",\"sbor_and_send\": false,\"adaptive_track\":{\"adaptive\":false,\"angle\":3,\"acceleration\":1,\"speed\":5}},\"gps_off_alert\": false,\"schedule\": {},\"settings_password\": {\"password\": \"\",\"coded\": false},\"charge\": {\"chargeon\": \"0\",\"chargeoff\": 0},\"admin_mode\": false,\"start_after_reboot\": \"1\",\"remote\":{\"remote_control\":false,\"update_time\":\"86400\"},\"accelerometr\":{\"sense\":\"1.0\",\"time\":\"60\",\"acc_mode\":\"0\",\"acc_shake\":\"0\",\"acc_sleep\":\"0\",\"screen_on_state\": false},\"a6settings\":{\"wakeup\":false,\"brightness\":\"0.1\",\"screen_on_time\":\"0.5\",\"modes\":\"0\"},\"events\":{\"event_start\":true,\"event_stop\":true,\"event_change_mode\":true,\"event_charge_on\":false,\"event_charge_off\":false,\"event_settings_change\":false,\"event_screen_on\":false,\"event_screen_off\":false,\"event_internet_on\":false,\"event_internet_off\":false,\"event_gps_off\":false,\"event_gps_on\":false,\"event_gps_lost\":false,\"event_gps_accuire\":false},\"screens\":{\"screens_array\":[{\"name\":\"odometr\",\"available\":1,\"first\":1},{\"name\":\"parameters\",\"available\":1,\"first\":0},{\"name\":\"map\",\"available\":1,\"first\":0},{\"name\":\"monitor\",\"available\":1,\"first\":0},{\"name\":\"sos\",\"available\":1,\"first\":0},{\"name\":\"check_state\",\"available\":0,\"first\":0},{\"name\":\"empty\",\"available\":0,\"first\":0}]},\"check_state\":{\"time_wait\": 10,\"time_before\":0,\"sound\":\"\",\"vibro\":false}}",
                true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true,
                true, true, true, false, false, true, true, true, true, true);

        setFirstLocale();

        initAppUniqueIdetificator();

        // A device-admin grant that is still active is revoked, so a fresh install starts without
        // admin rights.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName compName = new ComponentName(this, DeviceAdminReceiverImpl.class);
        if (devicePolicyManager.isAdminActive(compName))
            devicePolicyManager.removeActiveAdmin(compName);

        // These four values stay in the editor until onCreate commits after setting first_setup.
        settings_editor.putBoolean("is_main_blocked", false);
        settings_editor.putBoolean("is_settings_blocked", false);
        settings_editor.putBoolean("is_buttons_blocked", false);
        settings_editor.putInt("tarif_type", 0);
    }

    /**
     * Reads the legacy integer versionCode. A failed lookup is swallowed and returns 0.
     */
    private int getAppVersionCode() {
        int current_version = 0;
        try {
            current_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return current_version;
    }

    /**
     * File logging follows the user's "pref_log_mode", while debug logging follows the
     * FLAG_DEBUGGABLE bit of the installed package.
     */
    private void initLogger() {
        boolean debug_mode = settings.getBoolean("pref_log_mode", false);
        boolean isDebugging = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Logger.setDebugLogging(isDebugging);

        // On the newer file API the log folder is set from a content Uri, and only when one is
        // available.
        if (FileUtils.isNewApiRequired()) {
            Uri logUri = Commons.getLogFolderUri(getApplicationContext());
            if (logUri != null) {
                Logger.setLogFolder(logUri);
            }
        }
        Logger.setFileLogging(debug_mode);
        Logger.setFileName("rtt");
        String versionName = "";
        try {
            // If the package lookup fails, the version name is recorded as "n/a".
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "Create string" + e, false);
            versionName = "n/a";
        }
        Logger.setAppVersion(versionName);
        Logger.setContext(getApplicationContext());
    }

    /**
     * Fills in empty folder preferences with defaults and creates the folders. It also points the
     * logger at app_folder plus "/Log".
     */
    private void initAppFolders() {
        String app_dir_path = settings.getString("app_folder", "");
        // With no stored folder, the default app path is saved and both it and its Log subfolder
        // are created. A stored folder is created if missing, but its Log subfolder is not created
        // here.
        if (app_dir_path == null || app_dir_path.isEmpty()) { //проверяем задана ли папка приложения в настройках
            //если нет назначаем по умолчанию
            app_dir_path = Commons.getAppPath(App_Application.this);
            settings_editor.putString("app_folder", app_dir_path);
            settings_editor.commit();
            File app_dir_file = new File(app_dir_path);
            if (!app_dir_file.exists()) //если ее нет то создаем
                app_dir_file.mkdirs();

            app_dir_path += "/Log";

            File dir_file = new File(app_dir_path);
            if (!dir_file.exists())
                dir_file.mkdirs();
        } else {
            File app_dir_file = new File(app_dir_path);
            if (!app_dir_file.exists()) //пытаемся создать если его нет
                app_dir_file.mkdirs();
            app_dir_path += "/Log";
        }

        // track_folder is written only in the else branch; a non-empty track_folder other than
        // "/track" is kept.
        String track_dir_path = settings.getString("track_folder", "");
        // A stored folder other than "/track" is created if missing. Otherwise "/track" is
        // appended to the app path, for example "/x" becomes "/x/track", and the result is stored;
        // an empty app path stores an empty string.
        if (track_dir_path != null && !track_dir_path.isEmpty() && !track_dir_path.equals("/track")){
            File track_dir_file = new File(track_dir_path);
            if (!track_dir_file.exists()) //если ее нет то создаем
                track_dir_file.mkdirs();
        } else {
            track_dir_path = Commons.getAppPath(App_Application.this);
            if (!track_dir_path.isEmpty()) {
                track_dir_path = track_dir_path + "/track";
            }

            settings_editor.putString("track_folder", track_dir_path);
            settings_editor.commit();
        }

        Logger.d(Tag, "App path is " + app_dir_path, false);
        Logger.setFilePath(app_dir_path);

        String pref_map_folder = settings.getString("pref_map_folder", "");
        if (pref_map_folder == null || pref_map_folder.equals("")) {
            String app_map_dir = "";
            // Before API 30 map tiles go under the external storage root; from API 30 they go
            // under the public Documents directory. The mapsforge folder below follows the same
            // rule.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                app_map_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid"; //задаем путь к папке закачки карт
            else
                app_map_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/osmdroid";
            File file_app_map_dir = new File(app_map_dir);
            if (!file_app_map_dir.exists()) //если ее нет то создаем
                file_app_map_dir.mkdirs();

            settings_editor.putString("pref_map_folder", app_map_dir);
            settings_editor.commit();
        }

        // A missing mapsforge folder reads as "", so only an unset or empty value gets a default.
        if (settings.getString("pref_mapsforge_folder", "").equals("")) {
            String app_forge_map_dir = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                app_forge_map_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.app_root_folder); //задаем путь к папке закачки карт
            else
                app_forge_map_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + getString(R.string.app_root_folder);
            File file_app_forge_map_dir = new File(app_forge_map_dir);
            if (!file_app_forge_map_dir.exists()) //если ее нет то создаем
                file_app_forge_map_dir.mkdirs();
            settings_editor.putString("pref_mapsforge_folder", app_forge_map_dir);
            settings_editor.commit();
        }
    }

    /**
     * Both Room databases allow queries on the main thread, so their DAOs can be called from UI
     * code without an executor.
     */
    private void initAppSQLDataBases() {
        database = Room
                .databaseBuilder(this, LocationDatabase.class, "lochistory").allowMainThreadQueries()
                .build();

        adaptiveDatabase = Room
                .databaseBuilder(this, AdaptiveDatabase.class, "adaptive_modes").allowMainThreadQueries()
                .build();

        // Table name mapped to its column definition for the queue database. link_table already
        // has track_deny and chat, which the <43 migration also adds on older databases.
        Map<String, String> tables = new HashMap<>();
        tables.put("link_table", "( _id integer primary key autoincrement, link_address text not null, link_name text not null, link_password text not null, link_date_from text not null, link_date_to text not null, link_time_from text not null, link_time_to text not null, track_deny INTEGER DEFAULT 0, chat INTEGER DEFAULT 0);");
        tables.put("shedulers", "( _id integer primary key autoincrement, sc_name text not null, sc_days text not null, sc_state tinyint not null, sc_empty tinyint not null);");
        tables.put("times", "( _id integer primary key autoincrement, tm_sc_id integer not null, tm_time text not null, tm_action integer not null, tm_state tinyint not null, tm_empty tinyint not null);");
        tables.put("events_table", "( _id integer primary key autoincrement, event_code integer not null, event_param text not null,event_datetime text not null);");
        tables.put("cparams_table", "( _id integer primary key autoincrement, cparam_key text not null, cparam_value text not null,cparam_measure text not null);");
        tables.put("screens_table", "( _id integer primary key autoincrement, screen_name text not null,screen_available tinyint not null,screen_first tinyint not null,screen_class text not null);");

        SQL_DataBaseManager.initialize(getApplicationContext(), "rtt_queue.db", tables, 7);
        // One cache table is made for "livegps" with type 1, and four more for the protocol tables
        // with type 2.
        ProtocolCache.createCacheTable(1,"livegps");
        for (String protocol : new String[]{ProtocolCache.WIALON_TABLE, ProtocolCache.MT60_TABLE, ProtocolCache.TK102_TABLE, ProtocolCache.GL200_TABLE})
            ProtocolCache.createCacheTable(2, protocol);
    }

    /**
     * Fills "pref_imei" only when it is empty, and stores the id only when it is non-null and
     * non-empty, so a failed lookup leaves the preference empty.
     */
    private void initAppUniqueIdetificator() {
        if (settings.getString("pref_imei", "").equals("")) {

            // Below API 23 the IMEI is the only source.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //на старых андроид будет только IMEI
                String imei = Commons.getImei(App_Application.this);
                if (imei != null && !imei.equals("")) {
                    settings_editor.putString("pref_imei", imei);
                    settings_editor.commit();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { //на этих версиях android сначала ищем доступен ли IMEI и если да то используем его, если нет берем уникальный id
                String id = "";
                boolean imeiv = CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
                if (imeiv) {
                    id = Commons.getImei(App_Application.this);
                } else {
                    id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                if (id != null && !id.equals("")) {
                    settings_editor.putString("pref_imei", id);
                    settings_editor.commit();
                }
            } else { // на 10й и выше будет только уникальный ID
                String id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null && !id.equals("")) {
                    settings_editor.putString("pref_imei", id);
                    settings_editor.commit();
                }
            }
        }
    }

    private void set_permissions() {

    }
}

/*
 * Copies chosen sections of a JSON settings profile into the default preferences, one section for
 * each flag that is set. All preference writes go through a single editor that is opened after the
 * profile parses and committed once at the end. The small put helpers turn loosely typed JSON
 * values into the preference type and skip any key that is absent. Schedules and screens are
 * written straight into database tables, so they are stored before the preference commit. A
 * profile that does not parse changes nothing.
 */
package com.app.rtt.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.rtt.settings.config.Schedule;
import com.app.rtt.settings.config.Screen;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Writes the selected sections of a settings profile JSON into the default preferences and the
 * schedule and screen tables. It runs before App_Application is ready, so it uses neither
 * App_Application nor RttConfig. A key missing from the profile leaves its preference untouched.
 */
public class Settings_Import {
    private static final String Tag = "RTT_Settings_Import";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Shared by every put helper and assigned in import_settings before any helper runs, so the
     * helpers only work inside an import.
     */
    private SharedPreferences.Editor editor;

    public Settings_Import(Context context) {
        this.context = context;
        // Resolved once at construction; each import opens its own editor on it.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The 30 flags select the sections in the order of Settings_Export.export. */
    public void import_settings(String json,
                                boolean authorization, boolean settingsPassword, boolean stopButton,
                                boolean sosMode, boolean sosSms, boolean smsControl, boolean updatePo,
                                boolean widgets, boolean indicator, boolean imei, boolean server1,
                                boolean imei2, boolean server2, boolean ecoMode, boolean log,
                                boolean writeFileMode, boolean fullTimeMode, boolean gpsOffAlert,
                                boolean schedule, boolean charge, boolean events, boolean screens,
                                boolean checkState, boolean language, boolean jobSchedule,
                                boolean adminMode, boolean startAfterReboot, boolean remote,
                                boolean accelerometr, boolean a6settings) {
        JSONObject root;
        // A null or malformed profile is logged, and the method returns before an editor exists,
        // so no preference or table is touched.
        try {
            root = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            Logger.e(Tag, "Profile is not a JSON object", e, true);
            return;
        }
        // From here until the commit, preference changes are only staged in this editor.
        editor = preferences.edit();

        if (authorization) {
            JSONObject o = root.optJSONObject("authorization");
            putString(o, "login", "pref_lgt_login");
            putString(o, "password", "pref_lgt_passwd");
            putString(o, "server", "m_platform");
            // The flag is checked after the values are stored, so a coded password is still
            // written as given.
            warnCoded(o, "authorization");
        }
        if (settingsPassword) {
            JSONObject o = root.optJSONObject("settings_password");
            putString(o, "password", "pref_passwd");
            warnCoded(o, "settings_password");
        }
        if (stopButton)
            putBoolean(root, "stop_button", "stop_btn_notification");
        // Read outside the sosMode check because the SMS options are nested inside sos_mode, so
        // sosSms can import them even when sosMode is false.
        JSONObject sos = root.optJSONObject("sos_mode");
        if (sosMode) {
            putString(sos, "number1", "sos_number1");
            putString(sos, "number2", "sos_number2");
            putString(sos, "number3", "sos_number3");
        }
        // With no sos_mode object there is nothing to read for sos_sms, so the section is skipped.
        if (sosSms && sos != null) {
            JSONObject o = sos.optJSONObject("sos_sms");
            putBoolean(o, "save_outcome", "pref_smsedit_saveoutbox");
            putBoolean(o, "coordinate", "pref_smsedit_coordinates");
            putBoolean(o, "map_link", "pref_smsedit_maplink");
            putString(o, "map", "pref_smsedit_mapslist");
            putBoolean(o, "custom_text_state", "pref_smsedit_text");
            putString(o, "custom_text_text", "pref_editsmstext");
            putString(o, "custom_text_possition", "pref_smsedit_textplace");
        }
        if (smsControl) {
            JSONObject o = root.optJSONObject("sms_control");
            putBoolean(o, "state", "pref_enable_sms");
            putString(o, "number1", "master_num1");
            putString(o, "number2", "master_num2");
            putString(o, "number3", "master_num3");
        }
        if (updatePo) {
            JSONObject o = root.optJSONObject("update_po");
            putBoolean(o, "indicator", "pref_update_notification");
            putBoolean(o, "check_updates", "pref_auto_check_updates");
        }
        if (widgets)
            putString(root, "widgets", "widgets_states");
        if (indicator)
            putBoolean(root, "indicator", "pref_notification");
        if (imei)
            putString(root, "imei", "pref_imei");
        if (server1) {
            JSONObject o = root.optJSONObject("server1");
            // The address goes through putInt while the port stays a string; for example "2"
            // stores 2 and 3.7 stores 3, and a non-numeric address is logged and left unchanged.
            putInt(o, "address", "server1_addr");
            putString(o, "port", "server1_port");
            putInt(o, "protocol", "server1_protocol");
        }
        if (imei2)
            putString(root, "imei2", "pref_imei2");
        if (server2) {
            JSONObject o = root.optJSONObject("server2");
            putBoolean(o, "enable", "server2_enabled");
            putString(o, "address", "server2_addr");
            putString(o, "port", "server2_port");
            putInt(o, "protocol", "server2_protocol");
            putInt(o, "version", "wialon_version");
            putString(o, "password", "wialon_pwd");
        }
        if (ecoMode) {
            JSONObject o = root.optJSONObject("eco_mode");
            putString(o, "sbor_time", "send_interval_econom");
            putString(o, "sbor_type", "econom_sbor_type");
            putString(o, "accuracy", "accuracy_econom");
            putString(o, "wait_time", "wait_interval_econom");
        }
        if (log)
            putBoolean(root, "log", "pref_log_mode");
        if (writeFileMode) {
            JSONObject o = root.optJSONObject("write_file_mode");
            putBoolean(o, "lbs_data", "pref_file_write_lbs");
            putBoolean(o, "state", "pref_file_activate_write");
            putBoolean(o, "offline_mode", "pref_file_offline");
            putString(o, "create_file", "file_change_type");
            putString(o, "file_format", "file_format");
        }
        if (fullTimeMode) {
            JSONObject o = root.optJSONObject("full_time_mode");
            putBoolean(o, "foreground_mode", "is_foreground");
            putString(o, "sbor_time", "send_interval_custom");
            putString(o, "sbor_and_send_time", "custom_send_time_all");
            putString(o, "sbor_type", "custom_sbor_type");
            putBoolean(o, "sbor_and_send", "custom_send_all");
            // The adaptive block is nested one level deeper; a is null when either level is
            // missing, which the put helpers below accept.
            JSONObject a = o != null ? o.optJSONObject("adaptive_track") : null;
            // The has check keeps a missing key from writing false; for example "adaptive": "1"
            // stores adaptive_track true and pref_sbor_type "0".
            if (a != null && a.has("adaptive")) {
                boolean adaptive = toBoolean(a.opt("adaptive"));
                editor.putBoolean("adaptive_track", adaptive);
                // Same translation as the version 70 step of App_Application.
                editor.putString("pref_sbor_type", adaptive ? "0" : "1");
            }
            putString(a, "angle", "adaptive_angle");
            putString(a, "acceleration", "adaptive_acceleration");
            putString(a, "speed", "adaptive_speed");
        }
        if (gpsOffAlert)
            putBoolean(root, "gps_off_alert", "notgps_alert");
        // The schedule tables are written at once here, not through the editor, so they stay
        // changed even if the later commit fails.
        if (schedule)
            importSchedules(root.optJSONObject("schedule"));
        if (charge) {
            JSONObject o = root.optJSONObject("charge");
            putString(o, "chargeon", "power_connected");
            putString(o, "chargeoff", "power_disconnected");
        }
        if (events) {
            JSONObject o = root.optJSONObject("events");
            putBoolean(o, "event_start", "pref_event_start");
            putBoolean(o, "event_stop", "pref_event_stop");
            putBoolean(o, "event_change_mode", "pref_event_change_mode");
            putBoolean(o, "event_charge_on", "pref_event_poweron");
            putBoolean(o, "event_charge_off", "pref_event_poweroff");
            putBoolean(o, "event_settings_change", "pref_event_settings_change");
            putBoolean(o, "event_screen_on", "pref_event_screenon");
            putBoolean(o, "event_screen_off", "pref_event_screenoff");
            putBoolean(o, "event_internet_on", "pref_event_interneton");
            putBoolean(o, "event_internet_off", "pref_event_internetoff");
            putBoolean(o, "event_gps_off", "pref_event_gpsoff");
            putBoolean(o, "event_gps_on", "pref_event_gpson");
            putBoolean(o, "event_gps_lost", "pref_event_gpslost");
            putBoolean(o, "event_gps_accuire", "pref_event_gpsfind");
        }
        if (screens)
            importScreens(root.optJSONObject("screens"));
        if (checkState) {
            JSONObject o = root.optJSONObject("check_state");
            putString(o, "time_wait", "pref_checkstate_wait_time");
            putString(o, "time_before", "pref_checkstate_before_time");
            putString(o, "sound", "pref_checkstate_sound");
            putBoolean(o, "vibro", "pref_checkstate_vibro");
        }
        if (language)
            putString(root, "language", "pref_language");
        // Checked with has because toBoolean(null) is false and would otherwise overwrite both
        // flags; for example "0" gives pref_job false and pref_alarm true.
        if (jobSchedule && root.has("job_schedule")) {
            // Job and alarm mode are kept opposite, as StableSettings.setJobMode does.
            boolean job = toBoolean(root.opt("job_schedule"));
            editor.putBoolean("pref_job", job);
            editor.putBoolean("pref_alarm", !job);
        }
        if (adminMode)
            putBoolean(root, "admin_mode", "pref_devadmin");
        if (startAfterReboot)
            putString(root, "start_after_reboot", "pref_autostart_new");
        if (remote) {
            JSONObject o = root.optJSONObject("remote");
            putBoolean(o, "remote_control", "pref_server_control");
            putString(o, "update_time", "pref_server_updates");
        }
        if (accelerometr) {
            JSONObject o = root.optJSONObject("accelerometr");
            putString(o, "sense", "pref_acc_sense");
            putString(o, "time", "pref_acc_time_sense");
            putString(o, "acc_mode", "pref_acc_mode");
            putString(o, "acc_shake", "pref_acc_shake");
            putString(o, "acc_sleep", "pref_acc_sleep");
            putBoolean(o, "screen_on_state", "pref_acc_screen");
        }
        if (a6settings) {
            JSONObject o = root.optJSONObject("a6settings");
            putBoolean(o, "wakeup", "pref_wakeup_device");
            // Stored as a float; for example "0.5" stores 0.5f and true stores 1.0f.
            putFloat(o, "brightness", "pref_brightness");
            putString(o, "screen_on_time", "pref_time_screenon");
            putString(o, "modes", "pref_wakeup_mode");
        }

        // Writes every staged change at once and synchronously; the log line follows even if no
        // selected section was present in the profile.
        editor.commit();
        Logger.i(Tag, "Settings imported", false);
    }

    /**
     * "schedule": {"schedules": [{"name", "days", "status", "times": [{"time", "event", "status"}]}]}.
     * Without a "schedules" array the tables are left as they are; with one they are rebuilt.
     */
    private void importSchedules(JSONObject o) {
        // Without a schedules array the method returns before recreating tables; an empty array
        // still recreates them and then inserts nothing.
        JSONArray list = o != null ? o.optJSONArray("schedules") : null;
        if (list == null)
            return;
        Schedule.recreateTables();
        // The finally block always hands the connection back to the manager, even when an insert
        // throws.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the rows match the object
                // entries only.
                if (item == null)
                    continue;
                ContentValues values = new ContentValues();
                values.put("sc_name", toString(item.opt("name")));
                values.put("sc_days", toString(item.opt("days")));
                // A missing or non-numeric status stores 0; true stores 1 and "2" stores 2.
                values.put("sc_state", toInt(item.opt("status"), 0));
                values.put("sc_empty", 0);
                // The returned row id becomes tm_sc_id for this schedule's times; -1 means the
                // insert failed, so its times are skipped.
                long id = db.insert("shedulers", null, values);
                JSONArray times = item.optJSONArray("times");
                if (id == -1 || times == null)
                    continue;
                for (int j = 0; j < times.length(); j++) {
                    JSONObject time = times.optJSONObject(j);
                    // Time entries that are not objects are skipped without affecting the others.
                    if (time == null)
                        continue;
                    ContentValues tv = new ContentValues();
                    tv.put("tm_sc_id", id);
                    tv.put("tm_time", toString(time.opt("time")));
                    tv.put("tm_action", toInt(time.opt("event"), 0));
                    tv.put("tm_state", toInt(time.opt("status"), 0));
                    tv.put("tm_empty", 0);
                    db.insert("times", null, tv);
                }
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /** Replaces screens_table with "screens_array"; entries with an unknown name are skipped. */
    private void importScreens(JSONObject o) {
        // A missing array leaves the stored screens as they are.
        JSONArray list = o != null ? o.optJSONArray("screens_array") : null;
        if (list == null)
            return;
        ArrayList<Screen> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // A null entry, or one whose name is missing or unknown, yields no class and is
            // skipped; a missing name reaches screenClass as "".
            String cls = item != null ? screenClass(toString(item.opt("name"))) : null;
            if (cls == null)
                continue;
            // available and first become 0 when missing or non-numeric.
            Screen screen = new Screen("", toInt(item.opt("available"), 0), toInt(item.opt("first"), 0), cls);
            screen.translateName(context);
            items.add(screen);
        }
        // Deletion happens only after the list is built; an array whose entries are all skipped
        // still deletes every screen and inserts none.
        Commons.deleteAllScreens();
        Commons.insertScreens(items);
    }

    /** Profile screen name to pager class; "monitoring" is Screen's own export name. */
    static String screenClass(String name) {
        // A switch on a String throws on null, so callers pass the result of toString, which is
        // never null.
        switch (name) {
            case "odometr": return Screen.FRAGMENT_ODOMETER;
            case "parameters": return Screen.FRAGMENT_PARAMS;
            case "map": return Screen.FRAGMENT_MAP;
            case "monitor":
            // Both spellings lead to the same monitor class.
            case "monitoring": return Screen.FRAGMENT_MONITOR;
            case "sos": return Screen.FRAGMENT_SOS;
            case "check_state": return Screen.FRAGMENT_STATE;
            case "empty": return Screen.FRAGMENT_EMPTY;
            default: return null;
        }
    }

    /** The encoding of a coded password is not known here, so the value is stored as given. */
    private void warnCoded(JSONObject o, String section) {
        // The coded flag uses the loose boolean rules, so 1, "1" or "TRUE" all trigger the
        // warning.
        if (o != null && toBoolean(o.opt("coded")))
            Logger.w(Tag, "Password in " + section + " is coded; it is stored as given", false);
    }

    private void putString(JSONObject o, String key, String pref) {
        // A present key with JSON null stores "", and a number is stored as its text, for example
        // 80 as "80".
        if (o != null && o.has(key))
            editor.putString(pref, toString(o.opt(key)));
    }

    private void putBoolean(JSONObject o, String key, String pref) {
        // A present key with JSON null or an unrecognized string such as "yes" stores false.
        if (o != null && o.has(key))
            editor.putBoolean(pref, toBoolean(o.opt(key)));
    }

    /** A value that is no number leaves the preference untouched. */
    private void putInt(JSONObject o, String key, String pref) {
        // An absent key returns quietly; a present but non-numeric value logs a warning instead.
        // The value is truncated, so "12.9" stores 12.
        if (o == null || !o.has(key))
            return;
        Double d = toDouble(o.opt(key));
        if (d != null)
            editor.putInt(pref, d.intValue());
        else
            Logger.w(Tag, "Not a number for " + key + ": " + o.opt(key), false);
    }

    private void putFloat(JSONObject o, String key, String pref) {
        if (o == null || !o.has(key))
            return;
        Double d = toDouble(o.opt(key));
        if (d != null)
            editor.putFloat(pref, d.floatValue());
        else
            Logger.w(Tag, "Not a number for " + key + ": " + o.opt(key), false);
    }

    private static String toString(Object v) {
        // JSONObject.NULL is a sentinel object, not Java null, so both are mapped to "" here.
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    /** true, "true" (any case), a non-zero number and "1" are true. */
    private static boolean toBoolean(Object v) {
        // Types are tried in order: Boolean as is, then any non-zero Number (2 is true, 0.0
        // false), then trimmed text, so " TRUE " is true.
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = toString(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    private static Double toDouble(Object v) {
        // Booleans count as 1.0 and 0.0; text is trimmed and parsed, and text that does not parse,
        // including "", yields null.
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof Boolean)
            return (Boolean) v ? 1.0 : 0.0;
        try {
            return Double.parseDouble(toString(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int toInt(Object v, int def) {
        Double d = toDouble(v);
        // intValue truncates toward zero, so -2.7 gives -2; values beyond the int range clamp to
        // Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0.
        return d != null ? d.intValue() : def;
    }
}

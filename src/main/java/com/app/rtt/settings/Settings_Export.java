/*
 * Turns the default preferences, plus two database-backed sections, into one JSON object with a
 * section for each flag that is true. export takes a snapshot of all preferences into values once,
 * and every section reads from that snapshot through str, bool and num. Each of these falls back
 * to a fixed default when a key is missing. Schedules come from the scheduler SQLite tables and
 * screens from Commons.getScreens(). A JSONException stops the export where it happened, and the
 * object built so far is still returned.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.rtt.settings.config.Screen;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds the settings profile JSON (the format Settings_Import reads) from the default preferences
 * and the schedule and screen tables, for the selected sections only.
 */
public class Settings_Export {
    private static final String Tag = "RTT_Settings_Export";

    private final SharedPreferences preferences;
    /**
     * Filled at the start of each export call and read by str, bool and num, so those helpers work
     * only during or after an export.
     */
    private Map<String, ?> values;

    public Settings_Export(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The 30 flags select the sections in the order of Settings_Import.import_settings. */
    public JSONObject export(boolean authorization, boolean settingsPassword, boolean stopButton,
                             boolean sosMode, boolean sosSms, boolean smsControl, boolean updatePo,
                             boolean widgets, boolean indicator, boolean imei, boolean server1,
                             boolean imei2, boolean server2, boolean ecoMode, boolean log,
                             boolean writeFileMode, boolean fullTimeMode, boolean gpsOffAlert,
                             boolean schedule, boolean charge, boolean events, boolean screens,
                             boolean checkState, boolean language, boolean jobSchedule,
                             boolean adminMode, boolean startAfterReboot, boolean remote,
                             boolean accelerometr, boolean a6settings) {
        JSONObject root = new JSONObject();
        // Read once per export, so later preference writes do not affect this result.
        values = preferences.getAll();
        try {
            if (language)
                root.put("language", str("pref_language", "0"));
            if (jobSchedule)
                root.put("job_schedule", bool("pref_job", false));
            if (stopButton)
                root.put("stop_button", bool("stop_btn_notification", true));
            // The sos_mode object is written when either flag is set; with only sosSms it holds
            // just "sos_sms", and with only sosMode just the three numbers.
            if (sosMode || sosSms) {
                JSONObject o = new JSONObject();
                if (sosMode) {
                    o.put("number1", str("sos_number1", ""));
                    o.put("number2", str("sos_number2", ""));
                    o.put("number3", str("sos_number3", ""));
                }
                if (sosSms) {
                    JSONObject s = new JSONObject();
                    s.put("save_outcome", bool("pref_smsedit_saveoutbox", false));
                    s.put("coordinate", bool("pref_smsedit_coordinates", false));
                    s.put("map_link", bool("pref_smsedit_maplink", false));
                    s.put("map", str("pref_smsedit_mapslist", "2"));
                    s.put("custom_text_state", bool("pref_smsedit_text", false));
                    s.put("custom_text_text", str("pref_editsmstext", ""));
                    s.put("custom_text_possition", str("pref_smsedit_textplace", "0"));
                    o.put("sos_sms", s);
                }
                root.put("sos_mode", o);
            }
            if (smsControl) {
                JSONObject o = new JSONObject();
                o.put("state", bool("pref_enable_sms", false));
                o.put("number1", str("master_num1", ""));
                o.put("number2", str("master_num2", ""));
                o.put("number3", str("master_num3", ""));
                root.put("sms_control", o);
            }
            if (updatePo) {
                JSONObject o = new JSONObject();
                o.put("indicator", bool("pref_update_notification", false));
                o.put("check_updates", bool("pref_auto_check_updates", true));
                root.put("update_po", o);
            }
            if (widgets)
                root.put("widgets", str("widgets_states", "111"));
            if (indicator)
                root.put("indicator", bool("pref_notification", false));
            if (imei)
                root.put("imei", str("pref_imei", ""));
            if (server1) {
                JSONObject o = new JSONObject();
                o.put("address", str("server1_addr", "1"));
                o.put("port", str("server1_port", "3349"));
                o.put("protocol", str("server1_protocol", "0"));
                root.put("server1", o);
            }
            if (imei2)
                root.put("imei2", str("pref_imei2", ""));
            if (server2) {
                JSONObject o = new JSONObject();
                // "enable" goes out as text, so a Boolean stored under server2_enabled becomes
                // "true" or "false" through String.valueOf.
                o.put("enable", str("server2_enabled", "false"));
                o.put("address", str("server2_addr", ""));
                o.put("port", str("server2_port", ""));
                o.put("protocol", str("server2_protocol", "0"));
                o.put("version", str("wialon_version", "1"));
                o.put("password", str("wialon_pwd", ""));
                root.put("server2", o);
            }
            if (authorization) {
                JSONObject o = new JSONObject();
                o.put("password", str("pref_lgt_passwd", ""));
                o.put("server", str("m_platform", ""));
                o.put("login", str("pref_lgt_login", ""));
                // The password is written exactly as stored, with "coded" set to false.
                o.put("coded", false);
                root.put("authorization", o);
            }
            if (ecoMode) {
                JSONObject o = new JSONObject();
                o.put("sbor_time", str("send_interval_econom", "300"));
                o.put("sbor_type", str("econom_sbor_type", "1"));
                o.put("accuracy", str("accuracy_econom", "1"));
                o.put("wait_time", str("wait_interval_econom", "60"));
                root.put("eco_mode", o);
            }
            if (log)
                root.put("log", bool("pref_log_mode", false));
            if (writeFileMode) {
                JSONObject o = new JSONObject();
                o.put("lbs_data", bool("pref_file_write_lbs", false));
                o.put("state", bool("pref_file_activate_write", false));
                o.put("offline_mode", bool("pref_file_offline", false));
                o.put("create_file", str("file_change_type", "1"));
                o.put("file_format", str("file_format", "0"));
                root.put("write_file_mode", o);
            }
            if (fullTimeMode) {
                JSONObject o = new JSONObject();
                o.put("foreground_mode", bool("is_foreground", false));
                o.put("sbor_time", str("send_interval_custom", "10"));
                o.put("sbor_and_send_time", str("custom_send_time_all", "10"));
                o.put("sbor_type", str("custom_sbor_type", "1"));
                o.put("sbor_and_send", bool("custom_send_all", false));
                JSONObject a = new JSONObject();
                // pref_sbor_type replaced adaptive_track in the version 70 step ("0" = adaptive).
                a.put("adaptive", values.containsKey("pref_sbor_type")
                        ? str("pref_sbor_type", "1").equals("0")
                        : bool("adaptive_track", false));
                // These three go out as JSON integers through num; for example, a stored "3.5"
                // becomes 3.
                a.put("angle", num("adaptive_angle", 3));
                a.put("acceleration", num("adaptive_acceleration", 1));
                a.put("speed", num("adaptive_speed", 5));
                o.put("adaptive_track", a);
                root.put("full_time_mode", o);
            }
            if (gpsOffAlert)
                root.put("gps_off_alert", bool("notgps_alert", true));
            // Opens and closes the database; an SQLite error is not a JSONException, so it
            // propagates out of export.
            if (schedule)
                root.put("schedule", exportSchedules());
            if (settingsPassword) {
                JSONObject o = new JSONObject();
                o.put("password", str("pref_passwd", ""));
                o.put("coded", false);
                root.put("settings_password", o);
            }
            if (charge) {
                JSONObject o = new JSONObject();
                o.put("chargeon", str("power_connected", "0"));
                o.put("chargeoff", str("power_disconnected", "0"));
                root.put("charge", o);
            }
            if (adminMode)
                root.put("admin_mode", bool("pref_devadmin", false));
            if (startAfterReboot)
                root.put("start_after_reboot", str("pref_autostart_new", "1"));
            if (remote) {
                JSONObject o = new JSONObject();
                o.put("remote_control", bool("pref_server_control", false));
                o.put("update_time", str("pref_server_updates", "86400"));
                root.put("remote", o);
            }
            if (accelerometr) {
                JSONObject o = new JSONObject();
                o.put("sense", str("pref_acc_sense", "1.0"));
                o.put("time", str("pref_acc_time_sense", "60"));
                o.put("acc_mode", str("pref_acc_mode", "0"));
                o.put("acc_shake", str("pref_acc_shake", "0"));
                o.put("acc_sleep", str("pref_acc_sleep", "0"));
                o.put("screen_on_state", bool("pref_acc_screen", false));
                root.put("accelerometr", o);
            }
            if (a6settings) {
                JSONObject o = new JSONObject();
                o.put("wakeup", bool("pref_wakeup_device", false));
                o.put("brightness", str("pref_brightness", "0.1"));
                o.put("screen_on_time", str("pref_time_screenon", "0.5"));
                o.put("modes", str("pref_wakeup_mode", "0"));
                root.put("a6settings", o);
            }
            if (events) {
                JSONObject o = new JSONObject();
                // Start, stop and mode change default to true and the other events to false when
                // their keys are missing.
                o.put("event_start", bool("pref_event_start", true));
                o.put("event_stop", bool("pref_event_stop", true));
                o.put("event_change_mode", bool("pref_event_change_mode", true));
                o.put("event_charge_on", bool("pref_event_poweron", false));
                o.put("event_charge_off", bool("pref_event_poweroff", false));
                o.put("event_settings_change", bool("pref_event_settings_change", false));
                o.put("event_screen_on", bool("pref_event_screenon", false));
                o.put("event_screen_off", bool("pref_event_screenoff", false));
                o.put("event_internet_on", bool("pref_event_interneton", false));
                o.put("event_internet_off", bool("pref_event_internetoff", false));
                o.put("event_gps_off", bool("pref_event_gpsoff", false));
                o.put("event_gps_on", bool("pref_event_gpson", false));
                o.put("event_gps_lost", bool("pref_event_gpslost", false));
                o.put("event_gps_accuire", bool("pref_event_gpsfind", false));
                root.put("events", o);
            }
            if (screens)
                root.put("screens", exportScreens());
            if (checkState) {
                JSONObject o = new JSONObject();
                // The wait time is a JSON number, while the sound is kept as text.
                o.put("time_wait", num("pref_checkstate_wait_time", 10));
                o.put("time_before", num("pref_checkstate_before_time", 0));
                o.put("sound", str("pref_checkstate_sound", ""));
                o.put("vibro", bool("pref_checkstate_vibro", false));
                root.put("check_state", o);
            }
        } catch (JSONException e) {
            // Sections after the failing put are skipped, but the partly built root is still
            // returned.
            Logger.e(Tag, "Export failed", e, false);
        }
        return root;
    }

    /** The tables shedulers and times as {"schedules": [...]} (see Settings_Import). */
    private JSONObject exportSchedules() throws JSONException {
        // Builds {"schedules":[{"name","days","status","times":[{"time","event","status"}]}]},
        // with both levels ordered by _id so repeated exports list items in the same order.
        JSONArray list = new JSONArray();
        // Opened here and closed in the finally block, so each open is matched by a close even if
        // a cursor or JSON call throws.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try (Cursor sc = db.rawQuery("SELECT _id, sc_name, sc_days, sc_state FROM shedulers ORDER BY _id", null)) {
            while (sc.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("name", sc.getString(1));
                item.put("days", sc.getString(2));
                item.put("status", sc.getInt(3));
                JSONArray times = new JSONArray();
                // Runs one query per scheduler and selects its times through tm_sc_id = the
                // scheduler's _id, passed as a bound string argument.
                try (Cursor tm = db.rawQuery("SELECT tm_time, tm_action, tm_state FROM times WHERE tm_sc_id = ? ORDER BY _id",
                        new String[]{String.valueOf(sc.getLong(0))})) {
                    while (tm.moveToNext()) {
                        JSONObject time = new JSONObject();
                        time.put("time", tm.getString(0));
                        time.put("event", tm.getInt(1));
                        time.put("status", tm.getInt(2));
                        times.put(time);
                    }
                }
                item.put("times", times);
                list.put(item);
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return new JSONObject().put("schedules", list);
    }

    /** screens_table with the profile's screen names; rows of an unknown class are left out. */
    private JSONObject exportScreens() throws JSONException {
        // The list is empty when getScreens() returns no screens; the section is still written
        // with an empty array.
        JSONArray list = new JSONArray();
        for (Screen screen : Commons.getScreens()) {
            String name = screen.getExportName();
            // A screen without an export name is skipped, so the array can be shorter than the
            // screen list.
            if (name == null)
                continue;
            // The monitor screen is "monitor", as in the default profile.
            list.put(new JSONObject()
                    .put("name", name.equals("monitoring") ? "monitor" : name)
                    .put("available", screen.getAvailable())
                    .put("first", screen.getFirst()));
        }
        // The screens are wrapped under "screens_array".
        return new JSONObject().put("screens_array", list);
    }

    /** A value stored under another type than expected is converted instead of throwing. */
    private String str(String key, String def) {
        // String.valueOf accepts any stored type; for example, Boolean true becomes "true" and
        // Integer 5 becomes "5", and only a missing key gives def.
        Object v = values.get(key);
        return v != null ? String.valueOf(v) : def;
    }

    private boolean bool(String key, boolean def) {
        Object v = values.get(key);
        // A stored Boolean is used as is; any other value is parsed ignoring case, so "TRUE" gives
        // true and "yes" or "1" give false; a missing key gives def.
        return v instanceof Boolean ? (Boolean) v : v != null ? Boolean.parseBoolean(String.valueOf(v)) : def;
    }

    /** A number kept as a string in the preferences, written as a JSON number. */
    private int num(String key, int def) {
        try {
            // Parses as a double, then truncates: "10" → 10, " 2.9 " → 2, and "1e12" clamps to
            // Integer.MAX_VALUE. A missing key parses def's own text, and non-numeric text returns
            // def.
            return (int) Double.parseDouble(str(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

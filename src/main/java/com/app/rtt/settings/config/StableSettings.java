/*
 * Holds service-stability options: foreground mode, admin mode, the choice between JobScheduler
 * and Alarm scheduling, log writing and log retention. It also owns a nested A6Settings group that
 * shares the same preferences object. Construction resolves the preferences, builds A6Settings,
 * then loadPrefItems reads each key with its default. Setters write through immediately, while
 * saveParams writes every own key in one batch and then delegates to A6Settings. The job and alarm
 * setters keep those two modes opposite to each other. getSubClassParams packages the nested group
 * for RttConfig export, either as field descriptions or as current values.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StableSettings {
    @ResName(summary = "pref_is_foreground_hint", value = "pref_item_is_foreground")
    @Config(defaultValue = "false", description = "Включает отражение уведомлений для сервиса сбора. " +
            "Устанавливается для стабильной работы на старых версиях Android < 6." +
            " На версиях 6+ не используется.", fieldType = "boolean", prefName = "is_foreground", serializedName = "foreground_mode")
    private boolean foregroundMode;

    @ResName(summary = "pref_app_check_hint", value = "pref_app_check_title")
    @Config(defaultValue = "false", description = "Включает режим администратора", fieldType = "boolean", prefName = "pref_devadmin",serializedName = "admin_mode")
    private boolean adminMode;

    @ResName(summary = "pref_job_hint", value = "pref_job_title")
    @Config(defaultValue = "false", description = "Включает режим работы сервисов через JobScheduler", fieldType = "boolean", prefName = "pref_job",serializedName = "job_schedule")
    private boolean jobMode;

    @ResName(summary = "alarm_hint", value = "pref_alarm_title")
    @Config(defaultValue = "true", description = "Включает режим работы сервисов через Alarm", fieldType = "boolean", prefName = "pref_alarm",serializedName = "alarm_mode")
    private boolean alarmMode;

    @ResName(summary = "pref_log_mode_hint", value = "pref_log_mode_title")
    @Config(defaultValue = "false", description = "Включает режим записи лог файла", fieldType = "boolean", prefName = "pref_log_mode",serializedName = "log")
    private boolean logMode;

    /**
     * Number of days of logs to keep, loaded with a default of 7 to match the annotation's
     * defaultValue.
     */
    @ResName(summary = "pref_period_lig_summary", value = "pref_period_log_title")
    @Config(defaultValue = "7", description = "Период хранения логов, после все файлы старше периода удаляются",  fieldType = "int", prefName = "pref_log_period", serializedName = "log_period")
    private int logSavePeriod;  // период хранения логов

    /**
     * Created once in the constructor with the already-resolved preferences, so both classes read
     * and write the same store.
     */
    @ResName("pref_item_api23_title")
    @Config(description = "Настройки стабильности для Android 6", fieldType = "menu", serializedName = "a6settings")
    private final A6Settings a6Settings;

    @Expose private SharedPreferences preferences;
    @Expose private Context context;


    public StableSettings(Context context) {
        this(context, null);
    }

    public StableSettings(Context context, SharedPreferences preferences) {
        this.preferences = (preferences == null) ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        // Must come after this.preferences is assigned, because it passes the resolved instance
        // rather than the possibly null argument.
        a6Settings = new A6Settings(context, this.preferences);
        loadPrefItems();
    }

    public void loadPrefItems() {
        // The nested group reloads first, then this class's own keys.
        a6Settings.loadPrefItems();
        foregroundMode = preferences.getBoolean("is_foreground", false);
        adminMode = preferences.getBoolean("pref_devadmin", false);
        // Alarm is the only flag here that defaults to true, so with no stored keys the services
        // use Alarm mode and job mode is off.
        alarmMode = preferences.getBoolean("pref_alarm", true);
        jobMode = preferences.getBoolean("pref_job", false);
        logMode = preferences.getBoolean("pref_log_mode", false);
        logSavePeriod = preferences.getInt("pref_log_period", 7);

    }

    public boolean isForegroundMode() {
        return foregroundMode;
    }

    public void setForegroundMode(boolean foregroundMode) {
        this.foregroundMode = foregroundMode;
        preferences.edit().putBoolean("is_foreground", foregroundMode).apply();
    }

    public boolean isAdminMode() {
        return adminMode;
    }

    public void setAdminMode(boolean adminMode) {
        this.adminMode = adminMode;
        preferences.edit().putBoolean("pref_devadmin", adminMode).apply();
    }

    public boolean isJobMode() { return jobMode; }

    public void setJobMode(boolean jobMode) {

        SharedPreferences.Editor editor = preferences.edit();
        this.jobMode = jobMode;
        editor.putBoolean("pref_job", jobMode);
        // Alarm is set to the opposite of job, so setJobMode(true) stores pref_job=true and
        // pref_alarm=false in the same apply.
        if(jobMode)
            this.alarmMode = false;
        else
            this.alarmMode = true;
        editor.putBoolean("pref_alarm", alarmMode);
        editor.apply();
    }

    /**
     * Returns the current alarmMode and changes no field or preference.
     */
    public boolean setTimerMode(boolean timerModeSelect) {
        if(alarmMode == true)
            return true;
        else
            return false;
    }


    public boolean isAlarmMode() { return alarmMode; }

    public void setAlarmMode(boolean alarmMode) {
        SharedPreferences.Editor editor = preferences.edit();
        this.alarmMode = alarmMode;
        editor.putBoolean("pref_alarm", alarmMode);
        // Mirrors setJobMode: setAlarmMode(false) stores pref_alarm=false and pref_job=true
        // together, and true does the reverse.
        if(alarmMode == false)
            this.jobMode = true;
        else
            this.jobMode = false;
        editor.putBoolean("pref_job", jobMode);
        editor.apply();

    }

    public boolean isLogMode() { return logMode; }

    public void setLogMode(boolean logMode) {
        this.logMode = logMode;
        preferences.edit().putBoolean("pref_log_mode", logMode).apply();
    }

    public void setLogSavePeriod(int logSavePeriod) {
        this.logSavePeriod = logSavePeriod;
        preferences.edit().putInt("pref_log_period", logSavePeriod).apply();
    }

    public int getLogSavePeriod() {
        return logSavePeriod;
    }

    public A6Settings getA6Settings() {
        return a6Settings;
    }

    /**
     * Returns a map with the single key "a6settings", whose JSONObject depends on isFullCMD.
     */
    public HashMap<String, ?> getSubClassParams(Context context, boolean isFullCMD) throws JSONException {

        HashMap<String, Object> subJsonList = new HashMap<>();

        RttConfig rttConfig = App_Application.getInstance().getRttConfig();

        JSONObject subParams = new JSONObject();

        // In the full form, the object holds the "params" menu entry for the a6Settings field plus
        // one description object per A6Settings field.
        if(isFullCMD) {
            subParams.put("params", RttConfig.getMenuParams(context, this, "a6Settings"));

            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, a6Settings).entrySet()) {
                subParams.put(entry.getKey(), entry.getValue());
            }
        } else {
            // Otherwise it holds only A6Settings values, filtered by the export items of the
            // application's RttConfig; keys of this raw Map are cast to String when copied.
            Map map = RttConfig.getFieldsValues(a6Settings, rttConfig.getExportItems(), "a6settings");
            for (Object o : map.entrySet()) {

                Map.Entry entry = (Map.Entry) o;

                subParams.put((String)entry.getKey(), entry.getValue());
            }
        }
        subJsonList.put("a6settings", subParams);
        return subJsonList;
    }


    /**
     * Own keys go in one apply, then A6Settings.saveParams stores the nested group.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_foreground", foregroundMode);
        editor.putBoolean("pref_devadmin", adminMode);
        editor.putBoolean("pref_alarm", alarmMode);
        editor.putBoolean("pref_job", jobMode);
        editor.putBoolean("pref_log_mode", logMode);
        editor.putInt("pref_log_period", logSavePeriod);
        editor.apply();

        a6Settings.saveParams();

    }


}

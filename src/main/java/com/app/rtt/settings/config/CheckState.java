/*
 * Holds the state-check settings, mirrored with SharedPreferences: wait time, early-press time,
 * sound file path and vibration flag. The two times are stored as strings and parsed in
 * loadPrefItems, which the constructor calls after choosing the given preferences or the default
 * store. The time setters check 1..30 and 0..30, write their key with apply() and then update the
 * field; the sound and vibration setters accept any value. saveParams rewrites all four keys in
 * one edit.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

/**
 * Настройки проверки состояния
 */
public class CheckState {
    @Expose
    private Context context;
    @Expose
    private SharedPreferences preferences;

    /**
     * Время ожидания нажатия
     * 1 - 30 минут
     */
    @Config(fieldType = "int", defaultValue = "10", minValue = "1", maxValue = "30",
            description = "Время ожидания нажатия (1-30 мин.)",
            prefName = "pref_checkstate_wait_time", serializedName = "time_wait")
    @ResName("pref_checkstate_wait_time_text")
    private int timeWait;

    /*
    *   Время досрочного нажатия, 0 - 30 минут
    * */
    @Config(fieldType = "int", defaultValue = "0", minValue = "0", maxValue = "30",
            description = "Время досрочного нажатия (0-30 мин.)",
            prefName = "pref_checkstate_before_time", serializedName = "time_before")
    @ResName("pref_checkstate_before_time_text")
    private int timePress;

    @Config(fieldType = "String", description = "Путь к аудио файлу звукового сигнала",
            prefName = "pref_checkstate_sound", serializedName = "sound")
    @ResName("pref_checkstate_sound_title")
    private String mediaFile;

    /*
    *  Режим проверки состояния . Вибросигнал
    * */
    @Config(fieldType = "boolean", defaultValue = "false",
            description = "Вибросигнал на событие проовeрки состояния",
            prefName = "pref_checkstate_vibro", serializedName = "vibro")
    @ResName(summary = "pref_checkstate_vibro_hint", value = "pref_checkstate_vibro_title")
    private boolean vibroSignal;

    public CheckState(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences !=null ?
                preferences : PreferenceManager.getDefaultSharedPreferences(context);
        loadPrefItems();
    }

    /**
     * Each time key defaults to a numeric string, but an explicitly stored empty or non-numeric
     * value still falls back. For example, "" or "x" gives timeWait 10 and timePress 0. A number
     * outside 1..30 or 0..30 is kept as parsed.
     */
    public void loadPrefItems() {
        String p = preferences.getString("pref_checkstate_wait_time", "10");
        if (!p.isEmpty()) {
            try {
                timeWait = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                timeWait = 10;
            }
        } else {
            timeWait = 10;
        }
        p = preferences.getString("pref_checkstate_before_time", "0");
        if (!p.isEmpty()) {
            try {
                timePress = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                timePress = 0;
            }
        } else {
            timePress = 0;
        }
        // A missing key yields the empty string, so code that reads mediaFile after this load sees
        // "" rather than null when no sound has been chosen.
        mediaFile = preferences.getString("pref_checkstate_sound", "");
        vibroSignal = preferences.getBoolean("pref_checkstate_vibro", false);
    }

    public CheckState(Context context) {
        this(context, null);
    }


    public int getTimeWait() {
        return timeWait;
    }

    public void setTimeWait(int timeWait) {
        // The range is checked before anything is written. An out-of-range value such as 0 or 31
        // throws and leaves both the stored string and the field unchanged.
        if (timeWait < 1 ||  timeWait > 30) throw new IllegalArgumentException("Value of parameter must be 1..30");
        preferences.edit().putString("pref_checkstate_wait_time", String.valueOf(timeWait))
                .apply();
        this.timeWait = timeWait;
    }

    public int getTimePress() {
        return timePress;
    }

    public void setTimePress(int timePress) {
        // The lower bound is 0 here, unlike the wait time, so 0 is accepted and stored as "0".
        if (timePress < 0 ||  timePress > 30) throw new IllegalArgumentException("Value of parameter must be 0..30");
        preferences.edit().putString("pref_checkstate_before_time", String.valueOf(timePress))
                .apply();
        this.timePress = timePress;
    }

    public String getMediaFile() {
        return mediaFile;
    }

    /**
     * No check is made; the path is stored exactly as given.
     */
    public void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
        preferences.edit().putString("pref_checkstate_sound", mediaFile)
                .apply();
    }

    public boolean isVibroSignal() {
        return vibroSignal;
    }

    public void setVibroSignal(boolean vibroSignal) {
        this.vibroSignal = vibroSignal;
        preferences.edit().putBoolean("pref_checkstate_vibro", vibroSignal)
                .apply();
    }

    /**
     * Puts all four current values into one editor so they are applied together; apply() returns
     * before the data reaches disk.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_checkstate_wait_time", String.valueOf(timeWait));
        editor.putString("pref_checkstate_before_time", String.valueOf(timePress));
        editor.putString("pref_checkstate_sound", mediaFile);
        editor.putBoolean("pref_checkstate_vibro", vibroSignal);
        editor.apply();
    }
}

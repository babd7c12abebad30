/*
 * Keeps the four economy-mode settings in fields mirrored from SharedPreferences, where each is
 * stored as a decimal string under its prefName. Construction loads them once. Each setter updates
 * its field and writes that one key, while saveParams writes all four in a single edit. The
 * @Config and @ResName annotations feed RttConfig's reflective export, so their prefName and
 * defaultValue must match the keys and defaults used in the code.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

/**
 * Settings of the economy (one-time) mode; numbers are stored as strings in SharedPreferences.
 */
public class EcoMode {

    @Expose
    private Context context;
    @Expose
    private SharedPreferences preferences;

    @Config(fieldType = "int", defaultValue = "300",
            description = "Интервал сбора и отправки координат в экономичном режиме. Значение хранится в секундах",
            prefName = "send_interval_econom", serializedName = "sbor_time")
    @ResName("pref_eco_sbor_time_title")
    private int sborTime;

    @Config(fieldType = "int", defaultValue = "1",
            description = "Источники сбора координат: 0 - GPS; 1 - GPS + LBS; 10 - LBS",
            prefName = "econom_sbor_type", serializedName = "sbor_type")
    @ResName("pref_eco_sbor_type_title")
    private int sborType;

    /**
     * minValue 1 matches the check in setAccuracy.
     */
    @Config(fieldType = "int", defaultValue = "1", minValue = "1",
            description = "Количество получаемых координат перед отправкой",
            prefName = "accuracy_econom", serializedName = "accuracy")
    @ResName(value = "pref_eco_accuracy_title", summary = "pref_eco_accuracy_hint")
    private int accuracy;

    @Config(fieldType = "int", defaultValue = "60",
            description = "Время ожидания сигнала GPS. Значение хранится в секундах",
            prefName = "wait_interval_econom", serializedName = "wait_time")
    @ResName(value = "pref_eco_wait_time_title", summary = "pref_eco_wait_time_hint")
    private int waitTime;

    public EcoMode(Context context, SharedPreferences preferences) {
        this.context = context;
        // A null argument selects the app's default preferences, the same fallback RttConfig uses.
        this.preferences = preferences != null ?
                preferences : PreferenceManager.getDefaultSharedPreferences(context);
        loadPrefItems();
    }

    public EcoMode(Context context) {
        this(context, null);
    }

    public void loadPrefItems() {
        sborTime = getInt("send_interval_econom", 300);
        sborType = getInt("econom_sbor_type", 1);
        accuracy = getInt("accuracy_econom", 1);
        waitTime = getInt("wait_interval_econom", 60);
    }

    /**
     * Example: "120" gives 120; a missing key, "" or "12a" gives defaultValue. The key must hold a
     * string, because a value of another type stored under it makes getString throw
     * ClassCastException.
     */
    private int getInt(String key, int defaultValue) {
        String p = preferences.getString(key, "");
        if (p.isEmpty())
            return defaultValue;
        try {
            return Integer.parseInt(p);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getSborTime() {
        return sborTime;
    }

    public void setSborTime(int sborTime) {
        this.sborTime = sborTime;
        // apply writes asynchronously, but the field already holds the new value, so reads through
        // this object see it at once. Unlike setSborType and setAccuracy, this setter makes no
        // range check.
        preferences.edit().putString("send_interval_econom", String.valueOf(sborTime)).apply();
    }

    public int getSborType() {
        return sborType;
    }

    public void setSborType(int sborType) {
        // A rejected value throws before the field or the preferences change.
        if (sborType != 0 && sborType != 1 && sborType != 10)
            throw new IllegalArgumentException("Value of parameter must be 0, 1 or 10");
        this.sborType = sborType;
        preferences.edit().putString("econom_sbor_type", String.valueOf(sborType)).apply();
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        if (accuracy < 1)
            throw new IllegalArgumentException("Value of parameter must be 1 or more");
        this.accuracy = accuracy;
        preferences.edit().putString("accuracy_econom", String.valueOf(accuracy)).apply();
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
        preferences.edit().putString("wait_interval_econom", String.valueOf(waitTime)).apply();
    }

    public void saveParams() {
        // A single editor, so all four keys land together in one apply.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("send_interval_econom", String.valueOf(sborTime));
        editor.putString("econom_sbor_type", String.valueOf(sborType));
        editor.putString("accuracy_econom", String.valueOf(accuracy));
        editor.putString("wait_interval_econom", String.valueOf(waitTime));
        editor.apply();
    }
}

/*
 * Holds server remote-control settings: an on/off flag and a command-check interval in seconds,
 * both mirrored to SharedPreferences. The interval is kept as a string preference, so loading
 * parses it and saving converts it back with String.valueOf. The setter accepts only five fixed
 * interval values.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

/**
 * Параметры управления с сервера
 */
public class RemoteServerSettings {
    /**
     * Seconds between command checks. It is 86400 unless a parsable stored value says otherwise.
     */
    @Config(description = "Интервал проверки команд на сервере. Значения: 900 (15 мин); 1800 (30 мин); 3600 (1 час); 43200 (12 часов); 86400 (24 часа)", fieldType = "int", prefName = "pref_server_updates", serializedName = "update_time", defaultValue = "86400")
    @ResName("pref_server_updates")
    private int checkTime;

    @Config(description = "Включает удаленное управление с сервера", fieldType = "boolean", prefName = "pref_server_control", serializedName = "remote_control", defaultValue = "false")
    @ResName(value = "pref_server_control_title", summary = "pref_server_control_summary")
    private boolean remoteControlEnabled;

    @Expose
    private SharedPreferences preferences;
    @Expose
    private Context context;

    public RemoteServerSettings(Context context) {
        this(context, null);
    }

    public RemoteServerSettings(Context context, SharedPreferences preferences) {
        // A null preferences argument falls back to the context's default SharedPreferences.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        loadPrefItems();
    }

    public void loadPrefItems() {
        remoteControlEnabled = preferences.getBoolean("pref_server_control", false);
        // Empty or non-numeric stored text falls back to 86400; e.g. "1800" gives 1800, while
        // "abc" or "" gives 86400. A parsed value is not checked against the five values that
        // setCheckTime accepts.
        String prefTime = preferences.getString("pref_server_updates", "86400");
        if (!prefTime.isEmpty())
            try {
                checkTime = Integer.parseInt(prefTime);
            } catch (NumberFormatException ignore) {
                checkTime = 86400;
            }
        else
            checkTime = 86400;
    }

    public boolean isRemoteControlEnabled() {
        return remoteControlEnabled;
    }

    public void setRemoteControlEnabled(boolean remoteControlEnabled) {
        this.remoteControlEnabled = remoteControlEnabled;
        preferences.edit().putBoolean("pref_server_control", remoteControlEnabled).apply();
    }

    public int getCheckTime() {
        return checkTime;
    }

    /**
     * Accepts only 900, 1800, 3600, 43200 or 86400. Any other value, e.g. 600, throws
     * IllegalArgumentException before the field or the preference changes.
     */
    public void setCheckTime(int checkTime) {
        if (checkTime != 900 && checkTime != 1800 && checkTime != 3600 &&
                checkTime != 43200 && checkTime != 86400) {
            throw new IllegalArgumentException("Invalid time value " + checkTime);
        }
        this.checkTime = checkTime;
        // Stored as text to match the getString call in loadPrefItems; an int stored under this
        // key would make that getString throw ClassCastException.
        preferences.edit().putString("pref_server_updates", String.valueOf(checkTime)).apply();
    }

    /**
     * Writes both keys in one editor and one apply().
     */
    public void saveParams() {
        SharedPreferences.Editor prefE = preferences.edit();

        prefE.putBoolean("pref_server_control", remoteControlEnabled);
        prefE.putString("pref_server_updates", String.valueOf(checkTime));

        prefE.apply();
    }
}

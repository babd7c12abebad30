/*
 * Mirrors two integer settings between fields and SharedPreferences: the action taken when
 * charging starts and the action taken when it stops, both kept as decimal strings under
 * "power_connected" and "power_disconnected". The constructor picks the preferences, falling back
 * to the app-wide default store, and then calls loadPrefItems, so the getters return stored values
 * at once. Each setter checks the 0..2 range, updates its field and writes that one key with
 * apply(). saveParams writes both fields in a single edit.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

public class Charge {

    @Expose
    private Context context;
    @Expose
    private SharedPreferences preferences;
    /**
     * Действия, которые выполняются при старте зарядки смартфона
     * 0 - Ничего не делать
     * 1 - Перейти в постоянный режим
     * 2 - Старт и постоянный режим
     */
    @Config(fieldType = "int", defaultValue = "0",
            description = "Действия, которые выполняются при начале зарядки смартфона: " +
                    "0 - Ничего не делать; " +
                    "1 - Перейти в постоянный режим; " +
                    "2 - Старт и постоянный режим",
            prefName = "power_connected", serializedName = "chargeon")
    @ResName("pref_item_power_connected")
    private int chargeOn;

    /**
     * Действия, которые выполняются при завершении зарядки смартфона
     * 0 - Ничего не делать
     * 1 - Перейти в экономичный режим
     * 2 - Стоп
     */
    @Config(fieldType = "int", defaultValue = "0",
            description = "Действия, которые выполняются при выключении зарядки смартфона: " +
                    "0 - Ничего не делать; " +
                    "1 - Перейти в экономичный режим; " +
                    "2 - Стоп",
            prefName = "power_disconnected", serializedName = "chargeoff")
    @ResName("pref_item_power_disconnected")
    private int chargeOff;

    /**
     * Reads both keys and turns a missing, empty or non-numeric string into 0; for example "2"
     * gives 2 and "abc" gives 0. Parsed numbers are not range-checked here, so a stored "7" comes
     * back as 7.
     */
    public void loadPrefItems() {
        String p = preferences.getString("power_connected", "");
        if (!p.isEmpty()) {
            try {
                chargeOn = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                chargeOn = 0;
            }
        } else {
            chargeOn = 0;
        }
        p = preferences.getString("power_disconnected", "");
        if (!p.isEmpty()) {
            try {
                chargeOff = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                chargeOff = 0;
            }
        } else {
            chargeOff = 0;
        }
    }

    public Charge(Context context, SharedPreferences preferences) {
        this.context = context;
        // Resolved before loadPrefItems runs, because that call and every setter read through this
        // field.
        this.preferences = preferences != null ?
                preferences : PreferenceManager.getDefaultSharedPreferences(context);
        loadPrefItems();
    }

    public Charge(Context context) {
        this(context, null);
    }

    public int getChargeOn() {
        return chargeOn;
    }

    public void setChargeOn(int chargeOn) {
        // A rejected value throws before the field or the store is touched, so both keep the
        // previous setting.
        if (chargeOn < 0 || chargeOn > 2) {
            throw new IllegalArgumentException("Value of parameter must be 0..2");
        }
        this.chargeOn = chargeOn;
        preferences.edit().putString("power_connected", String.valueOf(chargeOn)).apply();
    }

    public int getChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(int chargeOff) {
        if (chargeOff < 0 || chargeOff > 2) {
            throw new IllegalArgumentException("Value of parameter must be 0..2");
        }
        this.chargeOff = chargeOff;
        preferences.edit().putString("power_disconnected", String.valueOf(chargeOff)).apply();
    }


    /**
     * Puts both current fields into one editor so they are applied together; apply() returns
     * before the disk write finishes.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("power_connected", String.valueOf(chargeOn));
        editor.putString("power_disconnected", String.valueOf(chargeOff));
        editor.apply();
    }
}

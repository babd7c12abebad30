/*
 * Holds SMS remote-control settings: an on/off flag and three controlling phone numbers, each
 * mirrored to its own SharedPreferences key. The constructor resolves the preferences and loads
 * the values. Setters persist one key at a time, and saveParams writes all four together.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

/**
 * Параметры управления по СМС
 */
public class RemoteSMSSettings {
    /**
     * Backed by "master_num1". loadPrefItems gives an empty string when no number is stored.
     */
    @Config(description = "Управляющий номер телефона 1", fieldType = "string", prefName = "master_num1", serializedName = "number1")
    @ResName("pref_smscontrol_master1")
    private String phone1;

    @Config(description = "Управляющий номер телефона 2", fieldType = "string", prefName = "master_num2", serializedName = "number2")
    @ResName("pref_smscontrol_master1")
    private String phone2;

    @Config(description = "Управляющий номер телефона 3", fieldType = "string", prefName = "master_num3", serializedName = "number3")
    @ResName("pref_smscontrol_master1")
    private String phone3;

    /**
     * Backed by "pref_enable_sms" and false when that key is absent.
     */
    @Config(description = "Включает удаленное управление с помощью СМС", fieldType = "boolean", prefName = "pref_enable_sms", serializedName = "state", defaultValue = "false")
    @ResName("pref_smscontrol_enable")
    private boolean remoteSMSEnabled;

    @Expose
    private SharedPreferences preferences;
    @Expose
    private Context context;

    public RemoteSMSSettings(Context context) {
        this(context, null);
    }

    public RemoteSMSSettings(Context context, SharedPreferences preferences) {
        // A null preferences argument falls back to the context's default SharedPreferences.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        loadPrefItems();
    }

    /**
     * Rereads the flag and all three numbers from the store, replacing whatever the fields held.
     */
    public void loadPrefItems() {
        remoteSMSEnabled = preferences.getBoolean("pref_enable_sms", false);
        phone1 = preferences.getString("master_num1", "");
        phone2 = preferences.getString("master_num2", "");
        phone3 = preferences.getString("master_num3", "");
    }

    public boolean isRemoteSMSEnabled() {
        return remoteSMSEnabled;
    }

    public void setRemoteSMSEnabled(boolean remoteSMSEnabled) {
        this.remoteSMSEnabled = remoteSMSEnabled;
        preferences.edit().putBoolean("pref_enable_sms", remoteSMSEnabled).apply();
    }

    public String getPhone1() {
        return phone1;
    }

    /**
     * Each setter updates its field and applies that one key immediately with apply().
     */
    public void setPhone1(String phone1) {
        this.phone1 = phone1;
        preferences.edit().putString("master_num1", phone1).apply();
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
        preferences.edit().putString("master_num2", phone2).apply();
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
        preferences.edit().putString("master_num3", phone3).apply();
    }


    /**
     * Writes the flag and the three numbers in a single editor and a single apply().
     */
    public void saveParams() {
        SharedPreferences.Editor prefE = preferences.edit();

        prefE.putBoolean("pref_enable_sms", remoteSMSEnabled);
        prefE.putString("master_num1", phone1);
        prefE.putString("master_num2", phone2);
        prefE.putString("master_num3", phone3);

        prefE.apply();
    }
}

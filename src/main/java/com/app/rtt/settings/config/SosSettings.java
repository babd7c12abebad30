/*
 * Holds the SOS alert settings, which are a list of notification channels and three SMS phone
 * numbers, and keeps them in step with SharedPreferences. The constructor uses the given
 * preferences or the default ones, then loadPrefItems fills the fields. Channels are stored as one
 * Gson JSON string under "alert_channels", and the phones under "sos_number1" to "sos_number3".
 * Phone setters write through at once. Changes to the channel list returned by getChannels reach
 * storage only when writeChannels or saveParams runs.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.settings.extrimchannels.Channel;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SosSettings {

    /**
     * One final list instance is cleared and refilled in place on each load, so a reference
     * returned by getChannels stays valid across reloads.
     */
    @ResName(summary = "channel_head_message", value = "channel_title")
    @Config(description = "Настройки каналов для отправки СОС уведомлений", fieldType = "ArrayList", serializedName = "channels")
    private final ArrayList<Channel> channels;
    @ResName("pref_item_sos_num1")
    @Config(description = "Телефон №1 для отправки СМС в режиме СОС", fieldType = "string", prefName = "sos_number1", serializedName = "number1")
    private String phone1;
    @ResName("pref_item_sos_num2")
    @Config(description = "Телефон №2 для отправки СМС в режиме СОС", fieldType = "string", prefName = "sos_number2", serializedName = "number2")
    private String phone2;
    @ResName("pref_item_sos_num3")
    @Config(description = "Телефон №3 для отправки СМС в режиме СОС", fieldType = "string", prefName = "sos_number3", serializedName = "number3")
    private String phone3;

    @Expose private SharedPreferences preferences;
    @Expose private Context context;

    public SosSettings(Context context) {
        this(context, null);
    }

    public SosSettings(Context context, SharedPreferences preferences)
    {
        // A null preferences argument falls back to the app's default preferences file.
        this.preferences = (preferences == null) ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        channels = new ArrayList<>();
        loadPrefItems();
    }

    public void loadPrefItems() {
        loadChannelsList();
        phone1 = preferences.getString("sos_number1", "");
        phone2 = preferences.getString("sos_number2", "");
        phone3 = preferences.getString("sos_number3", "");

    }

    private void loadChannelsList() {
        String str = preferences.getString("alert_channels", "");
        channels.clear();
        // A missing or empty stored string leaves the list empty; only non-empty JSON is parsed
        // into Channel objects.
        if ((str != null) && (str.length() != 0))
            channels.addAll(new Gson().fromJson(str, new TypeToken<ArrayList<Channel>>(){}.getType()));
    }

    public void writeChannels() {
       // Serializes the whole current list and replaces the stored JSON; apply() writes
       // asynchronously.
       preferences.edit().putString("alert_channels", new Gson().toJson(channels)).apply();
    }

    /**
     * Returns the live list, not a copy, so callers that edit it must call writeChannels or
     * saveParams to persist the change.
     */
    public ArrayList<Channel> getChannels() {
        return channels;
    }


    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
        preferences.edit().putString("sos_number1", phone1).apply();
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
        preferences.edit().putString("sos_number2", phone2).apply();
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
        preferences.edit().putString("sos_number3", phone3).apply();
    }

    /**
     * Writes all three numbers in one editor batch, then stores the channels through
     * writeChannels' own apply.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sos_number1", phone1);
        editor.putString("sos_number2", phone2);
        editor.putString("sos_number3", phone3);
        editor.apply();

        writeChannels();

    }
}

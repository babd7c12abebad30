/*
 * Keeps the Wi-Fi action settings in step with SharedPreferences. The on/off switch lives under
 * "wifi_switch_enabled", and the network event list is stored as Gson JSON. The constructor reads
 * both at once. Callers change the list returned by getActions in place, then persist it with
 * writeActions (list only) or saveParams (switch and list together).
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.settings.Activity_WiFi;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Actions on connecting to or leaving Wi-Fi networks; the list is kept as a Gson string in "wifi_actions".
 */
public class WiFi {

    @Expose
    private Context context;
    @Expose
    private SharedPreferences preferences;

    @Config(fieldType = "boolean", defaultValue = "false",
            description = "Включает выполнение действий при подключении/отключении сетей Wi-Fi",
            prefName = "wifi_switch_enabled", serializedName = "wifi_state")
    @ResName("pref_wifi_enabled_title")
    private boolean enabled;

    /**
     * The list object is created once and loadPrefItems clears and refills it in place, so a
     * reference taken from getActions stays tied to this object across reloads.
     */
    @Config(fieldType = "ArrayList",
            description = "Список действий: name - имя сети (SSID); state - 0 подключение, 1 отключение; " +
                    "action - команда: 0 - старт в постоянном; 1 - старт в экономичном; 2 - стоп; 3 - отправить данные; 4 - однократный запрос",
            prefName = "wifi_actions", serializedName = "networks")
    @ResName(value = "pref_wifi_actions_title", summary = "pref_wifi_actions_hint")
    private final ArrayList<Activity_WiFi.NetworkEvent> actions;

    public WiFi(Context context, SharedPreferences preferences) {
        this.context = context;
        // With null preferences the default shared preferences of the context are used.
        this.preferences = preferences != null ?
                preferences : PreferenceManager.getDefaultSharedPreferences(context);
        // The list must exist before loadPrefItems runs, because that method clears it first.
        actions = new ArrayList<>();
        loadPrefItems();
    }

    public WiFi(Context context) {
        this(context, null);
    }

    public void loadPrefItems() {
        enabled = preferences.getBoolean("wifi_switch_enabled", false);
        actions.clear();
        String str = preferences.getString("wifi_actions", "");
        // A missing or empty string means no actions, and the list stays empty.
        if (str != null && !str.isEmpty()) {
            try {
                // On malformed JSON the exception is only printed, so the list stays empty while
                // the switch value read above is kept.
                ArrayList<Activity_WiFi.NetworkEvent> list = new Gson().fromJson(str,
                        new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>() {}.getType());
                // Gson's fromJson can return null, for example for the JSON literal null.
                if (list != null)
                    actions.addAll(list);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        preferences.edit().putBoolean("wifi_switch_enabled", enabled).apply();
    }

    public ArrayList<Activity_WiFi.NetworkEvent> getActions() {
        // Returns the live list rather than a copy, and changes reach the preferences only through
        // writeActions or saveParams.
        return actions;
    }

    /**
     * Stores the list; an empty list is stored as "", which the services read as "no actions".
     */
    public void writeActions() {
        preferences.edit().putString("wifi_actions", actionsToString()).apply();
    }

    private String actionsToString() {
        return actions.isEmpty() ? "" : new Gson().toJson(actions);
    }

    public void saveParams() {
        // Both values go through one editor, so they are applied together in a single apply.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("wifi_switch_enabled", enabled);
        editor.putString("wifi_actions", actionsToString());
        editor.apply();
    }
}

/*
 * Groups the server and SMS remote-control settings and builds their export map. Both children are
 * created from the same, possibly null, preferences argument; each resolves the default store
 * itself and loads its values on construction. getSubClassParams produces a "remote_server" entry
 * and a "remote_sms" entry, either as template descriptions or as current values filtered by the
 * RttConfig export items.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.realtimetracker.App_Application;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSettings {
    @Config(description = "Управление с сервера", fieldType = "menu", serializedName = "remote_server")
    @ResName("pref_item_remote_server")
    private final RemoteServerSettings remoteServerSettings;

    @Config(description = "Управление по СМС", fieldType = "menu", serializedName = "remote_sms")
    @ResName("pref_item_remote_sms")
    private final RemoteSMSSettings remoteSMSSettings;

    public RemoteSettings(Context context) {
        this(context, null);
    }

    public RemoteSettings(Context context, SharedPreferences preferences) {
        // Passing null through lets each child fall back to the default SharedPreferences for the
        // context.
        remoteServerSettings = new RemoteServerSettings(context, preferences);
        remoteSMSSettings = new RemoteSMSSettings(context, preferences);
    }

    public RemoteServerSettings getRemoteServerSettings() {
        return remoteServerSettings;
    }

    public RemoteSMSSettings getRemoteSMSSettings() {
        return remoteSMSSettings;
    }

    /**
     * Reloads from storage. Right after construction this is not needed, because each child
     * already loaded in its constructor.
     */
    public void loadPrefItems() {
        remoteSMSSettings.loadPrefItems();
        remoteServerSettings.loadPrefItems();
    }

    /**
     * In template mode each entry holds a "params" descriptor from RttConfig.getMenuParams plus
     * the field descriptions. Otherwise it holds the values that getFieldsValues selects for that
     * export key.
     */
    public HashMap<String, ?> getSubClassParams(Context context, boolean isTemplate) throws JSONException {
        RttConfig config = App_Application.getInstance().getRttConfig();
        JSONObject params;
        HashMap<String, Object> map = new HashMap<>();

        params = new JSONObject();
        if (isTemplate) {
            params.put("params", RttConfig.getMenuParams(context, this, "remoteServerSettings"));
            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, remoteServerSettings).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }

        } else {
            for (Map.Entry<String, ?> entry : RttConfig.getFieldsValues(remoteServerSettings, config.getExportItems(), "remote_server").entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // Unlike MainModes, inclusion here depends on RttConfig.isChecked for the section key and
        // not on whether any values were found. A checked section can therefore be exported as an
        // empty object.
        if (isTemplate || RttConfig.isChecked(config.getExportItems(), "remote_server")) {
            map.put("remote_server", params);
        }


        params = new JSONObject();
        if (isTemplate) {
            params.put("params", RttConfig.getMenuParams(context, this, "remoteSMSSettings"));
            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, remoteSMSSettings).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }

        } else {
            for (Map.Entry<String, ?> entry : RttConfig.getFieldsValues(remoteSMSSettings, config.getExportItems(), "remote_sms").entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        if (isTemplate || RttConfig.isChecked(config.getExportItems(), "remote_sms")) {
            map.put("remote_sms", params);
        }

        return map;
    }

    /**
     * Saves the server settings first, then the SMS settings; each one applies its own editor.
     */
    public void saveParams() {
        remoteServerSettings.saveParams();
        remoteSMSSettings.saveParams();
    }
}

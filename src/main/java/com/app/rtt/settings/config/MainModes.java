/*
 * Holds the top-level mode settings: one eco-button flag stored under the "econom_mode" preference
 * key and three nested mode objects (ContinousMode, EcoMode, TrackFile) that share one
 * SharedPreferences instance. The constructor resolves the preferences, builds the children and
 * then loads everything. saveParams writes the flag and then has each child save its own values.
 * getSubClassParams turns the three children into a map keyed by their export names, either as
 * field descriptions for a template or as current values filtered by the app's RttConfig export
 * items.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Основное меню настроек
 */
public class MainModes {
    /**
     * Mirrors the "econom_mode" boolean preference and is false when that key is absent.
     */
    @Config(description = "Кнопка включения экономичного режима", fieldType = "boolean", prefName = "econom_mode", serializedName = "eco_button_enabled", defaultValue = "false")
    @ResName("eco_button_desc")
    @SerializedName("eco_button_enabled")
    private boolean ecoButtonEnabled;

    @Expose
    private SharedPreferences preferences;

    @Config(description = "Постоянный режим", fieldType = "menu", serializedName = "full_time_mode")
    @ResName("pref_item_alltime")
    private ContinousMode continousMode;

    @Config(description = "Экономичный режим", fieldType = "menu", serializedName = "eco_mode")
    @ResName("pref_item_onetime")
    @SerializedName("eco_mode")
    private EcoMode ecoMode;

    @Config(description = "Запись трека в файл", fieldType = "menu", serializedName = "eco_mode")
    @ResName("pref_item_file_mode")
    @SerializedName("write_file_mode")
    private TrackFile trackFile;

    public MainModes(Context context, SharedPreferences preferences) {
        // A null preferences argument falls back to the context's default SharedPreferences, so
        // the one-argument constructor reads that same store.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        // The children must exist before loadPrefItems below, which calls loadPrefItems on each of
        // them. Each child gets the resolved preferences, never the possibly null argument.
        continousMode = new ContinousMode(context, this.preferences);
        ecoMode = new EcoMode(context, this.preferences);
        trackFile = new TrackFile(context, this.preferences);

        loadPrefItems(this.preferences);
    }

    public ContinousMode getContinousMode() {
        return continousMode;
    }

    public EcoMode getEcoMode() {
        return ecoMode;
    }

    public TrackFile getTrackFile() {
        return trackFile;
    }

    public MainModes(Context context) {
        this(context, null);
    }

    /**
     * Only the eco flag is read from source. The children reload from the preferences they were
     * built with, so a different source does not affect them.
     */
    public void loadPrefItems(SharedPreferences source) {
        ecoButtonEnabled = source.getBoolean("econom_mode", false);
        continousMode.loadPrefItems();
        ecoMode.loadPrefItems();
        trackFile.loadPrefItems();
    }

    public boolean isEcoButtonEnabled() {
        return ecoButtonEnabled;
    }

    /**
     * Persists at once with apply(), which updates the in-memory store immediately and writes to
     * disk asynchronously.
     */
    public void setEcoButtonEnabled(boolean ecoButtonEnabled) {
        this.ecoButtonEnabled = ecoButtonEnabled;
        preferences.edit().putBoolean("econom_mode", ecoButtonEnabled).apply();
    }

    /**
     * Puts the flag in one editor, then passes saving on to each child's own saveParams.
     */
    public void saveParams() {
        SharedPreferences.Editor prefEditor = preferences.edit();

        prefEditor.putBoolean("econom_mode", ecoButtonEnabled);

        prefEditor.apply();
        continousMode.saveParams();
        ecoMode.saveParams();
        trackFile.saveParams();
    }

    /**
     * With isTemplate true, each child becomes a JSONObject with a "params" entry from
     * RttConfig.getMenuParams plus one entry per field description. With false, it holds only the
     * field values that RttConfig.getFieldsValues returns for the export items under that child's
     * key.
     */
    public HashMap<String, ?> getSubClassParams(Context context, boolean isTemplate) throws JSONException {
        // Read in both modes but used only in the value branch.
        RttConfig config = App_Application.getInstance().getRttConfig();
        JSONObject params;
        HashMap<String, Object> map = new HashMap<>();

        params = new JSONObject();
        if (isTemplate) {
            // Passes the child's Java field name here, while the map key below uses its export
            // name "full_time_mode".
            params.put("params", RttConfig.getMenuParams(context, this, "continousMode"));
            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, continousMode).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            map.put("full_time_mode", params);
        } else {
            HashMap<String, ?> fields = RttConfig.getFieldsValues(continousMode, config.getExportItems(), "full_time_mode");
            // A child with no selected values is left out of the map entirely. The result can
            // therefore have zero to three keys, e.g. only "eco_mode" when only eco fields are
            // exported.
            if (fields.size() != 0) {
                for (Map.Entry<String, ?> entry : fields.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                map.put("full_time_mode", params);
            }
        }

        params = new JSONObject();
        if (isTemplate) {
            params.put("params", RttConfig.getMenuParams(context, this, "ecoMode"));
            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, ecoMode).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            map.put("eco_mode", params);
        } else {
            HashMap<String, ?> fields = RttConfig.getFieldsValues(ecoMode, config.getExportItems(), "eco_mode");
            if (fields.size() != 0) {
                for (Map.Entry<String, ?> entry : fields.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                map.put("eco_mode", params);
            }
        }

        // Same pattern for the track-file child, exported under "write_file_mode".
        params = new JSONObject();
        if (isTemplate) {
            params.put("params", RttConfig.getMenuParams(context, this, "trackFile"));
            for (Map.Entry<String, JSONObject> entry : RttConfig.getFieldsDesc(context, trackFile).entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            map.put("write_file_mode", params);
        } else {
            HashMap<String, ?> fields = RttConfig.getFieldsValues(trackFile, config.getExportItems(), "write_file_mode");
            if (fields.size() != 0) {
                for (Map.Entry<String, ?> entry : fields.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                map.put("write_file_mode", params);
            }
        }

        return map;
    }
}

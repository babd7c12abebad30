/*
 * Keeps four map folder paths in memory, mirrored to SharedPreferences: the online-map folder and
 * the MapsForge folder, each with a separate tree variant. Values are read in the constructor
 * through loadPrefItems. Each setter writes its one key immediately, and saveParams rewrites all
 * four keys in one batch.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.google.gson.annotations.Expose;

/**
 * Настройки карт
 */
public class MapSettings {
    /**
     * Read from "pref_mapsforge_folder", defaulting to Commons.getAppPath(context) when that key
     * is unset.
     */
    @Config(description = "Папка для карт MapsForge", fieldType = "string", prefName = "pref_mapsforge_folder", serializedName = "mapsforge_folder")
    @ResName("pref_mapsforge_folder_title")
    private String mapsforgeFodler;

    /**
     * An empty string is returned when the "mapsforge_folder_tree" key is unset.
     */
    @Config(description = "Папка для карт MapsForge для Android 11+", fieldType = "string", prefName = "mapsforge_folder_tree", serializedName = "mapsforge_folder_tree")
    @ResName("pref_mapsforge_folder_title")
    private String mapsforgeFolderTree;

    /**
     * Read from "pref_map_folder", defaulting to Commons.getMapPath(context) when unset.
     */
    @Config(description = "Папка для онлайн карт", fieldType = "string", prefName = "pref_map_folder", serializedName = "map_online_folder")
    @Deprecated
    @ResName("pref_map_folder_title")
    private String onlineMapFolder;

    @Config(description = "Папка для онлайн карт для Android 11+", fieldType = "string", prefName = "map_folder_tree", serializedName = "map_online_folder_tree")
    @Deprecated
    private String onlineMapFolderTree;

    @Expose
    private SharedPreferences preferences;
    /**
     * Kept so that every call to loadPrefItems can compute the path defaults again, not only the
     * call in the constructor.
     */
    @Expose
    private Context context;

    public MapSettings(Context context) {
        this(context, null);
    }

    public MapSettings(Context context, SharedPreferences preferences) {
        // A null preferences argument falls back to the context's default SharedPreferences.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        loadPrefItems();
    }

    /**
     * A default is used only for a missing key; a stored value, even an empty string, is returned
     * as it is.
     */
    public void loadPrefItems() {
        onlineMapFolder = preferences.getString("pref_map_folder", Commons.getMapPath(context));
        onlineMapFolderTree = preferences.getString("map_folder_tree", "");

        mapsforgeFodler = preferences.getString("pref_mapsforge_folder", Commons.getAppPath(context));
        mapsforgeFolderTree = preferences.getString("mapsforge_folder_tree", "");
    }

    public String getOnlineMapFolder() {
        return onlineMapFolder;
    }

    /**
     * Each setter updates the field and applies that single key right away.
     */
    public void setOnlineMapFolder(String onlineMapFolder) {
        this.onlineMapFolder = onlineMapFolder;
        preferences.edit().putString("pref_map_folder", onlineMapFolder).apply();
    }

    public String getOnlineMapFolderTree() {
        return onlineMapFolderTree;
    }

    public void setOnlineMapFolderTree(String onlineMapFolderTree) {
        this.onlineMapFolderTree = onlineMapFolderTree;
        preferences.edit().putString("map_folder_tree", onlineMapFolderTree).apply();
    }

    public String getMapsforgeFodler() {
        return mapsforgeFodler;
    }

    public void setMapsforgeFodler(String mapsforgeFodler) {
        this.mapsforgeFodler = mapsforgeFodler;
        preferences.edit().putString("pref_mapsforge_folder", mapsforgeFodler).apply();
    }

    public String getMapsforgeFolderTree() {
        return mapsforgeFolderTree;
    }

    public void setMapsforgeFolderTree(String mapsforgeFolderTree) {
        this.mapsforgeFolderTree = mapsforgeFolderTree;
        preferences.edit().putString("mapsforge_folder_tree", mapsforgeFolderTree).apply();
    }

    /**
     * Puts all four keys into one editor and commits them with a single apply().
     */
    public void saveParams() {
        SharedPreferences.Editor prefEditor = preferences.edit();

        prefEditor.putString("pref_map_folder", onlineMapFolder);
        prefEditor.putString("map_folder_tree", onlineMapFolderTree);
        prefEditor.putString("pref_mapsforge_folder", mapsforgeFodler);
        prefEditor.putString("mapsforge_folder_tree", mapsforgeFolderTree);

        prefEditor.apply();
    }
}

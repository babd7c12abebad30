/*
 * Holds the track-file recording settings: whether to write, when to start a new file, the file
 * format, the time zone, LBS data, offline mode and the output folder. Booleans are stored as
 * preference booleans. The three numeric choices are stored as strings and parsed back on load,
 * falling back to their defaults when they are absent or not numeric. Setters update the field and
 * write through immediately, and saveParams rewrites every key in one batch.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

import java.io.File;

public class TrackFile {

    @ResName(summary = "pref_activate_file_write_hint", value = "pref_activate_file_write")
    @Config(defaultValue = "false", description = "Активация режима записи в файл Вкл/выкл", fieldType = "boolean", prefName = "pref_file_activate_write", serializedName = "state")
    private boolean writeToFile;                    // Записывать в файл

    /**
     * Kept in preferences as a String, not an int; loadPrefItems parses it and falls back to 1.
     */
    @ResName("pref_item_file_change")
    @Config(defaultValue = "1", description = "Режим создания нового файла. Значения: 1 - Каждые сутки; 2 - Каждый раз при старте; 3 - Не создавать", fieldType = "int", prefName = "file_change_type", serializedName = "create_file")
    private int createNewFile;                      // Режим создания нового файла
                                                    // 1 - Каждые сутки; 2 - Каждый раз при старте; 3 - Не создавать

    @ResName("pref_item_file_format")
    @Config(defaultValue = "0", description = "Формат файла для записи трека. Значения: 0 - gpx; 1 - kml; 2 - расширенный kml; 3 - plt", fieldType = "int", prefName = "file_format", serializedName = "file_format")
    private int fileFormat;                         // Формат файла. 0 - gpx; 1 - kml; 2 - расширенный kml; 3 - plt.

    @ResName("pref_item_hour_format")
    @Config(defaultValue = "0", description = "Часовой пояс для выгрузки трека. Значения: 0 - UTC 0; 1 - локальное время", fieldType = "int", prefName = "timezone_format", serializedName = "file_timezone")
    private int timezone;                           // 0 - UTC 0; 1 - локальное время

    @ResName("pref_write_lbs")
    @Config(defaultValue = "false", description = "Запись данных LBS в файл трека", fieldType = "boolean", prefName = "pref_file_write_lbs", serializedName = "lbs_data")
    private boolean writeLbsData;                 //  Запись данных LBS

    @ResName(summary = "pref_file_offline_hint", value = "pref_file_offline")
    @Config(defaultValue = "false", description = "Запись данных в файл без отправки на сервер", fieldType = "boolean", prefName = "pref_file_offline", serializedName = "offline_mode")
    private boolean offlineMode;                    // Оффлайн режим (отключение связи)

    /**
     * When no folder is stored, loadPrefItems builds a default from the app_folder preference plus
     * a "tracks" subfolder.
     */
    @ResName("pref_track_folder_title")
    @Config(exported = false, description = "Папка для выгрузки треков",  fieldType = "string", prefName = "pref_track_folder", serializedName = "track_folder")
    private String trackFolder;

    @Expose private SharedPreferences preferences;
    @Expose private Context context;

    public TrackFile(Context context) {
        this(context, null);
    }

    public TrackFile(Context context, SharedPreferences preferences) {
        // A null preferences argument falls back to the app's default preferences file.
        this.preferences = (preferences == null) ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        loadPrefItems();
    }

    public void loadPrefItems(){
        writeToFile = preferences.getBoolean("pref_file_activate_write", false);
        writeLbsData =preferences.getBoolean("pref_file_write_lbs", false);
        offlineMode = preferences.getBoolean("pref_file_offline", false);
        // Reads key "track_folder". If it is absent, the default is app_folder + File.separator +
        // "tracks", so "/sdcard/rtt" gives "/sdcard/rtt/tracks". With no app_folder stored either,
        // it becomes "/tracks".
        trackFolder = preferences.getString("track_folder",preferences.getString("app_folder", "") + File.separator + "tracks");
        // The mode is stored as text and parsed. Empty or non-numeric text falls back to 1, so "2"
        // gives 2 and "abc" gives 1.
        String value = preferences.getString("file_change_type","");
        if (value.isEmpty()) {
            createNewFile = 1;
        } else {
            try {
                createNewFile = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                createNewFile = 1;
            }
        }

        // Same parse-with-fallback pattern for the format, with a default of 0.
        value = preferences.getString("file_format","");
        if (value.isEmpty()) {
            fileFormat = 0;
        } else {
            try {
                fileFormat = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                fileFormat = 0;
            }
        }

        // Same pattern for the time zone: the default is 0, and "1" gives 1.
        value = preferences.getString("timezone_format","");
        if (value.isEmpty()) {
            timezone = 0;
        } else {
            try {
                timezone = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                timezone = 0;
            }

        }
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    public void setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
        preferences.edit().putBoolean("pref_file_activate_write", writeToFile).apply();
    }

    public int getCreateNewFile() {
        return createNewFile;
    }

    /**
     * Written as a string so loadPrefItems can parse it back; no range check is made, so any int
     * is stored as given.
     */
    public void setCreateNewFile(int createNewFile) {
        this.createNewFile = createNewFile;
        preferences.edit().putString("file_change_type", String.valueOf(createNewFile)).apply();
    }

    public int getFileFormat() {
        return fileFormat;
    }

    /**
     * Stored as the string form of the int, for example 3 becomes "3", matching how loadPrefItems
     * reads it.
     */
    public void setFileFormat(int fileFormat) {
        this.fileFormat = fileFormat;
        preferences.edit().putString("file_format", String.valueOf(fileFormat)).apply();
    }

    public int getTimezone() {
        return timezone;
    }

    /**
     * Stored as text like the other numeric choices, so a later load returns the same int.
     */
    public void setTimezone(int timezone) {
        this.timezone = timezone;
        preferences.edit().putString("timezone_format", String.valueOf(timezone)).apply();
    }

    public boolean isWriteLbsData() {
        return writeLbsData;
    }

    public void setWriteLbsData(boolean writeLbsData) {
        this.writeLbsData = writeLbsData;
        preferences.edit().putBoolean("pref_file_write_lbs", writeLbsData).apply();
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
        preferences.edit().putBoolean("pref_file_offline", offlineMode).apply();
    }

    public String getTrackFolder() {
        return trackFolder;
    }

    /**
     * Writes under "track_folder", the key that loadPrefItems reads first.
     */
    public void setTrackFolder(String trackFolder) {
        this.trackFolder = trackFolder;
        preferences.edit().putString("track_folder", trackFolder).apply();
    }

    /**
     * Numeric fields are converted to strings here as well, keeping the stored type consistent
     * with the setters and the loader.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_file_activate_write", writeToFile);
        editor.putString("file_change_type", String.valueOf(createNewFile));
        editor.putString("file_format", String.valueOf(fileFormat));
        editor.putString("timezone_format", String.valueOf(timezone));
        editor.putBoolean("pref_file_write_lbs", writeLbsData);
        editor.putBoolean("pref_file_offline", offlineMode);
        editor.putString("track_folder", trackFolder);
        // One asynchronous apply commits all seven keys together.
        editor.apply();


    }




}

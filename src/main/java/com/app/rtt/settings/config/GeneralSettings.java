/*
 * Holds the general app settings: the settings password, the start-after-reboot mode, the
 * stop-button flag, the two app folder paths, and a nested authorization menu. All are kept in
 * memory and mirrored to SharedPreferences. The constructor loads every value at once. Each setter
 * updates its field and writes its own key, and saveParams writes the whole set again in one
 * batch. getSubClassParams exposes the authorization group as template descriptions or as export
 * values.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettings {
    /**
     * Shares this object's SharedPreferences and is loaded and saved together with it by
     * loadPrefItems and saveParams.
     */
    @Config(description = "Данные авторизации", fieldType = "menu", serializedName = "authorization")
    @ResName("pref_auth_info_title")
    private final AccountSettings accountSettings;
    @Config(description = "Пароль для настроек, поле в разделе settings_password", fieldType = "string", prefName = "pref_passwd",
            serializedName = "password")
    @ResName("pref_item_passwd")
    private String settingsPassword;
    /**
     * Kept in preferences as a string, so the setter and saveParams write String.valueOf and
     * loadPrefItems parses it back. Writing an int under this key would make getString throw
     * ClassCastException on the next load.
     */
    @Config(description = "Запуск сервиса после перезагрузки. Значения: 0 - Не стартовать; 1 - Стартовать, если был запущен; 2 - Стартовать всегда",
            fieldType = "int", prefName = "pref_autostart_new", serializedName = "start_after_reboot", defaultValue = "1")
    @ResName("pref_item_autostart")
    private int startAfterReboot;
    @Config(description = "Флаг отражения кнопки стоп в уведомлении сервиса", fieldType = "boolean", prefName = "stop_btn_notification",
            serializedName = "stop_btn_notification", defaultValue = "true")
    @ResName("pref_stop_notification_title")
    private boolean showStopButtonInNotification;
    @Config(description = "Папка приложения", fieldType = "String", prefName = "app_folder",
            serializedName = "app_folder", exported = false)
    @ResName("pref_app_folder_title")
    private String appFolder;
    /**
     * The same key that ExportViewModel reads to find the folder tree when loading a config file.
     */
    @Config(description = "Папка приложения для Android 11+", fieldType = "String", prefName = "app_folder_tree",
            serializedName = "app_folder_tree", exported = false)
    @ResName("pref_app_folder_title")
    private String appFolderTree;
    @Expose
    private SharedPreferences preferences;
    @Expose
    private Context context;

    public GeneralSettings(Context context) {
        this(context, null);
    }

    /**
     * A null preferences argument falls back to the default store. The resolved store, not the
     * argument, is handed to AccountSettings. loadPrefItems runs last because it needs both
     * preferences and accountSettings assigned.
     */
    public GeneralSettings(Context context, SharedPreferences preferences) {
        this.preferences = preferences == null ? PreferenceManager.getDefaultSharedPreferences(context) :
                preferences;
        this.context = context;
        this.accountSettings = new AccountSettings(context, this.preferences);
        loadPrefItems();
    }

    public void loadPrefItems() {
        accountSettings.loadPrefItems();
        settingsPassword = preferences.getString("pref_passwd", "");
        // For example, "" gives 1, "abc" fails to parse and gives 1, and "2" gives 2.
        String tempStartAfterReboot = preferences.getString("pref_autostart_new", "");
        if(!tempStartAfterReboot.isEmpty()) {
            try {
                startAfterReboot = Integer.parseInt(tempStartAfterReboot);
            } catch (NumberFormatException ex) {
                startAfterReboot = 1;
            }
        }else{
            startAfterReboot = 1;
        }
        showStopButtonInNotification = preferences.getBoolean("stop_btn_notification", true);
        appFolder = preferences.getString("app_folder", "");
        appFolderTree = preferences.getString("app_folder_tree", "");
    }

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    /**
     * The load default of "" means no password is set. A null passed to setSettingsPassword would
     * make this throw.
     */
    public boolean isSettingsPasswordInstalled() {
        return !settingsPassword.isEmpty();
    }

    public String getSettingsPassword() {
        return settingsPassword;
    }

    public void setSettingsPassword(String settingsPassword) {
        this.settingsPassword = settingsPassword;
        // apply() updates the in-memory store at once and writes to disk in the background. The
        // other setters do the same.
        preferences.edit().putString("pref_passwd", settingsPassword).apply();
    }

    public int getStartAfterReboot() {
        return startAfterReboot;
    }

    /**
     * Rejects values outside 0..2 before either the field or the preference changes.
     */
    public void setStartAfterReboot(int startAfterReboot) {
        if (startAfterReboot < 0 || startAfterReboot > 2)
            throw new IllegalArgumentException("Value of parameter must be 0..2");
        this.startAfterReboot = startAfterReboot;
        preferences.edit().putString("pref_autostart_new", String.valueOf(startAfterReboot)).apply();
    }

    public boolean isShowStopButtonInNotification() {
        return showStopButtonInNotification;
    }

    public void setShowStopButtonInNotification(boolean showStopButtonInNotification) {
        this.showStopButtonInNotification = showStopButtonInNotification;
        preferences.edit().putBoolean("stop_btn_notification", showStopButtonInNotification).apply();
    }

    public String getAppFolder() {
        return appFolder;
    }

    public void setAppFolder(String appFolder) {
        this.appFolder = appFolder;
        preferences.edit().putString("app_folder", appFolder).apply();
    }

    public String getAppFolderTree() {
        return appFolderTree;
    }

    public void setAppFolderTree(String appFolderTree) {
        this.appFolderTree = appFolderTree;
        preferences.edit().putString("app_folder_tree", appFolderTree).apply();
    }

    /**
     * Template mode always adds "authorization", with its menu params and field descriptions.
     * Value mode adds it only when getExportItems selects at least one of its fields. rttConfig is
     * dereferenced only in value mode.
     */
    public HashMap<String, ?> getSubClassParams(Context context, boolean isTemplateShow) throws JSONException {
        RttConfig rttConfig = App_Application.getInstance().getRttConfig();
        HashMap<String, Object> result = new HashMap<>();
        JSONObject accountSettingsMenu = new JSONObject();
        if(isTemplateShow) {
            accountSettingsMenu.put("params", RttConfig.getMenuParams(context, this, "accountSettings"));
            HashMap<String, JSONObject> accountSettings = RttConfig.getFieldsDesc(context, this.accountSettings);
            for (Map.Entry<String, JSONObject> entry : accountSettings.entrySet()) {
                accountSettingsMenu.put(entry.getKey(), entry.getValue());
            }
            result.put("authorization", accountSettingsMenu);
        }else{
            HashMap<String, ?> accountSettings = RttConfig.getFieldsValues(this.accountSettings, rttConfig.getExportItems(), "authorization");
            if(accountSettings.size() != 0) {
                for (Map.Entry<String, ?> entry : accountSettings.entrySet()) {
                    accountSettingsMenu.put(entry.getKey(), entry.getValue());
                }
                result.put("authorization", accountSettingsMenu);
            }
        }
        return result;
    }

    /**
     * Writes every field in one editor batch, then lets AccountSettings save its own keys through
     * the same preferences.
     */
    public void saveParams() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("pref_passwd", settingsPassword);
        edit.putString("pref_autostart_new", String.valueOf(startAfterReboot));
        edit.putString("app_folder_tree", appFolderTree);
        edit.putString("app_folder", appFolder);
        edit.putBoolean("stop_btn_notification", showStopButtonInNotification);
        edit.apply();
        accountSettings.saveParams();
    }
}

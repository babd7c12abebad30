/*
 * Holds fourteen on/off flags whose @Config descriptions name tracker and device events, and keeps
 * each one mirrored in a SharedPreferences store. The constructor chooses the store and then calls
 * loadPrefItems, which copies each stored value into its field. Each setter updates its field and
 * writes that single key straight away. saveParams writes all fourteen fields in one batch. Every
 * read and write goes through the shared preferences field, so the order that matters is: pick the
 * store first, then load.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

public class SendEvents {

    /**
     * The serializedName values are separate from the preference keys. For example, eventStart is
     * stored under "pref_event_start" but has the serialized name "event_start".
     */
    @ResName(value = "pref_event_start", summary = "pref_event_start_hint")
    @Config(description = "Запуск трекера", prefName = "pref_event_start", fieldType = "boolean", serializedName = "event_start")
    private boolean eventStart;

    @ResName(value = "pref_event_stop", summary = "pref_event_stop_hint")
    @Config(description = "Остановка трекера", prefName = "pref_event_stop", fieldType = "boolean", serializedName = "event_stop")
    private boolean eventStop;

    @ResName(value = "pref_event_change_mode", summary = "pref_event_change_mode_hint")
    @Config(description = "Изменение режима работы трекера", prefName = "pref_event_change_mode", fieldType = "boolean", serializedName = "event_change_mode")
    private boolean eventChangeMode;

    /**
     * The two charger flags use "poweron" and "poweroff" in their preference keys but "charge_on"
     * and "charge_off" in their serialized names. A lookup by one name will not match the other.
     */
    @ResName(value = "pref_event_poweron", summary = "pref_event_poweron_hint")
    @Config(description = "Подключено зарядное устройство", prefName = "pref_event_poweron", fieldType = "boolean", serializedName = "event_charge_on")
    private boolean eventPowerOn;

    @ResName(value = "pref_event_poweroff", summary = "pref_event_poweroff_hint")
    @Config(description = "Отключено зарядное устройство", prefName = "pref_event_poweroff", fieldType = "boolean", serializedName = "event_charge_off")
    private boolean eventPowerOff;

    @ResName(value = "pref_event_settings_change", summary = "pref_event_settings_change_hint")
    @Config(description = "Изменение настроек трекера", prefName = "pref_event_settings_change", fieldType = "boolean", serializedName = "event_settings_change")
    private boolean eventSettingsChange;

    @ResName(value = "pref_event_screenon", summary = "pref_event_screenon_hint")
    @Config(description = "Включен экран", prefName = "pref_event_screenon", fieldType = "boolean", serializedName = "event_screen_on")
    private boolean eventScreenOn;

    @ResName(value = "pref_event_screenoff", summary = "pref_event_screenoff_hint")
    @Config(description = "Выключен экран", prefName = "pref_event_screenoff", fieldType = "boolean", serializedName = "event_screen_off")
    private boolean eventScreenOff;

    @ResName(value = "pref_event_interneton", summary = "pref_event_interneton_hint")
    @Config(description = "Включен интернет", prefName = "pref_event_interneton", fieldType = "boolean", serializedName = "event_internet_on")
    private boolean eventInternetOn;

    @ResName(value = "pref_event_internetoff", summary = "pref_event_internetoff_hint")
    @Config(description = "Выключен интернет", prefName = "pref_event_internetoff", fieldType = "boolean", serializedName = "event_internet_off")
    private boolean eventInternetOff;

    @ResName(value = "pref_event_gpsoff", summary = "pref_event_gpsoff_hint")
    @Config(description = "Отключен GPS модуль", prefName = "pref_event_gpsoff", fieldType = "boolean", serializedName = "event_gps_off")
    private boolean eventGpsOff;

    @ResName(value = "pref_event_gpson", summary = "pref_event_gpson_hint")
    @Config(description = "Включен GPS модуль", prefName = "pref_event_gpson", fieldType = "boolean", serializedName = "event_gps_on")
    private boolean eventGpsOn;

    @ResName(value = "pref_event_gpslost", summary = "pref_event_gpslost_hint")
    @Config(description = "Потерян сигнал GPS", prefName = "pref_event_gpslost", fieldType = "boolean", serializedName = "event_gps_lost")
    private boolean eventGpsLost;

    /**
     * This flag is stored under "pref_event_gpsfind", but its serializedName is
     * "event_gps_accuire". Anything matching on the serialized name has to use that exact
     * spelling.
     */
    @ResName(value = "pref_event_gpsfind", summary = "pref_event_gpsfind_hint")
    @Config(description = "Найден сигнал GPS", prefName = "pref_event_gpsfind", fieldType = "boolean", serializedName = "event_gps_accuire")
    private boolean eventGpsFind;

    /**
     * The constructor makes sure this is never null, so the methods below dereference it without
     * checking.
     */
    @Expose
    private SharedPreferences preferences;

    /**
     * Only the constructor reads this field, and only to fetch the default preferences when no
     * store is passed in.
     */
    @Expose
    private Context context;

    public SendEvents(Context context, SharedPreferences preferences) {
        this.context = context;
        // A null argument falls back to the application's default SharedPreferences. This must run
        // before loadPrefItems, which reads from this field straight away.
        this.preferences = preferences == null ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        // Loading here means the getters return the stored values as soon as the constructor
        // finishes, without any extra call.
        loadPrefItems();
    }

    /**
     * Same as passing null preferences, so the flags are read from and written to the default
     * store.
     */
    public SendEvents(Context context) {
        this(context, null);
    }

    /**
     * Fills every field from the store, using a default for any key that is not present yet.
     * Calling it again re-reads the store, which picks up changes written through another instance
     * that shares the same preferences.
     */
    public void loadPrefItems() {
        // Start, stop and mode-change default to true; all the other flags default to false. For
        // example, on an empty store eventStart comes back true and eventPowerOn comes back false.
        eventStart = preferences.getBoolean("pref_event_start", true);
        eventStop = preferences.getBoolean("pref_event_stop", true);
        eventChangeMode = preferences.getBoolean("pref_event_change_mode", true);
        eventPowerOn = preferences.getBoolean("pref_event_poweron", false);
        eventPowerOff = preferences.getBoolean("pref_event_poweroff", false);
        eventSettingsChange = preferences.getBoolean("pref_event_settings_change", false);
        eventScreenOn = preferences.getBoolean("pref_event_screenon", false);
        eventScreenOff = preferences.getBoolean("pref_event_screenoff", false);
        eventInternetOn = preferences.getBoolean("pref_event_interneton", false);
        eventInternetOff = preferences.getBoolean("pref_event_internetoff", false);
        eventGpsOff = preferences.getBoolean("pref_event_gpsoff", false);
        eventGpsOn = preferences.getBoolean("pref_event_gpson", false);
        eventGpsLost = preferences.getBoolean("pref_event_gpslost", false);
        eventGpsFind = preferences.getBoolean("pref_event_gpsfind", false);
    }

    public boolean isEventStart() {
        return eventStart;
    }

    /**
     * Each setter follows the same pattern. It updates the field first, then opens its own editor
     * and calls apply(). apply() updates the in-memory preferences at once and writes to disk in
     * the background, so a later getBoolean on the same store already sees the new value. Setting
     * several flags this way makes one separate edit per flag.
     */
    public void setEventStart(boolean eventStart) {
        this.eventStart = eventStart;
        preferences.edit().putBoolean("pref_event_start", eventStart).apply();
    }

    public boolean isEventStop() {
        return eventStop;
    }

    public void setEventStop(boolean eventStop) {
        this.eventStop = eventStop;
        preferences.edit().putBoolean("pref_event_stop", eventStop).apply();
    }

    public boolean isEventChangeMode() {
        return eventChangeMode;
    }

    public void setEventChangeMode(boolean eventChangeMode) {
        this.eventChangeMode = eventChangeMode;
        preferences.edit().putBoolean("pref_event_change_mode", eventChangeMode).apply();
    }

    public boolean isEventPowerOn() {
        return eventPowerOn;
    }

    /**
     * As with the other setters, the value takes effect at once even if the disk write has not
     * finished. No error is reported, because apply() returns nothing.
     */
    public void setEventPowerOn(boolean eventPowerOn) {
        this.eventPowerOn = eventPowerOn;
        preferences.edit().putBoolean("pref_event_poweron", eventPowerOn).apply();
    }

    public boolean isEventPowerOff() {
        return eventPowerOff;
    }

    public void setEventPowerOff(boolean eventPowerOff) {
        this.eventPowerOff = eventPowerOff;
        preferences.edit().putBoolean("pref_event_poweroff", eventPowerOff).apply();
    }

    public boolean isEventSettingsChange() {
        return eventSettingsChange;
    }

    public void setEventSettingsChange(boolean eventSettingsChange) {
        this.eventSettingsChange = eventSettingsChange;
        preferences.edit().putBoolean("pref_event_settings_change", eventSettingsChange).apply();
    }

    public boolean isEventScreenOn() {
        return eventScreenOn;
    }

    public void setEventScreenOn(boolean eventScreenOn) {
        this.eventScreenOn = eventScreenOn;
        preferences.edit().putBoolean("pref_event_screenon", eventScreenOn).apply();
    }

    public boolean isEventScreenOff() {
        return eventScreenOff;
    }

    public void setEventScreenOff(boolean eventScreenOff) {
        this.eventScreenOff = eventScreenOff;
        preferences.edit().putBoolean("pref_event_screenoff", eventScreenOff).apply();
    }

    public boolean isEventInternetOn() {
        return eventInternetOn;
    }

    public void setEventInternetOn(boolean eventInternetOn) {
        this.eventInternetOn = eventInternetOn;
        preferences.edit().putBoolean("pref_event_interneton", eventInternetOn).apply();
    }

    public boolean isEventInternetOff() {
        return eventInternetOff;
    }

    public void setEventInternetOff(boolean eventInternetOff) {
        // Saved under the "internetoff" key, which differs from the serialized name
        // "event_internet_off".
        this.eventInternetOff = eventInternetOff;
        preferences.edit().putBoolean("pref_event_internetoff", eventInternetOff).apply();
    }

    public boolean isEventGpsOff() {
        return eventGpsOff;
    }

    public void setEventGpsOff(boolean eventGpsOff) {
        this.eventGpsOff = eventGpsOff;
        preferences.edit().putBoolean("pref_event_gpsoff", eventGpsOff).apply();
    }

    public boolean isEventGpsOn() {
        return eventGpsOn;
    }

    public void setEventGpsOn(boolean eventGpsOn) {
        this.eventGpsOn = eventGpsOn;
        preferences.edit().putBoolean("pref_event_gpson", eventGpsOn).apply();
    }

    public boolean isEventGpsLost() {
        return eventGpsLost;
    }

    public void setEventGpsLost(boolean eventGpsLost) {
        this.eventGpsLost = eventGpsLost;
        preferences.edit().putBoolean("pref_event_gpslost", eventGpsLost).apply();
    }

    public boolean isEventGpsFind() {
        return eventGpsFind;
    }

    /**
     * The last setter uses the same immediate-write pattern, so after any setter runs the field
     * and the store already agree without calling saveParams.
     */
    public void setEventGpsFind(boolean eventGpsFind) {
        this.eventGpsFind = eventGpsFind;
        preferences.edit().putBoolean("pref_event_gpsfind", eventGpsFind).apply();
    }

    /**
     * Writes all fourteen current field values through one editor, so they are applied together as
     * a single edit instead of fourteen. On a fresh store this turns the defaults into explicit
     * entries: after loadPrefItems and saveParams, "pref_event_start" is stored as true rather
     * than being absent.
     */
    public void saveParams() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_event_start", eventStart);
        editor.putBoolean("pref_event_stop", eventStop);
        editor.putBoolean("pref_event_change_mode", eventChangeMode);
        editor.putBoolean("pref_event_poweron", eventPowerOn);
        editor.putBoolean("pref_event_poweroff", eventPowerOff);
        editor.putBoolean("pref_event_settings_change", eventSettingsChange);
        editor.putBoolean("pref_event_screenon", eventScreenOn);
        editor.putBoolean("pref_event_screenoff", eventScreenOff);
        editor.putBoolean("pref_event_interneton", eventInternetOn);
        editor.putBoolean("pref_event_internetoff", eventInternetOff);
        editor.putBoolean("pref_event_gpsoff", eventGpsOff);
        editor.putBoolean("pref_event_gpson", eventGpsOn);
        editor.putBoolean("pref_event_gpslost", eventGpsLost);
        editor.putBoolean("pref_event_gpsfind", eventGpsFind);
        // apply() queues the write and returns right away without a success flag. Use commit()
        // instead if a caller needs to block until the write completes or needs to know whether it
        // succeeded.
        editor.apply();
    }

}

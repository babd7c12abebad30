/*
 * Holds the screen wake-up settings (wake flag, brightness, screen-on time and mode) in fields
 * that mirror a SharedPreferences store. The constructor picks the store and calls loadPrefItems,
 * so the getters return stored values or defaults right away. Each setter updates its field and
 * writes only its own key. saveParams writes all four keys in one batch. Wake flag and brightness
 * are stored as native boolean and float, while screen-on time and mode are stored as strings and
 * parsed back on load.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

public class A6Settings {
    /**
     * Backing store for every load and write in this class; it is fixed once in the constructor.
     */
    @Expose
    private SharedPreferences preferences;
    @Config(defaultValue = "false",
            description = "Выводить из режима сна", fieldType = "boolean", prefName = "pref_wakeup_device",
            serializedName = "wakeup")
    @ResName(value = "pref_wakeup_device_title", summary = "pref_wakeup_device_hint")
    private boolean wakeup;
    @Config(defaultValue = "0.1",
            description = "Яркость экрана", fieldType = "float", prefName = "pref_brightness",
            serializedName = "brightness")
    @ResName(value = "pref_brightness_title")
    private float brightness;
    @Config(defaultValue = "0.5",
            description = "Период включения экрана", fieldType = "float", prefName = "pref_time_screenon",
            serializedName = "screen_on_time")
    @ResName(value = "pref_time_screenon_title")
    private float timeScreenon;
    @Config(defaultValue = "1",
            description = "В каких режимах использовать: 0 - постоянный; 1 - экономичный; 2 - во всех",
            fieldType = "int", prefName = "pref_wakeup_mode", serializedName = "modes")
    @ResName(value = "pref_wakeup_mode_title")
    private int wakeupMode;

    @Expose
    private Context context;

    public A6Settings(Context context) {
        this(context, null);
    }

    /**
     * A null preferences argument falls back to the app's default shared preferences, so both
     * constructors work against a real store.
     */
    public A6Settings(Context context, SharedPreferences preferences) {
        this.preferences = preferences == null ?
                PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        // Loading here means the fields never keep Java defaults after construction, for example
        // wakeupMode is 1 rather than 0 when nothing is stored.
        loadPrefItems();
    }

    /**
     * Each call overwrites every field with the stored value or its default, so it can be called
     * again to pick up values written elsewhere.
     */
    public void loadPrefItems() {

        wakeup = preferences.getBoolean("pref_wakeup_device", false);
        brightness = preferences.getFloat("pref_brightness", 0.1f);

        // This value is read as a string, unlike brightness, because the setters and saveParams
        // write it with String.valueOf.
        String str = preferences.getString("pref_time_screenon", "0.5");
        // An empty or unparsable string falls back to 0.5: "1.5" gives 1.5f, while "" or "abc"
        // gives 0.5f.
        if (!str.isEmpty()) {
            try {
                timeScreenon = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                timeScreenon = 0.5f;
            }
        } else {
            timeScreenon = 0.5f;
        }

        str = preferences.getString("pref_wakeup_mode", "1");
        // This uses the same fallback scheme as above: "2" gives 2, while "" or "x" gives the
        // default 1.
        if (!str.isEmpty()) {
            try {
                wakeupMode = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                wakeupMode = 1;
            }
        } else {
            wakeupMode = 1;
        }
    }

    public boolean isWakeup() {
        return wakeup;
    }

    /**
     * apply() updates the in-memory store at once and writes to disk asynchronously, so a
     * loadPrefItems call right after sees the new value.
     */
    public void setWakeup(boolean wakeup) {
        this.wakeup = wakeup;
        preferences.edit().putBoolean("pref_wakeup_device", wakeup).apply();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        preferences.edit().putFloat("pref_brightness", brightness).apply();
    }

    public float getTimeScreenon() {
        return timeScreenon;
    }

    public void setTimeScreenon(float timeScreenon) {
        this.timeScreenon = timeScreenon;
        // The float is written as text so that loadPrefItems can parse it back, for example 0.5f
        // is stored as "0.5".
        preferences.edit().putString("pref_time_screenon", String.valueOf(timeScreenon)).apply();
    }

    public int getWakeupMode() {
        return wakeupMode;
    }

    public void setWakeupMode(int wakeupMode) {
        this.wakeupMode = wakeupMode;
        preferences.edit().putString("pref_wakeup_mode", String.valueOf(wakeupMode)).apply();
    }

    /**
     * One editor and one apply() write all four keys together, using the same key names and types
     * that loadPrefItems reads.
     */
    public void saveParams() {
        final SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("pref_wakeup_device", wakeup);
        ed.putFloat("pref_brightness", brightness);
        ed.putString("pref_time_screenon", String.valueOf(timeScreenon));
        ed.putString("pref_wakeup_mode", String.valueOf(wakeupMode));
        ed.apply();
    }
}

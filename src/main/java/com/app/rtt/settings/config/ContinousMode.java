/*
 * Holds the continuous-mode settings: collection mode, collection interval in seconds, provider
 * type, and a split collection/sending flag with its own interval. These are mirrored with
 * SharedPreferences in the same way as the other settings classes, as strings parsed with
 * fallbacks in loadPrefItems. The list of adaptive modes lives in the database obtained from
 * App_Application and is read and written through AdaptiveDao. The constructor loads the
 * preferences synchronously but starts the list load on a background thread, so getAdaptiveModes
 * can return an empty list until that thread fills it. Both list threads lock on the list object,
 * and their callbacks are posted to the main thread.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.rtt.settings.adaptive.AdaptiveDao;
import com.app.rtt.settings.adaptive.AdaptiveDatabase;
import com.app.rtt.settings.adaptive.AdaptiveMode;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Управление постоянным режимом
 */
public class ContinousMode {
    @Expose
    private SharedPreferences preferences;
    @Expose
    private Context context;
    /**
     * Режим сборa координат
     * 0 - Адаптивный
     * 1 - По времени
     */
    @Config(fieldType = "int", defaultValue = "1",
            description = "Режим сбора координат: 0 - Адаптивный трек; 1 - По времени",
            prefName = "pref_sbor_type", serializedName = "sbor_type_mode")
    @ResName("pref_sbor_type_title")
    private int sborType;

    /**
     * Время тайм-аута сбора координат
     */
    @Config(fieldType = "int", defaultValue = "10",
            description = "Время сбора координат при выставленном режиме сбора 1 - по времени. Значение хранится в секундах",
            prefName = "send_interval_custom", serializedName = "sbor_time")
    @ResName("pref_item_update_time")
    private int sendIntervalTime;

    /**
     * Тип поставщика данных (провайдер)
     * 0 - GPS
     * 1 - GPS + LBS
     */
    @Config(fieldType = "int", defaultValue = "1",
            description = "Источники сбора координат (провайдеры). 0 - GPS; 1- GPS + LBS",
            prefName = "custom_sbor_type", serializedName = "sbor_type")
    @ResName("pref_item_sbor_type")
    private int providerType;

    /**
     * Тип отправки
     * true - раздельный сбор и отправка данных
     * false - совместный сбор и отправка данных
     */
    @Config(fieldType = "boolean", defaultValue = "false",
            description = "Разделение сбора данных и их отправка.",
            prefName = "custom_send_all", serializedName = "sbor_and_send")
    @ResName(value = "pref_item_custom_send", summary = "pref_custom_send_hint")
    private boolean splitSending;
    /**
     * Интервал отправки
     */
    @Config(fieldType = "int", defaultValue = "10",
            description = "Время между отправками координат при разделении сбора данных и их отправке.",
            prefName = "custom_send_time_all", serializedName = "sbor_and_send_time")
    @ResName("pref_item_send_time")
    private int splitTimeInterval;

    /**
     * Список адаптивных режимов
     */
    @Config(fieldType = "ArrayList",
            description = "Список предустановленных адаптивных режимов. " +
                    "Используется при выставленном режиме сбора 0 - адаптивный трек.",
            serializedName = "adaptive_track")
    @ResName(value = "pref_adaptive_modes_title", summary = "pref_adaptive_modes_summary")
    private final ArrayList<AdaptiveMode> adaptiveModes;

    /**
     * Preferences are resolved first because loadPrefItems reads them. The list is created before
     * loadAdaptiveModes, whose worker thread locks and fills this same object. No callback is
     * passed, so nothing is notified when that first load ends.
     */
    public ContinousMode(Context context, SharedPreferences preferences) {
        this.preferences = preferences != null ?
                preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        adaptiveModes = new ArrayList<>();
        loadPrefItems();
        loadAdaptiveModes(null);
    }

    /**
     * Fallbacks for a missing, empty or non-numeric value: sborType 1, sendIntervalTime 10,
     * providerType 1 and splitTimeInterval 10. For example, send_interval_custom holding "" gives
     * 10 and "30" gives 30. splitSending is stored as a real boolean with a default of false.
     */
    public void loadPrefItems() {
        String p = preferences.getString("pref_sbor_type", "");
        if (!p.isEmpty()) {
            try {
                sborType = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                sborType = 1;
            }
        } else {
            sborType = 1;
        }
        p = preferences.getString("send_interval_custom", "");
        if (!p.isEmpty()) {
            try {
                sendIntervalTime = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                sendIntervalTime = 10;
            }
        } else {
            sendIntervalTime = 10;
        }
        p = preferences.getString("custom_sbor_type", "");
        if (!p.isEmpty()) {
            try {
                providerType = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                providerType = 1;
            }
        } else {
            providerType = 1;
        }
        splitSending = preferences.getBoolean("custom_send_all", false);
        p = preferences.getString("custom_send_time_all", "");
        if (!p.isEmpty()) {
            try {
                splitTimeInterval = Integer.parseInt(p);
            } catch (NumberFormatException e) {
                splitTimeInterval = 10;
            }
        } else {
            splitTimeInterval = 10;
        }
    }

    public ContinousMode(Context context) {
        this(context, null);
    }

    public int getSborType() {
        return sborType;
    }

    /**
     * Only 0 (adaptive) or 1 (by time) reaches the store; any other value throws
     * IllegalArgumentException.
     */
    public void setSborType(int type) {
        this.sborType = type;
        if (type != 0 && type != 1)
            throw new IllegalArgumentException("Value of parameter must be 0 or 1");
        preferences.edit().putString("pref_sbor_type", String.valueOf(type)).apply();
    }

    public int getSendIntervalTime() {
        return sendIntervalTime;
    }

    /**
     * Only a positive number of seconds reaches the store; 0 or a negative value throws.
     */
    public void setSendIntervalTime(int timeInSeconds) {
        this.sendIntervalTime = timeInSeconds;
        if (timeInSeconds <= 0)
            throw new IllegalArgumentException("Value of parameter must be more than 0");
        preferences.edit().putString("send_interval_custom", String.valueOf(timeInSeconds)).apply();
    }

    public int getProviderType() {
        return providerType;
    }

    /**
     * Only 0 (GPS) or 1 (GPS plus LBS) reaches the store; any other value throws.
     */
    public void setProviderType(int providerType) {
        this.providerType = providerType;
        if (providerType != 0 && providerType != 1)
            throw new IllegalArgumentException("Value of parameter must be 0 or 1");
        preferences.edit().putString("custom_sbor_type", String.valueOf(providerType)).apply();
    }

    public boolean isSplitSending() {
        return splitSending;
    }

    public void setSplitSending(boolean splitSending) {
        this.splitSending = splitSending;
        preferences.edit().putBoolean("custom_send_all", splitSending).apply();
    }

    public int getSplitTimeInterval() {
        return splitTimeInterval;
    }

    public void setSplitTimeInterval(int splitTimeInterval) {
        this.splitTimeInterval = splitTimeInterval;
        preferences.edit().putString("custom_send_time_all", String.valueOf(splitTimeInterval)).apply();
    }

    /**
     * This returns the live list, which the load and write threads clear, refill and read while
     * holding its lock; callers that read or edit it synchronize on it too.
     */
    public ArrayList<AdaptiveMode> getAdaptiveModes() {
        return adaptiveModes;
    }

    /**
     * If getAdaptiveDatabase returns null, no thread starts and the callback is never called.
     * Otherwise, a new thread reads all rows and swaps them into the list under its lock. When
     * getAll returns null, the list is left as it was but the callback is still posted.
     */
    public void loadAdaptiveModes(OnAdaptiveModesLoaded adaptiveModesLoaded) {
        AdaptiveDatabase db = App_Application.instance.getAdaptiveDatabase();
        final AdaptiveDao dao = db != null ? db.adaptiveDao() : null;
        //чтение из базы данных в отдельном потоке
        if (dao != null) {
            new Thread(() -> {
                // The database read runs on the worker thread, outside the lock, so readers of the
                // list are blocked only during the clear and refill.
                List<AdaptiveMode> loadedAdaptiveModes = dao.getAll();
                if (loadedAdaptiveModes != null) {
                    synchronized (adaptiveModes) {
                        adaptiveModes.clear();
                        adaptiveModes.addAll(loadedAdaptiveModes);
                    }
                }
                if (adaptiveModesLoaded != null) {
                    // Posting through a main-looper Handler runs onLoaded on the main thread
                    // rather than the worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> adaptiveModesLoaded.onLoaded());
                }
            }).start();
        }
    }

    /**
     * On a new thread, under the list lock, this deletes every stored row and inserts the modes
     * one by one in list order. Other code that edits the list while holding the same lock cannot
     * change it in the middle of the write. The callback is posted to the main thread whether or
     * not anything was written.
     */
    public void writeAdaptiveModes(OnAdaptiveModesLoaded adaptiveModesLoaded) {
        new Thread(() -> {
            AdaptiveDatabase db = App_Application.instance.getAdaptiveDatabase();
            final AdaptiveDao dao = db != null ? db.adaptiveDao() : null;
            synchronized (adaptiveModes) {
                // An empty list or a missing database skips the database entirely, so clearing the
                // list to zero entries leaves the stored rows untouched.
                if (dao != null && adaptiveModes.size() != 0) {
                    dao.deleteAll();
                    for (AdaptiveMode adaptiveMode : adaptiveModes) {
                        dao.insert(adaptiveMode);
                    }
                }
            }
            if (adaptiveModesLoaded != null) {
                new Handler(Looper.getMainLooper()).post(() -> adaptiveModesLoaded.onLoaded());
            }
        }).start();
    }

    /**
     * Сохранить все параметры методом apply()
     */
    public void saveParams() {
        // Only the five preference-backed values are saved here; the adaptive list is persisted
        // separately through writeAdaptiveModes.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_sbor_type", String.valueOf(sborType));
        editor.putString("send_interval_custom", String.valueOf(sendIntervalTime));
        editor.putString("custom_sbor_type", String.valueOf(providerType));
        editor.putBoolean("custom_send_all", splitSending);
        editor.putString("custom_send_time_all", String.valueOf(splitTimeInterval));
        editor.apply();
    }

    /**
     * Called on the main thread once a list load or write has finished or been skipped;
     * loadAdaptiveModes skips it when no database is available.
     */
    public interface OnAdaptiveModesLoaded {
        void onLoaded();
    }
}

/*
 * Holds the screen list together with two settings kept in preferences: the widget state string
 * and the notification indicator flag. The constructor reads both preferences and fills items from
 * Commons.getScreens. If fewer than seven screens come back and none is the monitoring screen, one
 * is inserted and the stored screens are replaced on a background thread. The setters write their
 * preference at once, and saveParams writes both preferences and then the screen list.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Screens
{

    /**
     * Final and refilled in place by loadPrefItems, so references from getItems stay valid across
     * reloads.
     */
    @Config(description = "Список экранов",
            fieldType = "arraylist",
            serializedName = "screens_array",
            minLength = 7)
    @ResName("pref_screens_title")
    private final ArrayList<Screen> items;

    @Expose
    private SharedPreferences preferences;

    @Expose
    private Context context;


    /**
     * One character per widget, with 111 as the default when the preference is absent.
     */
    @Config(defaultValue = "111",
            description = "Виджеты приложения: XXX - [0] - Управление трекером; [1] - Кнопка СОС; [2] - Текстовое сообщение. Значения: 1 - Установлен; 0 - Выключен",
            fieldType = "string",
            prefName = "widgets_states",
            serializedName = "widgets")
    @ResName("pref_widgets_title")
    private String widgets;


    @Config(defaultValue = "false",
            description = "Индикатор в строке уведомлений",
            fieldType = "boolean",
            prefName = "pref_notification",
            serializedName = "indicator")
    @ResName("pref_notification_title")
    private boolean notification;

    public Screens(Context context)
    {
        this(context, null);
    }

    public Screens(Context context, SharedPreferences preferences)
    {
        this.preferences = preferences == null ? PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        items = new ArrayList<>();
        loadPrefItems();
    }

    public void loadPrefItems()
    {
        // These keys and defaults match the prefName and defaultValue of the fields above.
        widgets = preferences.getString("widgets_states", "111");
        notification = preferences.getBoolean("pref_notification", false);

        items.clear();
        items.addAll(Commons.getScreens());
        //Проверяем что все экраны загружены, при необходимости добавляем монитор
        if (items.size() < 7)
        {
            boolean monitor_contains = false;
            for (Screen item : items)
            {
                if (item.getScreenClass().equalsIgnoreCase(Screen.FRAGMENT_MONITOR))
                    monitor_contains = true;
            }

            if (!monitor_contains)
            {
                Screen monitoringScreen = new Screen(context.getString(R.string.screen_monitor), 0, 0, Screen.FRAGMENT_MONITOR);
                // Inserting at index 3 needs at least three screens already in the list; with
                // fewer, ArrayList throws IndexOutOfBoundsException. The new screen starts
                // disabled and not first.
                items.add(3, monitoringScreen);
                final ArrayList<Screen> screens = new ArrayList<>(items);
                Thread thread = new Thread(() ->
                {
                    // The stored screens are deleted and written again on a background thread
                    // from a copy of items taken before it starts, so their order follows the
                    // list and a later reload of items cannot change what is written.
                    Commons.deleteAllScreens();
                    Commons.insertScreens(screens);

                });
                thread.start();
            }
        }
    }

    public ArrayList<Screen> getItems()
    {
        return items;
    }

    public String getWidgets()
    {
        return widgets;
    }

    /**
     * The field and the preference change together; apply writes the preference asynchronously.
     */
    public void setWidgets(String widgets)
    {
        this.widgets = widgets;
        preferences.edit().putString("widgets_states", widgets).apply();
    }

    /**
     * Passes the live list to Commons.updateScreens on the calling thread.
     */
    public void writeItems()
    {
        Commons.updateScreens(items);
    }

    public boolean isNotification()
    {
        return notification;
    }

    public void setNotification(boolean notification)
    {
        this.notification = notification;
        preferences.edit().putBoolean("pref_notification", notification).apply();
    }


    /**
     * Writes both preferences in one editor, then updates the stored screens.
     */
    public void saveParams()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_notification", notification);
        editor.putString("widgets_states", widgets);
        editor.apply();
        writeItems();
    }

}

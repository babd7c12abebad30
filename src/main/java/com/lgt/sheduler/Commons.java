package com.lgt.sheduler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Receiver_Scheduler;
import com.app.rtt.settings.config.Schedule;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The schedule alarms: each active time of an active schedule fires Receiver_Scheduler at its next day and time. */
public final class Commons {
    private static final String Tag = "RTT_Sheduler";
    /** Ids (times._id) of the alarms armed last, so that removed times can be cancelled too. */
    private static final String PREF_ALARMS = "sheduler_alarm_ids";

    private Commons() {
    }

    /**
     * Cancels every schedule alarm and arms the next start of each active time; the alarm_id of a
     * time is its times._id. The companion app (phone side of the watch app) arms none.
     */
    public static void RestartAllAlarms(Context context, boolean companion) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Cancel by the ids stored last time, so times deleted since then are cancelled too.
        // PendingIntent matching ignores extras, so a bare intent to the same receiver is enough.
        for (String id : prefs.getStringSet(PREF_ALARMS, new HashSet<>())) {
            CustomTools.cancel_alarm(context, Integer.parseInt(id), new Intent(context, Receiver_Scheduler.class));
        }
        Set<String> armed = new HashSet<>();
        // For the companion the armed set stays empty, and saving it clears the stored ids.
        if (!companion) {
            long now = System.currentTimeMillis();
            for (Schedule.ScheduleItem item : loadItems()) {
                if (item.getStatus() != 0) continue;
                for (Schedule.Time time : item.getTimes()) {
                    // Only active times of active schedules (status 0) are armed. A result of 0
                    // means the time has no next start.
                    long at = time.getStatus() == 0 ? getNextStart(item.getDays(), time.getTime(), now) : 0;
                    if (at == 0) continue;
                    Intent intent = new Intent(context, Receiver_Scheduler.class)
                            .putExtra("app_package", context.getPackageName())
                            .putExtra("action_code", time.getEvent())
                            .putExtra("alarm_id", time.getId());
                    // The request code is the time id, so each time owns one PendingIntent.
                    // FLAG_UPDATE_CURRENT replaces the extras when it is re-armed.
                    CustomTools.set_alarm(context, at, PendingIntent.getBroadcast(context, time.getId(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    armed.add(String.valueOf(time.getId()));
                    Logger.v(Tag, "Alarm " + time.getId() + " action " + time.getEvent() + " at " + android.text.format.DateFormat.format("dd-MM-yyyy HH:mm", at), false);
                }
            }
        }
        // Saved even when empty, so the next call cancels exactly what was armed here.
        prefs.edit().putStringSet(PREF_ALARMS, armed).apply();
        Logger.i(Tag, "Schedule alarms armed: " + armed.size(), true);
    }

    /** All schedules with their times, read now from the shedulers and times tables. */
    public static ArrayList<Schedule.ScheduleItem> loadItems() {
        ArrayList<Schedule.ScheduleItem> items = new ArrayList<>();
        SparseArray<Schedule.ScheduleItem> byId = new SparseArray<>();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            try (Cursor c = db.rawQuery("SELECT _id, sc_name, sc_days, sc_state, sc_empty FROM shedulers ORDER BY _id", null)) {
                while (c.moveToNext()) {
                    Schedule.ScheduleItem item = new Schedule.ScheduleItem(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4));
                    items.add(item);
                    byId.put(item.getId(), item);
                }
            }
            // Ordered by tm_time, so each schedule's list is in time order. Rows whose tm_sc_id
            // matches no schedule are dropped.
            try (Cursor c = db.rawQuery("SELECT _id, tm_sc_id, tm_time, tm_action, tm_state, tm_empty FROM times ORDER BY tm_time", null)) {
                while (c.moveToNext()) {
                    Schedule.ScheduleItem item = byId.get(c.getInt(1));
                    if (item != null)
                        item.getTimes().add(new Schedule.Time(c.getInt(0), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5)));
                }
            }
        } finally {
            // Pairs with openDatabase, even when a query throws.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return items;
    }

    /**
     * The first moment after now at time "HH:mm" on a day marked '1' in days (7 chars, Monday
     * first); 0 when no day is marked or the time does not parse.
     */
    public static long getNextStart(String days, String time, long now) {
        // Null days or time, or days not exactly 7 characters long, give 0, so the caller arms
        // nothing for that time.
        if (days == null || days.length() != 7 || time == null) return 0;
        String[] hm = time.split(":");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        try {
            // A missing ":" part throws ArrayIndexOutOfBounds and returns 0. Calendar is lenient
            // by default, so an hour such as 25 rolls into the next day instead of failing.
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
            c.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return 0;
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Eight candidate days (0..7). If only today is marked and today's time has passed, the
        // same weekday next week is still reached.
        for (int i = 0; i <= 7; i++) {
            // DAY_OF_WEEK runs Sunday=1..Saturday=7, so this maps to Monday first: Monday
            // (2+5)%7=0, Sunday (1+5)%7=6.
            int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // The check is strictly after now, so a time equal to now goes to the next marked day.
            if (days.charAt(day) == '1' && c.getTimeInMillis() > now) return c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }
}

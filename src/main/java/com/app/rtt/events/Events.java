package com.app.rtt.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.settings.config.SendEvents;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tracker events (start, stop, charger, screen, internet, GPS, SOS, mode change) kept in
 * events_table until the next packet to the main server; one listener slot, like CustomParams.
 */
public class Events {

    private static final String Tag = "RTT_Events";

    private static Events mInstance;

    private onEventsListener mListener;

    public static Events getInstance() {
        if (mInstance == null) {
            mInstance = new Events();
        }
        return mInstance;
    }

    public interface onEventsListener {
        void eventNotification(int event_id);
    }

    public void setListener(onEventsListener listener) {
        // There is one slot: a new listener replaces the previous one, and null clears it.
        mListener = listener;
    }

    private void sendEventNotification(int eventCode) {
        if (mListener != null) {
            // The listener runs on the thread that made the event.
            mListener.eventNotification(eventCode);
        }
    }

    /**
     * Records the event when its SendEvents switch is on (SOS and unknown codes have none), then:
     * startType 4 (full-time tracker) asks the listener for a fix, 2 (eco mode) starts a one-time
     * request; any other value (6 = store only) leaves the event for the next packet.
     */
    public static void makeEvent(Context context, int startType, int eventCode, String param) {
        if (!isEnabled(new SendEvents(context), eventCode)) {
            Logger.i(Tag, "Event " + eventCode + " is off", true);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("event_code", eventCode);
        // A null param is stored as "0", so getEventsString can always call replace on the param
        // column.
        values.put("event_param", param != null ? param : "0");
        values.put("event_datetime", formatDate(new Date()));
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // closeDatabase is paired with openDatabase even when the insert throws.
        try {
            db.insert("events_table", null, values);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        Logger.i(Tag, "Event " + eventCode + " saved, start type " + startType, true);

        if (startType == 4) {
            getInstance().sendEventNotification(eventCode);
        } else if (startType == 2) {
            StartSettings settings = new StartSettings(context, Tag);
            settings.setEventParam("0");
            settings.setOneTimeRequest(true);
            // 106 is the SOS code. It goes out on result channel 2 with the SOS flag; other events
            // go on channel 0.
            if (eventCode == 106) {
                settings.setResultChanel(2);
                settings.setSos(true);
            } else {
                settings.setResultChanel(0);
            }
            Commons.StartTracker(settings);
        }
    }

    private static boolean isEnabled(SendEvents events, int eventCode) {
        switch (eventCode) {
            case 100: return events.isEventStart();
            case 101: return events.isEventStop();
            case 102: return events.isEventPowerOn();
            case 103: return events.isEventPowerOff();
            case 110: return events.isEventScreenOn();
            case 111: return events.isEventScreenOff();
            case 112: return events.isEventInternetOff();
            case 113: return events.isEventInternetOn();
            case 114: return events.isEventGpsOff();
            case 115: return events.isEventGpsOn();
            case 116: return events.isEventGpsLost();
            case 117: return events.isEventGpsFind();
            case 120: return events.isEventChangeMode();
            // Codes without a switch are always recorded.
            default: return true;
        }
    }

    /** Date of an event as stored and sent: UTC, yyyy-MM-dd HH:mm:ss. */
    private static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static void clearEventsTable() {
        SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM events_table");
    }

    /**
     * The pending events, oldest first, as "code,param,datetime" joined with '|' ("" when none).
     * The rows returned are deleted, so each event goes into one packet only.
     */
    public static String getEventsString() {
        StringBuilder events = new StringBuilder();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.rawQuery("SELECT _id, event_code, event_param, event_datetime FROM events_table ORDER BY _id ASC", null)) {
            // -1 means no row was read, since auto-assigned ids start at 1.
            long lastId = -1;
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                if (events.length() != 0) events.append('|');
                // Commas and bars in the param become spaces so they cannot split fields or
                // events. For example, code 101 with param "a,b|c" gives "101,a b c," followed by
                // the datetime.
                events.append(cursor.getInt(1)).append(',').append(cursor.getString(2).replace(',', ' ').replace('|', ' ')).append(',').append(cursor.getString(3));
            }
            if (lastId != -1) {
                // Only rows up to the last id read are deleted, so an event inserted after the
                // query stays for the next packet.
                db.delete("events_table", "_id <= ?", new String[]{String.valueOf(lastId)});
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        return events.toString();
    }
}

package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

/** Fires 2 s after a power-triggered mode switch and ends it (clears pref switch_mode). */
public class Alarm_Switch_Checker extends BroadcastReceiver {
    private static final String Tag = "RTT_Switch_Checker";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegates to endSwitch, which other callers can use to end a switch without this alarm.
        endSwitch(context, Tag);
    }

    /** Clears the in-progress guard that PowerIntentService set before Commons.SwitchEcoMode. */
    public static void endSwitch(Context context, String tag) {
        // commit, so the guard is cleared on disk before the receiver returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("switch_mode", false).commit();
        Logger.i(tag, "Switch mode finished", true);
    }
}

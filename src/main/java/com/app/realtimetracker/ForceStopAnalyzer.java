package com.app.realtimetracker;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.List;

/** Reads how the tracker was left: whether the user force-stopped the app, and how the eco cycle is doing. */
public class ForceStopAnalyzer {

    /** 0 when the app was not force-stopped by the user the last time its process ended, else 1. */
    public static int get_alltime_state(Context context) {
        // The exit-reason history exists only from Android 11; on older versions the method always
        // reports 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Pid 0 with a limit of 1 asks for the single most recent exit of any of the package's
            // processes.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
            if (!exits.isEmpty() && exits.get(0).getReason() == ApplicationExitInfo.REASON_USER_REQUESTED) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The eco cycle's state: 0 the eco tracker is off, 1 its fix service works within its time,
     * 2 the fix service has run longer than a collection and its wait allow, 3 the service is not running.
     */
    public static int get_eco_state(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (settings.getInt("Service_start_type", 0) != 2) {
            return 0;
        }
        if (!Service_Manager.isServiceRunning(context, context.getPackageName(), Service_OneTimeGps.class.getName())) {
            return 3;
        }
        // This is milliseconds. For example, a send time of 300 s plus the default wait of 60 s
        // gives 360 s, or 360000 ms.
        long allowed = (Commons.GetSendTime(context, settings, "310") + Commons.parseInt(settings.getString("wait_interval_econom", "60"), 60)) * 1000L;
        // With no live_timestamp stored, the elapsed time counts from 0, so the state is 2.
        return System.currentTimeMillis() - settings.getLong("live_timestamp", 0) > allowed ? 2 : 1;
    }
}

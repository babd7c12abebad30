/*
 * Reacts to a power connected or disconnected broadcast. From Android O it runs in the foreground.
 * It then sleeps 2 seconds and, if no later broadcast is still counted, runs checkPowerState. That
 * check reads the connected action, the disconnected action and the start type from the default
 * preferences, and reads whether the battery is charging or full. It then switches the tracker
 * mode through switch_mode, starts or stops the tracker, or only records an event. onHandleIntent
 * assigns the preferences and editor fields before the check runs, and switch_mode relies on them
 * too.
 */
package com.app.rtt.power;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Alarm_Switch_Checker;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_PowerConnection;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobSwitchChecker;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles a power connect or disconnect broadcast. The actual check runs 2 seconds later on the
 * worker thread, so the battery status can settle before it is read.
 */
public class PowerIntentService extends IntentService {

    private static final String Tag = "RTT_" + PowerIntentService.class.getSimpleName();

    /**
     * These are assigned anew for each handled intent, and checkPowerState and switch_mode both
     * read them, so they stay null until the first intent reaches onHandleIntent.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /** Power broadcasts started and not yet handled; only the last of them runs the check. */
    private final AtomicInteger pending = new AtomicInteger();

    private final Runnable checkPowerState = new Runnable() {
        @Override
        public void run() {
            Logger.i(Tag, "check power state", true);

            int connectedAction = 0;
            int disconnectedAction = 0;
            int startType = 0;

            // The actions are stored as strings; an unparsable value is logged and leaves 0, which
            // falls through to the do-nothing branches below.
            try {
                connectedAction = Integer.valueOf(preferences.getString("power_connected", "0"));

            } catch (NumberFormatException nfe) {
                Logger.e(Tag, "", nfe, false);
            }

            try {
                disconnectedAction = Integer.valueOf(preferences.getString("power_disconnected", "0"));

            } catch (NumberFormatException nfe) {
                Logger.e(Tag, "", nfe, false);
            }

            // A start type of 0 is the only case in which connected action 2 starts the tracker;
            // any other value is handled as a tracker that is already running.
            startType = preferences.getInt("Service_start_type", 0);

            Intent batteryStatus = Commons.registerBroadcastReceiver(getApplicationContext(), null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED, Tag);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // A full battery counts as charging, so a plugged-in device at 100% still takes the
            // connected branch; any other status, including the -1 default when the extra is
            // absent, takes the disconnected branch.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            Logger.i(Tag, "is charging - " + isCharging, true);

            if (isCharging) {

                // Action 1 switches to standard mode only when the start type is non-zero; action
                // 1 with start type 0 falls to the last else branch.
                if (connectedAction == 1 && startType != 0) {
                    Logger.i(Tag, "Switch mode to standart", true);
                    Events.makeEvent(PowerIntentService.this, 6, 102, "0");
                    switch_mode(PowerIntentService.this, false);
                } else if (connectedAction == 2) {
                    if (startType == 0) {
                        Logger.i(Tag, "Start tracker", true);
                        editor.putBoolean("econom_mode", false);
                        editor.commit();
                        Events.makeEvent(PowerIntentService.this, 6, 102, "0");
                        StartSettings startSettings = new StartSettings(PowerIntentService.this, Tag);
                        startSettings.setEventParam("10");
                        Commons.StartTracker(startSettings);
                    } else {
                        Logger.i(Tag, "Tracker is already started. Switch mode to standart", true);
                        switch_mode(PowerIntentService.this, false);
                    }
                } else {
                    Logger.i(Tag, "Power connected state. Do nothing", true);
                    // Start types 4 and 2 still get an event, passed the start type where the
                    // other branches pass 6; other start types are only logged.
                    if (startType == 4 || startType == 2) {
                        Events.makeEvent(PowerIntentService.this, startType, 102, "0");
                    }
                }
            } else {
                // Mirrors the charging branch: action 1 switches to economy mode only for a
                // non-zero start type, while action 2 stops the tracker whatever the start type.
                if (disconnectedAction == 1 && startType != 0) {
                    Logger.i(Tag, "Switch mode to econom", true);
                    Events.makeEvent(PowerIntentService.this, 6, 103, "0");
                    switch_mode(PowerIntentService.this, true);
                } else if (disconnectedAction == 2) {
                    Logger.i(Tag, "Stop tracker", true);
                    Events.makeEvent(PowerIntentService.this, 6, 103, "0");
                    Commons.StopTracker(PowerIntentService.this, true, Tag, "10");
                } else {
                    Logger.i(Tag, "Power disconnected state. Do nothing", true);
                    if (startType == 4 || startType == 2) {
                        Events.makeEvent(PowerIntentService.this, startType, 103, "0");
                    }
                }
            }
        }
    };


    /**
     * IntentService names its worker thread with this string and handles queued intents one at a
     * time on it, which the pending counter depends on.
     */
    public PowerIntentService()
    {
        super(PowerIntentService.class.getName());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));

        SplitCompat.install(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each broadcast arrives, before its intent is queued, so
        // a broadcast that arrives during another's 2 second sleep is already counted when that
        // sleep ends.
        pending.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.i(Tag, "Handle power state", true);

        // From Android O the service is put in the foreground with an ongoing notification on the
        // power channel while the check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = getString(R.string.notification_power_channel_id);

            Notification.Builder notification_builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(com.lib.logger.R.drawable.ic_launcher).
                    setContentText(getString(R.string.app_check_title)).
                    setAutoCancel(false).setWhen(System.currentTimeMillis()).setContentTitle(getApplicationContext().getText(com.lib.logger.R.string.app_name)).setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From UPSIDE_DOWN_CAKE the call also names a foreground service type, here the
                // special use type.
                startForeground(4378, notification_builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(4378, notification_builder.build());
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // The check waits here, in the foreground and under the receiver's wake lock. A broadcast
        // that came meanwhile is handled next, so repeated broadcasts leave only one check, based
        // on the latest state.
        SystemClock.sleep(2000);
        // Example: two broadcasts 1 second apart raise pending to 2; the first handling drops it
        // to 1 and skips the check, then the second drops it to 0 and runs it once, on the later
        // state.
        if (pending.decrementAndGet() == 0) {
            checkPowerState.run();
        }

        // Releases the wake lock taken by the receiver, after the check.
        Receiver_PowerConnection.completeWakefulIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the notification once the check is done.
            stopForeground(true);
        }
    }

    /**
     * The switch_mode preference acts as a guard: while it is true a request is only logged, and
     * this method never sets it back to false. Otherwise it commits the eco mode choice and then
     * the flag. Next it schedules the switch checker, through an alarm when the stable settings
     * enable alarm mode and otherwise as a JobSwitchChecker job with a 2000 ms argument. Only
     * after that does it ask Commons to switch the mode.
     */
    private void switch_mode(Context context, boolean eco_mode) {

        boolean switch_started = preferences.getBoolean("switch_mode", false);

        if (!switch_started) {

            editor.putBoolean("econom_mode", eco_mode);
            editor.commit();
            editor.putBoolean("switch_mode", true);
            editor.commit();

            boolean alarm_check = App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode();

            if (alarm_check) {
                CustomTools.start_alarm(context, new Intent(context, Alarm_Switch_Checker.class), Tag, 13, 2);
            } else {
                CustomTools.start_job(context, JobSwitchChecker.class, null, (TimeUnit.SECONDS.toMillis(2)), Tag);
            }
            Commons.SwitchEcoMode(context, Tag, "10");

        } else
            Logger.i(Tag, "switch mode is already in progress", true);
    }


}

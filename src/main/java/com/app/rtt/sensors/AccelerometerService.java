/*
 * Runs as a foreground service that turns accelerometer events into tracker actions. Each start
 * reloads the Accelerometer config from the default preferences, reconfigures the static
 * AccelerometerManager and listens with this service as the callback. When the screen check is on,
 * it also listens for the screen turning on. Shakes and screen-on switch the tracker out of eco
 * mode or request one fix, and stillness switches it to eco mode or stops it. The config and
 * preferences fields are set in onStartCommand, which must run before any callback uses them.
 */
package com.app.rtt.sensors;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.settings.config.Accelerometer;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

/** Watches the accelerometer for shakes and stillness and reacts as the accelerometer settings say. */
public class AccelerometerService extends Service implements AccelerometerListener {

    private static final String Tag = "RTT_AccelerometerService";
    private static final int FOREGROUND_ID = 4379;

    private SharedPreferences settings;
    private Accelerometer config;
    private BroadcastReceiver screenReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.install(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before the checks, so it is shown on every start, including
        // the path that stops at once.
        startForegroundNotification();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        config = new Accelerometer(this, settings);
        // Mode 0 or a device without support ends the service, and START_NOT_STICKY keeps the
        // system from restarting it.
        if (config.getMode() == 0 || !AccelerometerManager.isSupported(this)) {
            Logger.i(Tag, "Accelerometer is off or not supported. Stop", true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Logger.i(Tag, "Start listening: sense " + config.getSense() + ", time " + config.getSenseTime()
                + ", shake " + config.getShakeAction() + ", sleep " + config.getSleepAction() + ", screen " + config.isCheckScreenOn(), true);
        // The manager is static and shared, so a second start (after a settings change) stops the
        // previous session before the new thresholds are applied.
        if (AccelerometerManager.isListening()) {
            AccelerometerManager.stopListening();
        }
        // The manager reports a shake only after senseTime seconds without one, and stillness
        // (onAccelerationChanged, test mode off) after senseTime seconds without a shake.
        AccelerometerManager.configure_threshold(config.getSense());
        // The setting is in seconds and the manager takes milliseconds: 30 becomes 30000.
        AccelerometerManager.configure_interval(config.getSenseTime() * 1000);
        AccelerometerManager.configure_test_mode(false);
        AccelerometerManager.configure_first_run(true);
        AccelerometerManager.startListening(this);

        // Repeated starts would otherwise register a second screen receiver; the old one is always
        // dropped first.
        unregisterScreenReceiver();
        if (config.isCheckScreenOn()) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.i(Tag, "Screen on", true);
                    // A screen-on event is handled like a shake with acceleration 0.
                    onShake(0);
                }
            };
            Commons.registerBroadcastReceiver(this, screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON), Context.RECEIVER_NOT_EXPORTED, Tag);
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.notification_accel_channel_id))
                .setSmallIcon(com.lib.logger.R.drawable.ic_launcher)
                .setContentTitle(getText(com.lib.logger.R.string.app_name))
                .setContentText(getString(R.string.bckg_accelerometr_description))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(FOREGROUND_ID, notification);
        }
    }

    /** A shake (or the screen going on, when the screen state counts): pref_acc_shake 1 continuous mode, 2 one-time send. */
    @Override
    public void onShake(double acceleration) {
        Logger.i(Tag, "Motion " + acceleration, true);
        if (config.getShakeAction() == 1) {
            // commit writes synchronously, so the flag is stored before SwitchEcoMode is called;
            // action 1 clears it and the stillness path sets it.
            settings.edit().putBoolean("econom_mode", false).commit();
            Commons.SwitchEcoMode(this, Tag, "0");
        } else if (config.getShakeAction() == 2) {
            // Action 2 starts the tracker for a single request instead of changing its mode; any
            // other action value does nothing.
            StartSettings startSettings = new StartSettings(this, Tag);
            startSettings.setOneTimeRequest(true);
            Commons.StartTracker(startSettings);
        }
    }

    /** Called by the manager after pref_acc_time_sense seconds without a shake: pref_acc_sleep 1 eco mode, 2 stop. */
    @Override
    public void onAccelerationChanged(float x, float y, float z) {
        // Only a tracker running in a mode (2 eco, 4 continuous) is switched or stopped.
        int startType = settings.getInt("Service_start_type", 0);
        // Sleep action 0 means stillness is ignored.
        if ((startType != 2 && startType != 4) || config.getSleepAction() == 0) {
            return;
        }
        // With the screen check on, a screen in use counts as activity even when the device is
        // still.
        if (config.isCheckScreenOn() && ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
            Logger.i(Tag, "No motion, but the screen is on", true);
            return;
        }
        Logger.i(Tag, "No motion", true);
        if (config.getSleepAction() == 1) {
            settings.edit().putBoolean("econom_mode", true).commit();
            Commons.SwitchEcoMode(this, Tag, "0");
        } else if (config.getSleepAction() == 2) {
            // Action 2 stops the tracker completely, so only a shake or screen-on can start it
            // again.
            Commons.StopTracker(this, false, Tag, "0");
        }
    }

    @Override
    public void onUpdateAcceleration(double acceleration) {
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.i(Tag, "Stop listening", true);
        // Called unconditionally; the manager's session ends with this service even if another
        // start reconfigured it.
        AccelerometerManager.stopListening();
        unregisterScreenReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removes the notification along with the foreground state; older versions use the
            // boolean form.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}

/*
 * Keeps a location-type foreground service up for the eco cycle and switches its notification text
 * when the app broadcasts "com.app.rtt.waitnotify". onCreate shows the wait notification and then
 * registers the receiver. It registers only after settings is assigned, because the receiver reads
 * that field. Each broadcast replaces the notification with the sleep text and, outside alarm
 * mode, schedules a StartJobService job that starts Service_OneTimeGps after the send interval.
 * The receiver, onCreate's registration and onStartCommand each check that Service_start_type is
 * still 2 and stop the service otherwise. onDestroy undoes the registration made in onCreate.
 */
package com.app.realtimetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Keeps the eco cycle ("OTR", Service_start_type 2) in the foreground while the fix service waits.
 * In job mode it also schedules the next fix when a cycle ends; in alarm mode
 * Alarm_OneTimeGpsChecker does that.
 */
public class OneTimeRunner extends Service {
    private static final String Tag = "RTT_OneTimeRunner";
    /**
     * Shared by startForeground and notifyState, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int FOREGROUND_ID = 23380;
    private SharedPreferences settings;

    private final BroadcastReceiver waitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The eco mode was switched off while this service ran, so the broadcast ends the
            // service instead of planning another fix.
            if (settings.getInt("Service_start_type", 0) != 2) {
                stopSelf();
                return;
            }
            notifyState(getString(R.string.notification_gps_sleep));
            if (!App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                // The delay is taken in seconds and converted for the job, e.g. 300 gives a 300000
                // ms delay.
                int seconds = Commons.GetSendTime(context, settings, "310");
                Logger.i(Tag, "Next fix in " + seconds + " s", true);
                PersistableBundle extras = new PersistableBundle();
                // StartJobService resolves this extra to a class by name; the last argument of
                // start_job repeats the same name.
                extras.putString("service", "Service_OneTimeGps");
                CustomTools.start_job(context, StartJobService.class, extras, TimeUnit.SECONDS.toMillis(seconds), "Service_OneTimeGps");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Notification notification = notification(getString(R.string.notification_gps_wait));
        // From Android 10 the location type is passed with startForeground, so the service can
        // keep location access in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(FOREGROUND_ID, notification);
        }
        // Not exported, so only broadcasts sent from within the app reach the receiver.
        Commons.registerBroadcastReceiver(this, waitReceiver, new IntentFilter("com.app.rtt.waitnotify"), RECEIVER_NOT_EXPORTED, Tag);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY brings the service back after the process is killed, and this check then
        // stops it again if eco mode is no longer set.
        if (settings.getInt("Service_start_type", 0) != 2) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the receiver must not outlive the service.
        unregisterReceiver(waitReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    private Notification notification(String text) {
        return CustomTools.get_chanel_notification(this, getString(R.string.notification_location_channel_id),
                Wear.getAppIntent(this), R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue,
                getString(R.string.mode_onetime), text, false, true, new Intent(this, StopService.class));
    }

    private void notifyState(String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(FOREGROUND_ID, notification(text));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

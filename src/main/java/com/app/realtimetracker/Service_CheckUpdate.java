/*
 * Runs a foreground service for each start that checks for a newer app build and arranges the next
 * check. It enters the foreground first and stops at once if automatic update checks are switched
 * off. Otherwise it stores a next-check time 24 hours ahead and starts a CheckVersionThread for
 * the rtt or hrtt package. A watcher thread waits for the version thread to end, then calls
 * Commons.startUpdateCheck and stops the service.
 */
package com.app.realtimetracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.lgt.updater.CheckVersionThread;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;

public class Service_CheckUpdate extends Service {

    private static final String TAG = "RTT_CheckUpdate";

    /**
     * Time of the next check in epoch milliseconds; it is also written to update_timestamp in the
     * preferences.
     */
    private long next_date;
    private long update_timestamp;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private CheckVersionThread tsk;
    private boolean isCheck;

    public Service_CheckUpdate() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        base = Commons.ContextUtils.setLocale(base);
        super.attachBaseContext(base);
        SplitCompat.install(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Commons.initLocale(this);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Defaults to true, so checks run until the user turns them off.
        isCheck = settings.getBoolean("pref_auto_check_updates", true);

        // The notification is posted before any early stop, so on Android 8.0 and later every
        // start answers startForegroundService with startForeground.
        showNotifications();

        if (!isCheck) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        update_timestamp = 0;

        if (!(update_timestamp == 0) && update_timestamp > System.currentTimeMillis()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            Logger.i(TAG, "next update check: " + sdf.format(update_timestamp), true);
        }
        else {
            Logger.i(TAG, "start update check", true);

            // next check date
            next_date = System.currentTimeMillis() + 86400000;

            //Дата следующей проверки
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // 86400000 ms is 24 hours. A start at noon stores a next check at noon the following
            // day and logs it in dd.MM.yyyy form.
            Logger.i(TAG, "next update check: " + sdf.format(next_date), true);
            // сохраняю дату для следующей проверки обновлений
            settings_editor.putLong("update_timestamp", next_date);
            // Committed before the version thread starts, so the stored time is in place when the
            // next check is scheduled.
            settings_editor.commit();

            String host_package = "rtt";
            // Hosting users are checked against the hrtt package name instead of rtt.
            if (Commons.isHostingUser(getApplicationContext())) host_package = "hrtt";

            int versionCode = CustomTools.get_version_code(getApplicationContext());
            String app_folder = settings.getString("app_folder", "");
            boolean auto_update = settings.getBoolean("pref_update_notification", false);
            // The checker receives the installed version code, the app_folder setting and
            // pref_update_notification, which defaults to false.
            tsk = new CheckVersionThread(getApplicationContext(), versionCode, 1, true, app_folder, auto_update, 0);
            tsk.setParams(host_package);
            tsk.start();
        }

        // The watcher spins until the version thread ends. This way, scheduling the next check and
        // stopping the service wait for the check without blocking onStartCommand.
        new Thread(() -> {
            //noinspection StatementWithEmptyBody
            while (tsk.isAlive()) {
            }

            // The next check at the stored time: an alarm in alarm mode, otherwise a job.
            Commons.startUpdateCheck(getApplicationContext(), TAG);

            // The foreground state is dropped and the service stopped from the watcher thread once
            // the check is over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }).start();

        return Service.START_NOT_STICKY;
    }


    /**
     * Shows an ongoing notification on the update channel with the fixed id 3399; tapping it opens
     * that channel's system settings.
     */
    private void showNotifications() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_update_channel_id);

            Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NOTIFICATION_CHANNEL_ID);

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                pi = PendingIntent.getActivity(this, 0, i, 0);
            }

            Notification.Builder mBuilder =
                    new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.bckg_updatechecker))
                            .setContentText(getString(R.string.notification_go_settings))
                            .setAutoCancel(false)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pi)
                            .setOngoing(true)
                            .setStyle(
                                    new Notification.BigTextStyle().bigText(getString(R.string.notification_go_settings))
                            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 and later need the explicit data sync type for this foreground
                // service.
                startForeground(3399, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else {
                startForeground(3399, mBuilder.build());
            }
        }
    }
}

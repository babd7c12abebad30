/*
 * Each start of this service runs once and then ends. On Android 8 and later it builds a
 * notification through CustomTools and enters the foreground. It then broadcasts an intent whose
 * action is the "name" extra, or a fixed fallback name, leaves the foreground and stops itself. A
 * caller can listen for that action to learn that the start went through.
 */
package com.app.rtt.checkstate;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

public class TestService extends Service {

    /**
     * Passed to CustomTools as the notification channel id for the foreground notification.
     */
    String CHANNEL_ID = "Service_TimeGPS";

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the app locale before it is attached, so getText later
        // returns strings in that locale; SplitCompat is installed only after attachment, once the
        // service has a base context.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();



    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        // START_STICKY, so after being killed the system may restart it with a null intent.
        int mStartMode = START_STICKY;

        String service_name;
        // From Android 8 a started service must call startForeground soon after starting, so the
        // notification is posted before any other work; id 1 is reused by both branches.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification custom_notification = CustomTools
                    .get_chanel_notification(this, CHANNEL_ID, new Intent(this,
                                    Activity_RealTimeTracker.class),
                            R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString(), "",
                            false, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ needs the foreground service type passed explicitly
                startForeground(1,
                        custom_notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(1,
                        custom_notification);
            }
        }

        // A null intent occurs when the system restarts the sticky service, so a fixed action name
        // stands in for the caller's "name" extra.
        if(intent != null)
            service_name = intent.getStringExtra("name");
        else service_name = "test_rtt_service";

        // The extra is used as the broadcast action, so a receiver must register for exactly the
        // string the caller passed under "name".
        Intent complete_intent = new Intent(service_name);
        sendBroadcast(complete_intent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Passing true also removes the notification, so it shows only for the short time the
            // broadcast takes.
            stopForeground(true);
        }

        // The service stops itself in the same call even though START_STICKY is returned.
        stopSelf();

        return mStartMode;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
}

/*
 * Runs a short foreground service that asks the server which monitoring platform this device
 * belongs to and stores the answer. The first start reads the IMEI from the default preferences
 * and hands a GetPlatformTask to the shared executor. The task posts the IMEI over HTTPS and
 * delivers the raw response on the main thread through processFinish. processFinish writes
 * m_platform and platform_confirm when the response is usable, then leaves the foreground and
 * stops the service.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class Service_CheckPlatform extends Service implements ThreadComplete{

    private static final String Tag = "RTT_CheckPlatform";

    /**
     * These are assigned only in the first onStartCommand. processFinish relies on them, which
     * works because only that call starts the task.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    public Service_CheckPlatform() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        base = Commons.ContextUtils.setLocale(base);
        super.attachBaseContext(base);
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate, before onStartCommand, meets the deadline Android
        // sets for services started with startForegroundService.
        showNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Only the first start of this instance launches a request; later start commands during
        // the same run return without a second request.
        if (startId==1) {

            showNotifications();

            settings = PreferenceManager.getDefaultSharedPreferences(this);
            settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            GetPlatformTask gpt = new GetPlatformTask(this, settings.getString("pref_imei", ""));
            gpt.delegate = this;
            App_Application.getExecutorService().execute(gpt);

        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Required by ThreadComplete; this service makes no such request, so the method is empty.
     */
    @Override
    public void processYandexFinish(boolean token_ready) {
    }

    @Override
    public void processFinish(String output) {

        if (!(output==null) && !output.equals("")) {

            String param;
            try {
                // The first four characters are the status code. A shorter response throws, leaves
                // param empty and leaves the preferences unchanged.
                param = output.substring(0, 4);
            } catch (StringIndexOutOfBoundsException e) {
                Logger.e(Tag, "", e, true);
                param = "";
            }

            if (!param.equals("")) {

                if (param.equals("1000")) {

                    // Index 4 is skipped as a separator, so a response "1000:abc" stores "abc" and
                    // marks the platform as confirmed.
                    String new_platform = output.substring(5);
                    settings_editor.putString("m_platform", new_platform);
                    settings_editor.putBoolean("platform_confirm", true);
                    settings_editor.commit();

                } else {

                    // Any other code stores the default domain from WebApi and clears the
                    // confirmation flag.
                    settings_editor.putString("m_platform", WebApi.getDomain(this));
                    settings_editor.putBoolean("platform_confirm", false);
                    settings_editor.commit();

                }
            }
        }

        // Reached for every response, including null or empty ones, so the service ends after one
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Показ оповещения сервиса переднего плана
     */
    private void showNotifications() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_update_channel_id);

            // Tapping the notification opens the system settings page for the update notification
            // channel.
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

            // Android 14 and later need a declared foreground service type; data sync matches the
            // network request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(3388, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else {
                startForeground(3388, mBuilder.build());
            }
        }
    }

    public static class GetPlatformTask implements Runnable {

        public ThreadComplete delegate = null;

        private final Context context;
        private final String imei;

        public GetPlatformTask(Context context, String imei) {
            this.context = context;
            this.imei = imei;
        }

        @Override
        public void run() {

            Map<String, String> params = new HashMap<>();
            params.put("imei", imei);

            // This is a blocking network call, which is why the task runs on the executor and not
            // on the main thread.
            final String res = HttpTools.get_https_post_response(context, WebApi.getPlatformPhpPath(context), params);

            Logger.d("RTT_GetPlatformTask", "Monitoring platform request: " + res, false);

            // The result goes back on the main looper, so processFinish edits preferences and
            // stops the service there. If no delegate is set, the NullPointerException is caught
            // and only printed.
            new Handler(Looper.getMainLooper()).post(()-> {

                //Здесь можно выполнить действие в основном потоке
                try {
                    delegate.processFinish(res);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            });

        }
    }
}

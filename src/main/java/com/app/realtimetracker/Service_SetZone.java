/*
 * Sends a zone setting for this device to the server from a short-lived foreground service.
 * onStartCommand reads the cparam, is_answer and phone_number extras, turns cparam into a zone
 * size and alert type, and queues a SendZoneInfo runnable on the shared executor. When a network
 * is present, the runnable posts login, password hash, IMEI and zone values over HTTPS. It then
 * logs the response on the main thread, trims a non-1000 reply and stops the service. The
 * preference fields set in onStartCommand are read later by the runnable, so they must be assigned
 * before it is queued.
 */
package com.app.realtimetracker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class Service_SetZone extends Service {

    private static final String Tag = "RTT_SetZone";

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    public Service_SetZone() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag, "onCreate", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Logger.v(Tag, "Start SetZone", true);

        // The foreground notification comes before the extras are read, so the start is answered
        // with startForeground even when parsing fails.
        showNotifications();

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        // A start with a null intent lands in the catch and leaves bundle null, so all three
        // values keep their defaults.
        Bundle bundle = null;
        try {
            bundle = intent.getExtras();
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, true);
        }

        String cparam = "";
        // -1 marks a start without extras; a bundle that lacks the key gives 0 instead.
        int is_answer = -1;
        String phone_number = "";

        if (bundle != null) {

            try {
                // A missing key reads as "", the same as an intent without extras.
                cparam = bundle.getString("cparam", "");
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            }

            try {
                is_answer = bundle.getInt("is_answer");
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            }

            try {
                // A missing key gives null here rather than an empty string, and setParams passes
                // it on as is.
                phone_number = bundle.getString("phone_number");
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            }
        }

        String zone_alert_type = "";
        String zone_size = "";

        // "del" in any case sends zone size 9 with an empty alert type; an empty cparam sends size
        // 1 and type 1.
        if (cparam.equalsIgnoreCase("del")) {
            zone_size = "9";
        }
        else if (cparam.equals("")) {
            zone_alert_type = "1";
            zone_size = "1";
        }
        else {
            // Any other cparam is read as "size,job". For example, "3,s" gives size 3 and type 2,
            // "3,e" gives size 3 and type 1, and any other job leaves the type empty.
            String[] parray = cparam.split(",");
            try {
                zone_size = parray[0];
                String job = parray[1];
                if (job.equalsIgnoreCase("s")) {
                    // Если произошла зона старта
                    zone_alert_type = "2";
                }
                else if (job.equalsIgnoreCase("e")) {
                    // Если произошла зона финиша
                    zone_alert_type = "1";
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // With no comma, as in "3", the size is already set when parray[1] throws, so size
                // 3 is sent with an empty type.
                Logger.e(Tag, "", e, true);
            }
            catch (NullPointerException e) {
                Logger.e(Tag, "", e, true);
            }
        }

        SendZoneInfo send = new Service_SetZone.SendZoneInfo();
        // is_answer travels as a string, so the default becomes "-1" and a 0 becomes "0", which is
        // the value the reply handling checks.
        send.setParams(zone_size, zone_alert_type, String.valueOf(is_answer), phone_number);

        App_Application.getExecutorService().execute(send);

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Показ оповещения
     */
    private void showNotifications() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_send_service_channel_id);

            Notification.Builder mBuilder =
                    new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentText(getString(R.string.bckg_zone))
                            .setAutoCancel(false)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(getApplicationContext().getText(R.string.app_name))
                            .setOngoing(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(3380, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else {
                startForeground(3380, mBuilder.build());
            }
        }
    }

    /**
     * An inner class, so run can read the outer settings and call stopSelf on the service that
     * queued it.
     */
    class SendZoneInfo implements Runnable {

        private String zone_size;
        private String zone_alert_type;
        private String answer_to;
        private String phone_number;

        SendZoneInfo() {
            zone_size = "";
            zone_alert_type = "";
            answer_to = "";
            phone_number = "";
        }

        /**
         * Fills the fields by position. Each field missing from the call stays empty, and a call
         * with no arguments keeps all four as set in the constructor.
         */
        public void setParams(String ... data) {
            if (data.length > 0) {
                try {
                    zone_size = data[0];
                } catch (IndexOutOfBoundsException e) {
                    zone_size = "";
                }
                try {
                    zone_alert_type = data[1];
                } catch (IndexOutOfBoundsException e) {
                    zone_alert_type = "";
                }
                try {
                    answer_to = data[2];
                } catch (IndexOutOfBoundsException e) {
                    answer_to = "";
                }
                try {
                    phone_number = data[3];
                } catch (IndexOutOfBoundsException e) {
                    phone_number = "";
                }
            }
        }

        public void run() {

            // A one-element array, so the lambda posted to the main thread can read the result; it
            // stays empty when there is no network and no request is made.
            final String[] res = {""};

            if (CustomTools.haveNetworkConnection(Service_SetZone.this, Tag)) {

                String imei = settings.getString("pref_imei", "");
                String login = settings.getString("pref_lgt_login", "");
                String password = settings.getString("pref_lgt_passwd", "");
                // Only the MD5 hash of the stored password is sent, under the key passmd.
                String password_md5 = CustomTools.getMD5String(password);

                Map<String, String> params = new HashMap<>();
                params.put("username", login);
                params.put("passmd", password_md5);
                params.put("imei", imei);
                params.put("type", zone_alert_type);
                params.put("ztype", zone_size);

                String zone_url = WebApi.getZonePhpPath(getApplicationContext());
                res[0] = HttpTools.get_https_post_response(Service_SetZone.this, zone_url, params);
            }

            // наш Handler привязанный к главному потоку
            new Handler(Looper.getMainLooper()).post(()-> {

                // Runs on the main looper after the request, whether or not a request was made.
                Logger.i(Tag, res[0], false);

                if (zone_size.equals("9")) {
                }

                String sendZoneInfoResponse = res[0];
                if (sendZoneInfoResponse != null && !sendZoneInfoResponse.equals("")) {

                    // Only when is_answer was 0 and the reply is not 1000 is the reply cut to its
                    // first 30 characters; a 45-character reply keeps characters 0 to 29.
                    if (answer_to.equals("0") && !res[0].equals("1000")) {

                        // код подтверждения от платформы, не длиннее 30 символов
                        if (res[0].length() > 30) {
                            res[0] = res[0].substring(0, 30);
                        }
                        String platform_text_error = res[0];
                    }
                }
                else if (answer_to.equals("0")) {
                }

                // The work is done: the foreground state is dropped and the service stopped.
                stopForeground(true);
                stopSelf();

            });

        }
    }
}

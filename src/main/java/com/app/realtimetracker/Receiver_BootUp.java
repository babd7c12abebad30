/*
 * Restores tracking after the device boots: onReceive skips the companion build and otherwise
 * calls onRestart, which is public static so other code can run the same restart logic with its
 * own intent. onRestart only acts when job mode or alarms are enabled. It then re-arms all alarms
 * and sets "wifi_boot", which Receiver_NetworkChange checks to skip its Wi-Fi handling. Next it
 * applies the autostart policy from "pref_autostart_new" and may arm remote server control. Last,
 * it re-sends the SMS_RECEIVED broadcast on older phones and starts WifiService when any Wi-Fi or
 * power event is configured.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.app.rtt.gcm.WifiService;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Receiver_BootUp extends BroadcastReceiver {
    private static final String Tag = "RTT_BootUp";

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        Logger.i(Tag, "BootUp Started", true);

        // A package name containing "wearos" on a device that is not a wearable is treated as the
        // companion app, which must not restart tracking.
        if(context.getPackageName().contains("wearos") && !Commons.isWearable(context)) {
            Logger.i(Tag, "BootUp skipped on companion app.", true);
            return;
        }

        onRestart(context, settings, intent);
    }

    public static void onRestart(Context context, SharedPreferences settings, Intent intent) {
        // Read once up front; any nonzero value cancels the start in both autostart modes 1 and 2.
        int all_time_status = ForceStopAnalyzer.get_alltime_state(context);

        if(App_Application.getInstance().getRttConfig().getStableSettings().isJobMode() || CustomTools.isAlarmEnabled(context)){
            com.lgt.sheduler.Commons.RestartAllAlarms(context, Commons.isCompanion(context));

            // While true, Receiver_NetworkChange ignores connectivity and Wi-Fi state broadcasts.
            // It clears the flag one second after the next broadcast it does not handle.
            settings.edit().putBoolean("wifi_boot", true).commit();

            // The preference is stored as a string and parsed here. A value of 1 resumes only what
            // ran before reboot, 2 always starts, and anything else stops the tracker.
            int type = Integer.valueOf(settings.getString("pref_autostart_new", "0"));
            Logger.i(Tag, "Reboot flag is " + type, false);

            if (type == 1) {

                boolean enabled = true;

                // The default of -1 sends a missing value to the fallback branch. Only positive
                // values are read as a tracker type saved before reboot.
                int trackerType = settings.getInt("Service_start_type", -1);
                if (trackerType != 0 && trackerType > 0) {
                    //если сохранен флаг выполненной работы до ребута, загружаем и смотрим поведение
                    Logger.i(Tag, "type not empty", false);

                    final boolean restart = settings.getBoolean("restart_service", false);
                    // Type 4 resumes only if "restart_service" was saved as true. Any other
                    // positive type keeps enabled true.
                    if ((trackerType == 4) && restart) {
                        Logger.i(Tag, "full time mode was running before reboot", true);
                    } else if ((trackerType == 4) && !restart) {
                        Logger.i(Tag, "type is full time mode, but not restart", true);
                        enabled = false;
                    } else {
                        Logger.i(Tag, "another type of tracker was running before reboot", true);
                    }
                }
                else {
                    //если флага выполнения до ребута нет, ориентируемся на старый флаг
                    if (settings.getBoolean("work_before_reboot", false)) {
                        Logger.i(Tag, "Tracker was running before reboot", true);
                    } else {
                        Logger.i(Tag, "Tracker was not running before reboot", true);
                        enabled = false;
                    }

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.remove("work_before_reboot");
                    edit.commit();
                }

                if ((all_time_status != 0)) {
                    enabled = false;
                }

                if (enabled) {
                    // Starting is skipped if either GPS service is already running, so a second
                    // tracker instance is not launched.
                    if ((!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_AllTimeGps"))
                            && (!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps"))) {
                        // The outer job-mode/alarm condition is evaluated again here. If neither
                        // is enabled at this point, an alarm-off event is sent instead of starting
                        // the tracker.
                        if(!App_Application.getInstance().getRttConfig().getStableSettings().isJobMode() && !CustomTools.isAlarmEnabled(context)){
                            Commons.sendEventAlarmOff(context);
                        }else{
                            Logger.i(Tag, "Boot after start ok", true);
                            StartSettings startSettings = new StartSettings(context, Tag);
                            startSettings.setEventParam("7");
                            startSettings.setPauseTime(40);
                            // Reset to 0 before starting, so on the next boot this decision falls
                            // back to "work_before_reboot" unless something stores a positive type
                            // again.
                            settings.edit().putInt("Service_start_type", 0).commit();
                            Commons.StartTracker(startSettings);
                        }
                    }
                }
            } else if (type == 2) {
                //после ребута всегда
                Logger.i(Tag, "Start after reboot always", false);

                final int trackerType = settings.getInt("Service_start_type", 0);

                boolean start_after_update = settings.getBoolean("start_after_update", false);
                // A set "start_after_update" flag makes this one restart skip the start and only
                // clear the flag. The next restart then follows the always-start path.
                if (!start_after_update) {

                    Logger.i(Tag, "Start after reboot always. No update.", false);

                    if (all_time_status == 0) {
                        // A tracker with a saved nonzero type is stopped first, so the start below
                        // begins from a stopped state.
                        if (trackerType != 0) {
                            Commons.StopTracker(context, true, Tag, "0");
                        }

                        Logger.i(Tag, "Preference autostart enabled, mode start always", true);
                        StartSettings startSettings = new StartSettings(context, Tag);
                        startSettings.setEventParam("7");
                        startSettings.setPauseTime(40);
                        Logger.i(Tag, "Start after reboot always. Start tracker.", false);
                        Commons.StartTracker(startSettings);

                    }
                } else {
                    settings.edit().putBoolean("start_after_update", false).commit();
                }
            } else {
                Logger.i(Tag, "Preference autostart disabled", true);
                Commons.StopTracker(context, true, Tag, "0");
            }

            //если разрешено управление сервером и заданы логин с паролем, запускаем подключение к серверу
            if (settings.getBoolean("pref_server_control", true) && !settings.getString("pref_lgt_login", "").equals("")
                    && !settings.getString("pref_lgt_passwd", "").equals("")) {

                // Armed only when server control is enabled (default true) and both login and
                // password are non-empty.
                Commons.startRemoteServerControlAlarm(context, 5, Tag);
            }

            boolean isPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            // Non-phone devices and Android 6+ only log here. The broadcast below is sent only on
            // older phones.
            if (!isPhone || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isPhone)
                    Logger.i(Tag, "Not phone module", true);

                if (!CustomTools.check_permission(context, Manifest.permission.RECEIVE_SMS))
                    Logger.i(Tag, "SMS permition disabled", true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Logger.i(Tag, "Not actual for Android 6+", true);

            } else {

                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int simState = telephony.getSimState();
                // The broadcast is sent only when the SIM is ready. FLAG_INCLUDE_STOPPED_PACKAGES
                // lets receivers in stopped packages get it too.
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    Logger.i(Tag, "SMS_RECEIVED notification", true);
                    Intent smsIntent = new Intent("android.provider.Telephony.SMS_RECEIVED");
                    smsIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    context.sendBroadcast(smsIntent);
                }
            }

            //после включения телефона запускаем сервис Wi-Fi, если в настройках он включен
            if ((settings.getString("wifi_actions", "").length() != 0 && settings.getBoolean("wifi_switch_enabled", false))
                    || settings.getBoolean("pref_event_poweron", false)
                    || settings.getBoolean("pref_event_poweroff", false)
                    || (!settings.getString("power_connected", "0").equals("0"))
                    || (!settings.getString("power_disconnected", "0").equals("0"))) {
                // Reached if Wi-Fi actions exist and switching is enabled, if either power-on/off
                // event is enabled, or if either power connect/disconnect setting is not "0".
                Intent wifi_intent = new Intent(context, WifiService.class);

                // From Android O on, background service starts are restricted, so the service is
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CustomTools.startForegroundService(context, wifi_intent);
                }else {
                    context.startService(wifi_intent);
                }
            }
        }
    }
}

/*
 * Restarts Service_OneTimeGps based on the econom_sbor_type collection mode, then schedules itself
 * again. Mode 10 starts the service, or stops and restarts it when it is already running. Modes 0
 * and 1 first call Commons.wake_up_from_idle and then act on the state from
 * ForceStopAnalyzer.get_eco_state. Each start goes either directly through an Intent or through
 * StartJobService, depending on the alarm-mode flag in the stable settings. In every mode the
 * receiver ends by recording the scheduling time and setting its next alarm.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Calendar;

public class Alarm_OneTimeGpsChecker extends BroadcastReceiver {
    private final static String Tag = "RTT_OneTimeGpsChecker";
    private SharedPreferences settings;

    public Alarm_OneTimeGpsChecker() {
        super();

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "OneTimeGpsChecker start", true);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is stored as a string; a missing key gives 1. A non-numeric value throws
        // NumberFormatException here, before any rescheduling.
        int particle_sbor_mode = Integer.valueOf(settings.getString("econom_sbor_type", "1"));
        if (particle_sbor_mode == 10) {
            Logger.i(Tag, "Mode LBS.", true);
            if(!Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
                Logger.i(Tag, "Service was not running. Start.", true);
                if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                    CustomTools.start_service(context, new Intent(context, Service_OneTimeGps.class),5);
                }else{
                    CustomTools.start_service(context,"Service_OneTimeGps",null, StartJobService.class,5);
                }
            }else{
                Logger.i(Tag,"Service is running.",true);
                if (Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
                    Commons.stopService(context, Service_OneTimeGps.class, settings);
                }
                if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                    CustomTools.start_service(context, new Intent(context, Service_OneTimeGps.class),5);
                }else{
                    CustomTools.start_service(context,"Service_OneTimeGps",null, StartJobService.class,5);
                }
            }
        } else {
            // Modes other than 0, 1 and 10 start nothing but still reach the rescheduling below.
            if (particle_sbor_mode == 0 || particle_sbor_mode == 1) {
                Logger.i(Tag, "Mode with GPS.", true);
                Commons.wake_up_from_idle(context ,2 , settings);
                int eco_state = ForceStopAnalyzer.get_eco_state(context);
                // State 3 starts the service without stopping it first. States 2 and 4 stop a
                // running instance and then start it. Any other state leaves the service as it is.
                if (eco_state == 3) {
                    if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                        CustomTools.start_service(context, new Intent(context, Service_OneTimeGps.class),5);
                    }else{
                        CustomTools.start_service(context,"Service_OneTimeGps",null, StartJobService.class,5);
                    }
                }else{
                    if (eco_state == 2 || eco_state == 4){
                        if (Service_Manager.isServiceRunning(context, context.getPackageName(), "com.app.realtimetracker.Service_OneTimeGps")) {
                            Commons.stopService(context, Service_OneTimeGps.class, settings);
                        }

                        if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                            CustomTools.start_service(context, new Intent(context, Service_OneTimeGps.class),5);
                        }else{
                            CustomTools.start_service(context,"Service_OneTimeGps",null, StartJobService.class,5);
                        }
                    }
                }
            }
        }
        Logger.i(Tag, "Set restart myself", true);
        // "310" is the default passed to GetSendTime; the returned value is used as a number of
        // seconds until the next alarm.
        int alarmTimeSeconds = Commons.GetSendTime(context, settings, "310");
        // Records when this alarm was rearmed, committed synchronously before the alarm is set.
        settings.edit().putLong("eco_alarm_start_time", System.currentTimeMillis()).commit();

        CustomTools.start_alarm(context, new Intent(context, Alarm_OneTimeGpsChecker.class), Tag, Calendar.SECOND, alarmTimeSeconds);

    }



}

/*
 * Sends pending data in the background and schedules the next send alarm, but only for service
 * start types 2, 3 and 4.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

public class Alarm_CustomSend extends BroadcastReceiver {
    private static final String Tag="RTT_CustomSendAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.i(Tag,"Alarm for custom send started",true);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        int send_service_type=settings.getInt("Service_start_type",0);

        // Any other Service_start_type, including the default 0, neither sends nor sets a new
        // alarm in this receiver.
        if(send_service_type==4 || send_service_type==2 || send_service_type==3){
            Commons.send_data_in_background(context,Tag);
            Commons.SetSendAlarm(context,Tag,send_service_type,settings);
        }

    }
}

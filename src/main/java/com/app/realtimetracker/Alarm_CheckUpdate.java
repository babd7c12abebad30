/*
 * Starts the update-check service each time this alarm broadcast arrives, choosing the start
 * method from the stable settings.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class Alarm_CheckUpdate extends BroadcastReceiver {
    private static final String Tag="RTT_Switch_Checker";

    public Alarm_CheckUpdate() {
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(context);
        Logger.i(Tag,"check update",true);
        // In alarm mode, Service_CheckUpdate is started directly from an Intent; otherwise it is
        // started by name through StartJobService.
        if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.start_service(context, new Intent(context, Service_CheckUpdate.class),1);
        }else{
            CustomTools.start_service(context,"Service_CheckUpdate",null, StartJobService.class,1);
        }

    }



}

/*
 * Forwards each power connect or disconnect broadcast to PowerIntentService, copying only the
 * action. Starting through startWakefulService keeps the device awake until that wakeful intent is
 * completed.
 */
package com.app.realtimetracker;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.app.rtt.power.PowerIntentService;
import com.lib.logger.Logger;

/** Power connected/disconnected (registered by WifiService): hands on to PowerIntentService under a wake lock. */
public class Receiver_PowerConnection extends WakefulBroadcastReceiver {
    private static final String Tag = "RTT_PowerConnection";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "Power state changed: " + intent.getAction(), true);
        // Extras of the incoming broadcast are not passed on; the service sees only the action
        // string.
        startWakefulService(context, new Intent(context, PowerIntentService.class).setAction(intent.getAction()));
    }
}

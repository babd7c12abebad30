/*
 * On each alarm, asks GCMIntentService for a remote-control check. GCMIntentService re-arms the
 * alarm when the check finishes.
 */
package com.app.rtt.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/** Alarm mode: the scheduled remote-control check fired; GCMIntentService runs it and re-arms the alarm. */
public class Alarm_ServerControl extends BroadcastReceiver {
    private static final String Tag = "RTT_Alarm_ServerControl";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(Tag, "Remote control check", true);
        // "cmd" is the only message GCMIntentService acts on. With show_result false, no toast is
        // shown for this background check.
        Intent check = new Intent(context, GCMIntentService.class)
                .putExtra("message", "cmd")
                .putExtra("show_result", false);
        CustomTools.start_service(context, check, 1);
    }
}

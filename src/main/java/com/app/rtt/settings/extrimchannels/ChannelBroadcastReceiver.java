/*
 * Answers the clear-queue broadcast. It empties the queued channel messages through
 * ChannelViewModel.clearQueue and then cancels the notification with id 99999.
 */
package com.app.rtt.settings.extrimchannels;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The "delete" action of the SOS result notification: drops the queued channel messages and the notification. */
public class ChannelBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_CLEAR_QUEUE = "com.app.rtt.clear_queue";
    private static final int NOTIFICATION_ID = 99999;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !ACTION_CLEAR_QUEUE.equals(intent.getAction())) return;
        ChannelViewModel.clearQueue(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and the cancel is skipped in that case.
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}

package com.app.rtt.wear;

import android.content.Context;

import com.lib.logger.Logger;

/**
 * Stand-in for the watch link: the phone and the watch talk over the wearable data layer of a
 * paired device, which this machine does not have, so a message handed to it is only logged.
 */
public class WearLink {

    public static void send(Context context, WearViewModel.WearMesssage message, String tag) {
        Logger.i(tag, "Message to the paired device: " + message.getMessage(), false);
    }
}

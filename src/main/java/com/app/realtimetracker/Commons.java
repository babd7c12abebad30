package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lib.logger.Logger;

/** The app's shared helpers: tracker control, screens, locale, receivers and paths. */
public final class Commons {

    private Commons() {
    }

    /**
     * Registers the receiver with the export flags on API 33 and later; a null receiver returns
     * the current sticky intent of the filter.
     */
    public static Intent registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags, String tag) {
        Logger.v(tag, "Register receiver " + (receiver != null ? receiver.getClass().getSimpleName() : "sticky"), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}

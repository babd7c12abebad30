package com.app.rtt.events;

import android.content.Context;

import com.lib.logger.Logger;

/** Takes the tracker's state messages and hands each on in order. */
public class EventHandler {
    private static final String Tag = "RTT_EventHandler";
    private final Context context;

    public EventHandler(Context context) {
        this.context = context;
    }
}

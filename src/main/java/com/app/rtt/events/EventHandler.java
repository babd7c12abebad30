package com.app.rtt.events;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lib.logger.Logger;

/**
 * Takes the tracker's state messages and hands each on in order: it logs the message and
 * broadcasts it inside the app as ACTION_EVENT with the event name and its time.
 */
public class EventHandler {
    private static final String Tag = "RTT_EventHandler";
    public static final String ACTION_EVENT = "com.app.rtt.tracker_event";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EventHandler(Context context) {
        this.context = context;
    }

    /** Queues the message; messages are handled one by one, in the order added, on the main thread. */
    public void add(EventMessage message) {
        if (message == null) return;
        handler.post(() -> handle(context, message));
    }

    /** For callers without a handler: handles the message at once. */
    public static void postMessage(Context context, EventMessage message) {
        if (message == null) return;
        handle(context, message);
    }

    private static void handle(Context context, EventMessage message) {
        Logger.i(Tag, "Event " + message.getEvent(), true);
        Intent intent = new Intent(ACTION_EVENT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("event", message.getEvent().name());
        intent.putExtra("time", message.getTime());
        context.sendBroadcast(intent);
    }
}

package com.app.rtt.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lib.logger.Logger;

/**
 * Takes the tracker's state messages and hands each on in order to the log.
 */
public class EventHandler {
    private static final String Tag = "RTT_EventHandler";

    /**
     * Bound to the main looper, so handle runs on the main thread whatever thread calls add.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EventHandler(Context context) {
    }

    /** Queues the message; messages are handled one by one, in the order added, on the main thread. */
    public void add(EventMessage message) {
        // A null message is dropped rather than queued.
        if (message == null) return;
        handler.post(() -> handle(message));
    }

    /** For callers without a handler: handles the message at once. */
    public static void postMessage(Context context, EventMessage message) {
        if (message == null) return;
        // Unlike add, this runs at once on the caller's thread.
        handle(message);
    }

    private static void handle(EventMessage message) {
        Logger.i(Tag, "Event " + message.getEvent(), true);
    }
}

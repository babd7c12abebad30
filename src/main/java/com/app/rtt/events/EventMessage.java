package com.app.rtt.events;

import android.content.Context;

/** One tracker-state message for EventHandler: what happened and when. */
public class EventMessage {

    public enum Event {
        // The eco-mode (one-time) tracker has sent its fix and waits for the next start.
        TRACKER_WORK_WAIT_START
    }

    private final Context context;
    private final Event event;
    private final long time;

    public EventMessage(Context context, Event event) {
        this.context = context;
        this.event = event;
        this.time = System.currentTimeMillis();
    }

    public Context getContext() {
        return context;
    }

    public Event getEvent() {
        return event;
    }

    public long getTime() {
        return time;
    }
}

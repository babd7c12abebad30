package com.app.rtt.events;

import android.content.Context;

/** One tracker-state message for EventHandler: what happened. */
public class EventMessage {

    public enum Event {
        // The eco-mode (one-time) tracker has sent its fix and waits for the next start.
        TRACKER_WORK_WAIT_START
    }

    /**
     * Not checked for null; EventHandler would then log the event as "null".
     */
    private final Event event;

    public EventMessage(Context context, Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}

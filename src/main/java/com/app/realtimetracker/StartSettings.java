/*
 * Carries the options of one tracker start from the caller to the start code as a mutable holder.
 * The context and tag are fixed at construction. The other options keep their defaults until a
 * setter changes them: event "0", no one-time request, result channel 0, pause 0 and no SOS.
 */
package com.app.realtimetracker;

import android.content.Context;

/** What a tracker start asks for: the reason, a one-time (or SOS) request and its channel, a pause. */
public class StartSettings {

    private final Context context;
    private final String tag;
    private String eventParam = "0";
    private boolean oneTimeRequest = false;
    private int resultChanel = 0;
    private int pauseTime = 0;
    private boolean sos = false;

    /**
     * The context is stored as given, so an activity context passed here stays referenced for as
     * long as this object lives.
     */
    public StartSettings(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    public Context getContext() {
        return context;
    }

    public String getTag() {
        return tag;
    }

    public String getEventParam() {
        return eventParam;
    }

    public void setEventParam(String eventParam) {
        this.eventParam = eventParam;
    }

    public boolean isOneTimeRequest() {
        return oneTimeRequest;
    }

    public void setOneTimeRequest(boolean oneTimeRequest) {
        this.oneTimeRequest = oneTimeRequest;
    }

    public int getResultChanel() {
        return resultChanel;
    }

    public void setResultChanel(int resultChanel) {
        this.resultChanel = resultChanel;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public boolean isSos() {
        return sos;
    }

    public void setSos(boolean sos) {
        this.sos = sos;
    }
}

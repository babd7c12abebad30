package com.app.rtt.settings.extrimchannels;

/** What a channel's message holds: coordinates, a map link of a map type, and a custom text before (0) or after (1) them. */
public class ChannelMessage {
    /**
     * These defaults are what a new Channel's message holds: coordinates and map link on, map type
     * 0, no custom text.
     */
    private boolean coordsEnabled = true;
    private boolean mapEnabled = true;
    private int mapType = 0;
    private boolean customTextEnabled = false;
    private String message = "";
    private int messagePosition = 0;

    public boolean isCoordsEnabled() {
        return coordsEnabled;
    }

    public boolean isMapEnabled() {
        return mapEnabled;
    }

    public int getMapType() {
        return mapType;
    }

    public boolean isCustomTextEnabled() {
        return customTextEnabled;
    }

    public String getMessage() {
        return message;
    }

    public int getMessagePosition() {
        return messagePosition;
    }
}

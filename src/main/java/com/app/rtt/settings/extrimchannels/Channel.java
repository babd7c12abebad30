package com.app.rtt.settings.extrimchannels;

/**
 * One message channel of the SOS settings (0 Telegram, 1 Viber, 2 VK, 3 email, 4 SMS): whether
 * it is used, its recipient and the message composed for it. Stored as JSON in "alert_channels".
 */
public class Channel {
    private int type;
    private boolean enabled;
    /**
     * With these defaults a Channel built with new has an empty recipient and a default message.
     * ChannelViewModel builds one this way for SMS answers to a phone.
     */
    private String recipient = "";
    private ChannelMessage message = new ChannelMessage();

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getRecipient() {
        return recipient;
    }

    public ChannelMessage getMessage() {
        return message;
    }
}

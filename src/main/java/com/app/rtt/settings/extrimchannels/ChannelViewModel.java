/*
 * Sends a location fix through the SOS channels and keeps the web-channel messages that could not
 * go out. sendChannelMessage first flushes the stored queue when the network is up. It then posts,
 * queues or rejects each enabled web channel, and sends SMS last. The queue is one JSON
 * preference, read and rewritten by addToQueue, sendQueue and clearQueue under the shared
 * queueLock.
 */
package com.app.rtt.settings.extrimchannels;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.SmsManager;

import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.rtt.location.LocationData;
import com.app.rtt.settings.SmsHelper;
import com.app.rtt.settings.config.SosSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * View model of the channel screen; sendChannelMessage sends a fix through the SOS channels
 * (Telegram, Viber, VK and email through the web server's channel.php, SMS from the phone).
 */
public class ChannelViewModel extends ViewModel {

    private static final String Tag = "RTT_ChannelViewModel";

    // Per-channel results as the tracking services read them (1000 delivered, 0 waiting in the
    // queue); any other value is an error code.
    public static final int NOT_USED = -1;
    public static final int SENT = 1000;
    public static final int QUEUED = 0;
    // Error codes of the app itself; channel.php answers with its own (1002 no IMEI, 1005 unknown
    // channel type, 1006 no recipient).
    public static final int ERROR_NO_ANSWER = 2000;
    public static final int ERROR_NO_RECIPIENT = 2001;
    public static final int ERROR_SMS_UNAVAILABLE = 2002;
    public static final int ERROR_SMS_FAILED = 2003;

    // Web-channel messages waiting for the network, as JSON in this preference.
    static final String QUEUE_PREF = "channel_queue";
    /**
     * Serialises the read-modify-write of the queue preference within the process. Without it, two
     * concurrent adds could read the same list and one message would be lost.
     */
    private static final Object queueLock = new Object();

    /**
     * Gson stores these fields by their names, so renaming one changes the JSON key. Entries
     * queued before the rename would then load with that field empty.
     */
    static class QueuedMessage {
        int type;
        String recipient;
        String text;

        QueuedMessage(int type, String recipient, String text) {
            this.type = type;
            this.recipient = recipient;
            this.text = text;
        }
    }

    /**
     * Sends the fix through every enabled channel and returns one result per channel type
     * (0 Telegram, 1 Viber, 2 VK, 3 email, 4 SMS), or null when there is no fix. With a phone
     * number the message is an answer to that phone: it goes by SMS to it only. Call off the
     * main thread.
     */
    public static int[] sendChannelMessage(Context context, String tag, LocationData locationData, String phone, boolean isSOS) {
        if (locationData == null || locationData.getLocation() == null) {
            Logger.i(tag, "No location to send on the channels", true);
            return null;
        }
        Location location = locationData.getLocation();
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        String status = isSOS ? "SOS" : "";
        boolean isHosting = Commons.isHostingUser(context);
        boolean toPhone = phone != null && !phone.trim().isEmpty();

        // One slot per channel type, indexed by the type number. A slot that no channel touches
        // stays NOT_USED.
        int[] result = {NOT_USED, NOT_USED, NOT_USED, NOT_USED, NOT_USED};
        boolean hasNetwork = CustomTools.haveNetworkConnection(context, tag);
        // The old queue is flushed before new messages are sent, so earlier messages go out first.
        if (hasNetwork) {
            sendQueue(context, tag);
        }

        // The SMS channel is only remembered here and handled after the loop, so SMS is sent at
        // most once, even when a phone number skips all web channels.
        Channel smsChannel = null;
        for (Channel channel : new SosSettings(context).getChannels()) {
            int type = channel.getType();
            if (type == 4) {
                smsChannel = channel;
                continue;
            }
            // Channels of the same type are each sent, but the later result overwrites the slot:
            // with two enabled type-0 channels, result[0] holds the second one's code.
            if (type < 0 || type > 3 || !channel.isEnabled() || toPhone) continue;
            String recipient = channel.getRecipient() != null ? channel.getRecipient().trim() : "";
            String text = SmsHelper.createMessage(context, channel, lat, lon, status, isHosting).trim();
            // An empty recipient is reported as an error and neither posted nor queued, even when
            // offline.
            if (recipient.isEmpty()) {
                result[type] = ERROR_NO_RECIPIENT;
            } else if (!hasNetwork) {
                addToQueue(context, new QueuedMessage(type, recipient, text));
                result[type] = QUEUED;
            } else {
                result[type] = postMessage(context, tag, type, recipient, text);
            }
            Logger.i(tag, "Channel " + type + " result " + result[type], true);
        }

        // A phone number forces SMS even when the SMS channel is missing or disabled. Without an
        // SMS channel, a new Channel with default message settings shapes the text.
        if (toPhone || (smsChannel != null && smsChannel.isEnabled())) {
            Channel channel = smsChannel != null ? smsChannel : new Channel();
            String text = SmsHelper.createMessage(context, channel, lat, lon, status, isHosting).trim();
            // If the SMS channel has no recipient, sendSms gets null and reports
            // ERROR_NO_RECIPIENT.
            result[4] = sendSms(context, tag, toPhone ? phone.trim() : channel.getRecipient(), text);
            Logger.i(tag, "SMS channel result " + result[4], true);
        }
        return result;
    }

    /** Posts one message to the web server; its reply is the result code. */
    private static int postMessage(Context context, String tag, int type, String recipient, String text) {
        Map<String, String> params = new HashMap<>();
        // If no IMEI is stored, an empty string is sent.
        params.put("imei", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_imei", ""));
        params.put("type", String.valueOf(type));
        params.put("recipient", recipient);
        params.put("text", text);
        String reply = HttpTools.get_https_post_response(context, WebApi.getChannelPhpPath(context), params);
        try {
            // A reply of " 1000\n" parses to SENT. An empty or non-numeric reply becomes
            // ERROR_NO_ANSWER.
            return Integer.parseInt(reply.trim());
        } catch (NumberFormatException e) {
            Logger.i(tag, "Channel " + type + ": no answer from the server", true);
            return ERROR_NO_ANSWER;
        }
    }

    /** Sends the text by SMS to each number of the recipient ("," or ";" separated). */
    private static int sendSms(Context context, String tag, String recipient, String text) {
        ArrayList<String> numbers = new ArrayList<>();
        if (recipient != null) {
            // For "+100, +200;;" the empty pieces are dropped, leaving two numbers.
            for (String number : recipient.split("[,;]")) {
                if (!number.trim().isEmpty()) numbers.add(number.trim());
            }
        }
        if (numbers.isEmpty()) return ERROR_NO_RECIPIENT;
        // Both checks happen before any send, so a device without telephony or without the
        // permission sends nothing.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                || !CustomTools.check_permission(context, Manifest.permission.SEND_SMS)) {
            Logger.i(tag, "No GSM module or no SMS permission", true);
            return ERROR_SMS_UNAVAILABLE;
        }
        try {
            // From API 31 the manager comes from the system service; older releases use
            // getDefault.
            SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(text);
            for (String number : numbers) {
                // Text longer than one SMS is split by divideMessage and sent as a multipart
                // message to each number.
                if (parts.size() > 1) {
                    smsManager.sendMultipartTextMessage(number, null, parts, null, null);
                } else {
                    smsManager.sendTextMessage(number, null, text, null, null);
                }
            }
            // SENT only means each number was handed to SmsManager. The sent and delivery intents
            // are null, so delivery is not tracked.
            return SENT;
        } catch (RuntimeException e) {
            Logger.e(tag, "SMS send error", e, true);
            return ERROR_SMS_FAILED;
        }
    }

    private static ArrayList<QueuedMessage> readQueue(SharedPreferences preferences) {
        String json = preferences.getString(QUEUE_PREF, "");
        ArrayList<QueuedMessage> queue = null;
        if (json != null && !json.isEmpty()) {
            queue = new Gson().fromJson(json, new TypeToken<ArrayList<QueuedMessage>>(){}.getType());
        }
        // A missing preference, or one that parses to null, gives an empty list.
        return queue != null ? queue : new ArrayList<>();
    }

    private static void addToQueue(Context context, QueuedMessage message) {
        synchronized (queueLock) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<QueuedMessage> queue = readQueue(preferences);
            queue.add(message);
            // commit writes synchronously, so the message is stored before the method returns.
            preferences.edit().putString(QUEUE_PREF, new Gson().toJson(queue)).commit();
        }
    }

    /** Sends the queued messages; those the server does not answer stay queued. */
    private static void sendQueue(Context context, String tag) {
        // The lock is held during every network post, so an addToQueue on another thread waits
        // until the whole flush ends.
        synchronized (queueLock) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<QueuedMessage> queue = readQueue(preferences);
            if (queue.isEmpty()) return;
            Iterator<QueuedMessage> iterator = queue.iterator();
            while (iterator.hasNext()) {
                QueuedMessage message = iterator.next();
                int code = postMessage(context, tag, message.type, message.recipient, message.text);
                Logger.i(tag, "Queued message on channel " + message.type + " result " + code, true);
                // Any server code, including error codes such as 1006, removes the message. For
                // example, if queue [A, B, C] gets no answer only for B, it is stored back as [B].
                if (code != ERROR_NO_ANSWER) iterator.remove();
            }
            preferences.edit().putString(QUEUE_PREF, new Gson().toJson(queue)).commit();
        }
    }

    public static void clearQueue(Context context) {
        synchronized (queueLock) {
            // The lock covers only the edit, which apply writes asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(QUEUE_PREF).apply();
        }
        Logger.i(Tag, "Channel queue cleared", true);
    }
}

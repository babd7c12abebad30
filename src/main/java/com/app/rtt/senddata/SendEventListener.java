/*
 * Process-wide registry of named listeners that the send thread notifies when the upload queue
 * changes and when a send pass ends. getInstance creates the single instance on first use. The
 * concurrent map lets listeners be added or removed while a notification loop iterates.
 */
package com.app.rtt.senddata;

import com.lib.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class SendEventListener {
    String Tag = "SendEventListener";
    private static SendEventListener mInstance;
    private ConcurrentHashMap<String, SendEventListener.OnSendListener> mListeners;

    private SendEventListener() {
        mListeners = new ConcurrentHashMap<>();
    }

    public static SendEventListener getInstance() {
        if (null == mInstance) {
            mInstance = new SendEventListener();
        }
        return mInstance;
    }

    /**
     * A second listener under the same name replaces the first one.
     */
    public void addListener(String name, SendEventListener.OnSendListener listener) {
        mListeners.put(name, listener);
    }

    public void deleteListener(String name) {
        mListeners.remove(name);
    }

    public void clearAll() {
        mListeners.clear();
    }

    public int getListenersCount() {
        return mListeners.size();
    }

    /**
     * Callbacks run on the caller's thread, which for SendHelper is the send worker thread.
     */
    public void updateQueueSize() {
        for (ConcurrentHashMap.Entry<String, SendEventListener.OnSendListener> listener:mListeners.entrySet()) {
            Logger.i(Tag, "updateQueueSize", false);
            listener.getValue().updateQueueSize();
        }
    }

    public void onSendFinish() {
        for (ConcurrentHashMap.Entry<String, SendEventListener.OnSendListener> listener:mListeners.entrySet()) {
            Logger.i(Tag, "onSendFinish", false);
            listener.getValue().onSendFinish();
        }
    }

    public interface OnSendListener {
        void updateQueueSize();
        void onSendFinish();
    }
}

package com.app.realtimetracker;

/** Told when a server request thread ends: the raw reply, or whether a token is ready. */
public interface ThreadComplete {
    /**
     * processFinish gets the reply text; processYandexFinish gets only a flag.
     */
    void processFinish(String output);

    void processYandexFinish(boolean token_ready);
}

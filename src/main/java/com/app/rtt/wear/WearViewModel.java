package com.app.rtt.wear;

import androidx.lifecycle.ViewModel;

/** The link between the phone and the watch; only its message type is used by the phone app. */
public class WearViewModel extends ViewModel {

    /** One message over the watch link: the path says what it is about. */
    public static class WearMesssage {
        private final String path;
        private final String message;

        /**
         * Both fields are final, so a message cannot change after it is built.
         */
        public WearMesssage(String path, String message) {
            this.path = path;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}

// Stand-in for Firebase's push service, which this build cannot have: the push token is a stable
// random id kept in the app's preferences, and no push message is ever delivered. The server
// check (GCMIntentService "cmd") runs on its schedule instead.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TOKEN_KEY = "push_stand_in_token";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The device's push token: made once, then the same on every call. */
    public synchronized Task<String> getToken() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App_Application.getInstance());
        String token = preferences.getString(TOKEN_KEY, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        // Completes at once and never fails, unlike Firebase's asynchronous token fetch.
        return Tasks.forResult(token);
    }
}

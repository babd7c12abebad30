package com.lib.constants;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Account requests to the app's web server (see WebApi for the endpoints). */
public class Connection {

    /** Receives the raw reply of a request on the main thread ("" on failure). */
    public interface OnResponse {
        void onResponse(String result);
    }

    /**
     * Language code of the app language: pref_language "1" = en, "2" = ru, "3" = es, "4" = et;
     * when unset, the system language if it is one of these, else "en".
     */
    public static String getCurrentLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "");
        // A switch on a null String would throw, hence the guard. Unknown values fall through to
        // the system language.
        switch (language != null ? language : "") {
            case "1": return "en";
            case "2": return "ru";
            case "3": return "es";
            case "4": return "et";
        }
        String system = Locale.getDefault().getLanguage();
        switch (system) {
            case "ru":
            case "es":
            case "et":
                return system;
            default:
                return "en";
        }
    }

    /** The account-info reply (/account.php), filled by Gson. */
    public static class Account {
        /**
         * Gson maps these fields by name from the reply keys, so renaming a field loses its value.
         */
        private String result;
        private String tarfree;
        private String checkimei;
        private String apppass;

        public String getApppass() {
            return apppass;
        }
    }

    /** Loads the account info of login/password. */
    public static class TaskAccountInfoThread extends Thread {
        /**
         * Read on the main thread after the request finishes. Set it before start(); when it is
         * null the reply is dropped.
         */
        public OnResponse delegate = null;

        private final Context context;
        private String login = "";
        private String password = "";
        private String locale = "";
        private String imei = "";

        public TaskAccountInfoThread(Context context) {
            // Holding the application context keeps the thread from keeping an activity alive.
            this.context = context.getApplicationContext();
        }

        public void setParams(String login, String password, String locale, String imei) {
            this.login = login;
            this.password = password;
            this.locale = locale;
            this.imei = imei;
        }

        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            // The password is sent only as an MD5 hex string. A null password is sent as "".
            params.put("passmd", CustomTools.getMD5String(password));
            params.put("lang", locale);
            params.put("imei", imei);
            String result = HttpTools.get_https_post_response(context, WebApi.getAccountPhpPath(context), params);
            // Posted to the main looper so the delegate may touch views.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.onResponse(result);
            });
        }
    }

    /** Sends an add-device request (act "check" asks whether the IMEI is valid). */
    public static class TaskAddDeviceThread extends Thread {
        public OnResponse delegate = null;

        private final Context context;
        private String login = "";
        private String password = "";
        private String imei = "";
        private String version = "";
        private String action = "";

        /** activity (the caller passes the same one twice) is not needed: the reply goes to delegate. */
        public TaskAddDeviceThread(Context context, Activity activity) {
            this.context = context.getApplicationContext();
        }

        public void setParams(String login, String password, String imei, String version, String action) {
            this.login = login;
            this.password = password;
            this.imei = imei;
            this.version = version;
            this.action = action;
        }

        @Override
        public void run() {
            Map<String, String> params = new HashMap<>();
            params.put("username", login);
            params.put("passmd", CustomTools.getMD5String(password));
            params.put("imei", imei);
            params.put("v", version);
            params.put("act", action);
            // The language is read from preferences when the request runs, unlike
            // TaskAccountInfoThread, which takes it through setParams.
            params.put("lang", getCurrentLocale(context));
            String result = HttpTools.get_https_post_response(context, WebApi.getAddDevicePhpPath(context), params);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.onResponse(result);
            });
        }
    }
}

/*
 * Runs one remote-control check per "cmd" start. It shows a foreground notification, then on a
 * single worker thread sends an unsynced push code and posts account data to /cmd.php. The reply
 * is handled back on the main thread: settings are imported before commands run, a result text is
 * built and shown as a toast only on request, and the next check is scheduled or cancelled. Any
 * other message stops the start at once. Each start ends with stopSelf(startId), so a newer start
 * keeps the service alive.
 */
package com.app.rtt.gcm;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.settings.Settings_Import;
import com.app.rtt.settings.config.RemoteServerSettings;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The remote-control check ("cmd"): syncs the push code, asks the web server what is pending for
 * this device (/cmd.php), applies the settings profile and runs the commands, then re-arms the
 * periodic check.
 */
public class GCMIntentService extends Service {
    private static final String Tag = "RTT_GCMIntentService";
    private static final int NOTIFICATION_ID = 13379;
    // Event param of tracker starts and stops ordered by the server.
    private static final String EVENT_PARAM_SERVER = "2";

    /**
     * A single thread means overlapping starts run their network steps one after another, never at
     * the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is shown before the message is checked, since a foreground-started
        // service must call startForeground soon after starting.
        showNotification();
        // Started by job name (StartJobService) the intent has no extras: that start is the
        // scheduled check too.
        String message = intent != null && intent.getStringExtra("message") != null ? intent.getStringExtra("message") : "cmd";
        boolean showResult = intent != null && intent.getBooleanExtra("show_result", false);
        Logger.i(Tag, "Start: " + message + ", show result " + showResult, true);
        if (!message.equals("cmd")) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Network calls run on the worker thread. Importing settings, starting the tracker and
        // showing toasts are posted to the main thread.
        executor.execute(() -> {
            syncPushCode();
            String reply = requestPending();
            handler.post(() -> {
                applyReply(reply, showResult);
                rearm(this);
                // stopSelf with this startId stops the service only if no later start has arrived.
                stopSelf(startId);
            });
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void showNotification() {
        Notification notification = CustomTools.get_chanel_notification(this, getString(R.string.notification_fcm_channel_id), null,
                R.drawable.ic_launcher, 0, getString(R.string.notification_fcm_channel), getString(R.string.label_check_on_server_summary), false, true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException e) {
            // Started in the background (by job) where a foreground start is not allowed: the check runs anyway.
            Logger.e(Tag, "startForeground", e, true);
        }
    }

    private Map<String, String> accountParams(SharedPreferences preferences) {
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        // The password is sent only as its MD5 hash. An unset login, password or imei is sent as
        // an empty string.
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        params.put("imei", preferences.getString("pref_imei", ""));
        return params;
    }

    /** Sends a push code the server does not have yet; "1003" = saved. The settings page hears the reply. */
    private void syncPushCode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String code = preferences.getString("push_code", "");
        // Nothing is sent when there is no code or it is already marked synced. A reply other than
        // "1003" leaves the flag unset, so the next check tries again.
        if (code.isEmpty() || preferences.getBoolean("push_code_sync", false)) {
            return;
        }
        Map<String, String> params = accountParams(preferences);
        params.put("code", code);
        String reply = HttpTools.get_https_post_response(this, WebApi.getPushPhpPath(this), params);
        Logger.i(Tag, "Push code sync: " + reply, true);
        if (reply.equals("1003")) {
            // commit blocks, but this runs on the worker thread, so the main thread is not held.
            preferences.edit().putBoolean("push_code_sync", true).commit();
        }
        // The broadcast is limited to this package. It carries the raw reply, which is empty on
        // failure.
        sendBroadcast(new Intent("sync_push_code").putExtra("code", reply).setPackage(getPackageName()));
    }

    private String requestPending() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, String> params = accountParams(preferences);
        params.put("lang", Commons.getCurrentLocale(this));
        return HttpTools.get_https_post_response(this, WebApi.getCmdPhpPath(this), params);
    }

    /** Applies the pending settings, then the commands in order; runs on the main thread. */
    private void applyReply(String reply, boolean showResult) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> done = new ArrayList<>();
        String text;
        // An empty reply counts as no connection and sets the flag described below.
        if (reply.isEmpty()) {
            // Receiver_NetworkChange runs the check again when the network comes back.
            preferences.edit().putBoolean("pref_server_control_failed", true).commit();
            text = getString(R.string.label_offline);
        } else {
            try {
                JSONObject json = new JSONObject(reply);
                // A missing "result" reads as 0, which is handled as a failure like any code other
                // than 1000.
                int result = json.optInt("result");
                if (result != 1000) {
                    Logger.w(Tag, "Server answered " + result, true);
                    // For example, result 1001 shows the wrong-password text, and result 1002
                    // shows the offline text followed by " (1002)".
                    text = result == 1001 ? getString(R.string.pref_passwd_not_correct) : getString(R.string.label_offline) + " (" + result + ")";
                } else {
                    JSONObject settings = json.optJSONObject("settings");
                    // Settings are imported before commands, so a "start" command already uses the
                    // new profile.
                    if (settings != null) {
                        importSettings(settings);
                        done.add(getString(R.string.pref_event_settings_change));
                    }
                    JSONArray commands = json.optJSONArray("commands");
                    for (int i = 0; commands != null && i < commands.length(); i++) {
                        // optString turns a missing or null entry into "", which falls to the
                        // unknown-command branch and adds nothing.
                        String name = runCommand(commands.optString(i), preferences);
                        if (name != null) {
                            done.add(name);
                        }
                    }
                    // When nothing was applied, the text says the connection is OK. Otherwise it
                    // lists each applied item on its own line.
                    text = done.isEmpty() ? getString(R.string.lang_region_check_connection_ok) : String.join("\n", done);
                }
            } catch (JSONException e) {
                Logger.e(Tag, "Reply is not JSON: " + reply, e, true);
                text = getString(R.string.label_offline);
            }
        }
        Logger.i(Tag, "Check result: " + text, true);
        if (showResult) {
            CustomTools.ShowToast(this, text);
        }
    }

    /**
     * The profile goes through Settings_Import with every section except the account
     * (authorization) and the device ids (imei, imei2), which identify this device to the servers.
     */
    private void importSettings(JSONObject settings) {
        Logger.i(Tag, "Import settings from the server", true);
        // The flags choose sections in Settings_Import's order; the first, tenth and twelfth are
        // false.
        new Settings_Import(this).import_settings(settings.toString(),
                false, true, true, true, true, true, true, true, true, false,
                true, false, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true);
        // The config is reloaded so that later reads see the imported values.
        App_Application.getInstance().getRttConfig().loadPrefItems();
    }

    /** Runs one tracker command; returns its name for the result, or null when nothing was done. */
    private String runCommand(String command, SharedPreferences preferences) {
        // Any non-zero start type counts as running. Commands that would repeat the current state
        // return null and are left out of the result.
        boolean running = preferences.getInt("Service_start_type", 0) != 0;
        Logger.i(Tag, "Command " + command + ", tracker running " + running, true);
        switch (command) {
            case "start":
                if (running) {
                    return null;
                }
                StartSettings startSettings = new StartSettings(this, Tag);
                startSettings.setEventParam(EVENT_PARAM_SERVER);
                Commons.StartTracker(startSettings);
                // The name reports the mode the start used: one-time when econom_mode is set,
                // otherwise all-time.
                return getString(preferences.getBoolean("econom_mode", false) ? R.string.mode_onetime : R.string.mode_alltime);
            case "stop":
                if (!running) {
                    return null;
                }
                Commons.StopTracker(this, true, Tag, EVENT_PARAM_SERVER);
                return getString(R.string.schedule_stop);
            case "send":
                // "send" runs whether or not the tracker is running.
                Commons.send_data_in_background(this, Tag);
                return getString(R.string.menu_queue_send);
            default:
                Logger.w(Tag, "Unknown command " + command, true);
                return null;
        }
    }

    /** Schedules the next check after pref_server_updates seconds while remote control is on and an account is set. */
    private static void rearm(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Remote control counts as on when the preference was never set. An empty login or
        // password cancels the alarm instead of scheduling it.
        if (preferences.getBoolean("pref_server_control", true)
                && !preferences.getString("pref_lgt_login", "").isEmpty() && !preferences.getString("pref_lgt_passwd", "").isEmpty()) {
            Commons.startRemoteServerControlAlarm(context, new RemoteServerSettings(context, preferences).getCheckTime(), Tag);
        } else {
            Commons.stopRemoteServerControlAlarm(context, Tag);
        }
    }
}

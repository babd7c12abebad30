/*
 * Handles scheduler alarm broadcasts. After confirming that the intent targets this app's package,
 * it re-arms all alarms, then picks one tracker action by the integer action_code extra. Codes
 * 3000 and 3001 set standard or econom mode in the default preferences and restart the tracker.
 * Code 3002 stops the tracker, 3003 sends data in the background, 3004 and 3005 start a one-time
 * request, and 3006 runs the state check unless that alarm id is marked to be ignored. When the
 * privacy policy is not accepted, no action runs and a policy notification is shown instead.
 */
package com.app.realtimetracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.app.rtt.checkstate.Activity_CheckState;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class Receiver_Scheduler extends BroadcastReceiver {

    private static final String Tag = "RTT_Receiver_Scheduler";

    public Receiver_Scheduler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String app_package = intent.getExtras().getString("app_package");
        // Broadcasts whose app_package extra differs from this app's package name, compared
        // case-insensitively, are dropped before anything else happens, including alarm re-arming.
        if (!context.getPackageName().equalsIgnoreCase(app_package)) return;

        Logger.i(Tag, "Scheduler event", true);
        // The fired alarm is armed again for its next day.
        com.lgt.sheduler.Commons.RestartAllAlarms(context, Commons.isCompanion(context));

        // Bundle.getInt yields 0 for a missing key, so an intent without action_code matches no
        // branch and does nothing after re-arming.
        int action_code;
        try {
            action_code = intent.getExtras().getInt("action_code");
        } catch (NumberFormatException e) {
            Logger.e(Tag, "", e, false);
            action_code = -1;
        }

        SharedPreferences settings_default = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A non-zero value means a tracker start type is recorded; the two mode branches stop the
        // tracker first only in that case.
        int rtt_start_state = settings_default.getInt("Service_start_type", 0);

        //проверка на выделение доступа политики конфиденциальности
        if (!Commons.isPolicy(context)) {
            // The policy gate comes after the alarms are re-armed, so schedules keep firing and
            // each firing shows the policy notification again until the policy is accepted.
            Logger.v(Tag, "Schedule doesn't started. Privacy policy not allow", true);
            Commons.showPolicyNotification(context);
        }
        else if (action_code == 3000) {

            Logger.i(Tag, "start standart", true);
            // The mode flag is committed synchronously before the stop and start calls, so it is
            // already stored when the tracker starts again; 3001 differs only in writing true.
            settings_editor.putBoolean("econom_mode", false);
            settings_editor.commit();
            if (rtt_start_state!=0) Commons.StopTracker(context, false, Tag, "0");
            // A delay of 0 asks for the start at once, whether or not the tracker was running
            // before.
            Commons.startPostDelayd(context, Tag, 0, "8");

        }
        else if (action_code == 3001) {

            Logger.i(Tag, "start econom", true);
            settings_editor.putBoolean("econom_mode", true);
            settings_editor.commit();
            if (rtt_start_state!=0) Commons.StopTracker(context, false, Tag, "0");
            Commons.startPostDelayd(context, Tag, 0, "8");

        }
        else if (action_code == 3002) {

            Logger.i(Tag, "stop tracker", true);
            Commons.StopTracker(context, true, Tag, "8");

        }
        else if (action_code == 3003) {

            Commons.send_data_in_background(context, Tag);

        }
        else if (action_code == 3004) {

            Logger.i(Tag, "one request", true);
            StartSettings startSettings = new StartSettings(context, Tag);
            startSettings.setEventParam("8");
            startSettings.setOneTimeRequest(true);
            // Starts a single one-time request with event parameter "8"; 3005 does the same but
            // also sets result channel 1.
            Commons.StartTracker(startSettings);
        }
        else if (action_code == 3005) {

            Logger.i(Tag, "one request", true);
            StartSettings startSettings = new StartSettings(context, Tag);
            startSettings.setEventParam("8");
            startSettings.setOneTimeRequest(true);
            startSettings.setResultChanel(1);
            Commons.StartTracker(startSettings);
        }
        else if (action_code == 3006) {

            Logger.i(Tag, "check state", true);

            int alarm_id;
            try {
                // As with action_code, a missing alarm_id reads as 0.
                alarm_id = intent.getExtras().getInt("alarm_id");
            } catch (NumberFormatException e) {
                Logger.e(Tag, "", e, false);
                alarm_id = -1;
            }

            // check_state_ignore_id is a one-shot skip. With an ignore id of 5, an alarm with id 5
            // is logged and skipped and the key is removed, so the next alarm with id 5 reads the
            // default -1 and runs the check.
            int ignore_id = settings_default.getInt("check_state_ignore_id", -1);
            if (alarm_id != ignore_id) {
                if (!Commons.isWearable(context)) {
                    Commons.startCheckState(context, Tag);
                }
                else {
                    // On wearables the notification and check run on a timer thread; the task
                    // cancels its timer after its first run, so it fires once despite the 1000 ms
                    // period and the timer's thread ends.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            showNotifications(context);
                            Commons.startCheckState(context, Tag);
                            t.cancel();
                        }
                    }, 0, 1000);
                }
            }
            else {
                Logger.i(Tag, "alarm was ignored", true);
                settings_editor.remove("check_state_ignore_id");
                settings_editor.commit();
            }
        }
    }

    /**
     * Posts the check-state notification only on Android 8.0 and later, where Notification.Builder
     * takes a channel id.
     */
    private void showNotifications(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            Intent i = new Intent(context, Activity_CheckState.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, context.getPackageName())
                    .setPackage(context.getPackageName());

            PendingIntent pi;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 and later require an explicit mutability flag on a PendingIntent;
                // older versions accept 0.
                pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                pi = PendingIntent.getActivity(context, 0, i, 0);
            }

            Logger.v(Tag, "Set Wifi mode notification", false);

            Notification.Builder mBuilder;
            String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_state_channel_id);
            // The title appends the current date. Because auto-cancel is set, tapping the
            // notification opens Activity_CheckState and clears it.
            mBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(context.getString(R.string.notification_state_channel) + " " + CustomTools.get_current_date(".", 1))
                    .setContentText(context.getString(R.string.notification_state_channel))
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setContentIntent(pi)
                    .setStyle(
                            new Notification.BigTextStyle().bigText(context.getString(R.string.notification_state_message))
                    );

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With a fixed id, a later check replaces the earlier notification instead of stacking
            // a new one.
            mNotifyMgr.notify(23378, mBuilder.build());
        }
    }
}

/*
 * Runs a timed "are you OK" check whose state lives in shared preferences rather than in the
 * activity. startCheck writes the deadline, arms Receiver_Alert for the same number of minutes,
 * posts an ongoing full-screen notification and opens the screen. The deadline key is the only
 * marker of a running check. endCheck clears it together with the alarm and notification under the
 * class lock. Of the press, the alarm and the screen's own expiry check, only the first ends the
 * check and the others find nothing to end. While a check runs, the screen redraws once a second
 * with sound and vibration; otherwise it offers to confirm the nearest scheduled check ahead of
 * time.
 */
package com.app.rtt.checkstate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.settings.config.CheckState;
import com.app.rtt.settings.config.Schedule;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * "Press to confirm you are OK": a check (schedule action 3006) waits pref_checkstate_wait_time
 * minutes for the press, with sound and vibration; unconfirmed, it sends the SOS request. Opened
 * with no running check, it confirms in advance (pref_checkstate_before_time) the next check, whose
 * alarm_id goes to check_state_ignore_id for Receiver_Scheduler to skip.
 */
public class Activity_CheckState extends AppCompatActivity {
    private static final String Tag = "RTT_CheckState";
    /** When (ms) the running check expires; absent when no check runs. */
    private static final String PREF_DEADLINE = "check_state_deadline";
    /** The same id as Receiver_Scheduler's check-state notification. */
    private static final int NOTIFICATION_ID = 23378;
    /**
     * Event code that marks schedule times belonging to checks; the early-confirm search considers
     * only times with this event.
     */
    private static final int ACTION_CHECK_STATE = 3006;

    /**
     * Bound to the main looper, so the tick runs on the UI thread where the views are changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field so removeCallbacks matches the very Runnable that was posted; a fresh
     * method reference would not be removed.
     */
    private final Runnable tick = this::update;
    private SharedPreferences prefs;
    private TextView message;
    private TextView status;
    private Button button;
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Set only when this instance raised the alert itself; it keeps the "alert sent" text after
     * the deadline key has been removed.
     */
    private boolean alertSent;

    /** Starts a check: stores its deadline, arms the alert alarm, posts the notification and opens the screen. */
    public static void startCheck(Context context, String tag) {
        // The wait is in minutes, e.g. 5 stores a deadline 300000 ms from now and arms the alarm 5
        // minutes ahead.
        int wait = new CheckState(context).getTimeWait();
        Logger.i(tag, "Check state started, wait " + wait + " min", true);
        // commit writes synchronously, so the deadline is stored before the alarm is armed and the
        // screen opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_DEADLINE, System.currentTimeMillis() + wait * 60000L).commit();
        // The alarm carries the alert if the screen never shows or is closed, so the SOS does not
        // depend on the activity running.
        CustomTools.start_alarm(context, new Intent(context, Receiver_Alert.class), tag, Calendar.MINUTE, wait);
        Intent intent = new Intent(context, Activity_CheckState.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 10+ may refuse the start from the background: the notification then opens the screen
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Maximum priority, alarm category and ongoing keep the notice in view; the full-screen
        // intent can raise the screen over the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_state_channel_id))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.notification_state_channel))
                .setContentText(context.getString(R.string.notification_state_message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        context.startActivity(intent);
    }

    /** Ends the running check; true when one was running. */
    private static synchronized boolean endCheck(Context context, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no check is running; this false is how a late caller, such as an alarm after a
        // press, learns the check already ended.
        if (prefs.getLong(PREF_DEADLINE, 0) == 0) return false;
        // The key is removed while the class lock is held, so two concurrent callers in this
        // process cannot both see a running check.
        prefs.edit().remove(PREF_DEADLINE).commit();
        CustomTools.stop_alarm(context, new Intent(context, Receiver_Alert.class), tag);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        return true;
    }

    /** The alert of an unconfirmed check: the SOS one-time request (as the SOS page sends it). */
    private static boolean raiseAlert(Context context, String tag) {
        // SOS goes out only if this call ended the check, e.g. a press one second before the alarm
        // makes endCheck return false and nothing is sent.
        if (!endCheck(context, tag)) return false;
        Logger.i(tag, "State not confirmed in time: SOS", true);
        Commons.startSos(context, tag);
        return true;
    }

    /** Fired by the alarm at the deadline of a check. */
    public static class Receiver_Alert extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is ignored: an alarm that fires after the check was confirmed does
            // nothing.
            raiseAlert(context, Tag);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale-wrapped context is attached first, and SplitCompat then installs the split's
        // resources into this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notification_state_channel);
        // Both branches make the screen show above the keyguard and wake the display; from Android
        // 8.1 the activity methods replace the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The layout is built in code: message text, a large button, then a status line.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px of padding and margin.
        int gap = (int) (16 * density);
        root.setPadding(gap, gap, gap, gap);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(message);
        button = new Button(this);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // The button spans the full width and is 120 dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * density));
        params.setMargins(0, gap, 0, gap);
        root.addView(button, params);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        setContentView(root);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only keeps getIntent current for a reused instance; the shown state comes from
        // preferences, and the redraw happens in onResume.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground redraws from the stored state and restarts the
        // once-a-second tick.
        update();
    }

    @Override
    protected void onPause() {
        // Only the tick stops while hidden; sound and vibration keep going until onDestroy or the
        // end of the check.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopSignals();
        super.onDestroy();
    }

    /** Shows the running check with its time left, or its end, or the early press of the next check. */
    private void update() {
        // Drops any queued tick, so only one is pending whether update was called by the tick,
        // onResume or confirm.
        handler.removeCallbacks(tick);
        long now = System.currentTimeMillis();
        long deadline = prefs.getLong(PREF_DEADLINE, 0);
        // The screen saw the expiry before the alarm fired and raises the alert itself; the |=
        // keeps alertSent true once set.
        if (deadline != 0 && deadline <= now) {
            alertSent |= raiseAlert(this, Tag);
            // Re-read because the check has now ended, by this call or by another; the key is then
            // 0 and the ended view follows.
            deadline = prefs.getLong(PREF_DEADLINE, 0);
        }
        if (deadline != 0) {
            long left = deadline - now;
            message.setText(R.string.checkstate_message);
            // Time left as minutes and seconds, e.g. 125400 ms gives 125400 / 60000 = 2 and 125400
            // / 1000 % 60 = 5, shown as "2:05".
            status.setText(getString(R.string.checkstate_time_left, String.format(Locale.US, "%d:%02d", left / 60000, left / 1000 % 60)));
            button.setText(R.string.checkstate_press);
            button.setOnClickListener(v -> confirm());
            startSignals();
            // Schedules the next redraw one second later; it repeats until the check ends or the
            // screen pauses.
            handler.postDelayed(tick, 1000);
            return;
        }
        // No check is running from here on, so the button only closes the screen.
        stopSignals();
        status.setText("");
        button.setText(R.string.close);
        button.setOnClickListener(v -> finish());
        if (alertSent) {
            message.setText(R.string.checkstate_alert_sent);
            return;
        }
        // Minutes before a check during which it may be confirmed early; 0 or less turns early
        // confirmation off.
        int before = new CheckState(this).getTimePress();
        if (before <= 0) {
            message.setText(R.string.checkstate_none);
            return;
        }
        long next = 0;
        int nextId = -1;
        // Keeps the earliest upcoming start among active items and their active check times;
        // getNextStart returns 0 when a time has no next start.
        for (Schedule.ScheduleItem item : com.lgt.sheduler.Commons.loadItems()) {
            if (item.getStatus() != 0) continue;
            for (Schedule.Time time : item.getTimes()) {
                if (time.getStatus() != 0 || time.getEvent() != ACTION_CHECK_STATE) continue;
                long at = com.lgt.sheduler.Commons.getNextStart(item.getDays(), time.getTime(), now);
                if (at != 0 && (next == 0 || at < next)) {
                    next = at;
                    nextId = time.getId();
                }
            }
        }
        // Offered only inside the window, e.g. with 30 minutes, a check 20 minutes away is offered
        // and one 45 minutes away is not.
        if (next == 0 || next - now > before * 60000L) {
            message.setText(getString(R.string.checkstate_no_check, before));
            return;
        }
        String at = android.text.format.DateFormat.getTimeFormat(this).format(new Date(next));
        // The nearest check is already stored as confirmed, so it is shown as done and not offered
        // again.
        if (prefs.getInt("check_state_ignore_id", -1) == nextId) {
            message.setText(getString(R.string.checkstate_early_done, at));
            return;
        }
        final int ignoreId = nextId;
        message.setText(getString(R.string.checkstate_early, at));
        button.setText(R.string.checkstate_press);
        button.setOnClickListener(v -> {
            // A single id is stored, so confirming a later check replaces the earlier one.
            prefs.edit().putInt("check_state_ignore_id", ignoreId).commit();
            Logger.i(Tag, "Check " + ignoreId + " confirmed in advance", true);
            CustomTools.ShowToast(this, getString(R.string.checkstate_early_done, at));
            finish();
        });
    }

    private void confirm() {
        // A press at or after the deadline never counts, and neither does one after another caller
        // ended the check. update then raises the SOS if it is still pending, or shows the ended
        // state.
        if (prefs.getLong(PREF_DEADLINE, 0) <= System.currentTimeMillis() || !endCheck(this, Tag)) {
            update();
            return;
        }
        Logger.i(Tag, "State confirmed", true);
        stopSignals();
        CustomTools.ShowToast(this, getString(R.string.checkstate_confirmed));
        finish();
    }

    /** The sound (pref_checkstate_sound, or the default notification sound when empty) and the vibration, repeated. */
    @SuppressWarnings("deprecation")
    private void startSignals() {
        // update calls this every second, so only the first call starts the signals.
        if (player != null || vibrator != null) return;
        CheckState checkState = new CheckState(this);
        // An empty media setting falls back to the default notification sound.
        Uri sound = checkState.getMediaFile().isEmpty()
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(checkState.getMediaFile());
        try {
            player = new MediaPlayer();
            // The alarm usage plays the sound on the alarm stream rather than the notification
            // stream.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, sound);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Logger.e(Tag, "", e, false);
        }
        if (checkState.isVibroSignal()) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // No initial delay, then 800 ms on and 800 ms off; repeat index 0 loops the pattern
            // until cancel.
            long[] pattern = {0, 800, 800};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else vibrator.vibrate(pattern, 0);
        }
    }

    private void stopSignals() {
        if (player != null) {
            try {
                // stop can throw when the player never reached a playable state, e.g. after a
                // failed prepare; release still runs afterwards.
                player.stop();
            } catch (IllegalStateException e) {
                Logger.e(Tag, "", e, false);
            }
            player.release();
            // Cleared so a later startSignals is not blocked by its guard.
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}

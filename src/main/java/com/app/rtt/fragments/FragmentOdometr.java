/*
 * Builds the state page in code and keeps it current while resumed. A broadcast receiver takes
 * tracker-state and GPRS updates, and a Room invalidation observer redraws the statistics when
 * location rows change. Both are registered in onResume and removed in onPause. The stored int
 * "Service_start_type" (0 means stopped) decides the initial state text, the start/stop button
 * label and whether the eco switch can be changed. The button starts or stops the tracker through
 * Commons.
 */
package com.app.rtt.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.InvalidationTracker;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.dao.LocationDao;
import com.app.sqlwrapper.SQL_DataBaseManager;

import java.util.Calendar;
import java.util.Set;

/**
 * The state page: the tracker's GPS state, the connection, today's statistics of the track, and
 * the tracker's start and stop in the chosen mode.
 */
public class FragmentOdometr extends Fragment {
    /**
     * Indexed by the state value in the EXTRA_STATE extra, so the order of entries must follow
     * those values. Index 4 is the "offline/off" text.
     */
    private static final int[] STATE_TEXTS = {R.string.notification_gps_read, R.string.notification_gps_wait,
            R.string.notification_gps_off, R.string.notification_gps_sleep, R.string.odm_offline_off, R.string.notification_lbs};

    private final String Tag = "RTT_FragmentOdometr";
    private TextView stateText, connectionText, statsText;
    private SwitchCompat ecoSwitch;
    private Button startButton;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same receiver serves both registrations: "odm_update_gprs" arrives through
            // LocalBroadcastManager, and every other intent is the ACTION_UPDATE_STATE broadcast.
            if ("odm_update_gprs".equals(intent.getAction())) {
                connectionText.setText(intent.getIntExtra("odm_gprs_value", 0) == 1 ? R.string.on_text : R.string.off_text);
            } else {
                // A missing extra falls back to 4 (offline/off). A value outside 0..5 leaves the
                // old text, but the controls and statistics are still refreshed.
                int state = intent.getIntExtra(Commons.EXTRA_STATE, 4);
                if (state >= 0 && state < STATE_TEXTS.length) {
                    stateText.setText(STATE_TEXTS[state]);
                }
                showControls();
                showStatistics();
            }
        }
    };

    /** Room reports new points on its own thread; the statistics follow them on the page's. */
    private final InvalidationTracker.Observer pointsObserver = new InvalidationTracker.Observer(SQL_DataBaseManager.TABLE_LOCATIONS) {
        @Override
        public void onInvalidated(@NonNull Set<String> tables) {
            // Room calls this off the main thread, so the redraw is posted to the view. The
            // isResumed check covers a post queued just before onPause removed the observer.
            statsText.post(() -> {
                if (isResumed()) showStatistics();
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        stateText = new TextView(getContext());
        connectionText = new TextView(getContext());
        statsText = new TextView(getContext());
        ecoSwitch = new SwitchCompat(requireContext());
        ecoSwitch.setText(R.string.eco_button_desc);
        // showControls calls setChecked, which fires this listener again and rewrites the same
        // stored value. The write has no other effect.
        ecoSwitch.setOnCheckedChangeListener((button, checked) ->
                App_Application.getInstance().getSettings().edit().putBoolean("econom_mode", checked).apply());
        startButton = new Button(getContext());
        startButton.setOnClickListener(v -> {
            // Type 0 means stopped, so a press starts the tracker; any other value stops it. The
            // event param "1" marks starts and stops made from this page.
            if (App_Application.getInstance().getSettings().getInt("Service_start_type", 0) == 0) {
                StartSettings startSettings = new StartSettings(requireContext(), Tag);
                startSettings.setEventParam("1");
                Commons.StartTracker(startSettings);
            } else {
                Commons.StopTracker(requireContext(), true, Tag, "1");
            }
            // The labels are refreshed at once from the stored type. The state broadcast refreshes
            // them again when the tracker reports.
            showControls();
        });
        layout.addView(stateText);
        layout.addView(connectionText);
        layout.addView(statsText);
        layout.addView(ecoSwitch);
        layout.addView(startButton);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        int type = App_Application.getInstance().getSettings().getInt("Service_start_type", 0);
        // This is a placeholder until the first state broadcast: offline when stopped, waiting for
        // GPS otherwise.
        stateText.setText(type == 0 ? R.string.odm_offline_off : R.string.notification_gps_wait);
        showControls();
        showStatistics();
        // System broadcasts are registered not-exported, so only this app's state updates reach
        // the receiver.
        Commons.registerBroadcastReceiver(requireContext(), receiver, new IntentFilter(Commons.ACTION_UPDATE_STATE), Context.RECEIVER_NOT_EXPORTED, Tag);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter("odm_update_gprs"));
        App_Application.getInstance().getDatabase().getInvalidationTracker().addObserver(pointsObserver);
    }

    @Override
    public void onPause() {
        // Both registrations made in onResume are undone here, in the same pairing, so the
        // receiver never outlives the visible page.
        requireContext().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        App_Application.getInstance().getDatabase().getInvalidationTracker().removeObserver(pointsObserver);
        super.onPause();
    }

    /** The eco switch chooses the mode of the next start; the button starts or stops the tracker. */
    private void showControls() {
        int type = App_Application.getInstance().getSettings().getInt("Service_start_type", 0);
        ecoSwitch.setChecked(App_Application.getInstance().getSettings().getBoolean("econom_mode", false));
        // Eco mode applies only to the next start, so the switch is locked while the tracker runs.
        ecoSwitch.setEnabled(type == 0);
        startButton.setText(type == 0 ? R.string.tracker_start : R.string.tracker_stop);
    }

    private void showStatistics() {
        // The time is truncated to local midnight. For example, 14:37:12.500 today becomes
        // 00:00:00.000 today, and only points from then on are counted.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        LocationDao dao = App_Application.getInstance().getDatabase().locationDao();
        // Both DAO queries run on the main thread with the same midnight bound, so the count and
        // the extremes cover the same points.
        LocationDao.MaxMinValues values = dao.getMaxValues(today.getTimeInMillis());
        statsText.setText(getString(R.string.odm_statistics, dao.getCountAfterDate(today.getTimeInMillis()),
                values.maxSpeed, values.avgSpeed, values.maxAltitude, values.minAltitude));
    }
}

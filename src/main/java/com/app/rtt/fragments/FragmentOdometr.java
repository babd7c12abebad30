package com.app.rtt.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.dao.LocationDao;

import java.util.Calendar;

/** The state page: the tracker's GPS state, the connection and today's statistics of the track. */
public class FragmentOdometr extends Fragment {
    private static final int[] STATE_TEXTS = {R.string.notification_gps_read, R.string.notification_gps_wait,
            R.string.notification_gps_off, R.string.notification_gps_sleep, R.string.odm_offline_off, R.string.notification_lbs};

    private TextView stateText, connectionText, statsText;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("odm_update_gprs".equals(intent.getAction())) {
                connectionText.setText(intent.getIntExtra("odm_gprs_value", 0) == 1 ? R.string.on_text : R.string.off_text);
            } else {
                int state = intent.getIntExtra(Commons.EXTRA_STATE, 4);
                if (state >= 0 && state < STATE_TEXTS.length) {
                    stateText.setText(STATE_TEXTS[state]);
                }
                showStatistics();
            }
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
        layout.addView(stateText);
        layout.addView(connectionText);
        layout.addView(statsText);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        int type = App_Application.getInstance().getSettings().getInt("Service_start_type", 0);
        stateText.setText(type == 0 ? R.string.odm_offline_off : R.string.notification_gps_wait);
        showStatistics();
        Commons.registerBroadcastReceiver(requireContext(), receiver, new IntentFilter(Commons.ACTION_UPDATE_STATE), Context.RECEIVER_NOT_EXPORTED, "RTT_FragmentOdometr");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, new IntentFilter("odm_update_gprs"));
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onPause();
    }

    private void showStatistics() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        LocationDao dao = App_Application.getInstance().getDatabase().locationDao();
        LocationDao.MaxMinValues values = dao.getMaxValues(today.getTimeInMillis());
        statsText.setText(getString(R.string.odm_statistics, dao.getAllAfterDate(today.getTimeInMillis()).size(),
                values.maxSpeed, values.avgSpeed, values.maxAltitude, values.minAltitude));
    }
}

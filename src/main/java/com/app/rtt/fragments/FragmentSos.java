/*
 * The SOS page has one button and one result line. A press calls Commons.startSos and shows the
 * waiting text. While the page is resumed, a not-exported receiver for "send_sos_message_error"
 * replaces that text with the error reported by the sending side.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;

/** The SOS page: one press sends the position to the server and to the set message channels. */
public class FragmentSos extends Fragment {
    private final String Tag = "RTT_FragmentSos";
    private TextView resultText;

    /**
     * The receiver is registered only between onResume and onPause. An error reported while the
     * page is hidden is not shown when it becomes visible again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As the services' notification: sent with failed channels, or only queued.
            resultText.setText(intent.getBooleanExtra("sendresult", false)
                    ? getString(R.string.sos_send_error) + intent.getStringExtra("message") : getString(R.string.sos_send_queue_error));
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        ImageButton sosButton = new ImageButton(getContext());
        sosButton.setImageResource(R.drawable.ic_sos_button);
        sosButton.setContentDescription(getString(R.string.screen_sos));
        sosButton.setOnClickListener(v -> {
            // Sending is handed to Commons. This page learns only of failures, through the
            // broadcast.
            Commons.startSos(requireContext(), Tag);
            // The waiting text stays until an error broadcast arrives; success sends nothing to
            // this page.
            resultText.setText(R.string.notification_gps_wait);
        });
        resultText = new TextView(getContext());
        layout.addView(sosButton);
        layout.addView(resultText);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        Commons.registerBroadcastReceiver(requireContext(), receiver, new IntentFilter("send_sos_message_error"), Context.RECEIVER_NOT_EXPORTED, Tag);
    }

    @Override
    public void onPause() {
        // This is the same context-level registration made in onResume through
        // Commons.registerBroadcastReceiver.
        requireContext().unregisterReceiver(receiver);
        super.onPause();
    }
}

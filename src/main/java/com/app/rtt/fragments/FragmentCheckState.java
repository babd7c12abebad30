/*
 * Shows the stored check-state timings and a button that opens Activity_CheckState. The text is
 * re-read from CheckState on every resume, so values changed on another screen show up when the
 * user returns.
 */
package com.app.rtt.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.realtimetracker.R;
import com.app.rtt.checkstate.Activity_CheckState;
import com.app.rtt.settings.config.CheckState;

/** The check-state page: how long a check waits for the user's answer, and the way to answer it. */
public class FragmentCheckState extends Fragment {
    private TextView text;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code, so there is no XML resource to edit for this page.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        text = new TextView(getContext());
        Button answer = new Button(getContext());
        answer.setText(R.string.screen_check);
        // Answering happens in the separate activity. This page only displays the timings.
        answer.setOnClickListener(v -> startActivity(new Intent(requireContext(), Activity_CheckState.class)));
        layout.addView(text);
        layout.addView(answer);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh CheckState is read here rather than once in onCreateView, so the text matches
        // the current settings each time the page becomes visible.
        CheckState checkState = new CheckState(requireContext());
        text.setText(getString(R.string.check_state_text, checkState.getTimeWait(), checkState.getTimePress()));
    }
}

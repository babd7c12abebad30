package com.app.rtt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.realtimetracker.R;
import com.app.rtt.settings.config.CheckState;

/** The check-state page: how long a check waits for the user's answer and how early it warns. */
public class FragmentCheckState extends Fragment {
    private TextView text;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(getContext());
        text.setPadding(32, 32, 32, 32);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        CheckState checkState = new CheckState(requireContext());
        text.setText(getString(R.string.check_state_text, checkState.getTimeWait(), checkState.getTimePress()));
    }
}

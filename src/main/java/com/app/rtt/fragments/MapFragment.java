package com.app.rtt.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.app.rtt.settings.config.MapSettings;

/**
 * The map page. No map renderer is built in: it shows the last position saved by the tracker and
 * the folders where the map files are kept.
 */
public class MapFragment extends Fragment {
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
        MapSettings mapSettings = new MapSettings(requireContext());
        // The position is read as strings, with "-" until the tracker has saved one. It is read on
        // each resume, so a newer fix shows on return.
        text.setText(getString(R.string.map_last_position,
                App_Application.getInstance().getSettings().getString("last_lat", "-"),
                App_Application.getInstance().getSettings().getString("last_lon", "-"),
                mapSettings.getOnlineMapFolder(), mapSettings.getMapsforgeFodler()));
    }
}

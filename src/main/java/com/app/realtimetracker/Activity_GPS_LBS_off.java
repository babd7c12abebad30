package com.app.realtimetracker;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Tells the user that GPS is off while the tracker needs it ("who" 0: the one-time service in GPS
 * mode): open the location settings, or stop being told.
 */
public class Activity_GPS_LBS_off extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity exists only for this dialog and finishes when it is dismissed, whichever
        // button was used. "No" clears notgps_alert, the switch for this alert.
        new AlertDialog.Builder(this)
                .setMessage(R.string.notification_gps_off)
                .setPositiveButton(R.string.notification_go_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.no, (dialog, which) ->
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("notgps_alert", false).apply())
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}

/*
 * Shows the power connected and disconnected action settings and restarts WifiService when either
 * one changes. The fragment registers for preference changes when its preferences are created and
 * unregisters in onDestroy. Changes to any other key are ignored.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.lib.logger.Logger;

/** The power connected/disconnected actions settings screen (power_connected, power_disconnected; see Charge). */
public class Activity_Settings_Power extends AppCompatActivity {
    private static final String Tag = "RTT_Settings_Power";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_item_power_mode);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PowerFragment()).commit();
        }
    }

    public static class PowerFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_power, rootKey);
            // Registered here and removed in onDestroy, so the listener lives exactly as long as
            // this fragment.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /** WifiService watches the power state only while one of the actions is set, so it is (re)started after a change. */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // isAdded guards requireContext, which throws once the fragment is detached.
            if (("power_connected".equals(key) || "power_disconnected".equals(key)) && isAdded()) {
                // The "0" default only affects the log line when the key has been removed.
                Logger.i(Tag, key + " = " + sharedPreferences.getString(key, "0"), true);
                Commons.startWifiService(requireContext());
            }
        }

        @Override
        public void onDestroy() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }
    }
}

/*
 * Hosts the accelerometer preference screen and keeps AccelerometerService in line with it. Every
 * change to a pref_acc_ key calls applyService, which starts or stops the service according to
 * pref_acc_mode and the tracker start type. Tapping the sensitivity item stops the service, opens
 * AccelerometerDemo, stores the sensitivity it returns and then reapplies the service state. The
 * wait time is accepted only as a positive integer.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.StartJobService;
import com.app.rtt.sensors.AccelerometerDemo;
import com.app.rtt.sensors.AccelerometerService;
import com.app.rtt.settings.config.Accelerometer;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

/** The accelerometer settings screen: the pref_acc_* keys, the sensitivity test, and the service they drive. */
public class Activity_Settings_Accelerometer extends AppCompatActivity {
    private static final String Tag = "RTT_Settings_Accelerometer";
    /** AccelerometerDemo's result code (not RESULT_OK), with extras "new_sense" and "is_serv_start". */
    private static final int DEMO_RESULT = 10010;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_accelerometer_text);
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment, so a new one is added
            // only on first creation.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AccelerometerFragment()).commit();
        }
    }

    /** pref_acc_mode "1" always, "2" while the tracker is started (Service_start_type not 0), "0" never. */
    static boolean isServiceWanted(SharedPreferences settings) {
        String mode = settings.getString("pref_acc_mode", "0");
        // Example: mode "2" with Service_start_type 0 gives false, and the service is stopped.
        return mode.equals("1") || (mode.equals("2") && settings.getInt("Service_start_type", 0) != 0);
    }

    /** Starts AccelerometerService (it reloads the settings) or stops it, as pref_acc_mode says. */
    static void applyService(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (isServiceWanted(settings)) {
            Logger.i(Tag, "Start accelerometer service", true);
            // The alarm mode flag chooses between starting the service directly by intent and
            // going through StartJobService.
            if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                CustomTools.start_service(context, new Intent(context, AccelerometerService.class), 1);
            } else {
                CustomTools.start_service(context, "AccelerometerService", null, StartJobService.class, 1);
            }
        } else {
            Logger.i(Tag, "Stop accelerometer service", true);
            context.stopService(new Intent(context, AccelerometerService.class));
        }
    }

    public static class AccelerometerFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private ActivityResultLauncher<Intent> demoLauncher;
        private SharedPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The launcher is registered in onCreate, as the activity result API requires
            // registration before the fragment starts.
            demoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // Only AccelerometerDemo's own result code with a non-null "new_sense" changes the
                // sensitivity; a cancel or any other code keeps the stored value.
                if (result.getResultCode() == DEMO_RESULT && data != null && data.getStringExtra("new_sense") != null) {
                    Logger.i(Tag, "New sense " + data.getStringExtra("new_sense") + ", service was on " + data.getBooleanExtra("is_serv_start", false), true);
                    try {
                        // A value that is not a float is logged and ignored, leaving the old
                        // sensitivity.
                        new Accelerometer(requireContext(), settings).setSense(Float.parseFloat(data.getStringExtra("new_sense")));
                    } catch (NumberFormatException e) {
                        Logger.e(Tag, "", e, false);
                    }
                }
                // The summary is refreshed and the service reapplied on every result, including a
                // cancel, because the click handler stopped the service before the test.
                showSense();
                // The test stopped the service (both listen through the one AccelerometerManager).
                applyService(requireContext());
            });
            // settings is set in onCreatePreferences, which super.onCreate calls, so it is
            // non-null here.
            settings.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            settings = PreferenceManager.getDefaultSharedPreferences(requireContext());
            setPreferencesFromResource(R.xml.settings_accelerometer, rootKey);
            showSense();
            findPreference("pref_acc_sense").setOnPreferenceClickListener(preference -> {
                Context context = requireContext();
                context.stopService(new Intent(context, AccelerometerService.class));
                // The extra tells the test whether the service should be running, computed from
                // the same rule applyService uses.
                demoLauncher.launch(new Intent(context, AccelerometerDemo.class).putExtra("is_serv_start", isServiceWanted(settings)));
                return true;
            });
            EditTextPreference time = findPreference("pref_acc_time_sense");
            // Restricts the keyboard to digits.
            time.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            time.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    // Examples: "30" is accepted; "0", an empty field, or a number too large for
                    // an int is rejected with the toast, and returning false keeps the previous
                    // value.
                    if (Integer.parseInt(newValue.toString()) > 0) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    // told below
                }
                CustomTools.ShowToast(requireContext(), getString(R.string.pref_acc_time_sense_wrong));
                return false;
            });
        }

        private void showSense() {
            Preference sense = findPreference("pref_acc_sense");
            if (sense != null) {
                sense.setSummary(new Accelerometer(requireContext(), settings).getSense() + " — " + getString(R.string.pref_acc_sense_hint));
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The isAdded check guards requireContext, which throws while the fragment is
            // detached.
            if (key != null && key.startsWith("pref_acc_") && isAdded()) {
                applyService(requireContext());
            }
        }

        @Override
        public void onDestroy() {
            // Paired with the registration in onCreate, so no callback arrives after the fragment
            // is destroyed.
            settings.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }
    }
}

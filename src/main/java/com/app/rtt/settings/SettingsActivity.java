/*
 * Hosts the preference pages: the "mode" extra picks the first page, and the pages named in
 * preferences open in place, with a back-stack entry for each. enterPropertiesPasswordDlg is a
 * static helper that other screens call to check the settings password before they open settings.
 * RootFragment also drives the device-admin switch. It asks the system when the switch is turned
 * on, removes the admin when it is turned off, and re-reads the real state in onResume.
 */
package com.app.rtt.settings;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.app.realtimetracker.R;
import com.app.rtt.devadmin.DeviceAdminReceiverImpl;

/**
 * The settings screen, gated by the password in pref_passwd. The "mode" extra opens one page
 * (5 continuous mode, 13 eco mode); without it the root page leads to the others.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    public static final int MODE_CONTINUOUS = 5;
    public static final int MODE_ECO = 13;

    /** Told whether the password typed in the settings password dialog was right. */
    public interface OnSettingsPasswordInputListener {
        void onPasswordInput(boolean passwordCorrect);

        void onPasswordCancel();
    }

    public static void enterPropertiesPasswordDlg(Activity activity, OnSettingsPasswordInputListener listener) {
        // The typed text is compared for exact equality with the stored pref_passwd; the listener
        // gets only true or false, never the text.
        String password = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_passwd", "");
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_item_passwd)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onPasswordInput(input.getText().toString().equals(password)))
                .setNegativeButton(R.string.back, (dialog, which) -> listener.onPasswordCancel())
                .setOnCancelListener(dialog -> listener.onPasswordCancel())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation the fragment manager restores the shown page,
        // and adding another would stack a second copy.
        if (savedInstanceState == null) {
            // A missing extra gives 0, and any value other than 5 or 13 opens the root page.
            int mode = getIntent().getIntExtra("mode", 0);
            Fragment page = mode == MODE_CONTINUOUS ? new ContinuousModeFragment()
                    : mode == MODE_ECO ? new EcoModeFragment() : new RootFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Creates the page class named in the preference's fragment attribute through the fragment
        // factory.
        Fragment page = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        // Replaces the container holding the calling page, and adds a back-stack entry so Back
        // returns to it.
        getSupportFragmentManager().beginTransaction().replace(((View) caller.requireView().getParent()).getId(), page)
                .addToBackStack(null).commit();
        setTitle(pref.getTitle());
        // Returning true tells the preference library that navigation has been handled here.
        return true;
    }

    public static class RootFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_root, rootKey);
            // Admin mode: switching on asks the user to make the app a device administrator,
            // switching off removes it; DeviceAdminReceiverImpl keeps pref_devadmin in step.
            findPreference("pref_devadmin").setOnPreferenceChangeListener((preference, value) -> {
                ComponentName admin = new ComponentName(requireContext(), DeviceAdminReceiverImpl.class);
                if ((Boolean) value) {
                    startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
                    // Returning false leaves the switch off until onResume reads whether the user
                    // actually granted admin rights.
                    return false;
                }
                // Turning the switch off removes the admin at once, and returning true lets the
                // switch store the new value.
                requireContext().getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
                return true;
            });
        }

        /** Back from the system's admin dialog the switch shows whether the app is an administrator. */
        @Override
        public void onResume() {
            super.onResume();
            ((SwitchPreferenceCompat) findPreference("pref_devadmin")).setChecked(requireContext().getSystemService(DevicePolicyManager.class)
                    .isAdminActive(new ComponentName(requireContext(), DeviceAdminReceiverImpl.class)));
        }
    }

    public static class ContinuousModeFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_continuous, rootKey);
        }
    }

    public static class EcoModeFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_eco, rootKey);
        }
    }
}

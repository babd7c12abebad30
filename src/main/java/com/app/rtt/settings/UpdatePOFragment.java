/*
 * Runs the update settings screen. An "update_activity" flag in the default preferences is true
 * while the screen is in front and false once it pauses. Checking the auto-update box starts
 * update checks and, in alarm mode, may open an alarm permission screen. On Android 12 and above,
 * that screen's result unchecks the box again if alarms are still off. One button starts a manual
 * check through SmsUtils.updatePO, and another opens the version list.
 */
package com.app.rtt.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Activity_VersionsList;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

public class UpdatePOFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String Tag = "RTT_Activity_Settings_Update";

    /**
     * True only between onCreatePreferences and the first onResume, so that first resume does not
     * write the flag a second time.
     */
    private boolean is_oncreate = false;
    private SharedPreferences.Editor settings_editor;
    private SharedPreferences settings;
    private CheckBoxPreference checkAutoUpdatePreference;
    /**
     * Stays null below Android 12, where no alarm result callback is registered.
     */
    private ActivityResultLauncher<Intent> alarmLauncher = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Commons.initLocale(requireContext()); // initialize locale
        setPreferencesFromResource(R.xml.update_po, rootKey);

        is_oncreate = true;
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        settings_editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        settings_editor.putBoolean("update_activity", true);
        // commit writes synchronously, so the flag is stored before setup continues.
        settings_editor.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Registration happens during fragment creation, because the Activity Result API
            // requires registering before the fragment is started. The callback reads
            // checkAutoUpdatePreference, assigned below, which is set by the time a result
            // arrives.
            alarmLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (!CustomTools.isAlarmEnabled(requireContext())) {
                            checkAutoUpdatePreference.setChecked(false);
                            CustomTools.ShowToast(requireContext(), getString(R.string.update_check_error));
                        }
                    }
            );
        }

        checkAutoUpdatePreference = findPreference("pref_auto_check_updates");
        // Unchecking runs no code here, and returning true saves either state.
        checkAutoUpdatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean checked = (boolean) newValue;
            if (checked) {
                // если состояние включена проверка обновлений
                Commons.startUpdateCheck(requireContext(), Tag);
                // In alarm mode, the alarm screen is opened only when alarms are not already
                // enabled.
                boolean isAlarmMode = App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode();
                if (isAlarmMode) {
                    if (!CustomTools.isAlarmEnabled(requireContext())) {
                        Commons.startAlarmActivity(requireContext(), Tag, alarmLauncher);
                    }
                }
            }
            return true;
        });

        Preference buttonCheckUpdat = findPreference("pref_check_update");
        // A missing key makes findPreference return null. The NullPointerException is then logged
        // and the button does nothing.
        try
        {
            buttonCheckUpdat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onCheckUpdateClick();
                    return true;
                }
            });
        }
        catch (NullPointerException e)
        {
            Logger.e(Tag, "", e, false);
        }

        // список изменений
        Preference buttonList = findPreference("pref_changes_list");
        try
        {
            buttonList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getContext(), Activity_VersionsList.class));
                    return true;
                }
            });
        }
        catch (NullPointerException e)
        {
            Logger.e(Tag, "", e, false);
        }

    }

    private void onCheckUpdateClick()
    {
        Commons.initLocale(requireContext()); // initialize locale

        // Example: a package name containing ".ext" gives "ertt", but a hosting user always gets
        // "hrtt" because that check runs last.
        String packageName = this.getActivity().getPackageName();
        String strapk = "rtt";
        if (packageName.contains(".ext"))
        {
            strapk = "ertt";
        }
        if (Commons.isHostingUser(getContext()))
        {
            strapk = "hrtt";
        }
        int app_version = CustomTools.get_version_code(requireActivity());
        // Empty string when no folder is stored.
        String szAppFolder = settings.getString("app_folder", "");
        boolean UpdateNotification = settings.getBoolean("pref_update_notification", false);

        SmsUtils.updatePO(requireActivity(), app_version, true, szAppFolder, UpdateNotification, strapk);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.i(Tag, "resume", false);

        // Later resumes follow a pause that set the flag to false, so they set it back to true.
        if (!is_oncreate)
        {
            settings_editor.putBoolean("update_activity", true);
            settings_editor.commit();
        }
        else
            is_oncreate = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.i(Tag, "pause", false);

        // Cleared on every pause, so the flag is false whenever the screen is not in the
        // foreground.
        settings_editor.putBoolean("update_activity", false);
        settings_editor.commit();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Returns false like the SMS settings fragment, rejecting any change routed to this
        // listener. The auto-update box uses its own lambda instead.
        return false;
    }
}

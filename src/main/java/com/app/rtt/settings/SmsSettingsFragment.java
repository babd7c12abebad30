/*
 * Runs the SMS-control preference screen. Turning the enable box on, on Android 6 and above, opens
 * PermissionActivity when any of the receive, send or read SMS permissions is missing.
 * onActivityResult then rechecks the real grants and unchecks the box if any is still absent. The
 * three master number fields keep their summary equal to the stored or newly entered text.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;

/**
 * Settings screen for SMS control. It asks for SMS permissions when the feature is switched on
 * and shows the master numbers as summaries.
 */
public class SmsSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
    private static final String Tag = "RTT_Activity_Settings_SMS";

    /**
     * Kept as a field so that onActivityResult can undo the checkbox after a refused permission
     * request.
     */
    private CheckBoxPreference sms_control_enable;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

/**
 * Request code passed to PermissionActivity and matched again in onActivityResult.
 */
private int SMS_PERMISSION_REQ_CODE_SUBMIT = 1;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        Commons.initLocale(getContext()); // initialize locale
        setPreferencesFromResource(R.xml.remote_sms, rootKey);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();
        
        
        // управление по смс
        sms_control_enable = (CheckBoxPreference) findPreference("pref_enable_sms");
        
        // findPreference returns null when the key is not in the inflated XML. The empty catch
        // then leaves the screen without this listener instead of crashing.
        try
        {
        	sms_control_enable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only switching on triggers the check. Switching off, or running below
                    // Android 6 where permissions are granted at install, just saves the value.
                    if ((boolean) newValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
                        {
                            PermissionActivity.startForResult(SmsSettingsFragment.this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.BROADCAST_SMS} , SMS_PERMISSION_REQ_CODE_SUBMIT);
                        }
                    }

        			// Returning true saves the checked state at once, before the permission result
        			// is known. onActivityResult reverts it if needed.
        			return true;
        		}
        	});
        }
        catch (NullPointerException e)
        {
        }
        
        
        
        // Номера, с которых принимаются смс-команды
        EditTextPreference editTextPreference1 = (EditTextPreference) findPreference("master_num1");
        
        try
        {
        	// The summary starts from the stored text, so the number is visible as soon as the
        	// screen opens.
        	editTextPreference1.setSummary(editTextPreference1.getText());
        	
        	editTextPreference1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			// newValue is the text just entered. The summary is updated here, and
        			// returning true lets the change be saved.
        			editTextPreference1.setSummary(String.valueOf(newValue));
        			return true;
        		}
            });
        }
        catch (NullPointerException e)
        {
        }
        
        
        
        EditTextPreference editTextPreference2 = (EditTextPreference) findPreference("master_num2");
        
        try
        {
        	editTextPreference2.setSummary(editTextPreference2.getText());
        	
        	editTextPreference2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			editTextPreference2.setSummary(String.valueOf(newValue));
        			return true;
        		}
            });
        }
        catch (NullPointerException e)
        {
        }
        
        
        
        EditTextPreference editTextPreference3 = (EditTextPreference) findPreference("master_num3");
        
        try
        {
        	editTextPreference3.setSummary(editTextPreference3.getText());
        	
        	editTextPreference3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			editTextPreference3.setSummary(String.valueOf(newValue));
        			return true;
        		}
            });
        }
        catch (NullPointerException e)
        {
        }
        

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SMS_PERMISSION_REQ_CODE_SUBMIT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // resultCode is ignored, and the decision rests only on the permissions granted
                // now. One missing permission is enough to show the toast and uncheck the box.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                ) {
                    CustomTools.ShowToast(getContext(), getString(R.string.request_permission_sms_error));
                    sms_control_enable.setChecked(false);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // This fragment-level listener rejects any change routed to it by returning false. The
        // preferences above use their own anonymous listeners, so it does not touch them.
        return false;
    }
}

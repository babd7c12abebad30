package com.app.rtt.devadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

/**
 * The app's device administrator: while admin mode is on the app cannot be removed; the admin
 * mode setting (pref_devadmin) follows whether it is active.
 */
public class DeviceAdminReceiverImpl extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        // The setting turns true only after the user has actually granted admin.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_devadmin", true).apply();
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        // This also runs when admin is revoked in system settings, so the setting follows a revoke
        // made outside the app.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_devadmin", false).apply();
    }
}

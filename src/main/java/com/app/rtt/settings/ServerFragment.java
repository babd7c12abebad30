/*
 * Builds a settings screen for remote server control, the push-notification code and the
 * server-check interval from an XML preference resource, and wires its listeners to the default
 * shared preferences and to Commons helpers. onCreatePreferences reads the stored login, password
 * and tariff_type to pick one of three behaviours for the server-control checkbox. After the login
 * form returns, reloadAccout fetches account info on a worker thread and writes tariff_type,
 * imei_valid, apppass and control flags back to preferences. It then recreates the activity so
 * that onCreatePreferences rebuilds the screen from those values. A broadcast receiver, registered
 * in onCreatePreferences and unregistered in onDestroy, refreshes the push-code summary.
 * preferences and editor are set in onCreatePreferences, before any listener or the receiver can
 * run.
 */
package com.app.rtt.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.gcm.GCMIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPreferenceChangeListener only for the update-interval list, which
 * onCreatePreferences attaches to this fragment.
 */
public class ServerFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Log tag, also passed to the Commons helpers that schedule or stop alarms.
     */
    private static final String Tag = "ServerFragment";
    /**
     * Request code given to startActivityForResult for the login form; onActivityResult reacts
     * only to this value.
     */
    private final int AUTH_REQUEST = 1000;
    /**
     * Both fields stay null until onCreatePreferences assigns them. The editor is shared with the
     * asynchronous token callback in set_push_notification_code.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * The server-control checkbox, assigned in onCreatePreferences. The dialogs and
     * onActivityResult uncheck it when login is declined or fails.
     */
    private CheckBoxPreference server_control;

    /**
     * Assigned only on Android S and later, and only in the branch where control is allowed.
     * Otherwise it stays null when handed to Commons.startAlarmActivity.
     */
    private ActivityResultLauncher<Intent> alarmLauncher = null;

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the update-interval list is handled here. The method returns true in every case, so
        // the new value is stored even when parsing fails.
        if (preference.getKey().equals("pref_server_updates")) {
            try {
                // ListPreference values are strings. A non-numeric value throws
                // NumberFormatException, which skips both the summary and the alarm update.
                // Example: "3600" parses, gets the summary at array index 2 and, with credentials
                // stored, reschedules the alarm with 3600.
                int value = Integer.valueOf(newValue.toString());
                preference.setSummary(translate_push_update(value));
                Logger.i(Tag, "new value = " + value, false);
                // The alarm is rescheduled only when both login and password are non-empty;
                // otherwise only the summary changes.
                if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {
                    Commons.startRemoteServerControlAlarm(requireContext(), value, Tag);
                }
            } catch (NumberFormatException e) {
                Logger.e(Tag, "", e, false);
            }
        }
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs before the preference resource is inflated.
        Commons.initLocale(this.getContext());
        setPreferencesFromResource(R.xml.remote_server, rootKey);
        // Must come before set_push_notification_code, which reads push_code through this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        editor = preferences.edit();
        set_push_notification_code();
        // The summary is filled once here, and the receiver calls set_push_notification_code again
        // on each "sync_push_code" broadcast.
        Commons.registerBroadcastReceiver(getActivity().getApplicationContext(), broadcastReceiver,
                new IntentFilter("sync_push_code"), 4, Tag);
        //CheckBox remoteserver_control
        server_control = (CheckBoxPreference) findPreference("pref_server_control");
        // Three cases: credentials with tariff_type 1 give real control; credentials with any
        // other tariff show dialogs and uncheck the box; no credentials leave the box unchecked
        // and prompt for login.
        if ((!preferences.getString("pref_lgt_login", "").equals("")) && (!preferences.getString("pref_lgt_passwd", "").equals(""))) {
            if (preferences.getInt("tarif_type", 0) == 1) {
                // When PincodeParams reports control as denied, the box is forced on. Clicking it
                // only shows the pincode error and re-checks it, so the user cannot switch it off
                // here.
                if (new Commons.PincodeParams(getContext()).isControlDeny()) {
                    server_control.setChecked(true);
                    server_control.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Commons.showAlertDialog(getActivity(), getString(com.app.lgtregistration.R.string.pincode_error));
                            server_control.setChecked(true);
                            return true;
                        }
                    });
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Registered during onCreatePreferences, before the fragment starts, as
                        // registerForActivityResult requires. When the alarm-permission screen
                        // returns, isAlarmEnabled is checked again. If it passes, the alarm starts
                        // with 2; if not, a warning dialog is shown and nothing is scheduled.
                        alarmLauncher = registerForActivityResult(
                            new ActivityResultContracts.StartActivityForResult(),
                            result -> {
                                if (CustomTools.isAlarmEnabled(requireContext())){
                                    Commons.startRemoteServerControlAlarm(requireContext(), 2, Tag);
                                }else {
                                    new AlertDialog.Builder(requireActivity())
                                        .setTitle(com.lgt.updater.R.string.warning_title)
                                        .setMessage(R.string.remote_auto_error_message)
                                        .setPositiveButton(com.lgt.updater.R.string.i_agree_button, null)
                                        .show();
                                }
                            });
                    }
                    // Checking in alarm mode needs exact alarms to be enabled; if they are not,
                    // the alarm settings activity opens instead and the launcher callback finishes
                    // the job. Outside alarm mode the alarm starts directly. Unchecking stops it.
                    // Returning true lets the new state persist.
                    server_control.setOnPreferenceChangeListener((preference, newValue) -> {
                        if ((boolean) newValue) {
                            if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                                if (CustomTools.isAlarmEnabled(requireContext())) {
                                    Commons.startRemoteServerControlAlarm(requireContext(), 2, Tag);
                                } else {
                                    Commons.startAlarmActivity(
                                        requireContext(), Tag, alarmLauncher);
                                }
                            } else {
                                Commons.startRemoteServerControlAlarm(requireContext(), 2, Tag);
                            }
                        } else {
                            Commons.stopRemoteServerControlAlarm(requireContext(), Tag);
                        }
                        return true;
                    });
                }
            } else {
                // Uses a click listener, not a change listener, so the box toggles first. Every
                // path then ends with the box forced back to unchecked.
                server_control.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Credentials and preferences are read again at click time. reg_state 2
                        // offers the login form, marked with reg_not_confirm.
                        if ((preferences.getInt("reg_state", -1) == 2) && (!preferences.getString("pref_lgt_login", "").equals("")) && (!preferences.getString("pref_lgt_passwd", "").equals(""))) {
                            AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
                            dialogo1.setTitle(getString(R.string.mainscreen_share_nosettings_title));
                            dialogo1.setMessage(getString(R.string.mainscreen_share_noconfirm));
                            dialogo1.setPositiveButton(getString(com.lgt.updater.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String lgtlgoin=getString(R.string.login_form_caption_lgt);
                                    boolean hosting = false;
                                    // The form targets the configured primary server. Hosting
                                    // users get the other caption and reg_hosting set to true.
                                    Intent intent = Commons.get_login_form_params(getContext(), App_Application.getInstance().getRttConfig().getServerMonitoring().getPrimaryServer());
                                    intent.putExtra("reg_not_confirm", true);
                                    if (Commons.isHostingUser(getContext())) {
                                        lgtlgoin=getString(R.string.login_form_caption);
                                        hosting = true;
                                    }
                                    intent.putExtra("reg_hosting", hosting);
                                    intent.putExtra("login_caption", lgtlgoin);
                                    // The result comes back through onActivityResult with
                                    // AUTH_REQUEST.
                                    startActivityForResult(intent, AUTH_REQUEST);
                                }
                            });
                            dialogo1.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss());
                            dialogo1.show();
                        } else if ((!preferences.getString("pref_lgt_login", "").equals("")) && (!preferences.getString("pref_lgt_passwd", "").equals(""))) {
                            // Credentials exist but reg_state is not 2, so only the tariff
                            // information is shown.
                            showWarinigTariff();
                        } else {
                            showAuthAlertDialog();
                        }
                        // Unchecks whatever the user picks in a dialog, so on this tariff a click
                        // never leaves control enabled.
                        server_control.setChecked(false);
                        return true;
                    }
                });
            }
        } else {
            // Without credentials the box starts unchecked. The click listener runs after the
            // toggle, so only a fresh check prompts for login; unchecking does nothing more.
            server_control.setChecked(false);
            server_control.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (server_control.isChecked()) {
                        showAuthAlertDialog();
                    }
                    return true;
                }
            });
        }
        Preference check = findPreference("pref_check_on_server");
        check.setOnPreferenceClickListener(preference -> {
            // On a non-companion device the check runs in GCMIntentService with message "cmd" and
            // show_result. On O and later it starts as a foreground service, because background
            // service starts are restricted there.
            if (!Commons.isCompanion(this.requireContext())) {
                Intent intentForeground = new Intent(this.requireContext(), GCMIntentService.class);
                intentForeground.putExtra("message", "cmd");
                intentForeground.putExtra("show_result", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CustomTools.startForegroundService(requireContext(), intentForeground);
                } else {
                    requireActivity().startService(intentForeground);
                }
            } else {
                // On a companion device the check is delegated to Commons.checkRemoteServerOnWear,
                // and a dialog reports that it was sent.
                Commons.checkRemoteServerOnWear(requireContext(), Tag, true);
                new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.pref_server_updates)
                    .setMessage(R.string.send_to_wear)
                    .setPositiveButton(com.lgt.updater.R.string.i_agree_button, null)
                    .show();
            }
            return true;
        });
        ListPreference remote_time = (ListPreference) findPreference("pref_server_updates");
        try {
            // The stored value defaults to "86400". The catch covers a missing preference, a
            // non-numeric value, and a string array shorter than the chosen index.
            remote_time.setSummary(translate_server_updates(Integer.valueOf(preferences.getString("pref_server_updates", "86400"))));
            remote_time.setOnPreferenceChangeListener(this);
        } catch (NullPointerException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
        }
    }

    private void showAuthAlertDialog() {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
        dialogo1.setTitle(getString(R.string.mainscreen_share_nosettings_title));
        dialogo1.setMessage(getString(R.string.mainscreen_share_nosettings));
        dialogo1.setPositiveButton(getString(com.lgt.updater.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean hosting = false;
                Intent intent = Commons.get_login_form_params(getContext(), App_Application.getInstance().getRttConfig().getServerMonitoring().getPrimaryServer());
                String lgtlgoin=getString(R.string.login_form_caption_lgt);
                if (Commons.isHostingUser(getContext())) {
                    lgtlgoin=getString(R.string.login_form_caption);
                    hosting = true;
                }
                intent.putExtra("reg_hosting", hosting);
                intent.putExtra("login_caption", lgtlgoin);
                startActivityForResult(intent, AUTH_REQUEST);
            }
        });
        dialogo1.setNegativeButton(getString(R.string.no), (dialog, id) -> {
            server_control.setChecked(false);
            dialog.dismiss();
        });
        dialogo1.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only AUTH_REQUEST, whatever resultCode is. An empty login afterwards means the
        // user did not sign in, so control is unchecked. The account is then reloaded with onAuth
        // true.
        switch (requestCode) {
            case AUTH_REQUEST: {
                if (preferences.getString("pref_lgt_login", "").isEmpty()) {
                    server_control.setChecked(false);
                }
                reloadAccout(true);
                break;
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception is swallowed, for example when getActivity() is null or the receiver is no
        // longer registered.
        try {
            // The receiver is registered once in onCreatePreferences on the application context,
            // so it is unregistered there when the fragment is destroyed, not at each pause.
            getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
        } catch (
                Exception ignored) {
        }
    }

    /**
     * Returns true only when a request is started, which needs both credentials and reg_state <=
     * 0; the default -1 qualifies. Otherwise it returns false and resets tariff_type to 0 only
     * when login and password are both empty.
     */
    private boolean reloadAccout(final boolean onAuth) {
        final int reg_state = preferences.getInt("reg_state", -1);
        final String login = preferences.getString("pref_lgt_login", "");
        final String password = preferences.getString("pref_lgt_passwd", "");
        boolean result = true;
        if ((!login.equals("")) && (!password.equals("")) && (reg_state <= 0)) {
            // The reply may come after the user has left the screen, so the delegate uses the
            // application context instead of the fragment's.
            final Context context = requireContext().getApplicationContext();
            Connection.TaskAccountInfoThread gBillingInfo = new Connection.TaskAccountInfoThread(getContext());
            gBillingInfo.delegate =
                    result1 -> {
                        // A null or empty reply falls back to the response cached under
                        // "last_req_" plus the login. For login "u1" that key is "last_req_u1".
                        String result2 = result1;
                        if (result2 == null || result2.equals("")) {
                            result2 = preferences.getString("last_req_" + login, "");
                        }
                        if (!(result2 == null || result2.equals(""))) {
                            try {
                                JSONObject jsonResponse = new JSONObject(result2);
                                // Tariff handling runs only when result is "1000". tarfree 4
                                // stores tariff_type 2 and re-checks control; 3 stores 1; any
                                // other number stores 0. The commits are synchronous, so the
                                // recreate below reads the new values.
                                if (jsonResponse.getString("result").equals("1000")) {
                                    try {
                                        if (Integer.valueOf(jsonResponse.getString("tarfree")) == 4) {
                                            preferences.edit().putInt("tarif_type", 2).commit();
                                            Commons.check_servercontrol(context, preferences, Tag);
                                        } else if (Integer.valueOf(jsonResponse.getString("tarfree")) == 3) {
                                            int tarif = preferences.getInt("tarif_type", 0);
                                            preferences.edit().putInt("tarif_type", 1).commit();
                                            // Control is enabled, with alarm argument 10, only
                                            // right after a login that moves the tariff to 1.
                                            // Example: previous tariff 0, tarfree "3", onAuth true
                                            // turns pref_server_control on; a previous tariff of 1
                                            // leaves it unchanged.
                                            if (onAuth && (tarif != 1)) {
                                                preferences.edit().putBoolean("pref_server_control", true).commit();
                                                Commons.startRemoteServerControlAlarm(context,10, Tag);
                                            }
                                        } else {
                                            preferences.edit().putInt("tarif_type", 0).commit();
                                        }
                                    } catch (NumberFormatException e) {
                                        // A non-numeric tarfree resets tariff_type to 0 and
                                        // processing continues.
                                        Logger.e(Tag, "unavailable format tarfree", true);
                                        preferences.edit().putInt("tarif_type", 0).commit();
                                    }
                                }
                                if (!jsonResponse.isNull("checkimei")) {
                                    // 1102 marks the IMEI valid, 1103 or 1104 mark it invalid, and
                                    // any other value leaves imei_valid unchanged. A non-numeric
                                    // checkimei throws JSONException, which skips everything after
                                    // it, including the cache write.
                                    int getimeianswer = jsonResponse.getInt("checkimei");
                                    Logger.v(Tag, "IMEI check result: " + getimeianswer, false);
                                    if (getimeianswer == 1102) {
                                        preferences.edit().putBoolean("imei_valid", true).commit();
                                    } else if (getimeianswer == 1103 || getimeianswer == 1104) {
                                        preferences.edit().putBoolean("imei_valid", false).commit();
                                    }
                                }
                                if (!jsonResponse.isNull("apppass")) {
                                    String apppass = jsonResponse.getString("apppass");
                                    // left-pad with zeros to 9 characters
                                    String append = "";
                                    // Example: "4321" gives z = 5 and is stored as "000004321".
                                    // Strings of nine or more characters give z <= 0 and stay
                                    // unchanged.
                                    int z = 9 - apppass.length();
                                    for (int i = 0; i < z; i++) {
                                        append = append + "0";
                                    }
                                    apppass = append + apppass;
                                    preferences.edit().putString("apppass", apppass).commit();
                                } else {
                                    // Without apppass in the reply, "0" is stored.
                                    preferences.edit().putString("apppass", "0").commit();
                                }
                                // When control is pincode-denied, it is forced on and its alarm
                                // started, matching the forced-checked box in onCreatePreferences.
                                if (new Commons.PincodeParams(context).isControlDeny() && !preferences.getBoolean("pref_server_control", false)) {
                                    preferences.edit().putBoolean("pref_server_control", true).commit();
                                    Commons.startRemoteServerControlAlarm(context, 2, Tag);
                                }
                                // The cache is written only after all fields have parsed, so a
                                // reply that fails parsing is never cached. A cached fallback is
                                // stored again unchanged.
                                preferences.edit().putString("last_req_" + login, result2).commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The activity is recreated only when some response, fresh or cached,
                            // was available and the screen is still shown, so the preference
                            // screen is rebuilt from the tariff_type and flags written above; with
                            // neither, nothing is rebuilt.
                            if (getActivity() != null)
                                getActivity().recreate();
                        }
                    };
            gBillingInfo.setParams(login, password, Commons.getCurrentLocale(getContext()), preferences.getString("pref_imei", ""));
            gBillingInfo.start();
        } else {
            result = false;
            if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                preferences.edit().putInt("tarif_type", 0).commit();
            }
        }
        return result;
    }

    /**
     * Maps the five known interval values to indexes 0 to 4 of R.array.server_updates. Any other
     * value, or an array too short for the index, yields an empty summary. Example: 43200 returns
     * element 3.
     */
    private String translate_server_updates(int value) {
        String[] server_distribution = getResources().getStringArray(R.array.server_updates);
        String string = "";
        try {
            if (value == 900) {
                string = server_distribution[0];
            } else if (value == 1800) {
                string = server_distribution[1];
            } else if (value == 3600) {
                string = server_distribution[2];
            } else if (value == 43200) {
                string = server_distribution[3];
            } else if (value == 86400) {
                string = server_distribution[4];
            }
        } catch (IndexOutOfBoundsException e) {

        }
        return string;
    }

    /**
     * On each broadcast the push-code summary is refreshed. When the intent carries extras, the
     * "code" extra is compared with "1003" to show a toast.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            set_push_notification_code();
            if (intent.getExtras() != null) {
                if (intent.getExtras().getString("code").equals("1003")) {
                    CustomTools.ShowToast(getContext(), getString(R.string.push_text_1003));
                }
            }
        }
    };

    private void showWarinigTariff() {
        // Wraps the activity in the AlertDialogCustom theme. The close button's empty handler
        // leaves only the default dismiss.
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), com.app.lgtregistration.R.style.AlertDialogCustom));
        dialogo1.setTitle(getString(R.string.pref_tariff_info_title));
        dialogo1.setMessage(getString(R.string.pref_tariff_info_hint));
        dialogo1.setPositiveButton(getString(R.string.close), (dialog, id) -> {
        });
        dialogo1.show();
    }

    /**
     * Sets the push-state title and summary from availability and push_code: unavailable services
     * give an error, an empty code gives an error with the ok hint appended, and otherwise it
     * shows ok. The catch covers a missing preference.
     */
    private void set_push_notification_sate() {
        int install = isGoogelPlayInstalled(this.getContext());
        String push_code = preferences.getString("push_code", "");
        try {
            String summary;
            String title;
            Preference push_notification_state = findPreference("pref_push_notification_state");
            if (install > 0) {

                title = getString(R.string.push_error);
                summary = getString(R.string.push_error2);
            } else {
                if (push_code.equals("")) {

                    title = getString(R.string.push_error);
                    summary = getString(R.string.push_error3) + "\r\n" + getString(R.string.push_ok_summary);
                } else {

                    title = getString(R.string.push_ok);
                    summary = getString(R.string.push_ok_summary);
                }
            }
            push_notification_state.setTitle(title);
            push_notification_state.setSummary(summary);
        } catch (NullPointerException e) {
        }
    }

    /**
     * The summary has four outcomes: services unavailable, no code, code synced, or code not yet
     * synced (from push_code_sync). The click listener is attached only when services are
     * available.
     */
    private void set_push_notification_code() {
        int install = isGoogelPlayInstalled(this.getContext());

        String push_code = preferences.getString("push_code", "");
        Preference push_notification_update = findPreference("pref_push_notification_update");
        if (install > 0) {
            push_notification_update.setSummary(getString(R.string.push_code_disabled));
        } else {
            if (push_code == null || push_code.equals("")) {
                push_notification_update.setSummary(getString(R.string.push_code_empty));
            } else {
                if (preferences.getBoolean("push_code_sync", false)) {
                    push_notification_update.setSummary(getString(R.string.push_code_filled));
                } else {
                    push_notification_update.setSummary(getString(R.string.push_code_filled_not_synced));
                }
            }
            push_notification_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without credentials it prompts for login instead of fetching a token.
                    if (preferences.getString("pref_lgt_login", "").equals("") || preferences.getString("pref_lgt_passwd", "").equals("")) {
                        showAuthAlertDialog();
                    } else {
                        FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    // A failed token request is only logged. The stored code and
                                    // the summary stay as they were.
                                    if (!task.isSuccessful()) {
                                        Logger.v("RTT_Server_control", "getInstanceId failed", task.getException(), true);
                                        return;
                                    }
                                    String token = task.getResult();
                                    editor.putString("push_code", token);
                                    editor.commit();
                                    // The alarm with argument 10 is started only for a non-empty
                                    // token that is not yet marked as synced.
                                    if (!token.equals("") && !preferences.getBoolean("push_code_sync", false)) {
                                        Commons.startRemoteServerControlAlarm(requireContext(), 10, Tag);
                                    }
                                    set_push_notification_code();

                                    Log.d("RTT_Server_control", token);
                                }
                            });
                    }
                    return true;
                }
            });

        }
    }

    /**
     * Same mapping as translate_server_updates: 900, 1800, 3600, 43200 and 86400 map to array
     * indexes 0 to 4. Used for the summary when the list value changes.
     */
    private String translate_push_update(int value) {
        String[] server_distribution = getResources().getStringArray(R.array.server_updates);
        String push_update = "";
        try {
            if (value == 900) {
                push_update = server_distribution[0];
            } else if (value == 1800) {
                push_update = server_distribution[1];
            } else if (value == 3600) {
                push_update = server_distribution[2];
            } else if (value == 43200) {
                push_update = server_distribution[3];
            } else if (value == 86400) {
                push_update = server_distribution[4];
            }
        } catch (IndexOutOfBoundsException e) {

        }
        return push_update;
    }

    /**
     * Returns 2 for any status other than SUCCESS and 0 otherwise. Callers test for > 0, so every
     * unavailable status disables the push-code UI.
     */
    public int isGoogelPlayInstalled(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            return 2;
        }
        return 0;
    }
}

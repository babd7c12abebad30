/*
 * Edits the list of Wi-Fi actions held by the WiFi config object, plus its on/off switch. refresh
 * rebuilds the ListView rows in the same order as wifi.getActions(), so a row's position is also
 * the action's index. That position is how editAction finds the object to change. The dialog edits
 * that object in place, adds a new one, or removes it. save then writes the list, rebuilds the
 * rows and restarts WifiService so the watcher uses the new rules. The location permission is
 * requested when the feature is switched on and when an action is saved.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.settings.config.WiFi;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Screen for the Wi-Fi network actions: the on/off switch and the list of actions (add, edit, delete).
 */
public class Activity_WiFi extends AppCompatActivity {

    private final String Tag = "RTT_WiFi_Activity";
    /**
     * Created in onCreate; getActions() is treated as the live list, so changing it here and
     * calling writeActions() is how edits are stored.
     */
    private WiFi wifi;
    /**
     * Its rows are display strings only; the NetworkEvent objects stay in wifi.getActions(), at
     * the same index.
     */
    private ArrayAdapter<String> adapter;

    /**
     * One action stored in pref "wifi_actions" (Gson list).
     */
    public static class NetworkEvent {
        private String name;    // SSID without quotes
        private int state;      // 0 - on connect; 1 - on disconnect
        private int action;     // command sent to WifiService

        public String getName() {
            return name;
        }

        public int getState() {
            return state;
        }

        public int getAction() {
            return action;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_wifi);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        wifi = new WiFi(this);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        SwitchCompat enabled = new SwitchCompat(this);
        enabled.setText(R.string.pref_wifi_enabled_title);
        enabled.setChecked(wifi.isEnabled());
        // Saves the switch, asks for location only when it is turned on, and restarts WifiService
        // in both cases so the service sees the new state.
        enabled.setOnCheckedChangeListener((button, checked) -> {
            Logger.i(Tag, "Wi-Fi actions " + (checked ? "on" : "off"), true);
            wifi.setEnabled(checked);
            if (checked)
                askLocation();
            Commons.startWifiService(this);
        });
        root.addView(enabled);

        TextView hint = new TextView(this);
        hint.setText(R.string.pref_wifi_actions_hint);
        hint.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(hint);

        ListView list = new ListView(this);
        // Starts empty; refresh() fills it after the layout is set.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> editAction(position));
        // Height 0 with weight 1 makes the list fill the space left over, keeping the empty text
        // and the Add button visible below it.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView empty = new TextView(this);
        empty.setText(R.string.wifi_actions_empty);
        root.addView(empty);
        // The ListView shows this text instead of itself while the adapter has no rows.
        list.setEmptyView(empty);

        Button add = new Button(this);
        add.setText(R.string.wifi_action_add);
        // Position -1 tells editAction to create a new action.
        add.setOnClickListener(v -> editAction(-1));
        root.addView(add);

        setContentView(root);
        // Fills the list once the views exist; after that, only save() refreshes it.
        refresh();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each row is the SSID, a newline, then "state: command". For example, name "Home" with state
     * 1 and action 2 becomes "Home", then the disconnect label, ": " and the schedule_stop label.
     */
    private void refresh() {
        adapter.clear();
        for (NetworkEvent item : wifi.getActions())
            adapter.add(item.getName() + "\n" + label(states(), item.getState()) + ": " + label(commands(), item.getAction()));
        adapter.notifyDataSetChanged();
    }

    /** The labels of NetworkEvent.state (0 connect, 1 disconnect). */
    private String[] states() {
        return new String[]{getString(R.string.wifi_state_connect), getString(R.string.wifi_state_disconnect)};
    }

    /** The labels of the WifiService commands 0..4 in code order. */
    private String[] commands() {
        return new String[]{getString(R.string.mode_alltime), getString(R.string.mode_onetime), getString(R.string.schedule_stop),
                getString(R.string.menu_queue_send), getString(R.string.mode_onetime_request)};
    }

    /**
     * Out-of-range codes are shown as their number; for example, action 7 with five commands gives
     * "7" instead of throwing.
     */
    private static String label(String[] labels, int index) {
        return index >= 0 && index < labels.length ? labels[index] : String.valueOf(index);
    }

    /** The dialog that edits the action at position, or adds one (position -1). */
    private void editAction(int position) {
        // item is the same object held in the list, so writing its fields in the OK handler
        // changes the stored list directly.
        final NetworkEvent item = position >= 0 ? wifi.getActions().get(position) : null;
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);

        final EditText name = new EditText(this);
        name.setHint(R.string.wifi_action_ssid);
        name.setSingleLine(true);
        // A new action starts with the SSID of the current connection, or an empty field when it
        // is unknown.
        name.setText(item != null ? item.getName() : currentSsid());
        layout.addView(name);

        // Spinner positions equal the stored codes because both spinners are built from states()
        // and commands() in code order; a new action starts at 0 for both.
        final Spinner state = spinner(layout, R.string.wifi_action_state, states(), item != null ? item.getState() : 0);
        final Spinner command = spinner(layout, R.string.wifi_action_command, commands(), item != null ? item.getAction() : 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.wifi_action_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Trims, then removes one pair of surrounding quotes, so typing "\"Home\""
                    // stores Home, the same form currentSsid gives.
                    String ssid = stripQuotes(name.getText().toString().trim());
                    // An empty name shows a toast and returns before any change, so nothing is
                    // added or saved.
                    if (ssid.isEmpty()) {
                        Toast.makeText(this, R.string.wifi_ssid_empty, Toast.LENGTH_LONG).show();
                        return;
                    }
                    NetworkEvent event = item != null ? item : new NetworkEvent();
                    event.name = ssid;
                    event.state = state.getSelectedItemPosition();
                    event.action = command.getSelectedItemPosition();
                    // Only a new object is appended; an edited one is already in the list.
                    if (item == null)
                        wifi.getActions().add(event);
                    // Asks for location before saving, because the watcher can read the network
                    // name only with that permission.
                    askLocation();
                    save();
                })
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing an existing action.
        if (item != null) {
            builder.setNeutralButton(R.string.wifi_action_delete, (dialog, which) -> {
                // NetworkEvent does not override equals, so remove deletes this exact object even
                // if another action has the same fields.
                wifi.getActions().remove(item);
                save();
            });
        }
        builder.show();
    }

    private Spinner spinner(LinearLayout layout, int title, String[] items, int selection) {
        TextView label = new TextView(this);
        label.setText(title);
        layout.addView(label);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // A stored code outside the items falls back to the first entry; for example, action 7
        // shows the first command, and pressing OK then saves 0.
        spinner.setSelection(selection >= 0 && selection < items.length ? selection : 0);
        layout.addView(spinner);
        return spinner;
    }

    /** Stores the list and (re)starts the watcher. */
    private void save() {
        Logger.i(Tag, "Wi-Fi actions saved: " + wifi.getActions().size(), true);
        wifi.writeActions();
        refresh();
        Commons.startWifiService(this);
    }

    /** The SSID of the connected network, to prefill a new action; "" when unknown. */
    private String currentSsid() {
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The SSID is taken only when the manager and its connection info are both present;
            // otherwise ssid stays null and "" is returned.
            String ssid = manager != null && manager.getConnectionInfo() != null ? manager.getConnectionInfo().getSSID() : null;
            // Android reports "<unknown ssid>" when it cannot give the name, and wraps readable
            // names in quotes; both cases are normalised here.
            return ssid == null || ssid.equals("<unknown ssid>") ? "" : stripQuotes(ssid);
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Strips only a matching pair of quotes at both ends. For example, "\"Cafe\"" becomes Cafe,
     * while a lone "\"" (length 1) or Cafe" is returned unchanged.
     */
    private static String stripQuotes(String ssid) {
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** The system gives the network name only with the location permission. */
    private void askLocation() {
        // Requests the permission only when it is not already granted, using request code 1.
        if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
}

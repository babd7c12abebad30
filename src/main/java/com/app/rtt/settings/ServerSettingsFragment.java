/*
 * Backs the servers page with the app-wide ServerMonitoring object taken from the application
 * config. Each part of the page saves at a different time. The main server, port and protocol are
 * saved by their Apply button, and the first IMEI by its own Apply. The second server block is
 * saved in onPause. The server list arrives through DeviceViewModel's IMEI check LiveData.
 * onServersLoaded parses it into a single Server and replaces the stored list, then showServers
 * switches between the online and offline layouts. The main server spinner's position is used as
 * an index into monitoring.getServers().
 */
package com.app.rtt.settings;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtlogin.DeviceViewModel;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.databinding.ServerSettingsLayoutBinding;
import com.app.rtt.protocols.ConnectionManager;
import com.app.rtt.protocols.Server;
import com.app.rtt.settings.config.ServerMonitoring;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The servers page: the main server from the loaded list with its port and protocol, the device
 * IDs, and the second server with its protocol (Wialon with its version and password). It writes
 * through the app's ServerMonitoring, which the send path reads, so the next send uses the new
 * servers. The second server is saved when the page is left.
 */
public class ServerSettingsFragment extends Fragment {

    private static final String Tag = "RTT_Server_Settings";
    private ServerSettingsLayoutBinding binding;
    private ServerMonitoring monitoring;
    private DeviceViewModel deviceViewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The locale is set before inflating, so the layout's strings use the app language.
        Commons.initLocale(getContext());
        binding = ServerSettingsLayoutBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Every listener below reads this field, so it must be set before any of them can run.
        monitoring = App_Application.getInstance().getRttConfig().getServerMonitoring();
        binding.protocol1Spinner.setAdapter(adapter(getResources().getStringArray(R.array.server1_protocols)));
        binding.protocol2Spinner.setAdapter(adapter(getResources().getStringArray(R.array.server2_protocols)));
        // This listener also fires for the setSelection call further down, so the Wialon card
        // matches the stored protocol when the page opens.
        binding.protocol2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int pos, long id) {
                // The Wialon version and password are asked for Wialon (protocol 0) only.
                binding.wialonCard.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
                binding.passwordLayout.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        binding.applyS1Button.setOnClickListener(v -> {
            // The selected position indexes getServers(), which showServers also uses to fill this
            // spinner, via getServerNameArray.
            monitoring.setPrimaryServer(monitoring.getServers().get(binding.server1Spinner.getSelectedItemPosition()).getServerId());
            // The port is stored as the raw text of the field, with no number check.
            monitoring.setPrimaryPort(text(binding.portEdit));
            monitoring.setPrimaryProtocol(binding.protocol1Spinner.getSelectedItemPosition());
        });
        // Reset reloads the stored server, port and protocol, discarding edits that were not
        // applied.
        binding.resetS1Button.setOnClickListener(v -> showServer1());
        // Set only fills the field; the ID is stored only when Apply IMEI is pressed.
        binding.setImeiButton.setOnClickListener(v -> binding.imeiEdit.setText(deviceId()));
        binding.applyImeiButton.setOnClickListener(v -> monitoring.setPrimaryImei(text(binding.imeiEdit)));
        binding.resetImeiButton.setOnClickListener(v -> binding.imeiEdit.setText(monitoring.getPrimaryImei()));
        // The second IMEI has no Apply button; it is saved with the rest of the second server in
        // onPause.
        binding.setImei2Button.setOnClickListener(v -> binding.imei2Edit.setText(deviceId()));
        binding.testButton.setOnClickListener(v -> testConnection());
        binding.reloadButton.setOnClickListener(v -> loadServers());
        // Reload and the offline retry both start the same request.
        binding.offlineButton.setOnClickListener(v -> loadServers());
        deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        // The view's lifecycle owner stops delivery once the view is destroyed, so onServersLoaded
        // never touches a released binding.
        deviceViewModel.getCheckImei().observe(getViewLifecycleOwner(), this::onServersLoaded);

        binding.imeiEdit.setText(monitoring.getPrimaryImei());
        binding.server2EnableCheck.setChecked(monitoring.isSecondaryServerEnable());
        binding.server2Edit.setText(monitoring.getSecondaryServer());
        binding.port2Edit.setText(monitoring.getSecondaryPort());
        binding.protocol2Spinner.setSelection(monitoring.getSecondaryProtocol());
        binding.imei2Edit.setText(monitoring.getSecondaryImei());
        // Version 0 checks v1 and any other value checks v2; onPause writes it back as 0 or 1.
        binding.wialonGroup.check(monitoring.getWialonProtocolVersion() == 0 ? R.id.v1_button : R.id.v2_button);
        binding.passwordEdit.setText(monitoring.getWialonPassword());
        // The network request is made only when no servers are cached; otherwise the stored list
        // is shown as loaded.
        if (monitoring.getServers().isEmpty()) {
            loadServers();
        } else {
            showServers(true);
        }
    }

    @Override
    public void onPause() {
        // Runs on every pause, including leaving the page, while the binding still exists, so the
        // second-server fields are always stored.
        super.onPause();
        Logger.i(Tag, "Save the second server", false);
        monitoring.setSecondaryServerEnable(binding.server2EnableCheck.isChecked());
        monitoring.setSecondaryServer(text(binding.server2Edit));
        monitoring.setSecondaryPort(text(binding.port2Edit));
        monitoring.setSecondaryProtocol(binding.protocol2Spinner.getSelectedItemPosition());
        monitoring.setSecondaryImei(text(binding.imei2Edit));
        // The radio group is read as v1 → 0, anything else → 1.
        monitoring.setWialonProtocolVersion(binding.v1Button.isChecked() ? 0 : 1);
        monitoring.setWialonPassword(text(binding.passwordEdit));
    }

    /** The server list comes with the IMEI check, as on the splash screen. */
    private void loadServers() {
        // Both layouts stay hidden behind the progress bar until onServersLoaded runs.
        binding.onlineLayout.setVisibility(View.GONE);
        binding.offlineLayout.setVisibility(View.GONE);
        binding.progress.setVisibility(View.VISIBLE);
        deviceViewModel.checkImei(requireActivity(), monitoring.getPrimaryImei(), "");
    }

    /** The reply names this device's server: [{"server": [id, name, address, country], ...}]. */
    private void onServersLoaded(String reply) {
        binding.progress.setVisibility(View.GONE);
        try {
            // Reads only the first object's "server" array. For example,
            // [{"server":[3,"Main","host","RU"]}] becomes Server(3, "Main", "host", "RU", "").
            JSONArray server = new JSONArray(reply).getJSONObject(0).getJSONArray("server");
            // The whole stored list is replaced by this one server.
            monitoring.setServers(new ArrayList<>(Collections.singletonList(
                    new Server(server.getInt(0), server.getString(1), server.getString(2), server.getString(3), ""))));
            showServers(true);
        } catch (JSONException e) {
            Logger.w(Tag, "Server list not loaded: " + reply, false);
            showServers(false);
        }
    }

    private void showServers(boolean loaded) {
        binding.offlineLayout.setVisibility(loaded ? View.GONE : View.VISIBLE);
        binding.onlineLayout.setVisibility(loaded ? View.VISIBLE : View.GONE);
        // The spinner is refilled from monitoring even when loading failed, so the cached list
        // stays selectable.
        binding.server1Spinner.setAdapter(adapter(monitoring.getServerNameArray()));
        showServer1();
    }

    private void showServer1() {
        // Selects the position of the stored primary server ID within the current list.
        binding.server1Spinner.setSelection(monitoring.getPrimaryServerPosition(monitoring.getPrimaryServer()));
        binding.portEdit.setText(monitoring.getPrimaryPort());
        binding.protocol1Spinner.setSelection(monitoring.getPrimaryProtocol());
    }

    /** Opens a connection to the chosen main server and port, as the send does, and closes it. */
    private void testConnection() {
        String port = text(binding.portEdit);
        // The host is the selected server's getName(), and an empty port field becomes port 0.
        ConnectionManager connection = new ConnectionManager(monitoring.getServers().get(binding.server1Spinner.getSelectedItemPosition()).getName(),
                port.isEmpty() ? 0 : Integer.parseInt(port));
        // The application context is captured so the worker thread holds no reference to the
        // fragment and can still show a toast after the page is left.
        Context context = requireContext().getApplicationContext();
        // The connection is opened on a separate thread because Android forbids network calls on
        // the main thread.
        new Thread(() -> {
            // The server counts as reachable when openConnection returns non-null; closeConnection
            // is called either way.
            boolean reachable = connection.openConnection() != null;
            connection.closeConnection();
            Logger.i(Tag, "Test connection: " + reachable, false);
            CustomTools.ShowToast(context, context.getString(reachable ? R.string.lang_region_check_connection_ok : R.string.lang_region_check_connection_fail));
        }).start();
    }

    /** The ID the first run stores as the IMEI when the phone's own cannot be read. */
    private String deviceId() {
        // Returns Settings.Secure.ANDROID_ID for this device and app signing key.
        return Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private ArrayAdapter<String> adapter(String[] items) {
        return new ArrayAdapter<>(requireContext(), R.layout.spinner_row, items);
    }

    private static String text(EditText edit) {
        return edit.getText().toString();
    }
}

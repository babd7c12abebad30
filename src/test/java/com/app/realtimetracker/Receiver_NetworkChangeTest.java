/*
 * Checks that the Wi-Fi watcher runs the commands stored for named networks. A test first stores
 * wifi_actions, either through the Activity_WiFi screen or directly in the settings. startWatcher
 * then runs WifiService from the start intent the app queued. network fakes a change by setting
 * the shadow WifiManager's connection info and the ConnectivityManager's active network, then
 * broadcasting CONNECTIVITY_ACTION. awaitStartType polls Service_start_type for the result,
 * because WifiService acts on a real timer.
 */
package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.settings.Activity_WiFi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Receiver_NetworkChangeTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();

    @Before
    public void setUp() {
        prefs.edit().putBoolean("privacy_policy", true).commit();
    }

    /** WifiService as Commons.startWifiService starts it: it registers Receiver_NetworkChange. */
    private void startWatcher() {
        Intent intent;
        do {
            // Other queued service starts are consumed and skipped; if WifiService was never
            // queued, getNextStartedService returns null and the loop fails with a
            // NullPointerException.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(WifiService.class.getName()));
        // The service is created and then started with flags 0 and start id 1, the id a first
        // start gets.
        Robolectric.buildService(WifiService.class, intent).create().startCommand(0, 1);
    }

    /** Joins the network (null: leaves Wi-Fi) and lets the system report the change (to the application context, as Robolectric delivers it). */
    private void network(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With ssid null the Wi-Fi connection info is left as it was and only the active network
        // is cleared, so the receiver sees no connection.
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setNetworkId(3);
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        // A connected TYPE_WIFI network, so the receiver treats the change as joining Wi-Fi rather
        // than another network type.
        shadowOf(connectivity).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** WifiService runs the last command of a burst 5 s after the first one (a real Timer). */
    private void awaitStartType(int type) throws InterruptedException {
        // Up to 80 rounds of 100 ms (about 8 s), longer than the service's 5 s wait; the final
        // assert reports the last value read if the type never arrives.
        for (int i = 0; i < 80 && prefs.getInt("Service_start_type", -1) != type; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(type, prefs.getInt("Service_start_type", -1));
    }

    @Test
    public void joiningAListedNetworkRunsItsCommand() throws Exception {
        // ParamsPage.click returns the intent started by clicking wifi_layout, which must be the
        // Wi-Fi settings screen.
        Intent screen = ParamsPage.click(ParamsPage.open(), com.app.realtimetracker.R.id.wifi_layout);
        assertEquals(Activity_WiFi.class.getName(), screen.getComponent().getClassName());
        Activity_WiFi page = Robolectric.buildActivity(Activity_WiFi.class, screen).setup().get();
        // The first switch on the screen turns the network watcher on before any entry is added.
        ParamsPage.views(page.getWindow().getDecorView(), SwitchCompat.class).get(0).setChecked(true);
        List<Button> buttons = ParamsPage.views(page.getWindow().getDecorView(), Button.class);
        buttons.get(buttons.size() - 1).performClick();   // add
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ParamsPage.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Home");
        ParamsPage.views(dialog.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);   // eco mode
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entries are saved as JSON in wifi_actions, so the new network's name must appear there
        // as a field.
        assertTrue(prefs.getString("wifi_actions", "").contains("\"name\":\"Home\""));
        startWatcher();

        network("Home");
        // Type 2 goes with econom_mode true: joining Home switched the tracker to eco mode.
        awaitStartType(2);
        assertTrue(prefs.getBoolean("econom_mode", false));
    }

    @Test
    public void leavingAListedNetworkRunsItsLeaveCommandOnce() throws Exception {
        // The test starts from type 2, so the leave command's expected result, 0, is a change that
        // awaitStartType can see.
        prefs.edit().putBoolean("wifi_switch_enabled", true).putInt("Service_start_type", 2)
                .putString("wifi_actions", "[{\"name\":\"Home\",\"state\":1,\"action\":2},{\"name\":\"Office\",\"state\":0,\"action\":0}]").commit();
        // startWifiService queues the WifiService start that startWatcher then finds and runs.
        Commons.startWifiService(app);
        startWatcher();

        network("Home");   // Home has only a leave action
        network(null);
        network(null);     // the same leave reported again
        awaitStartType(0);
        // Counts every WIFI_COMMAND broadcast the app sent; the leave reported twice must still
        // produce exactly one.
        long commands = shadowOf(app).getBroadcastIntents().stream().filter(i -> WifiService.WIFI_COMMAND.equals(i.getAction())).count();
        assertEquals(1, commands);
    }
}

/*
 * Robolectric test that WifiService, started twice, registers its receivers only once, and that
 * destroying it removes them and drops a command still waiting in its queue. powerChecks sends one
 * charger broadcast and counts the PowerIntentService starts it causes, which shows how many power
 * receivers are registered.
 */
package com.app.rtt.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.app.realtimetracker.App_Application;
import com.app.rtt.power.PowerIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The network and power watcher: its receivers and its command queue. */
@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();

    /** How many power checks one charger broadcast starts. */
    private int powerChecks() {
        // Drains every recorded service start, so starts left from earlier steps are counted too
        // and the next call begins from an empty list.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        int started = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(PowerIntentService.class.getName())) started++;
        return started;
    }

    @Test
    public void repeatedStartsRegisterOnceAndStopDropsReceiversAndQueuedCommand() throws Exception {
        // Service_start_type starts at 2 so that the final check can tell the queued command never
        // ran.
        prefs.edit().putBoolean("privacy_policy", true).putString("power_connected", "2").putInt("Service_start_type", 2).commit();
        ServiceController<WifiService> watcher = Robolectric.buildService(WifiService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, powerChecks());
        // Queues command 2. Exactly one receiver for WIFI_COMMAND afterwards shows that the second
        // start did not register again.
        app.sendBroadcast(new Intent(WifiService.WIFI_COMMAND).putExtra("command", 2).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiService.WIFI_COMMAND)).size());

        watcher.destroy();
        assertEquals(0, powerChecks());
        Thread.sleep(5500);   // the queue's timer is a real 5 s one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("Service_start_type", 0));   // the stop command did not run
    }
}

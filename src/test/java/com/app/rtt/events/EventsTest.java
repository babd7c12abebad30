/*
 * Records tracker events through `Events.makeEvent` and reads their codes back, checking that each
 * code is recorded only while its preference switch is on, that code 106 has no switch, and what a
 * running tracker's event starts. The switches are also set through the site-events screen opened
 * from the parameters page.
 */
package com.app.rtt.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.settings.Activity_Settings_SiteEvents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();

    @Before
    public void setUp() {
        // Each test starts with no recorded events.
        Events.clearEventsTable();
    }

    /** The codes of the recorded events, oldest first ("" when none); reading sends them off. */
    private static String recordedCodes() {
        // Each event is stored as its code plus two more comma-separated fields, and events are
        // joined by "|". The regex drops everything after the code, so "101,a,b|102,c,d" becomes
        // "101|102".
        return Events.getEventsString().replaceAll(",[^|]*,[^|]*", "");
    }

    @Test
    public void aSwitchedOffSiteEventIsNotRecordedASwitchedOnOneIs() {
        // Opens the main screen and clicks the events card, which should start the site-events
        // screen.
        Intent screen = ParamsPage.click(ParamsPage.open(), R.id.event_layout);
        assertEquals(Activity_Settings_SiteEvents.class.getName(), screen.getComponent().getClassName());
        View page = Robolectric.buildActivity(Activity_Settings_SiteEvents.class, screen).setup().get().getWindow().getDecorView();
        ((CompoundButton) page.findViewWithTag("pref_event_start")).setChecked(false);
        ((CompoundButton) page.findViewWithTag("pref_event_poweron")).setChecked(true);
        // Changing the switches is expected to start `WifiService`.
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Start (100) is switched off, so only stop (101) and power-on (102) are recorded.
        Commons.StartTracker(new StartSettings(app, "test"));
        Commons.StopTracker(app, false, "test", "0");
        Events.makeEvent(app, 6, 102, "0");
        assertEquals("101|102", recordedCodes());
    }

    @Test
    public void eachEventHasItsOwnSwitchAndSosHasNone() {
        // Each event code paired with the preference key that switches it.
        String[][] gates = {{"100", "pref_event_start"}, {"101", "pref_event_stop"}, {"102", "pref_event_poweron"},
                {"103", "pref_event_poweroff"}, {"110", "pref_event_screenon"}, {"111", "pref_event_screenoff"},
                {"112", "pref_event_internetoff"}, {"113", "pref_event_interneton"}, {"114", "pref_event_gpsoff"},
                {"115", "pref_event_gpson"}, {"116", "pref_event_gpslost"}, {"117", "pref_event_gpsfind"},
                {"120", "pref_event_change_mode"}};
        for (String[] gate : gates) {
            SharedPreferences.Editor editor = prefs.edit();
            // Only the current gate's switch is on; `==` compares the array references.
            for (String[] other : gates) editor.putBoolean(other[1], other == gate);
            editor.commit();
            for (String[] event : gates) Events.makeEvent(app, 6, Integer.parseInt(event[0]), "0");
            // Code 106 has no switch and is recorded every time.
            Events.makeEvent(app, 6, 106, "0");
            // The message names the key that was under test.
            assertEquals(gate[1], gate[0] + "|106", recordedCodes());
        }
    }

    @Test
    public void anEventOfTheRunningTrackerAsksForAFixInItsMode() {
        int[] asked = {0};
        Events.getInstance().setListener(code -> asked[0] = code);
        prefs.edit().putBoolean("pref_event_poweron", true).putInt("Service_start_type", 4).commit();
        // The event comes from mode 4, which matches the stored start type, so the listener should
        // get its code.
        Events.makeEvent(app, 4, 102, "0");
        assertEquals(102, asked[0]);

        // In eco mode with start type 2, the event should start the one-time fix service instead.
        prefs.edit().putInt("Service_start_type", 2).putBoolean("econom_mode", true).commit();
        Events.makeEvent(app, 2, 102, "0");
        Intent fix = shadowOf(app).getNextStartedService();
        assertEquals(Service_OneTimeGps.class.getName(), fix.getComponent().getClassName());
        assertEquals(2, prefs.getInt("Service_start_type", 0));   // the eco tracker goes on after the fix
    }
}

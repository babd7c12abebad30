/*
 * Shows one switch per site event, with a hint line under each, and saves every change straight to
 * the default preferences. The starting states come from SendEvents, so keys that have never been
 * stored show its defaults. A toggle writes only its own key. Toggling either charger event also
 * restarts WifiService. The screen has no save button and does not reload values after it is
 * built.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.settings.config.SendEvents;
import com.lib.logger.Logger;

/** The site events settings screen: one switch per pref_event_* flag of SendEvents, saved at once. */
public class Activity_Settings_SiteEvents extends AppCompatActivity {

    private final String Tag = "RTT_SiteEvents";

    /**
     * KEYS, TITLES, HINTS and the values array built in onCreate are matched by index, so an event
     * added or moved must go into all four at the same position; otherwise a switch shows the
     * wrong title or state, or the loop runs past a shorter array.
     */
    private static final String[] KEYS = {"pref_event_start", "pref_event_stop", "pref_event_change_mode",
            "pref_event_poweron", "pref_event_poweroff", "pref_event_settings_change", "pref_event_screenon",
            "pref_event_screenoff", "pref_event_interneton", "pref_event_internetoff", "pref_event_gpsoff",
            "pref_event_gpson", "pref_event_gpslost", "pref_event_gpsfind"};
    private static final int[] TITLES = {R.string.pref_event_start, R.string.pref_event_stop, R.string.pref_event_change_mode,
            R.string.pref_event_poweron, R.string.pref_event_poweroff, R.string.pref_event_settings_change, R.string.pref_event_screenon,
            R.string.pref_event_screenoff, R.string.pref_event_interneton, R.string.pref_event_internetoff, R.string.pref_event_gpsoff,
            R.string.pref_event_gpson, R.string.pref_event_gpslost, R.string.pref_event_gpsfind};
    private static final int[] HINTS = {R.string.pref_event_start_hint, R.string.pref_event_stop_hint, R.string.pref_event_change_mode_hint,
            R.string.pref_event_poweron_hint, R.string.pref_event_poweroff_hint, R.string.pref_event_settings_change_hint, R.string.pref_event_screenon_hint,
            R.string.pref_event_screenoff_hint, R.string.pref_event_interneton_hint, R.string.pref_event_internetoff_hint, R.string.pref_event_gpsoff_hint,
            R.string.pref_event_gpson_hint, R.string.pref_event_gpslost_hint, R.string.pref_event_gpsfind_hint};

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before the activity uses it, so every
        // getString and setText below uses the app's chosen language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_events);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // SendEvents holds the defaults (start, stop and mode change are on when unset).
        SendEvents events = new SendEvents(this, preferences);
        // The order of these getters must match KEYS; for example, values[3] is the power-on state
        // and becomes the checked state of the "pref_event_poweron" switch.
        boolean[] values = {events.isEventStart(), events.isEventStop(), events.isEventChangeMode(),
                events.isEventPowerOn(), events.isEventPowerOff(), events.isEventSettingsChange(), events.isEventScreenOn(),
                events.isEventScreenOff(), events.isEventInternetOn(), events.isEventInternetOff(), events.isEventGpsOff(),
                events.isEventGpsOn(), events.isEventGpsLost(), events.isEventGpsFind()};

        // Converts 16 dp to pixels; on a density 2.0 screen pad is 32 px, and the cast truncates
        // fractions, so 1.5 × 16 gives 24.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < KEYS.length; i++) {
            // The key is copied into a final local so each listener keeps its own key rather than
            // reading the loop index when it fires.
            final String key = KEYS[i];
            SwitchCompat item = new SwitchCompat(this);
            item.setText(TITLES[i]);
            // The checked state is set before the listener is attached, so showing the stored
            // values neither logs nor writes anything.
            item.setChecked(values[i]);
            item.setTag(key);
            item.setOnCheckedChangeListener((button, checked) -> {
                Logger.i(Tag, key + " = " + checked, true);
                // apply() stores the value asynchronously; the switch itself already shows the new
                // state, so nothing waits for the write.
                preferences.edit().putBoolean(key, checked).apply();
                // The charger events need the power watcher in WifiService.
                if (key.equals("pref_event_poweron") || key.equals("pref_event_poweroff"))
                    Commons.startWifiService(this);
            });
            root.addView(item);
            TextView hint = new TextView(this);
            hint.setText(HINTS[i]);
            hint.setPadding(0, 0, 0, pad);
            root.addView(hint);
        }
        // ScrollView accepts a single child, so the switches and hints sit in one LinearLayout
        // that can scroll when the list is taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The action-bar up arrow just closes this screen; every change has already been saved.
        finish();
        return true;
    }
}

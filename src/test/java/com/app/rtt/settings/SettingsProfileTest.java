/*
 * Round-trips settings profiles through Settings_Export and Settings_Import against the app's
 * shared SharedPreferences and database. The first test writes known values of several types along
 * with screen and schedule rows, exports them, overwrites everything, imports the export and reads
 * each value back. The other tests feed hand-written JSON to check that loosely typed values are
 * converted and that malformed profiles or values leave the stored state as it was. All imports go
 * through importAllButAuthorization, so the login never comes from a profile here.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.rtt.settings.config.Screen;
import com.app.sqlwrapper.SQL_DataBaseWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();

    /** Imports with every section selected except authorization. */
    private void importAllButAuthorization(String json) {
        // The first of the thirty flags is the false one; every later flag selects a section.
        new Settings_Import(app).import_settings(json,
                false, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true);
    }

    @Test
    public void exportedProfileRestoresSelectedSectionsAndScreens() throws Exception {
        // Strings, an int, a float and booleans are written so each typed getter can check that
        // export and import keep the type.
        prefs.edit().putString("sos_number1", "+100").putString("send_interval_econom", "120")
                .putInt("server1_addr", 2).putFloat("pref_brightness", 0.3f).putBoolean("pref_job", true)
                .putBoolean("pref_alarm", false).putString("pref_checkstate_wait_time", "15")
                .putString("pref_sbor_type", "0").putString("pref_lgt_login", "owner").commit();
        // Screens start from a known state: the map with both numbers 1 and the monitor with both
        // 0, each with an empty name.
        Commons.deleteAllScreens();
        Commons.insertScreens(Arrays.asList(new Screen("", 1, 1, Screen.FRAGMENT_MAP), new Screen("", 0, 0, Screen.FRAGMENT_MONITOR)));
        SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO shedulers (sc_name, sc_days, sc_state, sc_empty) VALUES ('work', '12345', 1, 0)");
        // The time row is tied to the schedule just inserted by taking MAX(_id) from shedulers.
        SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO times (tm_sc_id, tm_time, tm_action, tm_state, tm_empty) SELECT MAX(_id), '08:30', 2, 1, 0 FROM shedulers");

        // All thirty sections are exported, including authorization, so the login is in the
        // profile but must still not be imported.
        JSONObject profile = new Settings_Export(app).export(true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true);

        // Every value is changed and the screens and schedules are removed, so each later
        // assertion shows what the import restored.
        prefs.edit().putString("sos_number1", "").putString("send_interval_econom", "300").putInt("server1_addr", 0)
                .putFloat("pref_brightness", 0.1f).putBoolean("pref_job", false).putBoolean("pref_alarm", true)
                .putString("pref_checkstate_wait_time", "10").putString("pref_sbor_type", "1")
                .putString("pref_lgt_login", "intruder").commit();
        Commons.deleteAllScreens();
        SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM shedulers");

        importAllButAuthorization(profile.toString());

        assertEquals("+100", prefs.getString("sos_number1", null));
        assertEquals("120", prefs.getString("send_interval_econom", null));
        assertEquals(2, prefs.getInt("server1_addr", -1));
        assertEquals(0.3f, prefs.getFloat("pref_brightness", 0), 1e-6);
        assertTrue(prefs.getBoolean("pref_job", false));
        assertFalse(prefs.getBoolean("pref_alarm", true));
        assertEquals("15", prefs.getString("pref_checkstate_wait_time", null));
        assertEquals("0", prefs.getString("pref_sbor_type", null));
        assertEquals("intruder", prefs.getString("pref_lgt_login", null));   // section not selected

        ArrayList<Screen> screens = Commons.getScreens();
        assertEquals(2, screens.size());
        assertEquals(Screen.FRAGMENT_MAP, screens.get(0).getScreenClass());
        assertEquals(1, screens.get(0).getFirst());
        assertEquals(Screen.FRAGMENT_MONITOR, screens.get(1).getScreenClass());
        assertEquals(0, screens.get(1).getAvailable());
        // Screens were stored with an empty name, yet after import the full name is not empty.
        assertFalse(screens.get(0).getFullName().isEmpty());
        // Exactly one schedule and one time row after import, with no duplicates of the time row
        // still in its table.
        assertEquals(1, SQL_DataBaseWrapper.GetCount("shedulers"));
        assertEquals(1, SQL_DataBaseWrapper.GetCount("times"));
    }

    @Test
    public void lenientValuesAreParsed() {
        // Numbers arrive as strings and as 1.0, booleans as "false", "TRUE", "true" and 0, and a
        // wait time as a number; each must land in the preference type read below.
        importAllButAuthorization("{\"server1\":{\"address\":\"3\",\"protocol\":1.0},\"job_schedule\":\"false\","
                + "\"stop_button\":0,\"a6settings\":{\"wakeup\":\"1\",\"brightness\":\"0.25\"},\"events\":{\"event_start\":\"TRUE\"},"
                + "\"check_state\":{\"time_wait\":20},\"full_time_mode\":{\"adaptive_track\":{\"adaptive\":\"true\",\"angle\":7}}}");
        assertEquals(3, prefs.getInt("server1_addr", -1));
        assertEquals(1, prefs.getInt("server1_protocol", -1));
        // job_schedule "false" clears pref_job, and stop_button 0 clears stop_btn_notification.
        assertFalse(prefs.getBoolean("pref_job", true));
        assertTrue(prefs.getBoolean("pref_alarm", false));
        assertFalse(prefs.getBoolean("stop_btn_notification", true));
        assertTrue(prefs.getBoolean("pref_wakeup_device", false));
        assertEquals(0.25f, prefs.getFloat("pref_brightness", 0), 1e-6);
        assertTrue(prefs.getBoolean("pref_event_start", false));
        // time_wait 20 is stored as the string "20".
        assertEquals("20", prefs.getString("pref_checkstate_wait_time", null));
        // adaptive "true" becomes sbor type "0", which is the adaptive collection value the other
        // tests use.
        assertEquals("0", prefs.getString("pref_sbor_type", null));
        assertEquals("7", prefs.getString("adaptive_angle", null));
    }

    @Test
    public void badValuesLeaveSettingsAndScreensUntouched() {
        prefs.edit().putInt("server1_addr", 2).putString("sos_number1", "+100").commit();
        int screens = Commons.getScreens().size();

        // Neither text that is not JSON nor a non-numeric address must change anything: the
        // address stays 2, the unrelated SOS number stays, and the empty screens object leaves the
        // screen count as before.
        importAllButAuthorization("not a profile");
        importAllButAuthorization("{\"server1\":{\"address\":\"main\"},\"screens\":{}}");
        assertEquals(2, prefs.getInt("server1_addr", -1));
        assertEquals("+100", prefs.getString("sos_number1", null));
        assertEquals(screens, Commons.getScreens().size());

        // Only the sos entry is expected to remain, with its string "1" read as available 1; the
        // screens already stored are replaced by it.
        importAllButAuthorization("{\"screens\":{\"screens_array\":[{\"name\":\"radar\",\"available\":1,\"first\":1},"
                + "{\"name\":\"sos\",\"available\":\"1\",\"first\":\"0\"}]}}");
        assertEquals(1, Commons.getScreens().size());
        assertEquals(Screen.FRAGMENT_SOS, Commons.getScreens().get(0).getScreenClass());
        assertEquals(1, Commons.getScreens().get(0).getAvailable());
    }
}

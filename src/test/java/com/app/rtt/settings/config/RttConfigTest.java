/*
 * Checks, under Robolectric, how the app's RttConfig turns settings into JSON and how
 * ExportViewModel turns that JSON into ExportItem lists. getConfigToJsonTemplate(true) yields a
 * template in which each field carries its preference name, type, default and localized titles.
 * With false it yields current values, restricted to the export list set beforehand. Other tests
 * cover section defaults, change flags, argument checks and schedules stored in the database.
 * ExportViewModel loads asynchronously, so items() polls the main looper until its LiveData holds
 * a value.
 */
package com.app.rtt.settings.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.BuildConfig;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.downloadfile.TreeProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RttConfigTest {

    /**
     * The ten top-level sections whose params.title must be non-empty in each of the four checked
     * locales.
     */
    private static final String[] SECTIONS = {"general_settings", "main_modes", "extended_modes", "remote_settings",
            "stable_settings", "server_settings", "sos_settings", "screens_settings", "map_settings", "check_state_settings"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final App_Application app = App_Application.getInstance();

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
     * round so values posted to the LiveData get delivered; a null value means loading has not
     * finished, and the assertion fails the test if it never does.
     */
    private static ArrayList<ExportItem> items(ExportViewModel model) throws InterruptedException {
        for (int i = 0; i < 1000 && model.getExportItems().getValue() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(model.getExportItems().getValue());
        return model.getExportItems().getValue();
    }

    /**
     * Matches on both name and parent because a field name such as sbor_time appears under several
     * parents; returns null when nothing matches, which lets callers assert that an item is
     * absent.
     */
    private static ExportItem find(ArrayList<ExportItem> items, String name, String parent) {
        for (ExportItem item : items)
            if (item.getName().equals(name) && item.getParent().equals(parent))
                return item;
        return null;
    }

    @Test
    public void templateDescribesEverySection() throws Exception {
        JSONObject template = app.getRttConfig().getConfigToJsonTemplate(true);
        // The template's version is the build's version code.
        assertEquals(BuildConfig.VERSION_CODE, template.getInt("version"));
        for (String section : SECTIONS) {
            JSONObject title = template.getJSONObject(section).getJSONObject("params").getJSONObject("title");
            // The section name is the assertion message, so a failure names the section with the
            // empty title.
            for (String locale : new String[]{"en", "ru", "es", "et"})
                assertFalse(section, title.getString(locale).isEmpty());
        }
        // One field name maps to different preferences per mode: sbor_time is send_interval_custom
        // under full_time_mode and send_interval_econom under eco_mode.
        JSONObject sborTime = template.getJSONObject("main_modes").getJSONObject("full_time_mode").getJSONObject("sbor_time");
        assertEquals("send_interval_custom", sborTime.getString("pref_name"));
        assertEquals("int", sborTime.getString("field_type"));
        assertEquals("10", sborTime.getString("default_value"));
        assertEquals("Collection interval", sborTime.getJSONObject("title").getString("en"));
        assertEquals("send_interval_econom", template.getJSONObject("main_modes").getJSONObject("eco_mode")
                .getJSONObject("sbor_time").getString("pref_name"));
        assertTrue(template.getJSONObject("general_settings").getJSONObject("authorization").has("login"));
        assertTrue(template.getJSONObject("stable_settings").getJSONObject("a6settings").has("brightness"));
        assertTrue(template.getJSONObject("remote_settings").has("remote_sms"));
        assertTrue(template.getJSONObject("extended_modes").has("wifi_settings"));
        assertFalse(template.getJSONObject("general_settings").has("app_folder"));   // not exported
        assertEquals("Online maps folder", template.getJSONObject("map_settings").getJSONObject("map_online_folder")
                .getJSONObject("title").getString("en"));
        assertEquals("Screen-on period", template.getJSONObject("stable_settings").getJSONObject("a6settings")
                .getJSONObject("screen_on_time").getJSONObject("title").getString("en"));
    }

    @Test
    public void valuesHoldOnlyTheCheckedFieldsUnderTheirParent() throws Exception {
        RttConfig config = app.getRttConfig();
        config.getGeneralSettings().setStartAfterReboot(2);
        config.getGeneralSettings().getAccountSettings().setLogin("driver7");
        // ExportItem takes name, parent and type; clearing the checked state to 0 must keep
        // password out of the output even though it is listed, while items left in their default
        // state are written.
        ExportItem unchecked = new ExportItem("password", "general_settings", "item");
        unchecked.setCheckedState(0);
        config.setExportItems(new ArrayList<>(Arrays.asList(
                new ExportItem("start_after_reboot", "general_settings", "item"), unchecked,
                new ExportItem("login", "authorization", "item"),
                new ExportItem("sbor_time", "eco_mode", "item"),
                new ExportItem("screens_array", "screens_settings", "item"))));

        // With false the result holds values, not descriptions, and only for the items set above,
        // each placed under its parent, so login lands inside general_settings.authorization.
        JSONObject values = config.getConfigToJsonTemplate(false);
        JSONObject general = values.getJSONObject("general_settings");
        assertEquals(2, general.getInt("start_after_reboot"));
        assertFalse(general.has("password"));
        assertEquals("driver7", general.getJSONObject("authorization").getString("login"));
        JSONObject mainModes = values.getJSONObject("main_modes");
        assertEquals(310, mainModes.getJSONObject("eco_mode").getInt("sbor_time"));   // from the first-start profile
        // Only eco_mode's sbor_time was listed, so its sibling full_time_mode is not written at
        // all.
        assertFalse(mainModes.has("full_time_mode"));
        JSONArray screens = values.getJSONObject("screens_settings").getJSONArray("screens_array");
        // The whole screens array is written as one value of seven entries, without the
        // screenClass field.
        assertEquals(7, screens.length());
        assertEquals("odometr", screens.getJSONObject(0).getString("name"));
        assertFalse(screens.getJSONObject(0).has("screenClass"));
        // Sections with no listed item are left out rather than written empty.
        for (String section : new String[]{"extended_modes", "remote_settings", "server_settings", "sos_settings", "map_settings", "check_state_settings"})
            assertFalse(section, values.has(section));
    }

    @Test
    public void sectionsDefaultToTheDeclaredValuesFlagChangesAndRefuseBadOnes() {
        // With the preference removed, the mode falls back to its declared default.
        app.getSettings().edit().remove("pref_sbor_type").commit();
        assertEquals(1, new ContinousMode(app).getSborType());   // by time

        ServerMonitoring monitoring = new ServerMonitoring(app, app.getSettings());
        // Clears the flag first so only the setters below decide it: setting the current value
        // leaves it clear, a new port raises it, and a later unchanged setter does not clear it
        // again.
        monitoring.resetChangeFlag();
        monitoring.setSecondaryPort(monitoring.getSecondaryPort());
        assertFalse(monitoring.isChanged());
        monitoring.setSecondaryPort("20332");
        monitoring.setSecondaryServer(monitoring.getSecondaryServer());
        assertTrue(monitoring.isChanged());

        GeneralSettings general = app.getRttConfig().getGeneralSettings();
        // Out-of-range values throw and leave the stored value as it was, 1 here.
        assertThrows(IllegalArgumentException.class, () -> general.setStartAfterReboot(5));
        assertThrows(IllegalArgumentException.class, () -> general.setStartAfterReboot(-1));
        assertEquals(1, general.getStartAfterReboot());
    }

    /** Runs call with a callback and waits for it. */
    private static void await(Consumer<Schedule.OnScheduleItemsLoaded> call) throws InterruptedException {
        // A one-element array lets the callback lambda set the flag, since a captured local must
        // be effectively final.
        boolean[] done = {false};
        call.accept(() -> done[0] = true);
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper so a callback
        // posted there can run.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }

    @Test
    public void schedulesSavedAfterALoadAreKeptAndOnlyStatusZeroIsActive() throws Exception {
        Schedule schedule = new Schedule(app);
        // The arguments are id, name, seven-character day mask, status and one more value; status
        // 1 keeps this schedule inactive.
        Schedule.ScheduleItem weekend = new Schedule.ScheduleItem(0, "weekend", "0000011", 1, 0);   // paused
        weekend.getTimes().add(new Schedule.Time(0, "09:00", 3001, 0, 0));
        // Each openDatabase here is paired with closeDatabase once the write is done.
        schedule.writeItem(SQL_DataBaseManager.getInstance().openDatabase(), weekend);
        SQL_DataBaseManager.getInstance().closeDatabase();

        await(schedule::loadSchedules);
        assertFalse(schedule.isActivePresent());
        // Writing back what was loaded and loading again must keep the single schedule and its
        // time intact.
        await(schedule::rewriteAllToDatabase);
        await(schedule::loadSchedules);
        assertEquals(1, schedule.getItems().size());
        assertEquals("09:00", schedule.getItems().get(0).getTimes().get(0).getTime());
        // Status 0 is what makes a schedule count as active.
        schedule.getItems().get(0).setStatus(0);
        assertTrue(schedule.isActivePresent());
    }

    @Test
    public void exportItemsFollowTheTemplate() throws Exception {
        ExportViewModel model = new ExportViewModel(app);
        // The template is flattened into items: each section a menu with parent root, nested
        // groups menus, fields items, with a parent always ahead of its children.
        model.loadRttConfItems();
        ArrayList<ExportItem> items = items(model);
        ExportItem mainModes = find(items, "main_modes", "root");
        ExportItem ecoMode = find(items, "eco_mode", "main_modes");
        ExportItem sborTime = find(items, "sbor_time", "eco_mode");
        assertEquals("menu", mainModes.getType());
        // A menu's description is its English title.
        assertEquals("Operating modes", mainModes.getDescription());
        assertEquals("menu", ecoMode.getType());
        assertEquals("item", sborTime.getType());
        assertEquals("send_interval_econom", sborTime.getPrefName());
        assertEquals("int", sborTime.getFieldType());
        assertTrue(items.indexOf(mainModes) < items.indexOf(ecoMode) && items.indexOf(ecoMode) < items.indexOf(sborTime));
        for (ExportItem item : items) {
            assertEquals(1, item.getCheckedState());
            // Every item starts checked, and the version and params keys never become items.
            assertFalse(item.getName().equals("version") || item.getName().equals("params"));
        }
        assertNotNull(find(items, "map_online_folder", "map_settings"));
        assertEquals(null, find(items, "map_online_folder_tree", "map_settings"));   // no title: left out
    }

    @Test
    public void fileItemsAreTheTemplateItemsNamedInTheFile() throws Exception {
        File tree = folder.newFolder("tree");
        // The folder is granted as the app folder tree, which is where the loader finds the file.
        app.getSettings().edit().putString("app_folder_tree", TreeProvider.register(tree).toString()).commit();
        String json = "{\"version\":5,\"main_modes\":{\"eco_button_enabled\":true},\"general_settings\":{\"start_after_reboot\":2}}";
        Files.write(new File(tree, "rtt_config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tree, "broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));

        ExportViewModel model = new ExportViewModel(app);
        // Only the file name counts: the file sits at the top of the granted tree, not under this
        // path.
        model.loadRttConfItemsFromFile("/storage/emulated/0/Documents/rtt_config.json");
        ArrayList<String> names = new ArrayList<>();
        for (ExportItem item : items(model))
            names.add(item.getName());
        // Items follow the file's order, skip its version key and cover only keys the file names.
        assertEquals(Arrays.asList("main_modes", "eco_button_enabled", "general_settings", "start_after_reboot"), names);
        // The raw text of the file is kept as request data.
        assertEquals(json, model.getRequestData());

        ExportViewModel missing = new ExportViewModel(app);
        missing.loadRttConfItemsFromFile("missing.json");
        // A file that is not found yields an empty list and empty request data.
        assertTrue(items(missing).isEmpty());
        assertEquals("", missing.getRequestData());

        ExportViewModel broken = new ExportViewModel(app);
        broken.loadRttConfItemsFromFile("broken.json");
        // Unparsable text yields no items, yet the text itself is still kept.
        assertTrue(items(broken).isEmpty());
        assertEquals("not json", broken.getRequestData());
    }
}

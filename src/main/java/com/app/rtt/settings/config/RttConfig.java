/*
 * Holds one object per settings section, all built from the same SharedPreferences, and turns them
 * into export JSON by reflection. getConfigToJsonTemplate walks this class's @Config fields marked
 * "menu". For each section it either describes the exported fields in every app language (template
 * mode) or copies the current values of the fields the user checked in exportItems. Each section
 * may add nested parameters through its own getSubClassParams. The static helpers read @Config and
 * @ResName, resolve string resources per locale and convert values to JSON, using Gson for
 * anything that is not a string, number or boolean.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.BuildConfig;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All settings sections of the app, plus the reflection helpers that turn their @Config/@ResName
 * fields into the export template ({menu: {"params": {...}, field: descriptor}}) or into values.
 */
public class RttConfig {

    // App languages: the keys of every "title"/"summary" map
    private static final String[] LOCALES = {"en", "ru", "es", "et"};

    // @Expose marks fields to skip (Context, SharedPreferences, database ids)
    private static final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Expose.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    @Config(description = "Общие настройки", fieldType = "menu", serializedName = "general_settings")
    @ResName("config_general_title")
    private final GeneralSettings generalSettings;

    @Config(description = "Основные режимы работы", fieldType = "menu", serializedName = "main_modes")
    @ResName("config_main_modes_title")
    private final MainModes mainModes;

    @Config(description = "Расширенные режимы работы", fieldType = "menu", serializedName = "extended_modes")
    @ResName("config_extended_modes_title")
    private final ExtendedModes extendedModes;

    @Config(description = "Удаленное управление", fieldType = "menu", serializedName = "remote_settings")
    @ResName("config_remote_title")
    private final RemoteSettings remoteSettings;

    @Config(description = "Настройки стабильности", fieldType = "menu", serializedName = "stable_settings")
    @ResName("config_stable_title")
    private final StableSettings stableSettings;

    @Config(description = "Настройки серверов мониторинга", fieldType = "menu", serializedName = "server_settings")
    @ResName("config_server_title")
    private final ServerMonitoring serverMonitoring;

    @Config(description = "Настройки режима СОС", fieldType = "menu", serializedName = "sos_settings")
    @ResName("config_sos_title")
    private final SosSettings sosSettings;

    @Config(description = "Экраны, виджеты и индикатор", fieldType = "menu", serializedName = "screens_settings")
    @ResName("config_screens_title")
    private final Screens screens;

    @Config(description = "Папки карт", fieldType = "menu", serializedName = "map_settings")
    @ResName("config_map_title")
    private final MapSettings mapSettings;

    @Config(description = "Проверка состояния", fieldType = "menu", serializedName = "check_state_settings")
    @ResName("config_check_state_title")
    private final CheckState checkState;

    private final Context context;
    /**
     * The instance every section was built with, kept so that loadPrefItems can hand it to
     * MainModes.
     */
    private final SharedPreferences preferences;
    private ArrayList<ExportItem> exportItems;

    /**
     * Build it after App_Application.instance is set: some sections read the app's databases.
     */
    public RttConfig(Context context, SharedPreferences preferences) {
        this.context = context;
        // Null falls back to the default SharedPreferences, and every section shares this one
        // instance, so they all read and write the same file.
        SharedPreferences prefs = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences = prefs;
        generalSettings = new GeneralSettings(context, prefs);
        mainModes = new MainModes(context, prefs);
        extendedModes = new ExtendedModes(context, prefs);
        remoteSettings = new RemoteSettings(context, prefs);
        stableSettings = new StableSettings(context, prefs);
        serverMonitoring = new ServerMonitoring(context, prefs);
        sosSettings = new SosSettings(context, prefs);
        screens = new Screens(context, prefs);
        mapSettings = new MapSettings(context, prefs);
        checkState = new CheckState(context, prefs);
    }

    /**
     * Reads every section again from the preferences, e.g. after a profile import wrote them, so
     * the sections already handed out (the send path's ServerMonitoring) use the new values.
     */
    public void loadPrefItems() {
        generalSettings.loadPrefItems();
        // Sections have different reload entry points: MainModes takes the preferences,
        // ServerMonitoring uses loadParams, and ExtendedModes is reloaded through its four
        // subsections.
        mainModes.loadPrefItems(preferences);
        extendedModes.getCharge().loadPrefItems();
        extendedModes.getWiFi().loadPrefItems();
        extendedModes.getAccelerometer().loadPrefItems();
        extendedModes.getSendEvents().loadPrefItems();
        remoteSettings.loadPrefItems();
        stableSettings.loadPrefItems();
        serverMonitoring.loadParams();
        sosSettings.loadPrefItems();
        screens.loadPrefItems();
        mapSettings.loadPrefItems();
        checkState.loadPrefItems();
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public StableSettings getStableSettings() {
        return stableSettings;
    }

    public ServerMonitoring getServerMonitoring() {
        return serverMonitoring;
    }

    /**
     * The user's export selection; null or empty means nothing is selected.
     */
    public ArrayList<ExportItem> getExportItems() {
        return exportItems;
    }

    public void setExportItems(ArrayList<ExportItem> exportItems) {
        this.exportItems = exportItems;
    }

    /**
     * isTemplate: every section with menu params and field descriptors. Otherwise the values of the
     * fields checked in getExportItems(); sections without any value are left out.
     */
    public JSONObject getConfigToJsonTemplate(boolean isTemplate) throws JSONException {
        JSONObject result = new JSONObject();
        // Every output, template or values, carries the app's version code next to the sections.
        result.put("version", BuildConfig.VERSION_CODE);
        // The JVM does not fix the order of getDeclaredFields; this does no harm here because each
        // section goes under its own key of a JSONObject.
        for (Field field : getClass().getDeclaredFields()) {
            Config config = field.getAnnotation(Config.class);
            // Only the section fields qualify; context, preferences, exportItems and the statics
            // have no @Config and are skipped.
            if (config == null || !"menu".equals(config.fieldType()))
                continue;
            Object section = getFieldValue(field, this);
            if (section == null)
                continue;
            JSONObject sectionJson = new JSONObject();
            if (isTemplate) {
                // The menu's title and description come from this class's own annotations on the
                // field, looked up by its Java name.
                sectionJson.put("params", getMenuParams(context, this, field.getName()));
                putAll(sectionJson, getFieldsDesc(context, section));
            } else {
                // Sections are matched by serializedName, so an ExportItem for a field of
                // mainModes must have the parent "main_modes".
                putAll(sectionJson, getFieldsValues(section, exportItems, config.serializedName()));
            }
            putAll(sectionJson, getSubClassParams(section, isTemplate));
            // In value mode, a section with nothing checked and no nested values is dropped, so
            // the result can be just {"version": n}.
            if (isTemplate || sectionJson.length() != 0)
                result.put(config.serializedName(), sectionJson);
        }
        return result;
    }

    /**
     * Only five section types have nested parameters; any other section contributes an empty map.
     */
    private HashMap<String, ?> getSubClassParams(Object section, boolean isTemplate) throws JSONException {
        if (section instanceof GeneralSettings)
            return ((GeneralSettings) section).getSubClassParams(context, isTemplate);
        if (section instanceof MainModes)
            return ((MainModes) section).getSubClassParams(context, isTemplate);
        if (section instanceof ExtendedModes)
            return ((ExtendedModes) section).getSubClassParams(context, isTemplate);
        if (section instanceof RemoteSettings)
            return ((RemoteSettings) section).getSubClassParams(context, isTemplate);
        if (section instanceof StableSettings)
            return ((StableSettings) section).getSubClassParams(context, isTemplate);
        return new HashMap<>();
    }

    /**
     * {"title": {locale: text}, "description": ...} of the menu field fieldName (the Java name) of owner.
     */
    public static JSONObject getMenuParams(Context context, Object owner, String fieldName) throws JSONException {
        JSONObject params = new JSONObject();
        Field field;
        try {
            // getDeclaredField finds private fields of that exact class but not inherited ones.
            field = owner.getClass().getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // A missing field yields only a title key holding "" and no description.
            params.put("title", "");
            return params;
        }
        ResName resName = field.getAnnotation(ResName.class);
        Config config = field.getAnnotation(Config.class);
        params.put("title", resName == null ? "" : getLocaleTexts(context, getLocaleResources(context), resName.value()));
        params.put("description", config == null ? "" : config.description());
        return params;
    }

    /**
     * serializedName -> descriptor of every exported, non-menu field of section.
     */
    public static HashMap<String, JSONObject> getFieldsDesc(Context context, Object section) throws JSONException {
        HashMap<String, JSONObject> result = new HashMap<>();
        // Built once per call, so the per-locale Resources are not recreated for every field.
        Map<String, Resources> resources = getLocaleResources(context);
        for (Field field : section.getClass().getDeclaredFields()) {
            Config config = getExportedConfig(field);
            if (config == null)
                continue;
            ResName resName = field.getAnnotation(ResName.class);
            JSONObject desc = new JSONObject();
            desc.put("pref_name", config.prefName());
            desc.put("field_type", config.fieldType());
            desc.put("title", resName == null ? "" : getLocaleTexts(context, resources, resName.value()));
            desc.put("summary", resName == null ? "" : getLocaleTexts(context, resources, resName.summary()));
            desc.put("description", config.description());
            desc.put("default_value", config.defaultValue());
            desc.put("min_value", config.minValue());
            desc.put("max_value", config.maxValue());
            desc.put("min_length", config.minLength());
            // If two fields in one section share a serializedName, only the later one survives.
            result.put(config.serializedName(), desc);
        }
        return result;
    }

    /**
     * serializedName -> current value of each exported field of section that is checked in items
     * under parentName; lists become JSONArrays. Never null.
     */
    public static HashMap<String, Object> getFieldsValues(Object section, ArrayList<ExportItem> items, String parentName) throws JSONException {
        HashMap<String, Object> result = new HashMap<>();
        if (items == null)
            return result;
        for (Field field : section.getClass().getDeclaredFields()) {
            Config config = getExportedConfig(field);
            if (config == null)
                continue;
            for (ExportItem item : items) {
                // Example: for section main_modes, an item named "x" with parent "main_modes" and
                // state 2 exports the field serialized as x; the same name under another parent,
                // or with state 0, does not.
                if (item.getName().equals(config.serializedName()) && parentName.equals(item.getParent())
                        && item.getCheckedState() != 0) {
                    result.put(config.serializedName(), toJsonValue(getFieldValue(field, section)));
                    // The first matching item is enough; duplicate items add nothing.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unlike getFieldsValues, this matches by name alone, so an item with that name under any
     * parent and with a nonzero state counts.
     */
    public static boolean isChecked(ArrayList<ExportItem> items, String name) {
        if (items == null)
            return false;
        for (ExportItem item : items) {
            if (item.getName().equals(name) && item.getCheckedState() != 0)
                return true;
        }
        return false;
    }

    // The @Config of a field that goes into the template and the values, or null
    private static Config getExportedConfig(Field field) {
        Config config = field.getAnnotation(Config.class);
        // A field that fails any of these tests is absent from both the template and the values,
        // with no error.
        if (config == null || !config.exported() || "menu".equals(config.fieldType())
                || config.serializedName().isEmpty() || Modifier.isStatic(field.getModifiers()))
            return null;
        return config;
    }

    private static Object getFieldValue(Field field, Object owner) {
        try {
            // setAccessible lets the reflective read reach private fields; an access failure
            // yields null, which toJsonValue turns into JSONObject.NULL.
            field.setAccessible(true);
            return field.get(owner);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        // Everything else is serialized by Gson and re-parsed, so a list becomes a JSONArray and
        // an object becomes a JSONObject without its @Expose fields.
        return new JSONTokener(gson.toJson(value)).nextValue();
    }

    private static void putAll(JSONObject target, Map<String, ?> values) throws JSONException {
        for (Map.Entry<String, ?> entry : values.entrySet())
            target.put(entry.getKey(), entry.getValue());
    }

    private static Map<String, Resources> getLocaleResources(Context context) {
        Map<String, Resources> result = new LinkedHashMap<>();
        for (String lang : LOCALES) {
            // Works on a copy of the current configuration, so setting the locale leaves the
            // context's own resources unchanged.
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(Locale.forLanguageTag(lang));
            // LinkedHashMap keeps the LOCALES order, the order in which getLocaleTexts fills each
            // map.
            result.put(lang, context.createConfigurationContext(conf).getResources());
        }
        return result;
    }

    /**
     * {locale: text} of the string resource named name, or "" if there is no such resource.
     */
    private static Object getLocaleTexts(Context context, Map<String, Resources> resources, String name) throws JSONException {
        if (name.isEmpty())
            return "";
        // getIdentifier returns 0 when no string resource has that name, which gives "" instead of
        // an exception.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0)
            return "";
        JSONObject texts = new JSONObject();
        for (Map.Entry<String, Resources> entry : resources.entrySet())
            texts.put(entry.getKey(), entry.getValue().getString(id));
        return texts;
    }
}

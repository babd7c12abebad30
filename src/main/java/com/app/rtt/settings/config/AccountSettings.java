/*
 * Holds account settings (login, password, server, language, country, registration state) in
 * fields that mirror a SharedPreferences store. The constructor chooses the store, keeps the
 * context and loads every field. Setters write their own key immediately, and saveParams writes
 * all six keys in one batch. getLangCode turns the numeric language into a code, falling back to
 * Commons.getCurrentLocale for unknown numbers. isSignIn reports whether both credentials are
 * present.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.google.gson.annotations.Expose;
import com.lib.customtools.WebApi;

public class AccountSettings {
    @Expose
    private SharedPreferences preferences;
    @Config(description = "Логин пользователя",
            fieldType = "string", minLength = 3, prefName = "pref_lgt_login", serializedName = "login")
    @ResName(value = "account_user_label")
    private String login;
    @Config(description = "Пароль пользователя",
            fieldType = "string", minLength = 4, prefName = "pref_lgt_passwd", serializedName = "password")
    @ResName(value = "password")
    private String password;
    @Config(defaultValue = "tracking-server.example",
            description = "Сервер системы мониторинга", fieldType = "string", prefName = "m_platform",
            serializedName = "server")
    @ResName(value = "screen_monitor")
    private String server;
    @Config(defaultValue = "en",
            description = "Язык приложения: Значения: 1 - Английский; 2 - Русский; 3 - Испанский; 4 - Эстонский",
            fieldType = "", prefName = "pref_language", serializedName = "language")
    @ResName(value = "pref_change_lang_title")
    private int language;
    @Config(defaultValue = "ru",
            description = "Страна местоположения пользователя (Код, например, ru)", fieldType = "string",
            prefName = "pref_country", serializedName = "country")
    @ResName(value = "country_title")
    private String country;
    /**
     * Stored as a native int under "reg_state", and -1 when the key is missing.
     */
    @Config(defaultValue = "-1", exported = false,
            description = "Состояние процесса регистрации", fieldType = "int", prefName = "reg_state")
    private int registrationState;

    @Expose
    private Context context;

    public AccountSettings(Context context) {
        this(context, null);
    }

    /**
     * The context is assigned before loadPrefItems because loading the server default calls
     * WebApi.getDomain(context).
     */
    public AccountSettings(Context context, SharedPreferences preferences) {
        this.preferences = preferences == null ?
                PreferenceManager.getDefaultSharedPreferences(context) : preferences;
        this.context = context;
        loadPrefItems();
    }

    /**
     * This is true only when both strings are non-empty. After loading, both are at least "", so a
     * fresh install returns false.
     */
    public boolean isSignIn() {
        return !login.isEmpty() && !password.isEmpty();

    }
    public void loadPrefItems() {

        login = preferences.getString("pref_lgt_login", "");
        password = preferences.getString("pref_lgt_passwd", "");
        // When "m_platform" is absent, the server comes from WebApi.getDomain(context) rather than
        // from a fixed string.
        server = preferences.getString("m_platform", WebApi.getDomain(context));
        // The language number is stored as a string. A missing, empty or unparsable value such as
        // "en" becomes 1.
        String lang = preferences.getString("pref_language", "");
        if(!lang.isEmpty()) {
            try {
                language = Integer.parseInt(lang);
            } catch (NumberFormatException e) {
                language = 1;
            }
        } else {
            language = 1;
        }
        country = preferences.getString("pref_country", "ru");
        // Read with getInt, matching the putInt calls in setRegistrationState and saveParams.
        registrationState = preferences.getInt("reg_state", -1);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
        preferences.edit().putString("pref_lgt_login", login).apply();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        preferences.edit().putString("pref_lgt_passwd", password).apply();
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
        preferences.edit().putString("m_platform", server).apply();
    }

    public int getLanguage() {
        return language;
    }

    /**
     * Written as text so that loadPrefItems can parse it back, for example 3 is stored as "3".
     */
    public void setLanguage(int language) {
        this.language = language;
        preferences.edit().putString("pref_language", String.valueOf(language)).apply();
    }

    /**
     * Maps 1 to "en", 2 to "ru", 3 to "es" and 4 to "et". Any other number, such as 0 or 7 set
     * through setLanguage, falls back to Commons.getCurrentLocale(context).
     */
    public String getLangCode() {

        if (language == 1) {
            return "en";
        } else if (language == 2) {
            return "ru";
        } else if (language == 3) {
            return "es";
        } else if (language == 4) {
            return "et";
        } else  {
            return Commons.getCurrentLocale(context);
        }
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        preferences.edit().putString("pref_country", country).apply();
    }

    /**
     * Writes all six keys, registrationState included, with the same types that loadPrefItems
     * reads, committed by one apply().
     */
    public void saveParams() {
        final SharedPreferences.Editor ed = preferences.edit();
        ed.putString("pref_lgt_login", login);
        ed.putString("pref_lgt_passwd", password);
        ed.putString("m_platform", server);
        ed.putString("pref_language", String.valueOf(language));
        ed.putString("pref_country", country);
        ed.putInt("reg_state", registrationState);
        ed.apply();
    }

    public int getRegistrationState() {
        return registrationState;
    }

    /**
     * No range check is applied, so any int is stored as given.
     */
    public void setRegistrationState(int registrationState) {
        this.registrationState = registrationState;
        preferences.edit().putInt("reg_state", registrationState).apply();
    }
}

/*
 * Applies a language-and-country locale to the JVM default and to a Context's resources, and
 * stores and reads that pair in private SharedPreferences. Saving and applying are separate calls.
 */
package com.lib.locales;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {
    private static final String PREFS_NAME = "locale_prefs";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    /**
     * This changes the JVM default locale and updates the context's resources to the new locale.
     */
    public static void setLocale(Context context, String language, String country) {
       Locale locale = new Locale(language, country);
        Locale.setDefault(locale);

        // Copies the current configuration, so only the locale changes.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void saveLocale(Context context, String language, String country) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LANGUAGE, language);
        editor.putString(KEY_COUNTRY, country);
        // apply() writes asynchronously and reports no failure.
        editor.apply();
    }

    public static Locale getSavedLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each missing value falls back to that part of the current default locale. Before any
        // save, the result therefore matches Locale.getDefault(), including a locale set by
        // setLocale.
        String language = prefs.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
        String country = prefs.getString(KEY_COUNTRY, Locale.getDefault().getCountry());
        return new Locale(language, country);
    }
}

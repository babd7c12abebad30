/*
 * Checks that LocaleHelper.setLocale switches the context's resources to the requested language,
 * using the framework's own Russian cancel string.
 */
package com.lib.locales;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleHelperTest {

    @Test
    public void setLocaleSwitchesResourceLanguage() {
        // The JVM default locale is restored in finally so later tests do not inherit the switched
        // one.
        Locale locale = Locale.getDefault();
        Context context = RuntimeEnvironment.getApplication();
        try {
            LocaleHelper.setLocale(context, "ru", "RU");
            assertEquals("Отмена", context.getString(android.R.string.cancel));
        } finally {
            Locale.setDefault(locale);
        }
    }
}

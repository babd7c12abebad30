/*
 * Runs RegionUtils.getRegionByCountryCode under Robolectric and checks how it maps two-letter
 * country codes to region constants. The cases cover letter case, an unknown or null code, and a
 * default locale whose case rules differ from English.
 */
package com.lib.locales;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegionUtilsTest {

    @Test
    public void regionOfCountryCode() {
        assertEquals(RegionUtils.RUSSIA, RegionUtils.getRegionByCountryCode("ru"));
        assertEquals(RegionUtils.AMERICA, RegionUtils.getRegionByCountryCode("US"));
        // Both an unknown code and a null code are expected to fall back to EUROPE rather than
        // fail.
        assertEquals(RegionUtils.EUROPE, RegionUtils.getRegionByCountryCode("zz"));
        assertEquals(RegionUtils.EUROPE, RegionUtils.getRegionByCountryCode(null));
    }

    @Test
    public void regionOfLowerCaseCodeUnderTurkishLocale() {
        Locale locale = Locale.getDefault();
        // Turkish case rules turn i into a dotted capital İ, so the ASIA result is expected only
        // if the lookup does not take case conversion from the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(RegionUtils.ASIA, RegionUtils.getRegionByCountryCode("in"));
        } finally {
            // Restored in finally so the tests that follow run under the original locale even when
            // the assert fails.
            Locale.setDefault(locale);
        }
    }
}

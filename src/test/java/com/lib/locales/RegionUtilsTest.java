package com.lib.locales;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegionUtilsTest {

    @Test
    public void regionOfCountryCode() {
        assertEquals(RegionUtils.RUSSIA, RegionUtils.getRegionByCountryCode("ru"));
        assertEquals(RegionUtils.AMERICA, RegionUtils.getRegionByCountryCode("US"));
        assertEquals(RegionUtils.EUROPE, RegionUtils.getRegionByCountryCode("zz"));
        assertEquals(RegionUtils.EUROPE, RegionUtils.getRegionByCountryCode(null));
    }
}

/*
 * Checks under Robolectric that PLT.get_coords_section writes its fifth field as a day count in
 * UTC, even when the default time zone is three hours ahead.
 */
package com.lib.plt;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PLTTest {

    @Test
    public void utcDayCountOnDeviceOutsideUtc() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // Read just before the call; the 0.001-day delta, about 86 seconds, absorbs the time
            // between this reading and the one PLT takes.
            double days = System.currentTimeMillis() / 86400000.0;
            String[] fields = PLT.get_coords_section("55.75", "37.61", "150", "0", 0).split(",");
            // days since 30 Dec 1899, the start of the PLT day count
            assertEquals(25569 + days, Double.parseDouble(fields[4]), 0.001);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

/*
 * Saves custom parameters and reads them back as the params string, checking its format, the
 * one-shot read and the handling of incomplete entries, repeated keys and `clearParamsTable`.
 */
package com.app.rtt.customparams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomParamsTest {

    @Test
    public void savedParamsComeBackOnceAsTheParamsString() {
        CustomParams.saveCustomParam("speed", "5", "kmh");
        CustomParams.saveCustomParam("temp", "20", "C");
        // The read returns name#unit#value entries in save order and removes them, so the count
        // drops to 0 and the next read is "".
        assertEquals("speed#kmh#5|temp#C#20", CustomParams.getCustomParamsString());
        assertEquals(0, CustomParams.getParamsCount());
        assertEquals("", CustomParams.getCustomParamsString());
        // After one open and one close the database is shut only if the reads above balanced their
        // own opens and closes.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        SQL_DataBaseManager.getInstance().closeDatabase();
        assertFalse("the reads leave the database to close", db.isOpen());
    }

    @Test
    public void incompleteParamsAreDroppedAndQuotesKept() {
        // An empty or null name, value or unit each drop the entry, leaving the count at 0.
        CustomParams.saveCustomParam("", "5", "kmh");
        CustomParams.saveCustomParam("speed", null, "kmh");
        CustomParams.saveCustomParam("speed", "5", "");
        assertEquals(0, CustomParams.getParamsCount());

        // Apostrophes come back unchanged.
        CustomParams.saveCustomParam("driver's note", "it's 'ok'", "text");
        assertEquals("driver's note#text#it's 'ok'", CustomParams.getCustomParamsString());
    }

    @Test
    public void repeatedKeyIsSentOldestFirstOnePerCall() {
        CustomParams.saveCustomParam("fuel", "40", "l");
        // The second "fuel" stays queued, so the first read carries one entry per key and the
        // count after it is 1.
        CustomParams.saveCustomParam("fuel", "35", "l");
        CustomParams.saveCustomParam("door", "1", "on");
        assertEquals("fuel#l#40|door#on#1", CustomParams.getCustomParamsString());
        assertEquals(1, CustomParams.getParamsCount());
        assertEquals("fuel#l#35", CustomParams.getCustomParamsString());
    }

    @Test
    public void clearEmptiesTheTable() {
        CustomParams.saveCustomParam("speed", "5", "kmh");
        CustomParams.saveCustomParam("temp", "20", "C");
        CustomParams.clearParamsTable();
        assertEquals(0, CustomParams.getParamsCount());
    }
}

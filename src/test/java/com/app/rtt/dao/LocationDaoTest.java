/*
 * Inserts location rows through the Room DAO and checks its date-bounded queries, first and last
 * lookups, date-bounded deletes and the max/average aggregates. Rows are ordered by insert order
 * (id), not by date.
 */
package com.app.rtt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.app.realtimetracker.App_Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationDaoTest {

    private LocationDao dao;

    @Before
    public void setUp() {
        // Each test starts from the app's database as Robolectric creates it for that test;
        // `getFirstLocation` and `getLastLocation` are expected to be null at the start.
        dao = App_Application.getInstance().getDatabase().locationDao();
    }

    private void insert(long date, boolean valid, double speed, double maxSpeed, double altitude, double maxAlt, double azimuth) {
        LocationHistory point = new LocationHistory();
        point.latitude = 55.75;
        point.longitude = 37.61;
        point.date = date;
        point.isValid = valid;
        point.speed = speed;
        point.maxSpeed = maxSpeed;
        point.altitude = altitude;
        point.maxAlt = maxAlt;
        point.azimuth = azimuth;
        dao.insert(point);
    }

    @Test
    public void historyAfterDateComesInInsertOrderWithIdAndAzimuth() {
        insert(1000, true, 0, 0, 0, 0, 10);
        insert(3000, false, 0, 0, 0, 0, 20);
        insert(2000, true, 0, 0, 0, 0, 30);

        // The bound is inclusive: dates 3000 and 2000 qualify, invalid rows included, and they
        // come in insert order rather than date order.
        List<LocationDao.LocationFull> all = dao.getAllAfterDate(2000);
        assertEquals(2, all.size());
        assertEquals(3000, all.get(0).date);
        assertEquals(2000, all.get(1).date);
        // The `azimtuh` field carries the inserted azimuth.
        assertEquals(20, all.get(0).azimtuh, 0);
        assertEquals(dao.getLastLocation().id, all.get(1).id);
        // Consecutive inserts get consecutive ids.
        assertEquals(all.get(0).id + 1, all.get(1).id);

        // The valid-only query drops the invalid 3000 row.
        List<LocationDao.LocationFull> valid = dao.getValidAfterDate(2000);
        assertEquals(1, valid.size());
        assertEquals(2000, valid.get(0).date);
        assertEquals(30, valid.get(0).azimtuh, 0);
        // From date 0 the valid rows are 1000 and 2000.
        assertEquals(2, dao.getValidAfterDate(0).size());
    }

    @Test
    public void firstAndLastAreByInsertOrderAndNullWhenEmpty() {
        assertNull(dao.getFirstLocation());
        assertNull(dao.getLastLocation());
        insert(5000, true, 0, 0, 0, 0, 0);
        insert(1000, true, 0, 0, 0, 0, 0);
        insert(3000, true, 0, 0, 0, 0, 0);
        // First and last follow insert order, so 5000 comes first and 3000 last.
        assertEquals(5000, dao.getFirstLocation().date);
        assertEquals(3000, dao.getLastLocation().date);
    }

    @Test
    public void deleteDateBeforeKeepsTheBoundAndCountsRemoved() {
        insert(1000, true, 0, 0, 0, 0, 0);
        insert(1999, false, 0, 0, 0, 0, 0);
        insert(2000, true, 0, 0, 0, 0, 0);
        // The bound is strict: 1000 and 1999 (even though invalid) go, 2000 stays, and the count
        // of removed rows, 2, is returned.
        assertEquals(2, dao.deleteDateBefore(2000));
        assertEquals(1, dao.getAll().size());
        assertEquals(2000, dao.getAll().get(0).date);
        assertEquals(0, dao.deleteDateBefore(2000));
    }

    @Test
    public void maxValuesSkipSlowInvalidAndEarlierPoints() {
        insert(1000, true, 50, 100, 20, 1000, 0);   // before the date bound
        insert(2000, true, 10, 20, 100, 150, 0);
        insert(2000, true, 3.6, 50, 50, 500, 0);    // 3.6 km/h is not moving: speeds skip it, altitudes don't
        insert(2000, false, 20, 80, 10, 900, 0);    // invalid fix
        insert(3000, true, 5, 30, 200, 250, 0);

        // From date 2000 the 1000 row is out and the invalid row (maxSpeed 80, maxAlt 900) is
        // skipped. Speeds use the two moving rows: max of maxSpeed 20 and 30 is 30, their mean is
        // 25. Max altitude 250 is the larger maxAlt of those rows (150, 250). Average and minimum
        // altitude use the altitudes 100, 50 and 200.
        LocationDao.MaxMinValues values = dao.getMaxValues(2000);
        assertEquals(30, values.maxSpeed, 1e-9);
        assertEquals(250, values.maxAltitude, 1e-9);
        assertEquals(25, values.avgSpeed, 1e-9);
        assertEquals((100 + 50 + 200) / 3.0, values.avgAltitude, 1e-9);
        assertEquals(50, values.minAltitude, 1e-9);
    }
}

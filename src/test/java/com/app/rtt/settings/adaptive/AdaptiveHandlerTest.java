/*
 * Checks how AdaptiveHandler decides whether a location is kept, using thresholds of adaptive
 * modes loaded from the app's Room database, and how it switches modes from the average speed.
 * setUp inserts a walk and a car mode before each test. loadedHandler starts the load and polls
 * until a current mode and a maximum time exist. offer sets the acceleration before the location
 * and then reads isAccepted, so each location is judged with the acceleration passed beside it;
 * the first offer on a handler only sets the reference point.
 */
package com.app.rtt.settings.adaptive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.app.realtimetracker.App_Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveHandlerTest {

    private App_Application app;

    @Before
    public void setUp() {
        app = App_Application.getInstance();
        AdaptiveDao dao = app.getAdaptiveDatabase().adaptiveDao();
        dao.insert(mode(0, 30, 2, 5, 60, 100));   // walk: loaded first, so current at start
        dao.insert(mode(2, 10, 1, 40, 20, 500));  // car
    }

    /**
     * Units as the tests use them: angle in degrees, speed in km/h compared with location speed
     * times 3.6, time in seconds that getMaxTime gives in milliseconds, distance in metres.
     */
    private static AdaptiveMode mode(int nameId, int angle, int acceleration, int speed, int time, int distance) {
        AdaptiveMode mode = new AdaptiveMode();
        mode.setNameId(nameId);
        mode.setAngle(angle);
        mode.setAcceleration(acceleration);
        mode.setSpeed(speed);
        mode.setTime(time);
        mode.setDistance(distance);
        return mode;
    }

    private AdaptiveHandler loadedHandler() throws InterruptedException {
        AdaptiveHandler handler = new AdaptiveHandler(app);
        handler.loadAdaptiveModes();
        // Loading is asynchronous, so this polls up to 500 times at 10 ms, about five seconds,
        // until both the mode and its time are set.
        for (int i = 0; i < 500 && (handler.getCurrentMode() == null || handler.getMaxTime() == 0); i++)
            Thread.sleep(10);
        assertNotNull(handler.getCurrentMode());
        return handler;
    }

    /** Sends one fix (metres north of a start point, speed in m/s) and answers whether it is kept. */
    private static boolean offer(AdaptiveHandler handler, double metresNorth, float bearing, float speed, double acceleration) {
        Location location = new Location("gps");
        // One degree of latitude is taken as 111195 m, so 60 m north adds about 0.00054 degrees.
        location.setLatitude(55.75 + metresNorth / 111195.0);
        location.setLongitude(37.61);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        handler.setAcceleration(acceleration);
        handler.setLocation(location);
        return handler.isAccepted();
    }

    @Test
    public void modesFromDatabaseKeepTheFirstPointAndDropAStandingOne() throws Exception {
        AdaptiveHandler handler = loadedHandler();
        assertEquals(0, handler.getCurrentMode().getNameId());
        // The walk time of 60 s gives 60000.
        assertEquals(60000, handler.getMaxTime());

        assertFalse(offer(handler, 0, 0, 0, 0));   // no reference point yet
        assertTrue(offer(handler, 0, 0, 0, 0));    // first point is kept whatever the thresholds
        // Identical to the kept point, it exceeds no threshold and is dropped.
        assertFalse(offer(handler, 0, 0, 0, 0));
    }

    @Test
    public void turnAccelerationAndSpeedMustAllBeExceeded() throws Exception {
        AdaptiveHandler handler = loadedHandler();  // walk: angle 30, acceleration 2, 5 km/h
        offer(handler, 0, 0, 0, 0);
        assertTrue(offer(handler, 0, 0, 0, 0));
        // Kept: 2 m/s is 7.2 km/h, above 5; acceleration 3 is above 2; and 40 degrees from the
        // kept bearing 0 is above 30. Bearing 40 becomes the new reference.
        assertTrue(offer(handler, 0, 40, 2, 3));    // 40 degrees, 3, 7.2 km/h
        assertFalse(offer(handler, 0, 80, 1, 3));   // 3.6 km/h is not above 5
        assertFalse(offer(handler, 0, 80, 2, 2));   // acceleration not above 2
        assertFalse(offer(handler, 0, 70, 2, 3));   // 30 degrees from the kept point is not above 30
        // 71 is 31 degrees from the kept 40, just above the walk limit.
        assertTrue(offer(handler, 0, 71, 2, 3));
    }

    @Test
    public void turnIsTheSmallerAngleBetweenBearings() throws Exception {
        AdaptiveHandler handler = loadedHandler();
        // Seeds the reference with bearing 350, and the next identical call keeps it.
        offer(handler, 0, 350, 2, 3);
        assertTrue(offer(handler, 0, 350, 2, 3));
        assertFalse(offer(handler, 0, 10, 2, 3));   // 350 -> 10 is a 20 degree turn
        assertTrue(offer(handler, 0, 30, 2, 3));    // 40 degrees
    }

    @Test
    public void distanceIsMeasuredFromTheLastKeptPoint() throws Exception {
        AdaptiveHandler handler = loadedHandler();  // walk: 100 m
        offer(handler, 0, 0, 0, 0);
        assertTrue(offer(handler, 0, 0, 0, 0));
        // 60 m is below the walk limit of 100, so the reference stays at 0 m; 120 m is then kept
        // and 180 m is only 60 m past it.
        assertFalse(offer(handler, 60, 0, 0, 0));
        assertTrue(offer(handler, 120, 0, 0, 0));
        assertFalse(offer(handler, 180, 0, 0, 0));
    }

    @Test
    public void averageSpeedPicksTheModeOnlyWhileTheDeviceShakes() throws Exception {
        AdaptiveHandler still = loadedHandler();
        // Ten shake readings of 1.5 are not enough to count as moving, so the mode stays walk
        // despite 20 m/s.
        for (int i = 0; i < 10; i++)
            still.setAccelerationShake(1.5);
        offer(still, 0, 0, 20, 0);                  // 72 km/h, but ten shakes do not count as moving
        offer(still, 0, 0, 20, 0);
        assertEquals(0, still.getCurrentMode().getNameId());

        AdaptiveHandler moving = loadedHandler();
        List<AdaptiveMode> changes = new ArrayList<>();
        // Collects each mode change reported through the callback; only one is expected.
        moving.setOnAdaptiveModeChanged(changes::add);
        for (int i = 0; i < 11; i++)
            moving.setAccelerationShake(1.5);
        offer(moving, 0, 0, 20, 0);                 // the average before this fix is still empty
        assertEquals(0, moving.getCurrentMode().getNameId());
        assertTrue(offer(moving, 0, 0, 20, 0));     // average 72 km/h: car, closest speed below it
        assertEquals(2, moving.getCurrentMode().getNameId());
        assertEquals(1, changes.size());
        Intent broadcast = null;
        // The last broadcast with the change-mode action is taken; it must be limited to the app's
        // package and carry the car mode's JSON with speed 40.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.app.rtt.changemode".equals(intent.getAction()))
                broadcast = intent;
        assertNotNull(broadcast);
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertTrue(broadcast.getStringExtra("adaptive_mode").contains("\"speed\":40"));

        // Turn 15 degrees is above car's 10, acceleration 1.5 above 1 and 72 km/h above 40; under
        // walk the 15-degree turn is below 30.
        assertTrue(offer(moving, 0, 15, 20, 1.5));  // car thresholds: kept, under walk it would not be
    }

    @Test
    public void nothingIsKeptBeforeModesLoadAndAdaptiveNeedsTrackModeWithoutEco() {
        // Without loadAdaptiveModes no mode exists, and even a large move with speed and a turn is
        // dropped.
        AdaptiveHandler handler = new AdaptiveHandler(app);
        assertFalse(offer(handler, 0, 0, 0, 0));
        assertFalse(offer(handler, 500, 90, 30, 5));

        // Adaptive mode counts as on only with sbor type "0" and econom_mode off; eco on, type "1"
        // or a missing type all turn it off.
        app.getSettings().edit().putString("pref_sbor_type", "0").putBoolean("econom_mode", false).commit();
        assertTrue(handler.isAdaptiveModeEnabled());
        app.getSettings().edit().putBoolean("econom_mode", true).commit();
        assertFalse(handler.isAdaptiveModeEnabled());
        app.getSettings().edit().putString("pref_sbor_type", "1").putBoolean("econom_mode", false).commit();
        assertFalse(handler.isAdaptiveModeEnabled());
        app.getSettings().edit().remove("pref_sbor_type").commit();
        assertFalse(handler.isAdaptiveModeEnabled());   // never set: by time, the declared default
    }
}

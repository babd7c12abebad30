package com.app.realtimetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private WebServer server;
    private App_Application app;

    @Before
    public void setUp() {
        server = new WebServer(0);
        server.start();
        app = (App_Application) RuntimeEnvironment.getApplication();
        app.getSettings().edit()
                .putString("web_server_com", "http://localhost:" + server.getPort())
                .putString("web_server_ru", "http://localhost:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the screen asks for the next activity. */
    private Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstStartReachesMainScreen() throws Exception {
        SharedPreferences settings = app.getSettings();
        assertEquals(1, settings.getInt("first_setup", 0));
        assertTrue(settings.contains("pref_language"));

        Robolectric.buildActivity(Activity_Splash.class).setup();
        Intent next = nextStartedActivity();
        assertNotNull(next);
        assertEquals(Activity_RealTimeTracker.class.getName(), next.getComponent().getClassName());
        assertEquals(2, settings.getInt("first_setup", 0));

        Activity_RealTimeTracker main = Robolectric.buildActivity(Activity_RealTimeTracker.class, next).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
    }
}

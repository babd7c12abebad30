/*
 * Tests AccelerometerService and the accelerometer settings screens under Robolectric, using the
 * app's shared preferences as the observable state. Every test except the screen-validation one
 * adds a shadow accelerometer first, so the service and the demo screen find a sensor. The shake
 * test walks from the params page to the settings screen, sets values that start the service,
 * feeds two readings and expects the continuous tracker to start. The stillness test calls the
 * service's acceleration callback directly and checks how Service_start_type changes for each
 * sleep setting.
 */
package com.app.rtt.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.settings.Activity_Settings_Accelerometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerServiceTest {

    private final App_Application app = App_Application.getInstance();
    /**
     * Shared by the tests, so each test writes the keys it depends on before it acts.
     */
    private final SharedPreferences prefs = app.getSettings();

    @Test
    public void shakeStartsContinuousModeAsSet() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);

        // Opens the params page and clicks the accelerometer row; the intent it returns opens the
        // settings screen.
        Intent screen = ParamsPage.click(ParamsPage.open(), R.id.accel_layout);
        assertEquals(Activity_Settings_Accelerometer.class.getName(), screen.getComponent().getClassName());
        Activity_Settings_Accelerometer settings = Robolectric.buildActivity(Activity_Settings_Accelerometer.class, screen).setup().get();
        // The settings screen's first fragment is its preference page.
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        ((ListPreference) page.findPreference("pref_acc_shake")).setValue("1");
        ((ListPreference) page.findPreference("pref_acc_mode")).setValue("1");
        assertEquals("1", prefs.getString("pref_acc_shake", null));

        // Setting these values must have started AccelerometerService; that intent is replayed
        // into a built service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AccelerometerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AccelerometerService.class, started).create().startCommand(0, 1);

        // Resting reading, then one with x and y changed by 4 and 3, a change of 5 from the first.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, 9.8f}).build());
        Thread.sleep(120);   // the manager compares readings at least 100 ms apart
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4, 3, 9.8f}).build());
        // Lets main-looper tasks posted for the shake run within 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A shake gives start type 4 with econom_mode off, as the settings above request.
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        assertFalse(prefs.getBoolean("econom_mode", true));
        // Other services may have started first, so the loop skips them until Service_AllTimeGps
        // or the end of the list.
        Intent tracker;
        do {
            tracker = shadowOf(app).getNextStartedService();
        } while (tracker != null && !tracker.getComponent().getClassName().equals(Service_AllTimeGps.class.getName()));
        assertNotNull(tracker);
    }

    @Test
    public void stillnessSwitchesOrStopsOnlyARunningTrackerAsSet() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Start type 0 means no tracker is running, so stillness must leave it at 0.
        prefs.edit().putString("pref_acc_mode", "1").putString("pref_acc_sleep", "1").putInt("Service_start_type", 0).commit();
        ServiceController<AccelerometerService> controller = Robolectric.buildService(AccelerometerService.class).create().startCommand(0, 1);
        controller.get().onAccelerationChanged(0, 0, 9.8f);   // the manager's report of no motion
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, prefs.getInt("Service_start_type", -1));

        // Now a tracker runs with type 4; with sleep set to 1, stillness must switch it to type 2.
        prefs.edit().putInt("Service_start_type", 4).putBoolean("econom_mode", false).commit();
        controller.get().onAccelerationChanged(0, 0, 9.8f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, prefs.getInt("Service_start_type", 0));

        prefs.edit().putString("pref_acc_sleep", "2").commit();
        // With sleep set to 2, a new start command is delivered before the reading. The tracker
        // must stop (type 0) without idling the looper.
        controller.startCommand(0, 2).get().onAccelerationChanged(0, 0, 9.8f);
        assertEquals(0, prefs.getInt("Service_start_type", -1));
    }

    @Test
    public void theScreenRefusesAWaitThatIsNotAPositiveNumber() {
        Activity_Settings_Accelerometer settings = Robolectric.buildActivity(Activity_Settings_Accelerometer.class).setup().get();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        Preference time = page.findPreference("pref_acc_time_sense");
        // Zero and non-numeric input are refused, and a positive number is accepted.
        assertFalse(time.callChangeListener("0"));
        assertFalse(time.callChangeListener("ten"));
        assertTrue(time.callChangeListener("30"));
    }

    @Test
    public void demoSeekBarStepsAreTenthsOfTheThreshold() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AccelerometerDemo demo = Robolectric.buildActivity(AccelerometerDemo.class).setup().get();
        ((SeekBar) demo.findViewById(R.id.sense_seekbar)).setProgress(3);
        assertEquals("0.3", ((TextView) demo.findViewById(R.id.sense_value)).getText().toString());
    }
}

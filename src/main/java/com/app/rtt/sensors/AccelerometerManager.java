/*
 * Keeps one process-wide accelerometer subscription in static state and turns raw samples into
 * callbacks for a single listener. isSupported has to run first, because it stores the context
 * that startListening uses to get the SensorManager. The shared SensorEventListener compares
 * samples more than 100 ms apart by the change in the sum of the three axes. A change above the
 * threshold counts as a shake, reported at once on the first run or when the gap since the last
 * shake is at least interval ms. A quiet stretch longer than interval reports
 * onAccelerationChanged, and in test mode every compared sample is reported as well.
 */
package com.app.rtt.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lib.logger.Logger;

import java.util.List;

/**
 * AccelerometerManager
 */
@SuppressWarnings("deprecation")
public class AccelerometerManager {
	/** Accuracy configuration. */
	private static float threshold	= 1.0f;
	/**
	 * Measured in ms. It sets both the minimum gap between reported shakes and the length of a
	 * quiet stretch.
	 */
	private static int interval = 2000;

	private static Sensor sensor;
	private static SensorManager sensorManager;

	/**	indicates whether or not Accelerometer Sensor	is supported. */ 
	private static Boolean supported;
	/**	indicates whether or not Accelerometer Sensor	is running. */ 
	private static boolean running = false;
	/* Shake first run */
	private static boolean first_run;
	/** Application context. */
	private static Context aContext;
	/** Sensor listener. */
	private static AccelerometerListener listener;

	private static boolean test_mode = false;
	private static final boolean DEBUG_LOG = false;

	public static boolean isListening() {
		return running;
	}

	/**	Unregisters listeners. */
	public static void stopListening() {
		// running is cleared before unregistering, so isListening returns false even if
		// unregistering throws. Any exception from unregistering is swallowed.
		running = false;
		try {
			if (sensorManager != null && sensorEventListener != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
		}
	}

	/**	Returns true if at least one Accelerometer sensor is available. */ 
	public static boolean isSupported(Context context) {
		aContext = context;
		// The result is cached after the first check, and later calls only update the stored
		// context. A null context on the first call caches false for good.
		if (supported == null) {
			if (aContext != null) {
				sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
				List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

				supported = sensors.size() > 0;
			} else {
				supported = Boolean.FALSE;
			}
		}
		return supported;
	}

	/**	Configure the listener for shaking threshold in m/s^2. */
	public static void configure_threshold(float threshold) {
		AccelerometerManager.threshold = threshold;
	}
	/**	Configure the listener interval in ms. */
	public static void configure_interval(int interval) {
		AccelerometerManager.interval = interval;
	}
	/**	Enables or disables reporting of every acceleration change. */
	public static void configure_test_mode(boolean test_mode) {
		AccelerometerManager.test_mode = test_mode;
	}
	
	/**	Sets whether the next shake is reported regardless of the interval. */
	public static void configure_first_run(boolean new_first_run) {
		Logger.i("AccelerometerManager", "first run set", DEBUG_LOG);
		AccelerometerManager.first_run = new_first_run;
		Logger.i("AccelerometerManager", "first run = " + first_run, DEBUG_LOG);
	}

	public static boolean is_test_mode() {
		return test_mode;
	}

	/**	Registers a listener and start listening. */ 
	public static void startListening(AccelerometerListener accelerometerListener) {
		sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		// With no accelerometer nothing is registered and running keeps its previous value.
		if (sensors.size() > 0) {
			sensor = sensors.get(0);
			// running takes the result of registerListener, so it is false when registration
			// fails.
			running = sensorManager.registerListener(
					sensorEventListener, sensor,
					SensorManager.SENSOR_DELAY_GAME);
			listener = accelerometerListener;
		}
	}

	/**	Configures threshold and interval and registers a listener and start listening */
	public static void startListening(AccelerometerListener accelerometerListener, int threshold, int interval) {
		Logger.i("AccelerometerManager", "startListening", DEBUG_LOG);
		configure_threshold(threshold);
		configure_interval(interval);
		startListening(accelerometerListener);
	}

	/**	The listener that listens to events from the accelerometer	listener. */
	private static final SensorEventListener sensorEventListener = 
		new SensorEventListener() {
        // This state lives in the static listener object, so it survives stopListening and later
        // restarts; only the first sample ever sets the baseline.
        private long now 			= 0;
        private long timeDiff 		= 0;
        private long lastUpdate 	= 0;
        private long lastShake 		= 0;
        private long last_sleep 	= 0;

        private float x 			= 0;
        private float y 			= 0;
        private float z 			= 0;
        private float lastX 		= 0;
        private float lastY 		= 0;
        private float lastZ 		= 0;
        private float force 		= 0;
        private float last_force 	= 0;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

        @Override
        public void onSensorChanged(SensorEvent event) {
            now = System.currentTimeMillis();

            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // init first time
            if (lastUpdate == 0) {
                lastUpdate = now;
                lastShake  = now;
				lastX = x; lastY = y; lastZ = z;
				Logger.i("AccelerometerManager", "No Motion detected", DEBUG_LOG);

            } else {
                timeDiff = now - lastUpdate;
                // Samples 100 ms or less after the last compared one are dropped without moving
                // the baseline.
                if (timeDiff > 100) { // every 100mS
					/* get value of force */
					force = Math.abs(x+y+z - lastX - lastY - lastZ);//Sum of X,Y,Z

					// For example, last (0, 0, 9.8) and now (1.2, 0, 9.8) give a force of 1.2,
					// which exceeds the default 1.0 and counts as a shake.
					if (Float.compare(force, threshold) > 0) {

						Logger.i("AccelerometerManager", "first run = "+first_run, DEBUG_LOG);
						Logger.i("AccelerometerManager", "threshold = "+threshold, DEBUG_LOG);
						Logger.i("AccelerometerManager", "interval = "+interval, DEBUG_LOG);

						if (first_run) {
							Logger.i("AccelerometerManager", "first run", DEBUG_LOG);
							listener.onShake(force);
							first_run = false;
						}
						else {
							Logger.i("AccelerometerManager", (now - lastShake) + "  >= " + interval, DEBUG_LOG);
							// lastShake is updated on every sample over the threshold, even when
							// nothing is reported. With samples 150 ms apart and an interval of
							// 2000, continuous shaking reports nothing more until a gap of at
							// least 2000 ms.
							if ((now - lastShake)  >= interval) {
								listener.onShake(force);
								Logger.i("AccelerometerManager", "shake " + System.currentTimeMillis(), DEBUG_LOG);
							} else {
								Logger.i("AccelerometerManager", "No Motion detected by interval", DEBUG_LOG);
							}
						}
						lastShake  = now;
						// A shake restarts the quiet-stretch timer.
						last_sleep = 0L;

						// If force is below the threshold
					} else {
						// The first sample under the threshold marks the start of a quiet stretch.
						// For example, with an interval of 2000 and quiet from t=0, the first
						// compared sample after t=2000 reports onAccelerationChanged and resets
						// the timer.
						if (last_sleep == 0){
							last_sleep = now;
							Logger.i("AccelerometerManager", "in ==0 last_sleep = " + last_sleep, DEBUG_LOG);
						} else if (last_sleep > 0 && (now - last_sleep) > interval) {
							Logger.i("AccelerometerManager", "Sleep motion detected " + System.currentTimeMillis(), DEBUG_LOG);
							listener.onAccelerationChanged(x, y, z);
							last_sleep = 0L;
						}
					}

                    lastX 			= x;
                    lastY 			= y;
                    lastZ 			= z;
                    lastUpdate 		= now;
                    last_force 		= force;

					// Test mode reports every compared sample, at most one about every 100 ms.
					if(test_mode) {
						listener.onAccelerationChanged(x, y, z);
					}
				}
            }
        }
    };
	
}

/*
 * Feeds the magnitude of each linear-acceleration sensor event to a single listener held in static
 * state. startListening always stops any previous session first, so a new listener replaces the
 * old one, and stopListening clears the listener so later events are dropped.
 */
package com.app.rtt.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Reports the magnitude of the linear acceleration (gravity removed, m/s^2) to one listener. */
public class LinearAcceleration {

	private static SensorManager sensorManager;
	private static AccelerometerListener listener;
	private static boolean running = false;

	public static boolean isListening() {
		return running;
	}

	public static void stopListening() {
		running = false;
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorEventListener);
			}
		} catch (Exception e) {
		}
		listener = null;
	}

	/** Registers the listener; isListening stays false when the device has no such sensor. */
	public static void startListening(Context context, AccelerometerListener accelerationListener) {
		stopListening();
		// The application context is used because the manager is kept in a static field.
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (sensor != null) {
			listener = accelerationListener;
			// running reflects whether registration succeeded, not only that a sensor exists.
			running = sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private static final SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Read once so the null check and the call use the same listener even if stopListening
			// clears it in between.
			AccelerometerListener l = listener;
			if (l != null) {
				// Euclidean length of the vector: x=3, y=4, z=0 gives 5.0.
				l.onUpdateAcceleration(Math.sqrt(x * x + y * y + z * z));
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}

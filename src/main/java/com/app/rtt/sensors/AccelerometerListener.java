package com.app.rtt.sensors;

/**
 * Callbacks from AccelerometerManager; all are called on the sensor event thread.
 */
public interface AccelerometerListener {

	/** 
	 * onAccelerationChanged
	 * 
	 * Called when the accelerometer sensor's	accelaration
	 * has been changes.
	 * 
	 * @param x acceleration for x axis in m/s^2
	 * @param y acceleration for y axis in m/s^2
	 * @param z acceleration for z axis in m/s^2
	 * 
	 */
	public void onAccelerationChanged(float x, float y, float z);

    /**
     * Not called by AccelerometerManager.
     */
    public void onUpdateAcceleration(double acceleration);

	/**
	 * onShake
	 * 
	 * Called when the accelerometer sensor has been shooken
	 * with a certain acceleration value
	 * 
	 * @param acceleration shaking value
	 */
	public void onShake(double acceleration);

}

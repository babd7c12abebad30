/*
 * Routes location events from any caller to at most one registered OnLocationListener, and drops
 * them while none is set. setListener installs the receiver and stopListener removes it; each
 * forwarding method reads the field once and calls the matching interface method.
 */
package com.app.rtt.location;

/** Single-listener singleton through which LocationHelper reports to the running tracking service. */
public class LocationEventListener {

    private static LocationEventListener mInstance;

    /**
     * volatile so a listener set or cleared on one thread is seen by forwarders on another; a
     * second setListener replaces the first.
     */
    private volatile OnLocationListener mListener;

    /**
     * synchronized so two first calls cannot build two instances; the instance is never cleared.
     */
    public static synchronized LocationEventListener getInstance() {
        if (mInstance == null) {
            mInstance = new LocationEventListener();
        }
        return mInstance;
    }

    public interface OnLocationListener {
        void onLocationUpdate(LocationData locationData);
        void onFixLost();
        void onFixAcuired();
        void onGPSOutOfService();
        void onGPSInService();
        void onSaveLocation(boolean isSaved);
        void onRestartTimer();
        void onNotication(int mode);
    }

    public void setListener(OnLocationListener listener) {
        mListener = listener;
    }

    public void stopListener() {
        // Events sent after this are dropped, not queued.
        mListener = null;
    }

    public void onLocationUpdate(LocationData locationData) {
        // Copied into a local so a stopListener between the null check and the call cannot cause a
        // NullPointerException; the other forwarders do the same.
        OnLocationListener l = mListener;
        if (l != null) {
            l.onLocationUpdate(locationData);
        }
    }

    public void onFixLost() {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onFixLost();
        }
    }

    public void onFixAcuired() {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onFixAcuired();
        }
    }

    public void onGPSOutOfService() {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onGPSOutOfService();
        }
    }

    public void onGPSInService() {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onGPSInService();
        }
    }

    public void onSaveLocation(boolean isSaved) {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onSaveLocation(isSaved);
        }
    }

    public void onRestartTimer() {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onRestartTimer();
        }
    }

    public void onNotication(int mode) {
        OnLocationListener l = mListener;
        if (l != null) {
            l.onNotication(mode);
        }
    }
}

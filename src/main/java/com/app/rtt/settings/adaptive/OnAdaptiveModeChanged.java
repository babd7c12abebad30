package com.app.rtt.settings.adaptive;

/** Callback for a change of the current adaptive mode. */
public interface OnAdaptiveModeChanged {
    /**
     * Receives the adaptive mode now in effect.
     */
    void onModeChanged(AdaptiveMode mode);
}

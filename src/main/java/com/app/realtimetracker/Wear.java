package com.app.realtimetracker;

import android.content.Context;
import android.content.Intent;

/** The phone variant of the screens: its layouts and the intent that opens the app. */
public class Wear {

    public static int getParamsFragmentLayout() {
        return R.layout.params_fragment_layout;
    }

    public static int getAccelDemoLayout() {
        return R.layout.accel_demo_layout;
    }

    public static Intent getAppIntent(Context context) {
        // NEW_TASK is needed because callers may pass a non-activity context, such as a service
        // building its notification.
        return new Intent(context, Activity_RealTimeTracker.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

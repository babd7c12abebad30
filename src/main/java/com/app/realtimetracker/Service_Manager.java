/*
 * Answers by scanning the system's list of running services for an exact package and class match.
 * The class has only static members, and the private constructor prevents instances.
 */
package com.app.realtimetracker;

import android.app.ActivityManager;
import android.content.Context;

/** Tells whether one of the app's services is running. */
public final class Service_Manager {

    private Service_Manager() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String packageName, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. From Android 8 the call lists only the
        // caller's own services, which suffices when the caller asks about its own package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // className must be fully qualified, e.g. the value of
            // Service_OneTimeGps.class.getName().
            if (service.service.getPackageName().equals(packageName) && service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Static pass-through methods: every one except the three empty noOp methods makes exactly one
 * Android framework call on the object or constructor it is given and returns that call's result
 * unchanged. Most forward the three-argument Service.startForeground to one specific service class
 * each. The rest forward stopForeground, the permission rationale check and preference deletion,
 * or construct a LocaleList, Notification.Builder or NotificationChannel. No state is kept, so
 * calls may come in any order.
 */
package com.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.LocaleList;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.OneTimeRunner;
import com.app.realtimetracker.Service_AllTimeGps;
import com.app.realtimetracker.Service_CheckPlatform;
import com.app.realtimetracker.Service_CheckUpdate;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.realtimetracker.Service_SetZone;
import com.app.rtt.checkstate.TestService;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.gcm.WifiService;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.power.PowerIntentService;
import com.app.rtt.senddata.SendService;
import com.app.rtt.sensors.AccelerometerService;

import java.util.Locale;

public final class PlatformForwarders {
    /**
     * i is the notification id and i2 the foreground service type flags, passed as-is to
     * Service.startForeground; every startForeground overload here works the same way.
     */
    public static void startForeground(AccelerometerService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    /**
     * i is the flags value handed to Service.stopForeground(int), which selects, for example,
     * whether the notification is removed.
     */
    public static void stopForeground(AccelerometerService obj, int i) {
        obj.stopForeground(i);
    }

    public static void startForeground(SendService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(PowerIntentService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    /**
     * The array order is kept, with the first locale being the most preferred one.
     */
    public static LocaleList newLocaleList(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }

    public static void startForeground(WifiService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(GCMIntentService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    /**
     * Returns whether the Activity reports that an explanation should be shown before permission
     * str is requested again.
     */
    public static boolean shouldShowRequestPermissionRationale(PermissionActivity obj, String str) {
        return obj.shouldShowRequestPermissionRationale(str);
    }

    public static void startForeground(TestService obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(Service_SetZone obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(Service_OneTimeGps obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(Service_CheckUpdate obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(Service_CheckPlatform obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void startForeground(Service_AllTimeGps obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void stopForeground(OneTimeRunner obj, int i) {
        obj.stopForeground(i);
    }

    /**
     * str is the notification channel id that notifications built from this builder are posted to.
     */
    public static Notification.Builder newNotificationBuilder(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * Takes no action and returns at once, as do noOp1 and noOp2.
     */
    public static void noOp() {
    }

    /**
     * Arguments are, in order, the channel id, its user-visible name and its importance level.
     */
    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Deletes the preferences file named str for the application context and returns false when
     * the deletion does not succeed.
     */
    public static boolean deleteSharedPreferences(App_Application obj, String str) {
        return obj.deleteSharedPreferences(str);
    }

    public static void startForeground(OneTimeRunner obj, int i, Notification notification, int i2) {
        obj.startForeground(i, notification, i2);
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }
}

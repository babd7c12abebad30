package com.app.rtt.devadmin;

import android.app.admin.DeviceAdminReceiver;

/** The app's device administrator: it keeps the app from being removed while admin mode is on. */
public class DeviceAdminReceiverImpl extends DeviceAdminReceiver {
}

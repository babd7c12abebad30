package com.app.realtimetracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The stop action of the tracker's notification: stops the tracker as the user asked. */
public class StopService extends Service {
    private static final String Tag = "RTT_StopService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service ends itself right after stopping the tracker. START_NOT_STICKY keeps it from
        // being recreated.
        Commons.StopTracker(this, true, Tag, "1");
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

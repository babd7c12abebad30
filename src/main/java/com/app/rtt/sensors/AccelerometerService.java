package com.app.rtt.sensors;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Watches the accelerometer for shakes and stillness and reacts as the accelerometer settings say. */
public class AccelerometerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Runs data sending as a started service that shares a single SendHelper with other users, each
 * identified by an owner string. On Android O and later it first moves to the foreground with an
 * ongoing notification and broadcasts that the notification is shown. If another owner already
 * holds the helper, the service stops at once. Otherwise it creates or reuses the helper, starts
 * sending unless sending is already running, and registers with SendEventListener under its Tag.
 * onSendFinish then releases the helper only if this service owns it, unregisters, and stops the
 * service.
 */
package com.app.rtt.senddata;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.app.realtimetracker.R;
import com.lib.logger.Logger;

public class SendService extends Service implements SendEventListener.OnSendListener {
    private static final String Tag = "RTT_SendService";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        Logger.i(Tag, "onStartCommand SendService" ,true);
        // On O and later the service goes to the foreground before any other work. The broadcast
        // carries the sendservice flag and is limited to this app's package.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            showNotifications();
            //send broadcast to show notification
            sendBroadcast(new Intent("show_notification_intent").putExtra("sendservice", true).setPackage(getPackageName()));
        }
        // Access is decided by the owner string: a helper created by any other user makes this
        // start end in a stop, so this service does not drive that helper.
        if(SendHelper.getInstance()!=null && !SendHelper.getInstanceUser().equals("SendService")) {
            Logger.i(Tag, "SendHelper instance is already in use by " + SendHelper.getInstanceUser(), true);
            stopService();
        }
        else {
            // A helper this service created on an earlier start is reused. A repeated start while
            // sending is already running only logs and registers the listener again.
            if(SendHelper.getInstance()==null){
                SendHelper.setInstance(this, "SendService");
            }
            if(!SendHelper.getInstance().is_send_started()){
                Logger.i(Tag, "Start send data from SendService" ,true);
                SendHelper.getInstance().SendData();
            }
            else{
                Logger.i(Tag, "Send thread is already started", true);
            }
            // Registering here lets onSendFinish be called when sending ends; onSendFinish removes
            // the registration by the same Tag.
            SendEventListener.getInstance().addListener(Tag,this);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process; a new start command is needed.
        return START_NOT_STICKY;
    }

    private void showNotifications(){
        String CHANNEL_ID = getString(R.string.notification_send_service_channel_id);
        // Tapping the notification opens the system settings screen for this app's send channel.
        Intent notificationIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID,CHANNEL_ID)
                .setPackage(getPackageName());

        PendingIntent pendingIntent;
        // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set
        // there; older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(com.lib.logger.R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.bckg_datasend))
                .setContentText(getString(R.string.notification_go_settings))
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_go_settings)));

        // From Android 14 the data sync foreground type is passed explicitly. Both branches use
        // the same notification id.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            startForeground(13377, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else  {
            startForeground(13377, notificationBuilder.build());
        }
    }

    @Override
    public void updateQueueSize() {

    }

    @Override
    public void onSendFinish() {
        // The helper is deleted only when this service owns it, so a helper created by another
        // user survives this event.
        if (SendHelper.getInstance() != null && SendHelper.getInstanceUser().equals("SendService")) {
            SendHelper.deleteInstance();
        }
        SendEventListener.getInstance().deleteListener(Tag);
        stopService();
    }

    private void stopService(){
        // stopForeground(true) also removes the notification that showNotifications posted on
        // these versions.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            stopForeground(true);
            stopSelf();
        }
        else{
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        Logger.i(Tag,"Destroy SendService",true);
    }
}

/*
 * A foreground service keeps network, Wi-Fi and power broadcast receivers registered while the
 * settings call for them, and turns Wi-Fi commands into tracker actions. onCreate posts the
 * notifications and holds a partial wake lock for the service's lifetime. onStartCommand either
 * stops on "stop_service", refreshes the notifications, registers the receivers on the first
 * qualifying start, or stops the service when isNeeded is false. A WIFI_COMMAND broadcast adds its
 * code to commandList and arms a 5-second timer if none is pending; when the timer fires, only the
 * newest code is executed and the list is cleared. onDestroy unregisters the receivers, cancels
 * the timer, removes the notifications and releases the wake lock.
 */
package com.app.rtt.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.realtimetracker.Receiver_NetworkChange;
import com.app.realtimetracker.Receiver_PowerConnection;
import com.app.realtimetracker.Service_Manager;
import com.app.realtimetracker.StartSettings;
import com.app.rtt.events.Events;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WifiService extends Service {
    private final String Tag = "Wifi_Service";
    /**
     * Action of the broadcasts that carry an int "command" extra; comReceiver listens for it and
     * feeds the codes to queueTask.
     */
    public final static String WIFI_COMMAND = "com.app.rtt.wifichangestate";
    private PowerManager.WakeLock wakelock;
    /**
     * Codes received since the timer was armed. Only the last one is executed, so the earlier ones
     * are dropped. Access goes through the synchronized queueTask.
     */
    private final ArrayList<Integer> commandList = new ArrayList<>();
    /**
     * Null means no flush is pending: queueTask(1) sets it, and queueTask(2) resets it so the next
     * command arms a fresh timer.
     */
    private Timer comTimer;
    private SharedPreferences preferences;
    /**
     * Set once the Wi-Fi notification (id 23378) has made the service foreground. After that the
     * power notification is posted with notify instead, and onDestroy must cancel 23379 itself.
     */
    private boolean isStartForeground = false;
    /**
     * Keeps notifyReceiver from being registered more than once across repeated start commands.
     */
    private boolean isNotifyRegistered = false;
    private Receiver_NetworkChange receiverNetworkChange;
    /**
     * Besides receiving power events, a non-null value tells onStartCommand that the receivers are
     * already registered.
     */
    private Receiver_PowerConnection receiver_powerConnection;

    /** Whether a Wi-Fi action or a power setting needs the watcher. */
    public static boolean isNeeded(SharedPreferences preferences) {
        // The Wi-Fi part needs both a non-empty action string and the switch on. Any one of the
        // four power settings is enough for the rest. Example: wifi_actions "x" with the switch
        // off, both power events off and both power strings "0" gives false.
        return (!preferences.getString("wifi_actions", "").equals("") &&
                preferences.getBoolean("wifi_switch_enabled", false)) ||
                preferences.getBoolean("pref_event_poweron", false) ||
                preferences.getBoolean("pref_event_poweroff", false) ||
                !preferences.getString("power_connected", "0").equals("0") ||
                !preferences.getString("power_disconnected", "0").equals("0");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Installed after the locale-wrapped base context is attached, so the split-install
        // support works on that context.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag, "Create control network state service", true);
        receiverNetworkChange = new Receiver_NetworkChange();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Commons.initLocale(this);

        // Called before any start command, so the service can enter the foreground as soon as it
        // is created.
        showNotifications();

        // Get power manager and acquire wake lock
        String TAGLOCK = "com.app.realtimetracker:LOCK";
        if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M && android.os.Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            TAGLOCK = "LocationManagerService";
        }
        wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAGLOCK);
        // Without reference counting, the single release in onDestroy frees the lock however many
        // times it was acquired. Because acquire has no timeout, the lock is held until then.
        wakelock.setReferenceCounted(false);
        wakelock.acquire();
    }

    /**
     * When the app or a channel is blocked or unblocked, this re-runs showNotifications, which
     * reposts the notifications for the current settings.
     */
    BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v(Tag, "Change notification policy " + intent.getAction(), false);
            showNotifications();
        }
    };

    private void showNotifications() {
        // Below API 26 nothing is posted and startForeground is never called, so the service runs
        // as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Goto notify settings
            Intent intent = (new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, getPackageName())
                    .setPackage(getPackageName());

            PendingIntent contentIntent;
            // On API 31 and above a PendingIntent must declare its mutability, hence
            // FLAG_IMMUTABLE. Both notifications use it to open this package's channel
            // notification settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
            }

            if(!preferences.getString("wifi_actions", "").equals("") &&
                     preferences.getBoolean("wifi_switch_enabled", false)) {
                Logger.v(Tag, "Set Wifi mode notification", false);
                String CHANNEL_ID = getString(R.string.notification_wifi_channel_id);
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(com.lib.logger.R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.notification_wifi_channel_title))
                        .setContentText(getString(R.string.notification_wifi_channel))
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setContentIntent(contentIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_wifi_channel)+"\n\n"+
                                getString(R.string.notification_go_settings)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and above the foreground service type has to be passed; special
                    // use is declared here.
                    startForeground(23378, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    startForeground(23378, builder.build());
                }
                isStartForeground = true;
            }

            if(preferences.getBoolean("pref_event_poweron", false) ||
                    preferences.getBoolean("pref_event_poweroff", false) ||
                    !preferences.getString("power_connected", "0").equals("0") ||
                    !preferences.getString("power_disconnected", "0").equals("0")) {
                Logger.v(Tag, "Set Power mode notification", false);
                String CHANNEL_ID = getString(R.string.notification_power_channel_id);
                // The power channel is created on each call with minimal importance. Creating a
                // channel that already exists only updates its name and description.
                NotificationChannel pChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_power_channel), NotificationManager.IMPORTANCE_MIN);
                pChannel.setDescription(getString(R.string.notification_power_channel_desc));
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(pChannel);

                Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(com.lib.logger.R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.notification_power_channel_title))
                        .setContentText(getString(R.string.notification_power_channel))
                        .setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(true)
                        .setContentIntent(contentIntent)
                        .setStyle(new Notification.BigTextStyle().bigText(getString(R.string.notification_power_channel)+"\n\n"+
                                getString(R.string.notification_go_settings)));
                // Only one notification can hold the foreground slot. Example: with both Wi-Fi and
                // power settings on, 23378 is the foreground notification and 23379 is posted as
                // an ordinary one. With only power settings on, 23379 becomes the foreground
                // notification.
                if(!isStartForeground) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(23379, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                    } else {
                        startForeground(23379, builder.build());
                    }
                } else {
                    if (notificationManager != null) {
                        notificationManager.notify(23379, builder.build());
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(Tag, "Start control network state service", true);
        super.onStartCommand(intent, flags, startId);
        // A null intent, as delivered when a sticky service is restarted, falls through to the
        // else branch and is handled like a normal start.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("stop_service")) {
            Logger.v(Tag, "Received Stop Foreground Intent", false);
            stopForeground(true);
            // stopSelfResult stops the service only if startId is the latest start request.
            stopSelfResult(startId);
        } else {
            // isNeeded is checked on each start because the settings may have changed since the
            // previous command.
            if(isNeeded(preferences) && receiver_powerConnection != null) {
                // An earlier start command registered the receivers; only the notifications are
                // refreshed.
                showNotifications();
            } else if(isNeeded(preferences)) {
                showNotifications();

                IntentFilter activity_filter = new IntentFilter();
                activity_filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                activity_filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                activity_filter.addAction("android.intent.action.MANAGE_NETWORK_USAGE");
                activity_filter.addAction("activity_wifi_start");
                // commit writes synchronously, so "wifitime" holds the registration time before
                // any receiver can fire.
                preferences.edit().putLong("wifitime", System.currentTimeMillis()).commit();
                Commons.registerBroadcastReceiver(this, receiverNetworkChange, activity_filter,
                        Context.RECEIVER_NOT_EXPORTED, Tag);

                Logger.i(Tag, "Register network receiver", true);

                //Power event
                activity_filter = new IntentFilter();
                activity_filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                activity_filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                // The power receiver is made on the first qualifying start command only, so
                // onDestroy unregisters the one that is registered.
                receiver_powerConnection = new Receiver_PowerConnection();
                Commons.registerBroadcastReceiver(this, receiver_powerConnection, activity_filter,
                        Context.RECEIVER_NOT_EXPORTED, Tag);

                // comReceiver is registered only here, so WIFI_COMMAND broadcasts are handled only
                // after a start command for which isNeeded is true.
                Commons.registerBroadcastReceiver(this, comReceiver, new IntentFilter(WIFI_COMMAND),
                        Context.RECEIVER_NOT_EXPORTED, Tag);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }
                // Stopping on API 26+ first drops any foreground notification that onCreate
                // posted.
                stopSelf();
            }

            // Registered on the first start except "stop_service", even after stopSelf. A block
            // state change on the app or a channel re-runs showNotifications.
            IntentFilter policy_filter = new IntentFilter();
            policy_filter.addAction("android.app.action.APP_BLOCK_STATE_CHANGED");
            policy_filter.addAction("android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED");
            if (!isNotifyRegistered) {
                Commons.registerBroadcastReceiver(this, notifyReceiver, policy_filter,
                        Context.RECEIVER_NOT_EXPORTED, Tag);
                isNotifyRegistered = true;
            }
        }
        // START_STICKY lets the system recreate the service after it is killed; the re-delivered
        // start then arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(Tag, "Destroy WiFi Service", true);
        // Each unregister has its own try, because a receiver that was never registered, as on the
        // stopSelf path, makes unregisterReceiver throw, and that must not skip the rest of the
        // cleanup.
        try {
            this.unregisterReceiver(receiverNetworkChange);
            Logger.i(Tag, "Unregister network receiver", true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(Tag, "Unregister network receiver error "+e.getMessage(), true);
        }

        try {
            this.unregisterReceiver(notifyReceiver);
            Logger.i(Tag, "Unregister notify receiver", true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(Tag, "Unregister notify receiver error "+e.getMessage(), true);
        }

        try {
            this.unregisterReceiver(receiver_powerConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.unregisterReceiver(comReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A command still waiting in the queue is dropped with the service.
        if (comTimer != null) {
            comTimer.cancel();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // stopForeground(true) removes only the foreground notification. When Wi-Fi held that
            // slot, the power notification 23379 was posted separately and is cancelled
            // explicitly.
            this.stopForeground(true);
            if(isStartForeground) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(23379);
                }
            }
        }

        if(wakelock != null) wakelock.release();
        Logger.i(Tag, "Stop control network state service", true);
    }

    private final BroadcastReceiver comReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The filter matches only WIFI_COMMAND, so the check and getAction() hold for every
            // intent registered through it.
            if (intent.getAction().equals(WIFI_COMMAND)) {
                Logger.v(Tag, "Add command to WiFi queue.", true);
                // The enqueue is posted as a later message on the current thread's looper instead
                // of running inside onReceive.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        queueTask(1, intent);
                    }
                });
            }
        }
    };

    /**
     * Task queue
     */
    private class CommandTimerTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, and then hops to the main looper, so the flush is
         * serialized with the rest of the service's main-thread work.
         */
        public void run() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Logger.v(Tag, "Get last command from queue. Queue size = " + commandList.size(), true);
                    queueTask(2, null);
                }
            });
        }
    }

    /**
     * taskid 1 enqueues and arms the timer; taskid 2 flushes. Example: codes 0, 2 and 1 arrive
     * within 5 s. The first arms the timer; when it fires, only 1 is executed, the list is cleared
     * and comTimer goes back to null.
     */
    synchronized private void queueTask(int taskid, Intent intent) {
        if (taskid == 1) {
            Logger.v(Tag, "Task 1 start", false);
            // An intent without extras is ignored and arms no timer. If the extras lack "command",
            // getInt returns 0, which is treated as the full-mode command.
            if (intent.getExtras() != null) {
                int code = intent.getExtras().getInt("command");
                commandList.add(code);
                Logger.v(Tag, "Command code = " + code + " queue size = " + commandList.size(), true);
                if (comTimer == null) {
                    comTimer = new Timer();
                    comTimer.schedule(new CommandTimerTask(), 5000L);
                }
            }
            Logger.v(Tag, "Task 1 end", false);
        }

        if (taskid == 2) {
            Logger.v(Tag, "Task 2 start", false);
            if(commandList.size() != 0) {
                // get(size - 1) is the newest code; clearing the list afterwards discards the
                // older ones unexecuted.
                execute(getApplicationContext(), commandList.get(commandList.size() - 1));
                commandList.clear();
            }
            comTimer = null;
            Logger.v(Tag, "Task 2 end", false);
        }
    }

    /**
     * Execute command from Wifi queue list
     */
    private void execute(final Context context, int command) {
        Logger.v(Tag, "Execute command with code " + command, true);
        // Without policy consent no command runs at all; the user gets the policy notification
        // instead.
        if(!Commons.isPolicy(context)) {
            Logger.v(Tag, "Command doesn't executed. Privacy policy not allow", true);
            Commons.showPolicyNotification(context);
            return;
        }

        int mode;
        //start in full wifi mode
        if (command == 0) {
            mode = preferences.getInt("Service_start_type", 0);
            // Full mode is skipped when the all-time GPS service already runs or the start type is
            // 4. Otherwise any running mode other than 0 is stopped before the delayed start.
            if (!Service_Manager.isServiceRunning(this, this.getPackageName(), "com.app.realtimetracker.Service_AllTimeGps") && mode != 4) {
                Logger.i(Tag, "Start full time on WiFi", true);
                preferences.edit().putBoolean("econom_mode", false).commit();
                if (mode != 0) {
                    Commons.StopTracker(context, false, Tag, "0");
                }
                Commons.startPostDelayd(context, Tag, 0, "13");
            }
        }

        //start in eco wifi mode
        if (command == 1) {
            mode = preferences.getInt("Service_start_type", 0);
            Logger.i(Tag, "Start eco mode on WiFi", true);
            preferences.edit().putBoolean("econom_mode", true).commit();
            int param;
            // The event parameter records whether a tracker had to be stopped first: 120 when the
            // start type was non-zero, 100 when it was 0.
            if (mode != 0) {
                Commons.StopTracker(context, false, Tag, "0");
                param = 120;
            } else param = 100;
            Events.makeEvent(context, 6, param, "0");
            Commons.startPostDelayd(context, Tag, 0, "13");
        }

        //stop tracker
        if (command == 2) {
            mode = preferences.getInt("Service_start_type", 0);
            Logger.i(Tag, "Stop tracker on WiFi", true);
            // With start type 0 there is no tracker to stop, so command 2 does nothing.
            if (mode != 0) {
                Commons.StopTracker(context, false, Tag, "13");
            }
        }

        //one location request
        if (command == 4) {
            // A single location request tagged with event parameter "13", which leaves the current
            // tracking mode unchanged.
            StartSettings startSettings = new StartSettings(context, Tag);
            startSettings.setEventParam("13");
            startSettings.setOneTimeRequest(true);
            Commons.StartTracker(startSettings);
        }

        //send all data
        if (command == 3) {
            // Codes outside 0–4 match none of the branches and are only logged.
            Commons.send_data_in_background(context, Tag);
        }
    }
}

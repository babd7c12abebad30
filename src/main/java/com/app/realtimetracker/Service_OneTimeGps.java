/*
 * Runs a single location fix as a foreground service and delivers it, then stops itself. Each
 * start reads the result channel, SOS flag and phone from the intent extras. It then builds a
 * fresh LocationHelper, registers this class for LocationEventListener callbacks, and picks GPS or
 * LBS from the "econom_sbor_type" setting. The GPS wait is armed as an alarm or job that
 * broadcasts "wait_gps_stop_intent" back to serviceReceiver as a timeout. Location callbacks count
 * "accuracy" down, and the last update goes through sendLocation to message channels and/or the
 * server queue before stopSelf. onDestroy releases listeners, timer and Wi-Fi lock, and then
 * signals the runner or stops the tracker depending on "Service_start_type".
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.preference.PreferenceManager;

import com.app.rtt.events.EventHandler;
import com.app.rtt.events.EventMessage;
import com.app.rtt.events.Events;
import com.app.rtt.jobs.JobSendBroadcast;
import com.app.rtt.location.DataProtocol;
import com.app.rtt.location.LocationData;
import com.app.rtt.location.LocationEventListener;
import com.app.rtt.location.LocationHelper;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.senddata.SendEventListener;
import com.app.rtt.senddata.SendHelper;
import com.app.rtt.settings.config.ServerMonitoring;
import com.app.rtt.settings.extrimchannels.ChannelBroadcastReceiver;
import com.app.rtt.settings.extrimchannels.ChannelViewModel;
import com.app.rtt.wear.WearViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Callbacks such as onLocationUpdate and onFixLost reach this class through the
 * LocationEventListener singleton once onStartCommand calls setListener(this).
 */
public class Service_OneTimeGps extends Service implements LocationEventListener.OnLocationListener {
    /**
     * Assigned in showNotifications, which onCreate calls, so the callbacks below see it set on
     * API 26 and above as well as below.
     */
    private NotificationManager mNM;
    /**
     * Built in onCreate before the first showNotifications call, because every notification built
     * here attaches it as its stop action targeting StopService.
     */
    private Intent stopIntent;
    private static final String Tag = "RTT_OneTimeGps";
    String CHANNEL_ID = "Service_TimeGPS";
    /**
     * startForeground and UpdateViews both use this id, so each status update on API 26+ replaces
     * the foreground notification instead of adding a second one.
     */
    int FOREGROUND_ID = 3377;

    private SharedPreferences settings;
    /**
     * Writes through this editor use commit(), so "live_timestamp" and the last coordinates are on
     * disk before the next step runs.
     */
    private SharedPreferences.Editor settings_editor;

    private LocationHelper locHelper;
    /**
     * May end up null when a start or a "request_notification" broadcast carries no "result_phone"
     * extra, because Bundle.getString returns null for a missing key.
     */
    private String result_phone;
    /**
     * 0 means site, 1 means message channels, 2 means both; set on each start and widened by
     * "request_notification".
     */
    private int result_chanel;
    private boolean isSOS;
    /**
     * Read once per start; 10 selects LBS only, 0 selects GPS and 1 selects GPS with LBS fallback;
     * the timeout and onFixLost paths switch on it.
     */
    private int sbor_type;

    /**
     * Released and reacquired on every start, so a repeated start holds one lock; onDestroy
     * releases it.
     */
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Number of location updates still to collect; when it is 1, the next update is the one sent,
     * and every fallback path forces it back to 1.
     */
    private int accuracy = 1;
    /**
     * Holds the newest update that was not sent, so onFixLost and onGPSOutOfService can deliver it
     * instead of waiting.
     */
    private LocationData last_location = null;

    /**
     * Notification title set by mode; for a "Service_start_type" other than 1 or 2 it keeps its
     * previous value, which starts empty.
     */
    private String notificationText = "";

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app locale so getText and getString here resolve in that
        // language; SplitCompat.install makes split-installed modules' code and resources
        // reachable from this service.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(Tag, "onCreate", false);
        stopIntent = new Intent(this, StopService.class);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A separate editor from the same default preferences; its commits land in the same file
        // that settings reads.
        settings_editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        // Enters the foreground as early as onCreate; on API 26+ a service started with
        // startForegroundService must call startForeground soon or the system ends it.
        showNotifications();

        int app_mode = settings.getInt("Service_start_type", 0);
        // In mode 2 the OneTimeRunner service must be alive alongside this one; it is started only
        // when the name check says it is not already running.
        if (app_mode == 2) {
            boolean start_runner = !Service_Manager.isServiceRunning(getApplicationContext(), getPackageName(), "com.app.realtimetracker.OneTimeRunner");
            if (start_runner) {
                Context context = getApplicationContext();
                CustomTools.start_service(context, new Intent(context, OneTimeRunner.class), 1);
            }
        }

    }

    /**
     * Handles both a stop request and a real start. It returns START_NOT_STICKY, so the system
     * does not recreate the service with a null intent after killing it.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Publishes 0 (active) to observers of the GPS service state; onDestroy later posts 2.
        App_Application.getInstance().getGpsServiceState().postValue(0);

        // A "stop_service" start only leaves the foreground and stops; it registers no receiver,
        // which is why onDestroy guards unregisterReceiver.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("stop_service")) {
            Logger.v(Tag, "Received Stop Foreground Intent for One Time GPS", false);
            stopForeground(true);
            stopSelfResult(startId);
        } else {
            Logger.v(Tag, "Start One Time GPS", true);
            // Runs again on every start, so all of this app's notifications are cancelled,
            // including an earlier SOS error at id 99999, and the "waiting for GPS" text is shown.
            showNotifications();

            Intent setModeIntent = new Intent();
            setModeIntent.setAction("com.app.rtt.changemode");
            setModeIntent.putExtra("mode", 1);
            // Tells listeners the tracker is now in mode 1; onDestroy broadcasts mode 3 on the
            // request-mode path.
            this.sendBroadcast(setModeIntent);

            settings_editor.putLong("live_timestamp", System.currentTimeMillis());
            settings_editor.commit();

            Bundle extras = null;
            try {
                if (intent != null) {
                    extras = intent.getExtras();
                }
            } catch (NullPointerException e) {
                Logger.e(Tag, "extras", e, true);
            }

            // 0 - site, 1 - message channels, 2 - both
            result_chanel = 0;
            try {
                if (extras != null) {
                    result_chanel = extras.getInt("result_chanel", 0);
                }
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }

            isSOS = false;
            try {
                if (extras != null) {
                    // The int extra takes precedence over the boolean one, e.g. "sos_mode_int"=1
                    // gives true even if "sos_mode" is false; the lookup is guarded by extras !=
                    // null, which implies intent is not null.
                    if (intent.getExtras() != null && intent.getExtras().containsKey("sos_mode_int")) {
                        isSOS = intent.getIntExtra("sos_mode_int", 0) == 1;

                    } else {
                        isSOS = extras.getBoolean("sos_mode");
                    }
                }
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
            }

            result_phone = "";
            try {
                if (extras != null) {
                    result_phone = extras.getString("result_phone");
                }
                // Reached even when extras is null, in which case the empty default is logged.
                Logger.v(Tag, "SOS phone: " + result_phone, false);
            } catch (NullPointerException e) {
                Logger.e(Tag, "", e, false);
                Logger.v(Tag, "SOS phone get failed ", false);
            }

            // A start while running replaces the helper: the previous one's listeners stop first,
            // and the receiver that start registered is removed, as it is registered again below.
            if (locHelper != null) {
                unregisterReceiver(serviceReceiver);
                locHelper.stopGPS();
                locHelper.stopLBS();
                locHelper.stopTelephony();
            }
            // The helper must be initialised, with first-coordinate off and telephony and location
            // objects set up, before any init_*_mode or start call below uses it.
            locHelper = new LocationHelper(this);
            locHelper.setFirstCoord(false);
            locHelper.initTelephonyManager();
            locHelper.initLocationObject();

            // onDestroy calls stopListener on the same singleton to end this registration.
            LocationEventListener.getInstance().setListener(this);

            // Prepares table 1 named "livegps", which sendLocation later fills with protocol
            // strings for the site channel.
            ProtocolCache.createCacheTable(1, "livegps");
            try {
                // A non-numeric setting falls back to 1, which means the very first update is
                // sent.
                accuracy = Integer.parseInt(settings.getString("accuracy_econom", "1"));
            } catch (NumberFormatException e) {
                Logger.e(Tag, "", e, false);
                accuracy = 1;
            }

            IntentFilter filterReceiver = new IntentFilter();
            filterReceiver.addAction("get_states_intent");
            filterReceiver.addAction("wait_gps_stop_intent");
            filterReceiver.addAction("request_notification");
            // All three actions come from this app's own timers and screens, so the receiver is
            // registered with RECEIVER_NOT_EXPORTED.
            Commons.registerBroadcastReceiver(this, serviceReceiver, filterReceiver,
                                              RECEIVER_NOT_EXPORTED, Tag);

            int app_mode = settings.getInt("Service_start_type", 0);
            if (app_mode == 2) {
                notificationText = getText(R.string.mode_onetime).toString();
            } else if (app_mode == 1) {
                notificationText = getText(R.string.mode_onetime_request).toString();
            }

            // Reset before parsing so that a non-numeric setting leaves the default 1, because the
            // assignment inside the try only happens when parseInt succeeds.
            sbor_type = 1;
            try {
                sbor_type = Integer.parseInt(settings.getString("econom_sbor_type", String.valueOf(1)));
            } catch (NumberFormatException e) {
                Logger.e(Tag, "", e, true);
            }

            // LBS-only mode never arms the GPS wait timer; the blue indicator shows network
            // positioning at once.
            if (sbor_type == 10) {
                Logger.i(Tag, "init LBS mode", true);
                locHelper.init_lbs_mode();
                locHelper.startLBS(true);
                UpdateViews(5, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
            } else if (sbor_type == 0) {
                // Without fine-location permission the service asks for a location once with
                // accuracy 1, so the first update received is sent and ends the service.
                if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Logger.i(Tag, "Not GPS prmissions.", true);
                    accuracy = 1;
                    locHelper.getLocation();
                } else {
                    locHelper.init_gps_mode();
                    if (!locHelper.isGPSAvailable()) {
                        boolean notGpsExit = settings.getBoolean("notgps_alert", true);
                        // With "notgps_alert" on, it opens Activity_GPS_LBS_off with who=0 and
                        // starts no location request, so the service stays in the foreground until
                        // something else stops it.
                        if (notGpsExit) {
                            Context context = getApplicationContext();
                            Intent intentMessage = new Intent(context, Activity_GPS_LBS_off.class);
                            intentMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentMessage.putExtra("who", 0);
                            context.startActivity(intentMessage);
                        } else {
                            Logger.i(Tag, "GPS off.", true);
                            accuracy = 1;
                            locHelper.getLocation();
                        }
                    } else {
                        // Arms the timeout before showing the yellow "waiting" state; onFixAcuired
                        // cancels the timer once a fix arrives.
                        start_wait_gps();
                        UpdateViews(1, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
                    }
                }
            } else if (sbor_type == 1) {
                // LBS is initialised first in this mode so that startLBS works on every branch
                // below, including the fallback when GPS is off.
                locHelper.init_lbs_mode();
                if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Logger.i(Tag, "Not GPS prmissions.", true);
                    UpdateViews(5, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
                    locHelper.startLBS(true);
                } else {
                    Logger.i(Tag, "init mode " + sbor_type, true);
                    locHelper.init_gps_mode();
                    if (!locHelper.isGPSAvailable()) {
                        UpdateViews(5, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
                        locHelper.startLBS(true);
                    } else {
                        start_wait_gps();
                        UpdateViews(1, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
                    }
                }
            }

            // Releasing before acquiring keeps a second start from leaking the lock taken by the
            // first.
            CustomTools.releaseWiFiConnection(wifiLock);
            wifiLock = CustomTools.keepWiFiConnection(this);

            // On a wearable with the app UI not started, it stores button state "1" and sends it
            // to the phone so the phone-side buttons show the stop mode.
            if (Commons.isWearable(getApplicationContext()) && !App_Application.getInstance().isAppStart()) {
                WearViewModel.WearMesssage btnState = new WearViewModel.WearMesssage("tracker_buttons", String.valueOf(1));
                settings.edit().putString("button_tracker_state", btnState.getMessage()).commit();
                Logger.v(Tag, "Message for Rtt wear. Send button state command with flag = STOP_MODE", false);
                Commons.sendPhoneMesasage(getApplicationContext(), btnState, Tag);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * cancelAll clears every notification this app posted before the foreground notification is
     * reposted. Below API 26 nothing is posted here and startForeground is not called.
     */
    private void showNotifications() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = CustomTools.get_chanel_notification(this,
                    CHANNEL_ID,
                    Wear.getAppIntent(getApplicationContext()),
                    R.drawable.gps_indicator_yellow,
                    R.drawable.gps_indicator_large_yellow,
                    getText(R.string.notification_gps_wait).toString(),
                    "",
                    false,
                    true,
                    stopIntent);
            // From API 34 a foreground service that reads location must declare the location type
            // when calling startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(FOREGROUND_ID, notification);
            }
        }
    }

    /**
     * Every teardown step sits in its own try so one failure does not skip the rest. For example,
     * after a lone "stop_service" start the receiver was never registered and locHelper is null;
     * the resulting exceptions are logged and cleanup continues.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(serviceReceiver);
        } catch (RuntimeException e) {
            Logger.e(Tag, "Destroy one time gps module. RuntimeException", e, true);
        }

        try {
            locHelper.stopGPS();
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        try {
            locHelper.stopLBS();
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        try {
            locHelper.stopTelephony();
        } catch (IllegalArgumentException | NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }

        // The shared SendHelper is only deleted when sendLocation created it under this service's
        // name; another owner's sender keeps running.
        if (SendHelper.getInstance() != null && SendHelper.getInstanceUser().equals("Service_OneTimeGps")) {
            SendHelper.deleteInstance();
        }

        Intent intent = new Intent();
        intent.setAction("wait_gps_stop_intent");
        // Cancels the wait timer through the same mechanism start_wait_gps used, alarm or job, so
        // a pending timeout cannot fire after the service is gone.
        if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.stop_alarm(this, intent, Tag);
        } else {
            CustomTools.stop_job(this, JobSendBroadcast.class, "wait_gps_stop_intent");
        }

        CustomTools.releaseWiFiConnection(wifiLock);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        //запущен ли service otr
        int app_mode = 0;
        if (settings != null) {
            app_mode = settings.getInt("Service_start_type", 0);
        }
        // In mode 2 the screen is updated with code 3, "com.app.rtt.waitnotify" goes only to this
        // package, and a TRACKER_WORK_WAIT_START event is queued through the live handler or the
        // static post when no handler exists.
        if (app_mode == 2) {    //если запущен OTR
            Commons.UpdateActivity(this, 3);
            sendBroadcast(new Intent("com.app.rtt.waitnotify").setPackage(getPackageName()));

            EventHandler handler = App_Application.getInstance().getEventHandler();
            if (handler != null) {
                handler.add(new EventMessage(getApplicationContext(), EventMessage.Event.TRACKER_WORK_WAIT_START));
            } else {
                EventHandler.postMessage(getApplicationContext(), new EventMessage(getApplicationContext(),
                        EventMessage.Event.TRACKER_WORK_WAIT_START));
            }
        } else if (app_mode == 1) {   //если запущен OTC
            // In mode 1 the tracker is stopped and mode 3 is broadcast, which pairs with the mode
            // 1 broadcast sent on start.
            Commons.StopTracker(this, true, Tag, "0");
            Intent setModeIntent = new Intent();
            setModeIntent.setAction("com.app.rtt.changemode");
            setModeIntent.putExtra("mode", 3);
            this.sendBroadcast(setModeIntent);
        }

        if (settings != null) {
            // A one-shot flag: when set, alarm mode is switched back on and the key is removed, so
            // the next destroy does not repeat it.
            boolean set_alarm_again = settings.getBoolean("set_alarm_again", false);
            if (set_alarm_again) {
                App_Application.getInstance().getRttConfig().getStableSettings().setAlarmMode(true);
                settings.edit().remove("set_alarm_again").commit();
            }
        }

        // Posts 2 (stopped) before dropping the location listener, so observers see the state
        // change even if later steps fail.
        App_Application.getInstance().getGpsServiceState().postValue(2);

        LocationEventListener.getInstance().stopListener();

        Logger.i(Tag, "Destroy one time gps module", true);
    }

    /**
     * Waits "wait_interval_econom" seconds, default 60, for a GPS fix. For example, "90" sets an
     * alarm 90 seconds ahead or a job delayed by 90000 ms. Both deliver "wait_gps_stop_intent" to
     * serviceReceiver, which treats it as a timeout.
     */
    private void start_wait_gps() {
        int idle = 60;
        try {
            idle = Integer.parseInt(settings.getString("wait_interval_econom", "60"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Logger.i(Tag, "waiting GPS signal " + idle + " sec", true);

        Intent intent = new Intent();
        intent.setAction("wait_gps_stop_intent");
        if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.start_alarm(this, intent, Tag, Calendar.SECOND, idle);
        } else {
            PersistableBundle data = new PersistableBundle();
            data.putString("intent", "wait_gps_stop_intent");
            CustomTools.start_job(this, JobSendBroadcast.class, data, TimeUnit.SECONDS.toMillis(idle), "wait_gps_stop_intent");
        }
    }

    /**
     * The action code goes to the activity first. On API 26+ the foreground notification is
     * replaced under FOREGROUND_ID; below that a status notification with id 100005 appears only
     * when "pref_notification" is on.
     */
    private void UpdateViews(int action, int smallIcon, int largeIcon, String text) {
        Commons.UpdateActivity(this, action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = CustomTools.get_chanel_notification(this,
                    CHANNEL_ID,
                    Wear.getAppIntent(getApplicationContext()),
                    smallIcon,
                    largeIcon,
                    notificationText,
                    text,
                    false,
                    true,
                    stopIntent);
            mNM.notify(FOREGROUND_ID, notification);
        } else {
            boolean showStatus = settings.getBoolean("pref_notification", false);
            if (showStatus) {
                CustomTools.ShowNotification(this,
                        Wear.getAppIntent(getApplicationContext()),
                        mNM,
                        smallIcon,
                        largeIcon,
                        notificationText,
                        text,
                        100005,
                        false,
                        true,
                        stopIntent);
            }
        }
    }

    /**
     * Delivers one location according to result_chanel and saves or writes it locally. It is
     * called once at the end of a fix, and onGPSOutOfService may also call it without stopping the
     * service.
     */
    private void sendLocation(LocationData locationData) {
        ArrayList<Wialon.Param> extras = new ArrayList<Wialon.Param>();
        // "Sos" or "Timer" is passed to the MT60 packet, and in SOS mode an SOS=1 parameter is
        // added to the Wialon packet.
        String sos = "Timer";
        if (isSOS) {
            sos = "Sos";
            extras.add(new Wialon.Param("SOS", "1", "1"));
        }

        // A local copy re-read from settings that shadows the field; only the relabelling below
        // depends on it.
        int sbor_type = 1;
        try {
            sbor_type = Integer.parseInt(settings.getString("econom_sbor_type", String.valueOf(1)));
        } catch (NumberFormatException e) {
            Logger.e(Tag, "", e, true);
        }

        boolean save_pref = true;
        // In GPS-only mode an LBS fix ("V") is sent as type "P" and is not saved as the last
        // coordinates. The file write below also skips it unless LBS writing is on.
        if (sbor_type == 0) {
            if (locationData.getLocationType().equalsIgnoreCase("V")) {
                Logger.v(Tag, "Get LBS coords for SBOR_GPS mode. Set ping flag and ont saved to pref.", true);
                locationData.setLocationType("P");
                save_pref = false;
            }
        }

        if (result_chanel == 1 || result_chanel == 2) {
            Logger.i(Tag, "Send SMS notification", true);
            // Channel sending runs on the shared executor, off the main thread; the result is then
            // handled on the main looper because it posts notifications and broadcasts.
            Executor executor = App_Application.getExecutorService();
            executor.execute(() -> {
                int[] smsMessageError = ChannelViewModel.sendChannelMessage(getApplicationContext(),
                        Tag, locationData, result_phone, isSOS);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (smsMessageError != null) {
                        boolean isSendSOS = false;
                        int sendCount = 0;
                        int sendErrorCount = 0;
                        StringBuilder errorMessage = new StringBuilder();
                        int i = 0;
                        // Each index of the returned array is one channel: 0 Telegram, 1 Viber, 2
                        // VKontakte, 3 e-mail, 4 SMS. Any further index gets an empty label.
                        for (int error : smsMessageError) {
                            String channel;
                            switch (i) {
                                case 0:
                                    channel = getString(R.string.telegram_channel);
                                    break;

                                case 1:
                                    channel = getString(R.string.viber_channel);
                                    break;

                                case 2:
                                    channel = getString(R.string.vkontakte);
                                    break;

                                case 3:
                                    channel = getString(R.string.email_channel);
                                    break;

                                case 4:
                                    channel = getString(R.string.sms_channel);
                                    break;

                                default:
                                    channel = "";
                            }
                            // -1 means the channel was not used; 0 and 1000 are not errors; 1000
                            // marks a successful SOS send. For example, {-1, 0, 5, -1, 1000} gives
                            // sendCount 3, sendErrorCount 1 and isSendSOS true, so the error for
                            // code 5 is reported.
                            if (error != -1) {
                                sendCount++;
                            }
                            if ((error != -1) && (error != 1000) && (error != 0)) {
                                errorMessage.append(channel + ": " + Commons.getTparamError(getApplicationContext(), error) + "\n");
                                sendErrorCount++;
                            } else if (error == 1000) {
                                isSendSOS = true;
                            }
                            i++;
                        }

                        // When every used channel failed, or none was used, isSendSOS is forced
                        // true. For example, all -1 gives 0 == 0, so isSendSOS is true, the error
                        // count is 0 and nothing is reported.
                        if ((sendCount == sendErrorCount) && !isSendSOS) {
                            isSendSOS = true;
                        }

                        // Reports when any channel failed or no SOS success was seen. For example,
                        // {0, -1, -1, -1, -1} gives sendCount 1 with no errors and no 1000, so the
                        // queue-error text is shown.
                        if ((sendErrorCount != 0) || !isSendSOS) {
                            // With the app UI running, the result is broadcast for the screen to
                            // show; otherwise a notification with id 99999 appears.
                            if (App_Application.getInstance().isAppStart()) {
                                Intent result = new Intent("send_sos_message_error");
                                result.putExtra("message", errorMessage.toString());
                                result.putExtra("sendresult", isSendSOS);
                                this.sendBroadcast(result);
                            } else {
                                String text;
                                if (isSendSOS) {
                                    text = getString(R.string.sos_send_error) + errorMessage;
                                } else {
                                    text = getString(R.string.sos_send_queue_error);
                                }

                                // The notification's delete action sends "com.app.rtt.clear_queue"
                                // to ChannelBroadcastReceiver, which is given the queue-clearing
                                // action.
                                final Intent intent = new Intent(getApplicationContext(), ChannelBroadcastReceiver.class);
                                intent.setAction("com.app.rtt.clear_queue");

                                PendingIntent pendingIntent;
                                // From API 31 every PendingIntent must declare its mutability, so
                                // FLAG_IMMUTABLE is passed there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                } else {
                                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Notification notification = new Notification.Builder(this, CHANNEL_ID)
                                            .setContentText(getString(R.string.sos_notify_title))
                                            .setSmallIcon(R.drawable.gps_indicator_red)
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sos_button))
                                            .setStyle(new Notification.BigTextStyle().bigText(text))
                                            .addAction(R.drawable.ic_action_stop, getString(R.string.menu_delete), pendingIntent)
                                            .build();
                                    if (this.mNM != null) {
                                        this.mNM.notify(99999, notification);
                                    }
                                } else {
                                    Notification notification = CustomTools.get_notification(
                                            this,
                                            intent,
                                            R.drawable.gps_indicator_red,
                                            R.drawable.ic_sos_button,
                                            getString(R.string.sos_notify_title),
                                            text,
                                            100005,
                                            true,
                                            false,
                                            null);
                                    if (this.mNM != null) {
                                        this.mNM.notify(99999, notification);
                                    }
                                    Logger.v("RTT_OneTimeGps", "Show notification to SOS mode for android < O", false);
                                }
                            }
                        }
                    }
                });
            });
        }

        // Unless offline, each protocol string is queued in table 1 "livegps" and the queue size
        // listeners are refreshed before sending starts.
        if (result_chanel == 0 || result_chanel == 2) {
            if (!Commons.is_offline_mode(this, settings)) {
                Logger.i(Tag, "Send site notification", true);
                DataProtocol protocol = new DataProtocol(this, "", 0);
                protocol.setLocationData(locationData);
                ArrayList<String> gps_data = protocol.CreateProtocolString();

                for (String item : gps_data) {
                    ProtocolCache.insertCaheItem(1,
                            "livegps", item);
                }
                Logger.i(Tag, "updateQueueSize", false);
                SendEventListener.getInstance().updateQueueSize();

                ServerMonitoring server_monitoring = new ServerMonitoring(getApplicationContext());
                // When a secondary server is enabled, one packet is built for its protocol id (0
                // Wialon, 1 MT60, 3 GL200, 2 TK102) and queued in table 2 under that protocol's
                // name.
                if (server_monitoring.isSecondaryServerEnable()) {
                    if (server_monitoring.getSecondaryProtocol() == 0) {
                        Wialon wialon_object = new Wialon(getApplicationContext(), server_monitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(server_monitoring.getSecondaryPort()));
                        String data = wialon_object.createDataPacket(locationData, "", "", "", "", extras);
                        ProtocolCache.insertCaheItem(2, "wialon", data);
                    }

                    if (server_monitoring.getSecondaryProtocol() == 1) {
                        Mt60 mt60 = new Mt60(getApplicationContext(), server_monitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(server_monitoring.getSecondaryPort()));
                        String data = mt60.createDataPacket(server_monitoring.getSecondaryImei(), server_monitoring.getSecondaryImei(), "S", locationData, sos);
                        ProtocolCache.insertCaheItem(2, "mt_60", data);
                    }

                    if (server_monitoring.getSecondaryProtocol() == 3) {
                        Gl200 gl200 = new Gl200(getApplicationContext(), server_monitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(server_monitoring.getSecondaryPort()));
                        String data = gl200.createDataPacket(server_monitoring.getSecondaryImei(), locationData);
                        ProtocolCache.insertCaheItem(2, "gl_200", data);
                    }

                    if (server_monitoring.getSecondaryProtocol() == 2) {
                        Tk102 tk_102 = new Tk102(getApplicationContext(), server_monitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(server_monitoring.getSecondaryPort()));
                        String data = tk_102.createDataPacket(server_monitoring.getSecondaryImei(), locationData, "");
                        ProtocolCache.insertCaheItem(2, "tk_102", data);
                    }
                }

                // SendHelper is a shared singleton tagged with an owner name. When another owner
                // holds it, this service queues the data and leaves sending to that owner;
                // otherwise it claims the helper and starts the send thread unless it is already
                // running.
                if (SendHelper.getInstance() != null && !SendHelper.getInstanceUser().equals("Service_OneTimeGps")) {
                    Logger.i(Tag, "SendHelper instance is already in use by " + SendHelper.getInstanceUser(), true);
                } else {
                    if (SendHelper.getInstance() == null) {
                        SendHelper.setInstance(this, "Service_OneTimeGps");
                    }

                    try {
                        if (!SendHelper.getInstance().is_send_started()) {
                            SendHelper.getInstance().SendData();
                        } else {
                            Logger.i(Tag, "Send thread is already started", true);
                        }
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "Send start error: SendHelper object is null \r\n" + e.toString(), true);
                    }
                }
            } else {
                Logger.i(Tag, "offline mode on", true);
                // In offline mode nothing is queued for the site and the events table is cleared.
                Events.clearEventsTable();
            }
        }

        // Coordinates are stored as strings in "last_lat"/"last_lon" and committed synchronously.
        if (locationData != null && locationData.getLocation() != null && save_pref) {
            settings_editor.putString("last_lat", String.valueOf(locationData.getLocation().getLatitude()));
            settings_editor.putString("last_lon", String.valueOf(locationData.getLocation().getLongitude()));
            Logger.v(Tag, "Save last coords to pref: " + locationData.getLocation().getLatitude() + "," + locationData.getLocation().getLongitude() + " provider is " + locationData.getLocationType(), true);
            settings_editor.commit();
        }

        boolean write_to_file = settings.getBoolean("pref_file_activate_write", false);
        if (write_to_file && Commons.checkWritePermission(getApplicationContext())) {
            if (locationData != null && locationData.getLocationType() != null) {
                boolean write_lbs = settings.getBoolean("pref_file_write_lbs", false);
                // LBS types "V" and "P" are written only when "pref_file_write_lbs" is on; a
                // satellite count of -1 is written as 0.
                if ((!locationData.getLocationType().equalsIgnoreCase("V") && !locationData.getLocationType().equalsIgnoreCase("P")) || write_lbs) {
                    Logger.i(Tag, "write to file", true);
                    TrackTools.write_in_file(TrackTools.make_coord_string(locationData.getSatellites() == -1 ? 0 : locationData.getSatellites(), locationData.getLocation()));
                } else {
                    Logger.i(Tag, "Write LBS data off", true);
                }
            }
        }
    }

    @Override
    public void onRestartTimer() {
        //не сбрасываем таймер в этом режиме
    }

    @Override
    public void onSaveLocation(boolean isSaved) {

    }

    @Override
    public void onNotication(int mode) {

    }

    /**
     * Counts samples down. For example, with accuracy 3 the first two updates are stored in
     * last_location and trigger new requests, and the third is sent. stopSelf then runs the
     * onDestroy cleanup.
     */
    @Override
    public void onLocationUpdate(LocationData locationData) {
        if (accuracy == 1) {
            sendLocation(locationData);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        } else {
            last_location = locationData;
            accuracy--;
            locHelper.getLocation();
        }
    }

    @Override
    public void onFixLost() {
        if (last_location == null) {
            if (sbor_type == 1) {
                accuracy = 1;
                locHelper.stopGPS();
                locHelper.startLBS(true);
            } else if (sbor_type == 0) {
                accuracy = 1;
                locHelper.stopGPS();
                locHelper.getLocation();
            }
        } else {
            sendLocation(last_location);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    @Override
    public void onFixAcuired() {
        Logger.i(Tag, "Eco mode onFixAcuired", false);

        Intent intent = new Intent();
        intent.setAction("wait_gps_stop_intent");
        if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
            CustomTools.stop_alarm(this, intent, Tag);
        } else {
            CustomTools.stop_job(this, JobSendBroadcast.class, "wait_gps_stop_intent");
        }
        locHelper.getLocation();
    }

    @Override
    public void onGPSInService() {

    }

    @Override
    public void onGPSOutOfService() {
        if (last_location == null) {
            locHelper.getLocation();
        } else {
            sendLocation(last_location);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handles the three actions registered in onStartCommand and reads and changes the same fields
     * as the location callbacks.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("get_states_intent")) {
                    // Reports the current state to the screen: 5 for LBS-only, 0 when the helper
                    // has a GPS fix and 1 while waiting. Other modes send nothing, and a
                    // non-numeric setting is treated as 1.
                    int mode;
                    try {
                        mode = Integer.parseInt(settings.getString("econom_sbor_type", String.valueOf(1)));
                    } catch (NumberFormatException e) {
                        Logger.v(Tag, "Error of get sbor type value. Set default = 1", true);
                        mode = 1;
                    }
                    if (mode == 10) {
                        Commons.UpdateActivity(Service_OneTimeGps.this, 5);
                    } else if (mode == 1 || mode == 0) {
                        if (locHelper != null && locHelper.isHasGpsFix()) {
                            Commons.UpdateActivity(Service_OneTimeGps.this, 0);
                        } else {
                            Commons.UpdateActivity(Service_OneTimeGps.this, 1);
                        }
                    }
                } else if (intent.getAction().equals("wait_gps_stop_intent")) {
                    // The GPS wait timed out. Mode 1 switches to LBS and mode 0 asks for a
                    // location once; accuracy 1 makes the next update final.
                    Logger.i(Tag, "wait GPS time off", true);

                    if (sbor_type == 1) {
                        accuracy = 1;
                        locHelper.stopGPS();
                        locHelper.startLBS(true);
                    } else if (sbor_type == 0) {
                        accuracy = 1;
                        locHelper.stopGPS();
                        locHelper.getLocation();
                    }
                } else if (intent.getAction().equals("request_notification")) {
                    // Merges a later request into the running fix. For example, a running 0 with a
                    // request for 1 becomes 2, a request for 2 always gives 2, and a running 2
                    // stays 2 whatever is requested.
                    int chanel = 0;
                    try {
                        chanel = intent.getIntExtra("result_chanel", 0);
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }
                    // a request for the other channel turns the result into "both"
                    if (result_chanel == 0 && chanel == 1) {
                        result_chanel = 2;
                    } else if (result_chanel == 1 && chanel == 0) {
                        result_chanel = 2;
                    } else if (chanel == 2) {
                        result_chanel = chanel;
                    }

                    // SOS flag and phone are overwritten with the request's values, so the last
                    // request decides how the fix is sent; a missing phone extra leaves
                    // result_phone null.
                    try {
                        if (intent.getExtras() != null && intent.getExtras().containsKey("sos_mode_int")) {
                            isSOS = intent.getIntExtra("sos_mode_int", 0) == 1;
                        } else {
                            isSOS = intent.getBooleanExtra("sos_mode", false);
                        }
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }

                    try {
                        result_phone = intent.getStringExtra("result_phone");
                    } catch (NullPointerException e) {
                        Logger.e(Tag, "", e, false);
                    }
                }
            }
        }
    };
}

/*
 * Runs a long-lived foreground service that keeps reading positions through LocationHelper and
 * turns each delivered reading into queued protocol records, saved history, optional file lines
 * and a send attempt. Both broadcast receivers post their intents into an application-wide
 * LiveData, and the observer then handles them on the main thread according to the action string.
 * onStartCommand chooses a mode from the custom_sbor_type preference (0, 1 or 10), starts a chain
 * of one-second Timer ticks counted against send_interval in modes 0 and 1, and schedules a
 * repeating LBS alarm or job in modes 1 and 10. Fix and provider callbacks keep has_gps_fix and
 * state_stopped, which the notification and activity-state paths read, and onDestroy undoes the
 * registrations, timers, locks and notifications.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import com.app.rtt.customparams.CustomParams;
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
import com.app.rtt.sensors.LinearAcceleration;
import com.app.rtt.settings.config.ServerMonitoring;
import com.app.rtt.settings.extrimchannels.ChannelBroadcastReceiver;
import com.app.rtt.settings.extrimchannels.ChannelViewModel;
import com.app.rtt.wear.WearViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import com.lib.tracktools.TrackTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class Service_AllTimeGps extends LifecycleService implements LocationEventListener.OnLocationListener, Events.onEventsListener, CustomParams.onParamsListener {
	
	/**
	 * Log tag. It is also passed as the caller name to the receiver registration, alarm and wear
	 * helpers.
	 */
	private static final String Tag = "RTT_FullTimeGps";

	/**
	 * Static, so it is shared by every instance of the service. onTaskRemoved and manageReadAlarm
	 * reload it when they find it null.
	 */
	private static SharedPreferences settings;
	/**
	 * Editor created once in onCreate and reused for all preference writes. onDestroy creates a
	 * new one from settings if it is null.
	 */
	private SharedPreferences.Editor settings_editor;

	/**
	 * LiveData held by the application object and shared with it. Both receivers post intents into
	 * it and the observer consumes them, so onDestroy must remove the observer and clear the
	 * value.
	 */
	private MutableLiveData<Intent> serviceData;
	
	private NotificationManager mNM;
	private LocationHelper locHelper;
	private Intent stopIntent;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock wakelock;

	/**
	 * Set when the GPS provider goes out of service or is off at start in mode 0, and cleared by
	 * onGPSInService. Without a fix it chooses between the red "off" state and the yellow "lost"
	 * state.
	 */
	private boolean state_stopped = false;
	/**
	 * Gate read by manageReadAlarm. While it is true, a call reschedules or stops the timer.
	 * STATE_STOP clears it, and the next call then only sets it back to true.
	 */
	private boolean restart_timer = true;
	private static final String LBS_UPDATE_INTENT = "lbs_update_intent";
	
	/**
	 * Number of one-second ticks between saved points. manageReadAlarm reloads it from the
	 * adaptive mode or from settings on every call.
	 */
	private int send_interval = 10000;
	/**
	 * True while fine location was missing at creation or at the last update. onLocationUpdate
	 * uses it to run init_gps_mode once after permission is granted, as long as there is no fix
	 * yet.
	 */
	private boolean firstPermissionFix;
	private static final int FOREGROUND_ID = 3377;
	private Timer sendTimer;
	/**
	 * Becomes 1 through a request_notification intent with channel 1 or 2, or through event 106.
	 * The next location update then calls sendOnOtherChannels, which resets it to 0.
	 */
	private int result_chanel = 0;
	/**
	 * SOS flag for the next channel send and for the secondary packets. sendOnOtherChannels clears
	 * it after the send.
	 */
	private boolean isSOS = false;
	private String result_phone = "";
	private WifiManager.WifiLock wifiLock = null;
	
	/**
	 * Ticks counted since the last saved point. A save, STATE_STOP and onRestartTimer reset it to
	 * 0.
	 */
	private int sendCount = 0;
	/**
	 * Icon and text last shown. update_notification compares against them to skip repeats, and
	 * zeroing them forces a redraw. Only the code below API 26 stores into them, so on newer
	 * versions every update redraws.
	 */
	private int notifyIcon = 0;
	private String notifyText = "";
	/**
	 * Registration flags, so that onDestroy unregisters only the receivers that were actually
	 * registered.
	 */
	private boolean isServiceReceiver = false;
	private boolean isProviderReceiver = false;

	/**
	 * True between onFixAcuired and the next onFixLost, onGPSOutOfService or onGPSInService.
	 */
	private boolean has_gps_fix;

	/**
	 * Arguments for manageReadAlarm and manageLbsAlarm. manageReadAlarm acts only on STATE_REPEAT
	 * and STATE_STOP. Any other value only refreshes send_interval.
	 */
	private static final int STATE_STOP = 0;
	private static final int STATE_REPEAT = 1;
	private static final int STATE_FIRST = 2;
	private ServerMonitoring serverMonitoring;

	/**
	 * Forwards every intent that has an action into the shared LiveData. postValue is called from
	 * an executor thread, and LiveData delivers the value to the observer on the main thread.
	 */
	BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (serviceData != null) {
					App_Application.getExecutorService().execute(()-> {
						serviceData.postValue(intent);
					});

				}

			}
		}
		
	};

	/**
	 * Same forwarding as serviceReceiver, but it listens only for location provider changes. It is
	 * registered on every start that is not a stop request, while the main filter is registered
	 * only on the first start.
	 */
	BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (serviceData != null) {
					App_Application.getExecutorService().execute(()-> {
						serviceData.postValue(intent);
					});

				}

			}
		}

	};

	/**
	 * LiveData calls this on the main thread. The outer test accepts only a fixed list of actions.
	 * An if-else chain then picks the handler, and two more checks at the end run separately from
	 * the chain.
	 */
	private Observer<Intent> observer = (Intent intent) -> {
		Logger.v(Tag, "Observer thread is " + Thread.currentThread().getName(), false);

		if (intent != null && intent.getAction() != null) {
			Logger.v(Tag, "Observer thread. Intent is " + intent.getAction(), false);
			// Any action not in this list is ignored, even if another component posts it into the
			// shared LiveData.
			if (intent.getAction().equals("coordinate_request_intent") || intent.getAction().equals("get_states_intent") || intent.getAction().equals("show_notification_intent")
					|| intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
					|| intent.getAction().equals("live_timestamp_intent") || intent.getAction().equals("foreground_mode_intent") || intent.getAction().equals(LBS_UPDATE_INTENT)
					|| intent.getAction().equals("request_notification") || intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)
					|| intent.getAction().equals("com.app.realtimetracker.timer") || intent.getAction().equals("com.app.rtt.getadaptivemode")) {

				Logger.d(Tag, "ServiceData: getAction is " + intent.getAction(), false);

				/*
				request coordinates from check coord activity or start service (get new coordinates)
				*/
				if (intent.getAction().equals("coordinate_request_intent")) {
					Logger.i(Tag, "one time request",true);

					// A single read for the request; the repeating timer goes on as it was.
					locHelper.getLocation();

				} else

				/*
				request current state from check coord activity (get current service state indication)
				*/
				if (intent.getAction().equals("get_states_intent")) {
					int sbor_type;

					// The mode is stored as a string. Activity state codes are 5 for mode 10, 0
					// with a fix, 4 when stopped and 1 while waiting. Any other mode sends
					// nothing.
					sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));

					if (sbor_type == 10) {
						Commons.UpdateActivity(this, 5);
					}
					else if ((sbor_type == 1) || (sbor_type == 0)){
						if (has_gps_fix) {
							Commons.UpdateActivity(this, 0);
						}
						else
						{
							if (state_stopped) {
								Commons.UpdateActivity(this, 4);
							}
							else{
								Commons.UpdateActivity(this, 1);
							}
						}
					}
				} else

				/*
				request current application state and show notification
				*/

				if (intent.getAction().equals("show_notification_intent")) {

					// An extra named sendservice clears the remembered icon and text, so the
					// update below redraws even when nothing changed.
					if (intent.getExtras()!=null) {
						if (intent.getExtras().containsKey("sendservice")) {
							notifyIcon = 0;
							notifyText = "";
						}
					}

					// Below API 26, when neither plain notifications nor foreground mode is
					// enabled, a notification already on screen is withdrawn and the remembered
					// state is cleared.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						if (!settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false)) {
							if (notifyIcon != 0) {
								stopForeground(true);
								if (mNM != null) {
									mNM.cancel(100005);
									mNM.cancel(FOREGROUND_ID);
								}
								notifyIcon = 0;
								notifyText = "";
							}
						}
					}

					// Choice of notification. Mode 10 shows blue LBS and a fix shows green. With
					// no fix and not stopped, missing GPS or permission shows blue in mode 1 and
					// red in mode 0, otherwise yellow "lost". Stopped shows red "off".
					int sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));

					Commons.initLocale(this);

					if (sbor_type == 10) {
						update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
					}
					else if ((sbor_type == 1) || (sbor_type == 0)){
						if (has_gps_fix) {
							update_notification(R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());
						}
						else
						{
							if (!state_stopped) {
								if (!locHelper.isGPSAvailable() || !locHelper.isLocationPermission()) {
									if (sbor_type == 1) {
										update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());
									}else{
										update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
									}
								}
								else{
									update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
								}

							}
							else{
								update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
							}
						}
					}
				} else
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						// The try guards only the parsing and logging. The screen-off event is
						// recorded afterwards in every case.
						try {
							int sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
							if ((sbor_type == 1) || (sbor_type == 10))
							{
								Logger.i(Tag, "SCREEN_OFF", true);
							}
						} catch (Exception e) {
							Logger.e(Tag, "Error execute for screen off event", true);
							e.printStackTrace();
						}
						Events.makeEvent(this, 4, 111, "0");
					} else
						if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
							// Mirrors the screen-off branch. Only the logging depends on the mode,
							// and the event is always recorded.
							int sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
							if ((sbor_type == 1) || (sbor_type == 10))
							{
								Logger.i(Tag, "SCREEN_ON", true);
							}
							Events.makeEvent(this, 4, 110, "0");
						}

						else if (intent.getAction().equals("live_timestamp_intent")) {
			        		Logger.i(Tag, "live timestamp",true);
			        		// When extras exist but hold no timestamp, getLong falls back to the
			        		// current time.
			        		if(intent.getExtras()!=null)
			        		{
								Logger.i(Tag, "Set timestamp from extras", false);
			        			settings_editor.putLong("live_timestamp", intent.getExtras().getLong("timestamp", System.currentTimeMillis()));
			        		}else
			        		{
								Logger.i(Tag, "Set timestamp from current time", false);
			        			settings_editor.putLong("live_timestamp", System.currentTimeMillis());
			        		}
			        		settings_editor.apply();
			        	}else

							if (intent.getAction().equals("foreground_mode_intent")) {
								Logger.i(Tag, "foreground mode switch state",true);
								// Builds and applies the notification on the main looper. The
								// first choice, based on GPS availability, is overwritten by the
								// mode-based choice below, so it remains only when
								// custom_sbor_type is not 10, 1 or 0.
								Handler mainHandler = new Handler(Looper.getMainLooper());
								Runnable myRunnable = () -> {

									try {
										boolean new_value = intent.getBooleanExtra("new_value", false);

										Notification notification = null;
										Intent intentNotify = Wear.getAppIntent(getApplicationContext());
										intentNotify.setPackage(getPackageName());

										if (locHelper.isGPSAvailable() && locHelper.isLocationPermission()) {
											notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_wait).toString(), 100005, false, true, stopIntent);

										} else {
											notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.gps_off_send_ping_message).toString(), 100005, false, true, stopIntent);
										}

										int sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));

										if (sbor_type == 10) {
											notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.notification_lbs).toString(), 100005, false, true, stopIntent);
										} else if ((sbor_type == 1) || (sbor_type == 0)) {
											if (has_gps_fix) {
												notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_read).toString(), 100005, false, true, stopIntent);
											} else {
												if (!state_stopped) {
													if (!locHelper.isGPSAvailable() || !locHelper.isLocationPermission()) {
														notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.gps_off_send_ping_message).toString(), 100005, false, true, stopIntent);
													} else {
														notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_lost).toString(), 100005, false, true, stopIntent);
													}

												} else {
													notification = CustomTools.get_notification(this, intentNotify, R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.mode_alltime).toString(), getText(R.string.notification_gps_off).toString(), 100005, false, true, stopIntent);
												}
											}
										}

										// True moves the status into the foreground slot and
										// cancels the plain notification 100005. False leaves the
										// foreground and posts the same content as plain
										// notification 100005.
										if (new_value) {
											try {
												mNM.cancel(100005);
											} catch (NullPointerException npe) {
												Logger.e(Tag, "", npe, false);
											}
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
												startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
											} else {
												startForeground(FOREGROUND_ID, notification);
											}
										} else {
											stopForeground(true);
											mNM.notify(100005, notification);
										}
									} catch (NullPointerException npe) {
										Logger.e(Tag, "", npe, true);
									}
								};
								mainHandler.post(myRunnable);

							}
							else

								if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)){
									Logger.i(Tag, "Idle mode changed",true);
				    				Commons.wake_up_from_idle(getApplicationContext(), 4, settings);
								}
								else
								/*
								Save location on timer (if use setAndAllowWhileIdle alarm)
								*/
								if (intent.getAction().equals("com.app.realtimetracker.timer")) {
									// Takes a reading only when the timer preference is selected.
									// Otherwise the broadcast is ignored.
									if (Commons.isTimerPrefSelected(getApplicationContext()))
									{
										Logger.i(Tag, "save location for time",true);
										locHelper.getLocation();
									}
				    			} else
								/*
								Get LBS location data by timer
								*/
								if (intent.getAction().equals(LBS_UPDATE_INTENT)) {
			    				// Each broadcast starts one LBS read and schedules the next after
			    				// 120 seconds, so the chain continues until
			    				// manageLbsAlarm(STATE_STOP).
			    				Logger.e(Tag, "update lbs",true);
			    				locHelper.startLBS(false);
			    				manageLbsAlarm(STATE_REPEAT);
								} else
									if (intent.getAction().equals("request_notification")) {
										// This local hides the field. Channel values 1 or 2 set
										// the field to 1, and any other value leaves the field
										// unchanged.
										int result_chanel = 0;
										try {
											result_chanel = intent.getIntExtra("result_chanel", 0);
										} catch (NullPointerException e) {
											Logger.e(Tag, "", e,false);
										}

										if ((result_chanel == 1)||(result_chanel == 2)) {
											this.result_chanel = 1;
										}
										try {
											// An integer sos_mode_int extra takes precedence over
											// the boolean sos_mode extra, and only the value 1
											// turns SOS on.
											if ((intent.getExtras() != null)&&(intent.getExtras().containsKey("sos_mode_int"))) {
												int sosMode = intent.getIntExtra("sos_mode_int", 0);
												isSOS = sosMode == 1;
											}else{
												isSOS = intent.getBooleanExtra("sos_mode", false);
											}
										} catch (NullPointerException e) {
											Logger.e(Tag, "", e,false);
										}

										try {
											// getStringExtra returns null when the extra is
											// absent, so result_phone may become null here.
											result_phone = intent.getStringExtra("result_phone");
										} catch (NullPointerException e) {
											Logger.e(Tag, "", e,false);
										}
									}
									// Not chained to the branches above, so it is evaluated for
									// every accepted action. It only logs provider changes.
									if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

										Logger.v(Tag, "Location provider turn state: " + isLocationEnabled(getApplicationContext()), false);
									}

				    		// Also independent of the chain. It answers with the current mode
				    		// broadcast, without animation.
				    		if (intent.getAction().equals("com.app.rtt.getadaptivemode")) {
				    			sendChangeModeRecevier(false);
				    		}
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		Logger.i(Tag, "Some component want to bind with the service", false);
		return null;
	}

	@Override
	protected void attachBaseContext(Context baseContext) {
	    // Wraps the base context with the app locale before any resources are resolved. It then
	    // installs split support so this service can reach code and resources from on-demand
	    // modules.
	    super.attachBaseContext(Commons.ContextUtils.setLocale(baseContext));

        SplitCompat.install(this);
	}

    @Override
    public void onCreate() {
        // The observer is attached before locHelper exists. This works because LiveData delivers
        // to an observer bound to a lifecycle only after the service reaches the started state,
        // which happens after onCreate returns.
        super.onCreate();

		Context context_device;

		context_device = getApplicationContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context_device);

		settings_editor = PreferenceManager.getDefaultSharedPreferences(context_device).edit();

		Logger.v(Tag, "Create", false);

		stopIntent = new Intent(this, StopService.class);
		stopIntent.setPackage(this.getPackageName());

		String tag = "com.app.realtimetracker:LOCK";

		// On one manufacturer's devices running API 23, a different wake lock tag is used.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equalsIgnoreCase("Huawei")){
			tag = "LocationManagerService";
		}

		PowerManager pMgr;
        pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Not reference counted, so the single release in onDestroy frees the lock no matter how
        // often it was acquired.
        wakelock.setReferenceCounted(false);

        wakelock.acquire();

		serviceData = App_Application.getInstance().getServiceData();
		Logger.v(Tag, "ServiceData: observer installed.", true);
		serviceData.observe(this, observer);

		// True when fine location is not granted right now. This lets the first update after a
		// grant start GPS mode.
		firstPermissionFix = !CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        locHelper = new LocationHelper(this);

        // Registers this service as the SendHelper user. onDestroy and onLocationUpdate delete the
        // instance only while its user name still equals this string.
        SendHelper.setInstance(this, "Service_AllTimeGps");

		// Cache table 1 named livegps receives the primary protocol strings written in
		// onLocationUpdate.
		ProtocolCache.createCacheTable(1, "livegps");

	    // A service started with startForegroundService must call startForeground soon after it
	    // starts, so the foreground notification is posted during creation.
	    showNotifications();

    }

	/**
	 * Acts only on API 26 and above. There it enters the foreground with a yellow "waiting"
	 * notification when GPS is on and permitted, and a blue one otherwise. API 34 and above
	 * require the location service type to be passed. Called from onCreate and again on the first
	 * start command.
	 */
	private void showNotifications() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

			Notification notification = null;
			String NOTIFICATION_CHANNEL_ID = getString(R.string.notification_location_channel_id);
			Intent notificationIntent = Wear.getAppIntent(getApplicationContext());
			notificationIntent.setPackage(getPackageName());

			if (locHelper.isGPSAvailable() && locHelper.isLocationPermission()){
				notification = CustomTools.get_chanel_notification(this, NOTIFICATION_CHANNEL_ID, notificationIntent, R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString(), "", false, true, stopIntent);
			}else{
				notification = CustomTools.get_chanel_notification(this, NOTIFICATION_CHANNEL_ID, notificationIntent, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString(), "", false, true, stopIntent);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
				startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
			}else{
				startForeground(FOREGROUND_ID, notification);
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Every start posts service state 0 and returns START_STICKY. Full setup happens only on
		// startId 1, so later start commands only refresh monitoring, resend the mode broadcast
		// and check the provider receiver.
		super.onStartCommand(intent, flags, startId);
		
    	Logger.v(Tag, "Start service full time gps", true);

		Commons.initLocale(this);
    	
        App_Application.getInstance().getGpsServiceState().postValue(0);

		// A stop_service action only stops the service. All cleanup happens in onDestroy.
		if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals("stop_service")) {
			Logger.v(Tag, "Received Stop Foreground Intent", false);

			stopForeground(true);
			stopSelf();

		}
		else{

			// Created on every start that is not a stop request. onLocationUpdate reads it, so it
			// must exist before the location listener is attached below.
			serverMonitoring = new ServerMonitoring(getApplicationContext());

            sendChangeModeRecevier(true);

            // Registered on the first start that is not a stop request; the flag keeps repeated
            // starts from registering it again.
            if (!isProviderReceiver) {
                Commons.registerBroadcastReceiver(this, providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), RECEIVER_NOT_EXPORTED, Tag);
                isProviderReceiver = true;
            }

			// A Service_start_type of 0 makes the service stop itself. onDestroy separately checks
			// for the value 4 to decide on a restart.
			if (settings.getInt("Service_start_type", 0) != 0) {
				// startId 1 is the first start command since creation. Later commands skip this
				// block, so receivers, listeners and timers are not set up twice.
				if (startId == 1) {
					showNotifications();

					settings_editor.putLong("live_timestamp", System.currentTimeMillis());
					settings_editor.apply();

					// This filter must list the same actions the observer accepts. An action
					// missing here never arrives, and one missing there is dropped. The idle-mode
					// action is added only from API 23.
					IntentFilter filter = new IntentFilter("coordinate_request_intent");
					filter.addAction("get_states_intent");
					filter.addAction("show_notification_intent");
					filter.addAction(Intent.ACTION_SCREEN_ON);
					filter.addAction(Intent.ACTION_SCREEN_OFF);
					filter.addAction("live_timestamp_intent");
					filter.addAction("foreground_mode_intent");
					filter.addAction(LBS_UPDATE_INTENT);
					filter.addAction("request_notification");
					filter.addAction("com.app.realtimetracker.timer");
					filter.addAction("com.app.rtt.getadaptivemode");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
					}

					Commons.registerBroadcastReceiver(this, serviceReceiver, filter, RECEIVER_NOT_EXPORTED, Tag);
					isServiceReceiver = true;

					// Wi-Fi lock kept for the life of the service and released in onDestroy.
					wifiLock = CustomTools.keepWiFiConnection(this);

					locHelper.initTelephonyManager();
					locHelper.initLocationObject();
					// From this point on, location, event and parameter callbacks from these
					// singletons are routed to this service.
					LocationEventListener.getInstance().setListener(this);
					Events.getInstance().setListener(this);
					CustomParams.getInstance().setListener(this);

					send_interval = Commons.GetSendTime(getApplicationContext(), settings, "10");
					// Reset to true so that manageReadAlarm below schedules a timer instead of
					// only re-arming the flag.
					restart_timer = true;

					int sbor_type = 1;

					try {
						// A value that is not a number leaves the default, mode 1.
						sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
					} catch (NumberFormatException e) {
						Logger.e(Tag, "", e,true);
					}

					// Mode 10 uses LBS only. The first LBS read comes after one second and then
					// every 120 seconds through the LBS_UPDATE_INTENT handler. No tick timer runs.
					if (sbor_type == 10) {
						Logger.i(Tag, "init LBS mode",true);
						locHelper.init_lbs_mode();
						manageLbsAlarm(STATE_FIRST);

						Commons.UpdateActivity(this, 5);

						// A separate plain notification is shown only when pref_notification is
						// set and foreground mode is not.
						if (settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false)) {
							Intent notificationIntent = Wear.getAppIntent(getApplicationContext());
							notificationIntent.setPackage(getPackageName());

							CustomTools.ShowNotification(this, notificationIntent, mNM, R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.mode_alltime).toString(), getText(R.string.notification_lbs).toString(), 100005, false, true, stopIntent);
						}
					} else
						if (sbor_type == 0) {
							Logger.i(Tag, "init mode only GPS", true);

							Commons.wake_up_from_idle(this, 4, settings);
							locHelper.init_gps_mode();
							locHelper.init_acceleration();

							manageReadAlarm(STATE_REPEAT);
							if (!locHelper.isLocationPermission()) {
								Logger.i(Tag, "Not GPS prmissions. Tracker off.", true);
							} else {
								Logger.i(Tag, "GPS prmissions are correct.", true);

								if (!locHelper.isGPSAvailable()) {
									Logger.i(Tag, "GPS provider off", true);
									Logger.i(Tag, "GPS off.", true);

									Commons.initLocale(this);
									update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());
									Commons.UpdateActivity(this, 2);

									has_gps_fix = false;
									state_stopped = true;
								} else {
									Commons.UpdateActivity(this, 1);

									Commons.initLocale(this);
									update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
								}
							}
						} else if (sbor_type == 1) {
							Logger.i(Tag, "init mode GPS+LBS", true);

							locHelper.init_lbs_mode();
							manageReadAlarm(STATE_REPEAT);
							manageLbsAlarm(STATE_FIRST);


							if (!locHelper.isLocationPermission()) {
								Logger.i(Tag, "Not GPS permissions.", true);

								Commons.UpdateActivity(this, 5);

								Commons.initLocale(this);
								update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());

							} else {
								Commons.wake_up_from_idle(this, 4, settings);
								locHelper.init_gps_mode();
								locHelper.init_acceleration();

								if (!locHelper.isGPSAvailable()) {
									Logger.i(Tag, "GPS provider off. Init LBS", true);
									Commons.UpdateActivity(this, 5);

									Commons.initLocale(this);
									update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.notification_lbs).toString());

									has_gps_fix = false;
								} else {
									Logger.i(Tag, "GPS provider on.", true);
									Commons.UpdateActivity(this, 1);

									Commons.initLocale(this);
									update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_wait).toString());
								}
							}
						} else {
							// Any other mode value stops the service right away.
							Logger.i(Tag, "incorrect mode. Stop self.", true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								stopForeground(true);
								stopSelf();
							} else {
								stopSelf();
							}
						}

					    // When running on a wearable without the app in front, the tracker button
					    // state is stored as value 1 and sent to the phone. onDestroy sends 0.
					    if(Commons.isWearable(getApplicationContext()) && !App_Application.getInstance().isAppStart()){
					        WearViewModel.WearMesssage wearMesssage = new WearViewModel.WearMesssage("tracker_buttons", String.valueOf(1));
					        settings.edit().putString("button_tracker_state", wearMesssage.getMessage()).commit();
					        Logger.v(Tag, "Message for Rtt wear. Send button state command with flag = STOP_MODE", false);
					        Commons.sendPhoneMesasage(getApplicationContext(), wearMesssage, Tag);
					    }
				}
			} else {
				Logger.i(Tag, "Incorrect service start. Stop self.", true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

					stopForeground(true);
					stopSelf();
				} else {
					stopSelf();
				}
			}

		}
    	return START_STICKY;
    }

    /**
     * Broadcasts mode 0. The current adaptive mode is attached as JSON, together with the animate
     * flag, only when adaptive mode is enabled and a mode is set. onStartCommand passes true and
     * the observer passes false.
     */
    private void sendChangeModeRecevier(boolean animate) {
        Intent intmode = new Intent();
        intmode.setAction("com.app.rtt.changemode");
        intmode.putExtra("mode", 0);
        if (locHelper != null && locHelper.getAdaptiveHandler().isAdaptiveModeEnabled() && locHelper.getAdaptiveHandler().getCurrentMode() != null ) {
            intmode.putExtra("adaptive_mode", new Gson().toJson(locHelper.getAdaptiveHandler().getCurrentMode()));
            intmode.putExtra("animate", animate);
        }
        intmode.setPackage(getPackageName());
        this.sendBroadcast(intmode);
    }

    @Override
    public void onDestroy() {

		App_Application app_application = App_Application.getInstance();
		
		if (app_application!=null){
			// Sets the save time to -1. onLocationUpdate sets it to the current time after each
			// processed point.
			app_application.setSaveTime(-1);
		}

        Intent intmode = new Intent();
        intmode.setAction("com.app.rtt.changemode");
        intmode.putExtra("mode", 3);
        intmode.setPackage(getPackageName());
        this.sendBroadcast(intmode);
		
		try {
			if (locHelper != null)
				locHelper.stopGPS();
		} catch (IllegalArgumentException | NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}

		try {
			if (locHelper != null)
				locHelper.stopLBS();
		} catch (IllegalArgumentException | NullPointerException e) {
			Logger.e(Tag, "", e,false);
		}

		try {
			if (locHelper != null)
				locHelper.stopTelephony();
		} catch (IllegalArgumentException | NullPointerException e) {
			Logger.e(Tag, "", e,false);
		}

		try{
			if (isServiceReceiver) {
				unregisterReceiver(serviceReceiver);
				isServiceReceiver = false;
			}
		}catch (Exception e){
			Logger.e(Tag, "", e,false);
		}

		try{
			if (isProviderReceiver) {
				unregisterReceiver(providerReceiver);
				isProviderReceiver = false;
			}
		}catch (Exception e){
			Logger.e(Tag, "", e,false);
		}

        // Stops the tick timer; a tick running now finds restart_timer false and does not
        // reschedule.
        manageReadAlarm(STATE_STOP);
        // Chooses alarm or job by rereading alarm mode. The set_alarm_again handling below changes
        // that setting only after this stop has run.
        manageLbsAlarm(STATE_STOP);

        // Deletes the shared SendHelper only while it still belongs to this service, so an
        // instance owned by another component is left alone.
        if (SendHelper.getInstance()!=null){
            if (SendHelper.getInstanceUser().equals("Service_AllTimeGps")) {
                SendHelper.deleteInstance();
            }
        }

		try {
			CustomTools.releaseWiFiConnection(wifiLock);
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e,false);
		}

		try {
		    // Removes the plain notification shown when pref_notification is set.
		    if ((settings.getBoolean("pref_notification", false) && mNM != null)){
		        Logger.v(Tag, "Cancel notification", false);
		        mNM.cancel(100005);
		    }
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e, false);
		}


		try {
			// Foreground mode exists on API 26 and above, or below that when is_foreground is set,
			// so only then is the foreground left.
			if (settings.getBoolean("is_foreground", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			  stopForeground(true);
			}
		} catch (NullPointerException e) {
			Logger.e(Tag, "", e,false);
		}

		if (LinearAcceleration.isListening()){
			LinearAcceleration.stopListening();
		}

		try {
			if (mNM!=null){
			    Logger.v(Tag, "Cancel all notification", false);
			    // mNM is set to null after cancelling, so update_notification runnables still
			    // queued find null and skip posting on API 26 and above.
			    mNM.cancelAll();
			    mNM = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A pending set_alarm_again flag switches stable settings to alarm mode and is then
		// removed, so it takes effect once.
		if (settings.getBoolean("set_alarm_again", false)) {

			if (settings_editor == null) {
				settings_editor = settings.edit();
			}
			if (settings_editor != null) {
				App_Application.getInstance().getRttConfig().getStableSettings().setAlarmMode(true);
				settings_editor.remove("set_alarm_again");
				settings_editor.apply();
			}
		}
    	
        //Releasing wakelock
		if (wakelock != null) {
			wakelock.release();
		}

        // State 1 pairs with the state 0 posted in onStartCommand.
        App_Application.getInstance().getGpsServiceState().postValue(1);

		if(Commons.isWearable(getApplicationContext()) && !App_Application.getInstance().isAppStart()){
			WearViewModel.WearMesssage wearMesssage = new WearViewModel.WearMesssage("tracker_buttons", String.valueOf(0));
			settings.edit().putString("button_tracker_state", wearMesssage.getMessage()).commit();
			Logger.v(Tag, "Message for Rtt wear. Send button state command with flag = START_MODE", false);
			Commons.sendPhoneMesasage(getApplicationContext(), wearMesssage, Tag);
		}

		// Removes the observer and clears the shared value to null, so a later instance does not
		// receive an old intent when it starts observing. The observer ignores null.
		if (serviceData != null) {
			Logger.v(Tag, "ServiceData: observer removed", true);
			serviceData.removeObserver(observer);
			serviceData.postValue(null);
		}

		// Start type 4 triggers a restart: the tracker is stopped, and a delayed start is
		// scheduled with these arguments.
		if (settings.getInt("Service_start_type", 0) == 4) {
			Logger.v(Tag, "The service was forcibly destroyed. Restart.", true);
			Commons.StopTracker(getApplicationContext(), true, Tag, "0");

			Commons.startPostDelayd(getApplicationContext(), Tag, 3, "6");
		}

		LocationEventListener.getInstance().stopListener();

        Logger.v(Tag, "Destroy full time gps module", true);
    }


	@Override
    public void onTaskRemoved(Intent rootIntent) {

		Logger.i(Tag, "onTaskRemoved",false);
		Commons.StopTracker(this, true, Tag, "0");
		StartSettings startSettings = new StartSettings(this, Tag);
		Logger.v(Tag, "Set after fail event on task removed", true);
		startSettings.setEventParam("6");
		if (settings == null) {
			settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		Commons.startTracker(settings, startSettings);

    }

    @Override
	public void onTrimMemory(int level) {

        // Only logs the level and takes no action to free memory.
        Logger.i(Tag, "Memory usage level - " + level, true);

    }

    /**
     * Posts to the main looper, so callers on Timer or executor threads can use it, and does
     * nothing when icon and text match the last ones. Below API 26 it shows notification 100005
     * when pref_notification is set and foreground mode is off, or re-enters the foreground when
     * is_foreground is set, and otherwise does nothing. On API 26 and above it reposts under
     * FOREGROUND_ID, which replaces the foreground notification.
     */
    private void update_notification (int notification_icon, int notification_large_icon, String notification_text){

		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = () -> {

			Intent notificationIntent = Wear.getAppIntent(getApplicationContext());
			notificationIntent.setPackage(getPackageName());

			if ((notifyIcon != notification_icon) || !notifyText.equals(notification_text)) {

				Commons.initLocale(this);
				Logger.v(Tag, "Update notification. Time: " + System.currentTimeMillis(), false);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if (settings.getBoolean("pref_notification", false) && !settings.getBoolean("is_foreground", false)) {
						CustomTools.ShowNotification(this, notificationIntent, mNM, notification_icon, notification_large_icon, getText(R.string.mode_alltime).toString(), notification_text, 100005, false, true, stopIntent);
						notifyIcon = notification_icon;
						notifyText = notification_text;
					} else
						if (settings.getBoolean("is_foreground", false)) {
							stopForeground(true);
							Notification notification = CustomTools.get_notification(this, notificationIntent, notification_icon, notification_large_icon, getText(R.string.mode_alltime).toString(), notification_text, 100005, false, true, stopIntent);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
								startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION );
							}else{
								startForeground(FOREGROUND_ID, notification);
							}

							notifyIcon = notification_icon;
							notifyText = notification_text;
						}
				} else {
					if (mNM != null) {
						Notification notification = CustomTools.get_chanel_notification(this, getString(R.string.notification_location_channel_id), notificationIntent, notification_icon, notification_large_icon, getText(R.string.mode_alltime).toString(), notification_text, false, true, stopIntent);
						mNM.notify(FOREGROUND_ID, notification);
					}
				}
			}
		};
		mainHandler.post(myRunnable);
	}


	/**
	 * Synchronized because the main thread and the Timer thread both call it. Each call first
	 * refreshes send_interval. STATE_REPEAT replaces the Timer with a new one that fires once
	 * after a second, and that task calls back here, so ticks form a chain of one-shot timers.
	 * With send_interval 30, ticks 1 to 29 call getLocationWithoutSend and tick 30 goes through
	 * onSaveLocation and resets the count, giving one saved point about every 30 seconds plus
	 * processing time.
	 */
	private synchronized void manageReadAlarm (final int state) {
		
		Logger.i(Tag, "manageReadAlarm. State = " + state, true);
		
		//Check configchanges in adaptive mode 
		if (restart_timer) {
			
			if (settings == null) {
				settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			}
			
			// With adaptive mode enabled but no current mode, send_interval keeps its previous
			// value.
			if (locHelper.getAdaptiveHandler()!=null && locHelper.getAdaptiveHandler().isAdaptiveModeEnabled()){
				
			    if (locHelper.getAdaptiveHandler().getCurrentMode()!=null){
			        int adaptiveInterval = locHelper.getAdaptiveHandler().getCurrentMode().getTime();
			        if (send_interval != adaptiveInterval){
			            
			            send_interval = adaptiveInterval;
			            
			            Logger.v(Tag, "Set alarm send interval to " + send_interval + " sec." + " Adaptive mode is " + locHelper.getAdaptiveHandler().getCurrentMode().getName(getApplicationContext()), true);
			            		            
			            // The adaptive interval is also stored as the send_interval preference.
			            // commit writes it on the calling thread, which may be the Timer thread.
			            settings_editor.putString("send_interval", String.valueOf(send_interval));

			            settings_editor.commit();

			        }
			    }
				
			}else{
			    send_interval = Commons.GetSendTime(getApplicationContext(), settings, "10");
	        }
			
			
			if (state == STATE_REPEAT) {
				Logger.i(Tag, "manageReadAlarm. start timer",true);
				// Cancelling a Timer from inside its own task is allowed. The running task
				// completes and the old timer thread then ends, leaving one chain.
				if (sendTimer != null) {
					sendTimer.cancel();
				}
				sendTimer = new Timer();
				// A zero or negative interval would save a point on every tick, so it is forced to
				// 10 ticks.
				if (send_interval <= 0) {
					send_interval = 10;
				}

				sendTimer.schedule(new TimerTask() {

					@Override
					public void run() {
					    sendCount = sendCount + 1;
					    
					    // Ticks before the count is reached call getLocationWithoutSend. The tick
					    // that reaches it calls onSaveLocation, which calls getLocation.
					    if (sendCount < send_interval) {
							Logger.i(Tag, "Just restart timer",true);
					        locHelper.getLocationWithoutSend();

							manageReadAlarm(STATE_REPEAT);
							
						} else {
							Logger.i(Tag, "Save track point by timer",true);

                            onSaveLocation(true);
							
							sendCount = 0;
							
							manageReadAlarm(STATE_REPEAT);
							
						}
					}
				}, TimeUnit.SECONDS.toMillis(1));

			} else
				if (state == STATE_STOP) {
					if (sendTimer != null) {
						sendTimer.cancel();
						sendTimer = null;
					}
					// Clearing restart_timer means a tick already running at stop time enters the
					// else branch on its callback, so no new Timer is created.
					sendCount = 0;
					restart_timer = false;
				}
		} else {
			// A call made while the flag is false schedules nothing and only re-arms the flag.
			// onStartCommand sets the flag to true itself before scheduling.
			restart_timer = true;
		}
	}

	/**
	 * When alarm mode is set in stable settings, this uses an alarm.
	 * Otherwise it uses a JobSendBroadcast job that rebroadcasts LBS_UPDATE_INTENT. The stop
	 * branch must use the same mechanism that started it, and it reads the setting again to
	 * decide.
	 */
	private void manageLbsAlarm (int state) {

		// The same action and package are used in every branch, so the stop call names the same
		// intent the start used.
		Intent intent_lbs = new Intent();
		intent_lbs.setAction(LBS_UPDATE_INTENT);
		intent_lbs.setPackage(this.getPackageName());

		// STATE_FIRST fires after 1 second and STATE_REPEAT after 120. The LBS_UPDATE_INTENT
		// handler asks for the next run with STATE_REPEAT.
		if (state == STATE_FIRST) {
			if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
				CustomTools.start_alarm(this, intent_lbs, Tag, Calendar.SECOND, 1);
			}else{
				PersistableBundle persistableBundle = new PersistableBundle();
				persistableBundle.putString("intent", LBS_UPDATE_INTENT);
				CustomTools.start_job(this, JobSendBroadcast.class, persistableBundle, TimeUnit.SECONDS.toMillis(1), LBS_UPDATE_INTENT);
			}
		} else
        if (state == STATE_REPEAT) {
            if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                CustomTools.start_alarm(this, intent_lbs, Tag, Calendar.SECOND, 120);
            }else{
                PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putString("intent", LBS_UPDATE_INTENT);
                CustomTools.start_job(this, JobSendBroadcast.class, persistableBundle, TimeUnit.SECONDS.toMillis(120), LBS_UPDATE_INTENT);
            }
        } else if (state == STATE_STOP) {
            if (App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()) {
                CustomTools.stop_alarm(this, intent_lbs, Tag);
            }else{
                CustomTools.stop_job(this, JobSendBroadcast.class, LBS_UPDATE_INTENT);
            }
        }
	}

	/**
	 * Reads the secure LOCATION_MODE setting. A missing setting counts as disabled, and any mode
	 * other than off counts as enabled. Here it is used only to log provider changes.
	 */
	public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;

    }

	private void startTimerService() {
	}

	@Override
	public void onLocationUpdate(LocationData locationData) {
		Logger.i(Tag, "onLocationUpdate", true);

			// Losing the permission re-arms firstPermissionFix. The first update after it returns,
			// while there is still no fix, restarts GPS mode once and clears the flag.
			if (!CustomTools.check_permission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)){
				Logger.v(Tag, "Location permission deactivated. Gps fixed = " + has_gps_fix, false);
				firstPermissionFix = true;
			}else{
				if (!has_gps_fix && firstPermissionFix){
					Logger.v(Tag, "Gps fixed = " + has_gps_fix, false);

					locHelper.init_gps_mode();
					firstPermissionFix  = false;
				}
			}
		
		Intent intent_notify = new Intent("show_notification_intent");
		intent_notify.setPackage(this.getPackageName());

		// While buttons are blocked, stopIntent is dropped so notifications carry no stop action,
		// and the refresh is sent only on the change to blocked. While unblocked, every update
		// makes a fresh stopIntent and sends a refresh.
		if (settings.getBoolean("is_buttons_blocked", false) && (stopIntent !=null)){
			stopIntent = null;
			sendBroadcast(intent_notify);
		}else
			if (!settings.getBoolean("is_buttons_blocked", false)) {
				stopIntent = new Intent(this, StopService.class);
				stopIntent.setPackage(this.getPackageName());
				sendBroadcast(intent_notify);
			}

		locHelper.resetReadRequest();
		
		ArrayList<Wialon.Param> params = new ArrayList<>();
		String eventparams = "Timer";
		
		// SOS adds an SOS parameter for the secondary Wialon packet and changes the Mt60 event
		// text from Timer to Sos.
		if (isSOS) {
			params.add(new Wialon.Param("SOS", "1", "1"));
			eventparams = "Sos";
		}

		// This refers to the same object, so the P type set below is also seen here. The
		// file-write check then treats the point as type P.
		LocationData app_laction_data = locationData;

		boolean write_coord = true;
		int sbor_type = 1;

		try {
			sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
			Logger.i(Tag, "sbor_type from settings"+sbor_type,false);

		} catch (NumberFormatException e) {
			Logger.e(Tag, "NumberFormatException", e, true);
		}

		Logger.i(Tag, "sbor_type before check"+sbor_type,false);

		// In mode 0, a point of type V is changed to type P and is not saved as the last
		// coordinates.
		if (sbor_type == 0) {
			if (locationData.getLocationType().equalsIgnoreCase("V")) {
				Logger.v(Tag, "Get LBS coords for SBOR_GPS mode. Set ping flag and ont saved to pref.", true);
				locationData.setLocationType("P");
				write_coord = false;
			}
		}
		
		// Runs before any server queuing. sendOnOtherChannels resets result_chanel at once, so
		// only this update triggers it.
		if (result_chanel==1){
			sendOnOtherChannels(locationData);
		}


		// Offline mode skips all server queuing and sending and clears the events and params
		// tables. Only the history save still runs.
		boolean isGetOfflineMode = Commons.is_offline_mode(this, settings);

		if (!isGetOfflineMode){
			// Совершаем попытку отправки события на сервер

			DataProtocol dataProtocol = new DataProtocol(this, "", 0);
			// Each string from CreateProtocolString becomes one row in cache table 1 (livegps).
			dataProtocol.setLocationData(locationData);

			ArrayList<String> protoarray = dataProtocol.CreateProtocolString();

			for (int i = 0; i < protoarray.size(); i++) {
				ProtocolCache.insertCaheItem(1, "livegps", protoarray.get(i));
			}

			// Listeners are told the queue grew only when at least one is registered.
			if (SendEventListener.getInstance().getListenersCount() > 0) {
				Logger.i(Tag, "updateQueueSize", false);
				SendEventListener.getInstance().updateQueueSize();
			}

			// The secondary protocol code picks the builder: 0 Wialon, 1 Mt60, 2 Tk102, 3 Gl200,
			// each written to cache table 2 under its own name. Any other code queues nothing. A
			// port that is not numeric makes parseInt throw out of this method.
			if (serverMonitoring.isSecondaryServerEnable()) {
				if (serverMonitoring.getSecondaryProtocol() == 0) {
					Wialon wialon = new Wialon(getApplicationContext(), serverMonitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(serverMonitoring.getSecondaryPort()));

					String wialon_string = wialon.createDataPacket(locationData, "", "", "", "", params);

					ProtocolCache.insertCaheItem(2, "wialon", wialon_string);
				}

				if (serverMonitoring.getSecondaryProtocol() == 1) {
					Mt60 mt60 = new Mt60(getApplicationContext(), serverMonitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(serverMonitoring.getSecondaryPort()));
					String mt60string = mt60.createDataPacket(serverMonitoring.getSecondaryImei(), serverMonitoring.getSecondaryImei(), "S", locationData, eventparams);
					ProtocolCache.insertCaheItem(2, "mt_60", mt60string);
				}

				if (serverMonitoring.getSecondaryProtocol() == 3) {
					Gl200 gl200 = new Gl200(getApplicationContext(), serverMonitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(serverMonitoring.getSecondaryPort()));
					String gl200String = gl200.createDataPacket(serverMonitoring.getSecondaryImei(), locationData);
					ProtocolCache.insertCaheItem(2, "gl_200", gl200String);
				}

				if (serverMonitoring.getSecondaryProtocol() == 2) {
					Tk102 tk102 = new Tk102(getApplicationContext(), serverMonitoring.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(serverMonitoring.getSecondaryPort()));
					String tk102String = tk102.createDataPacket(serverMonitoring.getSecondaryImei(), locationData, "");
					ProtocolCache.insertCaheItem(2, "tk_102", tk102String);
				}
			}

			if (locHelper != null) {
				if (locationData != null) {
					locHelper.saveLocationHistory(locationData.getLocation(), true);
				}
			}

			boolean split_sending = settings.getBoolean("custom_send_all", false);
			boolean get_debug_only = settings.getBoolean("custom_send_dev", false);

			// Split or debug-only sending disables sending from here and removes this service's
			// SendHelper. Points still stay queued in the cache.
			if (split_sending || get_debug_only) {
				if (SendHelper.getInstance() != null) {
					if (SendHelper.getInstanceUser().equals("Service_AllTimeGps")) {
						SendHelper.deleteInstance();
					}
				}
			} else {
				//Запускаем отправку
				SendHelper send_helper = SendHelper.getInstance();
				// Recreates SendHelper when none exists and starts sending unless it is already
				// running. An instance owned by another user name is used as it is.
				if (send_helper == null) {
					SendHelper.setInstance(this, "Service_AllTimeGps");
					send_helper = SendHelper.getInstance();
				}

				try {
					if (!send_helper.is_send_started()) {
						send_helper.SendData();
					} else {
						Logger.i(Tag, "Send thread is already started", true);
					}
				} catch (NullPointerException e) {
					Logger.e(Tag, "Send start error: SendHelper object is null " + "\r\n" + e.toString(), true);
				}
			}
		}else{
			Logger.i(Tag, "offline mode on", true);
			Events.clearEventsTable();
			CustomParams.clearParamsTable();

			if (locHelper != null) {
				if (locationData != null) {
					locHelper.saveLocationHistory(locationData.getLocation(), true);
				}
			}
		}

		// Last coordinates are stored only for a reading that has a location and was not changed
		// to type P in mode 0.
		if ((app_laction_data != null)&&(app_laction_data.getLocation() != null) && (write_coord)) {
			settings_editor.putString("last_lat",String.valueOf(locationData.getLocation().getLatitude()));
			settings_editor.putString("last_lon",String.valueOf(locationData.getLocation().getLongitude()));

			Logger.v(Tag, "Save last coords to pref: " + locationData.getLocation().getLatitude() + "," + locationData.getLocation().getLongitude() + " provider is " + locationData.getLocationType(),true);

			settings_editor.apply();
		}

		if (settings.getBoolean("pref_file_activate_write", false)) {
			if (Commons.checkWritePermission(getApplicationContext())) {

				// Points of type V or P are written to the file only when pref_file_write_lbs is
				// set. A satellite count of -1 is written as 0.
				if (app_laction_data != null && (app_laction_data.getLocationType() != null) && (app_laction_data.getLocationType().equalsIgnoreCase("V") || app_laction_data.getLocationType().equalsIgnoreCase("P")) && (settings.getBoolean("pref_file_write_lbs", false) == false)) {
					Logger.i(Tag, "Write LBS data off",true);
				} else {
					Logger.i(Tag, "write to file", true);
					if (app_laction_data != null) {
						Logger.d(Tag, "Start write file task", false);

						int satellites = 0;
						if (locationData.getSatellites() != -1){
							satellites = locationData.getSatellites();
						}
						TrackTools.write_in_file(TrackTools.make_coord_string(satellites, app_laction_data.getLocation()));

						Logger.d(Tag, "Stop write file task", false);
					}
				}
			}
		}

		App_Application app_application = App_Application.getInstance();
		
		// Records when the last point was processed. onDestroy sets this back to -1.
		if (app_application!=null){
			app_application.setSaveTime(System.currentTimeMillis());
		}
	}

	@Override
	public void onFixLost() {

		Logger.i(Tag, "onFixLost event",true);
		Events.makeEvent(this, 4, 116, "0");

		if (has_gps_fix) {
			has_gps_fix = false;
			Logger.e(Tag, "Fix Lost (expired)", true);

			Commons.UpdateActivity(this, 1);

			Commons.initLocale(this);
			if (!locHelper.isGPSAvailable() || !locHelper.isLocationPermission()) {
				update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString());
			}else{
				update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
			}

			int sbor_type = 1;

			try {
				sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
			} catch (NumberFormatException e) {
				Logger.v(Tag, "Error of get sbor type value. Set default = SBOR_GPS_LBS", true);
			}
			if (sbor_type == 1) {
				settings_editor.putLong("fix_lost_timestamp", System.currentTimeMillis());
				settings_editor.commit();

				manageLbsAlarm(STATE_REPEAT);
			}
		}
	}

	@Override
	public void onFixAcuired() {
		Logger.i(Tag, "onFixAcuired event",true);

		Events.makeEvent(this, 4, 117, "0");

		if (!has_gps_fix) {
			Logger.e(Tag, "Fix Acquired", true);

			has_gps_fix = true;

			Commons.UpdateActivity(this, 0);

			Commons.initLocale(this);
			update_notification(R.drawable.gps_indicator_green, R.drawable.gps_indicator_large_green, getText(R.string.notification_gps_read).toString());

			int sbor_type = 1;

			try {
				sbor_type = Integer.parseInt(settings.getString("custom_sbor_type", String.valueOf(1)));
			} catch (NumberFormatException e) {
				Logger.v(Tag, "Error of get sbor type value. Set default = 1", true);
			}
			if (sbor_type == 1) {
				manageLbsAlarm(STATE_STOP);
				locHelper.stopLBS();
			}
		}
	}

	@Override
	public void onGPSOutOfService() {
		//Pause event code 114
		Logger.e(Tag, "Event Stopped",true);
		Events.makeEvent(this, 4, 114, "0");

		Commons.initLocale(this);
		update_notification(R.drawable.gps_indicator_red, R.drawable.gps_indicator_large_red, getText(R.string.notification_gps_off).toString());

		has_gps_fix = false;
		state_stopped = true;


		Commons.UpdateActivity(this, 2);
	}

	@Override
	public void onGPSInService() {
		//Start event code 115
		Events.makeEvent(this, 4, 115, "0");

		Commons.initLocale(this);
		if (!locHelper.isGPSAvailable() || !locHelper.isLocationPermission()) {
			update_notification(R.drawable.gps_indicator_blue, R.drawable.gps_indicator_large_blue, getText(R.string.gps_off_send_ping_message).toString());
		}else{
			update_notification(R.drawable.gps_indicator_yellow, R.drawable.gps_indicator_large_yellow, getText(R.string.notification_gps_lost).toString());
		}

		Commons.UpdateActivity(this, 1);

		has_gps_fix = false;
		state_stopped = false;


	}

	@Override
	public void onSaveLocation(boolean get_location) {

		Logger.i(Tag, "onSaveLocation", true);

		locHelper.getLocation();

	}

	@Override
	public void onRestartTimer() {

		sendCount = 0;

		Logger.i(Tag, "Timer is restarted.",true);
    }


	/**
	 * Resets result_chanel at once. The send runs on the shared executor and its result is handled
	 * on the main thread, where isSOS and result_phone are cleared. When the executor is null,
	 * nothing is sent and SOS stays set.
	 */
	private void sendOnOtherChannels(LocationData locationData){
		Logger.i(Tag, "Send SMS notification",true);

		result_chanel = 0;

		ExecutorService executorService = App_Application.getExecutorService();
		if (executorService != null) {

			executorService.execute(()-> {

				int[] result_indexes = ChannelViewModel.sendChannelMessage(getApplicationContext(), "RTT_FullTimeGps", locationData, result_phone, isSOS);

				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = () -> {

					isSOS = false;
					result_phone = "";

					boolean queue = false;
					boolean server_error = false;

					int count_errors = 0;
					int count_good = 0;

					StringBuilder status_string = new StringBuilder();

					// Index i maps to five channel names. A code of -1 is not counted. Codes 0 and
					// 1000 count as good without an error, and 1000 also sets queue. Any other
					// code counts as good and as an error, with its text appended.
					if (result_indexes != null){
						for(int i = 0; i < result_indexes.length; i++){

							String channel_name = "";

							switch (i) {
								case 0: {
									channel_name = getString(R.string.telegram_channel);
									break;
								}

								case 1: {
									channel_name = getString(R.string.viber_channel);
									break;
								}
								case 2: {
									channel_name = getString(R.string.vkontakte);
									break;
								}
								case 3: {
									channel_name = getString(R.string.email_channel);
									break;
								}
								case 4: {
									channel_name = getString(R.string.sms_channel);
									break;
								}
							}

							if (result_indexes[i] != -1){
								count_good = count_good+1;
							}

							if (result_indexes[i] != -1 && result_indexes[i] != 1000 && result_indexes[i] != 0){
								count_errors = count_errors + 1;
								status_string.append(channel_name).append(": ").append(Commons.getTparamError(getApplicationContext(), result_indexes[i])).append("\n");
							}else
								if (result_indexes[i] == 1000){
									queue = true;
								}
						}

						// server_error is true when anything was queued or when every counted
						// channel failed. Codes {0,-1,-1,-1,7} give good 2 and errors 1, so
						// server_error is false and a report follows. {1000,-1,-1,-1,-1} gives
						// good 1, errors 0 and queue set, so server_error is true and no report is
						// made.
						if (queue || (count_good == count_errors)){
							server_error = true;
						}

						if ((count_errors != 0) || !server_error){

							// When the app is in front, the error goes to it as a broadcast.
							// Otherwise a notification with a delete action is shown, which sends
							// com.app.rtt.clear_queue to ChannelBroadcastReceiver.
							if (App_Application.getInstance().isAppStart()){
								Intent intent = new Intent("send_sos_message_error");
								intent.putExtra("message", status_string.toString());
								intent.putExtra("sendresult", server_error);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);

							}else{
								String text;
								if (!server_error){
									text = getString(R.string.sos_send_queue_error);
								}else{
									text = getString(R.string.sos_send_error) + status_string;
								}

								Intent intent = new Intent(getApplicationContext(), ChannelBroadcastReceiver.class);
								intent.setAction("com.app.rtt.clear_queue");
								intent.setPackage(this.getPackageName());

								PendingIntent pending_intent;

								// From API 31 a PendingIntent must declare mutability, so the
								// immutable flag is added there.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
									pending_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
								}else{
									pending_intent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
								}

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

									NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_stop, getString(R.string.menu_delete), pending_intent).build();

									String CHANNEL_ID = getString(R.string.notification_location_channel_id);

									Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
											.setContentText(getString(R.string.sos_notify_title))
											.setSmallIcon(R.drawable.gps_indicator_red)
											.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_sos_button))
											.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
											.addAction(action)
											.build();

									if (mNM != null) {
										// The separate id 99999 keeps this report from replacing
										// the status notifications 100005 and FOREGROUND_ID.
										mNM.notify(99999, notification);
									}

								}else {
									Notification mNotify = CustomTools.get_notification(this, intent, R.drawable.gps_indicator_red, R.drawable.ic_sos_button, getString(R.string.sos_notify_title), text, 100005, true, false, null);
									if (mNM != null) {
										mNM.notify(99999, mNotify);
									}
									Logger.v(Tag, "Show notification to SOS mode for android < O", false);
								}
							}
						}
					}

				};

				mainHandler.post(myRunnable);
			});
		}
	}

	@Override
	@SuppressLint("ApplySharedPref")
	public void eventNotification(int event_id) {
        if (event_id == 106){
			result_chanel = 1;
			isSOS = true;
		}
        if (event_id == 101){
            settings_editor.putBoolean("stopevent", true).apply();
        }

		locHelper.getLocation();
	}

	@Override
	public void paramNotification() {
		locHelper.getLocation();
	}

	@Override
	public void onNotication(int mode) {

	}
}

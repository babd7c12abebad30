/*
 * Handles connectivity and Wi-Fi state broadcasts. When Wi-Fi switching is enabled, it compares
 * the current SSID with the network stored in "wifi"/"wifi_id". On connecting to a different
 * network, or losing the stored one, it broadcasts the command of each matching NetworkEvent
 * parsed from the JSON in "wifi_actions". For tracker types 2 and 4 it also tracks internet
 * availability in "is_internet". GetPing tests reachability on the app executor and posts the
 * result to the main thread, where on/off transitions raise events 113/112 and a local
 * "odm_update_gprs" broadcast. The static settings and type are refreshed on every onReceive, and
 * GetPing reads them from the latest broadcast.
 */
package com.app.realtimetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.app.rtt.events.Events;
import com.app.rtt.gcm.GCMIntentService;
import com.app.rtt.settings.Activity_WiFi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Receiver_NetworkChange extends BroadcastReceiver {

    private final static String Tag = "RTT_NetworkChange";
    /**
     * Shared with GetPing, which has no receiver instance. Both fields are assigned in onReceive
     * before any GetPing is created.
     */
    private static SharedPreferences settings;
    private static int type = 0;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Opens the Wi-Fi settings screen and then continues through the normal handling below.
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
        if(intent.getAction().equals("activity_wifi_start")){
            Intent i = new Intent(context, Activity_WiFi.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        type = settings.getInt("Service_start_type", 0);

        Logger.v(Tag, "Action: " + intent.getAction(), false);
        // Only connectivity and Wi-Fi state actions are handled, and only when no boot restart has
        // just set "wifi_boot".
        if (!settings.getBoolean("wifi_boot", false) &&
                (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                        || (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)))) {

            //Do stuff on connectivity change
            boolean enabled = settings.getBoolean("wifi_switch_enabled", false);
            if (enabled) {
                settings.edit().putLong("wifitime", System.currentTimeMillis()).commit();

                WifiManager wifi_manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                int status = NetworkUtil.getNetworkStatus(context);

                // Transitional states such as enabling, disabling or unknown are ignored until a
                // final enabled/disabled broadcast arrives.
                if (((wifi_manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || (wifi_manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED))) {
                    // The connect branch needs Wi-Fi enabled and the active network to be Wi-Fi.
                    // Every other combination, such as Wi-Fi on but mobile data active, goes to
                    // the disconnect branch.
                    if ((wifi_manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) && (status == NetworkUtil.NETWORK_STATUS_WIFI)) {
                        String last_name = getSsid(settings.getString("wifi", ""));
                        int last_state = settings.getInt("wifi_id", -1);

                        String state_str = "";
                        if (wifi_manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                            state_str = " (turn on)";

                        if (wifi_manager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
                            state_str = " (turn off)";

                        WifiInfo wifiInfo = wifi_manager.getConnectionInfo();
                        Logger.i(Tag, "Network status changed on Wi-Fi.", true);
                        if (wifiInfo != null) {
                            Logger.i(Tag, "Wi-Fi SSID: " + getSsid(wifiInfo.getSSID()) + " status = " + wifi_manager.getWifiState() + state_str, true);

                            //выполняем действия, если сохранённой сети нет или подключена другая сеть
                            if ((last_name.length() == 0 && last_state == -1) || (last_name.length() != 0 && !last_name.equals(getSsid(wifi_manager.getConnectionInfo().getSSID())))) {
                                // Reached when nothing is stored (empty name and id -1) or the
                                // stored SSID differs. Reconnecting to the same SSID does nothing
                                // because its actions already ran. Android reports "<unknown
                                // ssid>" when the name is not available to the app.
                                if (!wifi_manager.getConnectionInfo().getSSID().equals("<unknown ssid>")) {
                                    String wifi_actions = settings.getString("wifi_actions", "");
                                    Logger.i(Tag, "Connect to Wi-Fi: " + getSsid(wifiInfo.getSSID()) + " id = " + wifiInfo.getNetworkId(), true);
                                    settings.edit().putString("wifi", getSsid(wifiInfo.getSSID())).commit();
                                    int wifi_id = wifiInfo.getNetworkId();
                                    // A stored id of -1 means "no stored network" for the
                                    // disconnect branch, so a connection always stores at least 0.
                                    // For example, networkId -1 is saved as 0, and a later
                                    // disconnect still fires.
                                    if (wifi_id == -1)
                                        wifi_id = 0;  //если информация не установлена обнуляем для получения статуса
                                    settings.edit().putInt("wifi_id", wifi_id).commit();

                                    if (wifi_actions.length() != 0) {
                                        ArrayList<Activity_WiFi.NetworkEvent> result = new Gson().fromJson(wifi_actions, new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>() {}.getType());

                                        //ищем нужное событие
                                        boolean locked = false;
                                        if(result !=  null && result.size() != 0) {
                                            for (Activity_WiFi.NetworkEvent item : result) {
                                                // Every event whose name matches and whose state is
                                                // 0 (connect) fires. With several matches, several
                                                // broadcasts go out and "lock_ext_modes_item" keeps
                                                // the JSON of the last one.
                                                if (item.getName().equals(getSsid(wifiInfo.getSSID())) && item.getState() == 0) {
                                                    Intent it = new Intent("com.app.rtt.wifichangestate");
                                                    settings.edit().putString("lock_ext_modes_item", new Gson().toJson(item)).commit();

                                                    //отправляем команду события
                                                    it.putExtra("command", item.getAction());
                                                    it.setPackage(context.getPackageName());
                                                    context.sendBroadcast(it);

                                                    locked = true;
                                                }
                                            }
                                        }

                                        // If no event matched this network, any locked item from a
                                        // previous network is cleared.
                                        if(!locked) {
                                            settings.edit().remove("lock_ext_modes_item").commit();
                                        }
                                    }
                                } else {
                                    Logger.i(Tag, "Connect to unknown Wi-Fi network. SSID is unknown. Command can't executed.", true);
                                }
                            } else {
                                Logger.i(Tag, "Action on wifi connected already executed. Execution skipped.", true);
                            }
                        } else {
                            Logger.i(Tag, "Connect to unknown Wi-Fi network. ConnectionInfo is null. Command can't executed.", true);
                        }
                    } else {

                        if (status != NetworkUtil.NETWORK_STATUS_NOT_CONNECTED)
                            Logger.i(Tag, "Network status changed on GPRS status = " + status, true);
                        else
                            Logger.i(Tag, "Network status changed on OFF status = " + status, true);

                        String last_name = getSsid(settings.getString("wifi", ""));
                        int last_state = settings.getInt("wifi_id", -1);

                        // Acts only if the connect branch stored a network. After a clear below,
                        // repeated disconnect broadcasts fall to the skip log.
                        if (last_name.length() != 0 && last_state != -1) {
                            Logger.i(Tag, "Previous Wifi network name: " + last_name + ", Wifi ID: " + last_state + ". State: disconnected", true);
                            String wifi_actions = settings.getString("wifi_actions", "");
                            if (wifi_actions.length() != 0) {
                                ArrayList<Activity_WiFi.NetworkEvent> result = new Gson().fromJson(wifi_actions, new TypeToken<ArrayList<Activity_WiFi.NetworkEvent>>() {}.getType());


                                //ищем нужное событие
                                boolean locked = false;
                                if(result != null && result.size() != 0) {
                                    for (Activity_WiFi.NetworkEvent item : result) {
                                        // Disconnect actions are events with state 1 for the
                                        // previously stored SSID.
                                        if (item.getName().equals(last_name) && item.getState() == 1) {
                                            Intent it = new Intent("com.app.rtt.wifichangestate");
                                            it.putExtra("command", item.getAction());
                                            it.setPackage(context.getPackageName());
                                            settings.edit().putString("lock_ext_modes_item", new Gson().toJson(item)).commit();
                                            context.sendBroadcast(it);

                                            locked = true;
                                        }
                                    }
                                }
                                if(!locked){
                                    settings.edit().remove("lock_ext_modes_item").commit();
                                }
                            }

                            // Clearing name and id lets the next connection to any network fire
                            // its connect actions.
                            settings.edit().putString("wifi", "").commit();
                            settings.edit().putInt("wifi_id", -1).commit();
                        } else {
                            Logger.i(Tag, "Action on wifi disconnected already executed. Execution skipped.", true);
                        }
                    }
                }
            }
        } else {
            // Handler() binds to the current thread's looper, which is the main thread for
            // onReceive. The flag is cleared a second later, so the boot-time suppression ends
            // after the first broadcast that lands here.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    settings.edit().putBoolean("wifi_boot", false).commit();
                }
            }, 1000);
        }

        // Internet monitoring runs only for tracker types 4 and 2.
        if (type == 4 || type == 2) {
            if (CustomTools.haveNetworkConnection(context, Tag)) {
                Logger.i(Tag, "Has connection to the network", true);

                // The reachability check does network I/O, so it runs on the executor rather than
                // the receiver's main thread.
                App_Application.getExecutorService().execute(new GetPing(context));

            } else {
                //нет подключения к сети Интернет.
                Logger.i(Tag, "Has not connection to the network", true);
                // Only an on-to-off change raises event 112 and a status of 0. A repeated "off" is
                // only logged.
                if (settings.getBoolean("is_internet", false)) {
                    Logger.i(Tag, "internet was on, off", true);
                    Events.makeEvent(context, type, 112, "0");
                    settings.edit().putBoolean("is_internet", false).commit();

                    sendInternetStatus(context, 0);
                } else {
                    Logger.i(Tag, "internet is already off", true);
                }
            }
        }
    }

    /**
     * Runs HttpTools.isURLReachable off the main thread and posts the result to the main looper.
     * The preference updates and broadcasts then happen on the main thread, in the same way as in
     * onReceive.
     */
    public static class GetPing implements Runnable {
        private final Context context;

        public GetPing(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            final boolean status = HttpTools.isURLReachable(context);
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                if (status) {
                    Logger.i(Tag, "Has internet connection", true);
                    // Actions run only on the off-to-on transition recorded in "is_internet".
                    if (!settings.getBoolean("is_internet", false)) {
                        Logger.i(Tag, "internet was off, on", true);

                        // A failed send recorded earlier is retried now that the connection is
                        // back.
                        if (settings.getBoolean("send_failed", false)) {
                            //попытка повторной отправки
                            Commons.send_data_in_background(context, Tag);
                        }

                        if (!Commons.isCompanion(context)) {
                            // After an earlier server-control failure, the flag is cleared and
                            // GCMIntentService is started with a "cmd" message. Alarm mode starts
                            // the service directly, and otherwise it goes through StartJobService.
                            if (settings.getBoolean("pref_server_control_failed", false)) {
                                //было соединение, запускаем проверку состояния
                                settings.edit().putBoolean("pref_server_control_failed", false).commit();

                                Intent it = new Intent(context, GCMIntentService.class);
                                it.putExtra("message", "cmd");
                                it.putExtra("show_result", false);
                                it.setPackage(context.getPackageName());

                                if(App_Application.getInstance().getRttConfig().getStableSettings().isAlarmMode()){
                                    CustomTools.start_service(context, it, 1);
                                }else{
                                    CustomTools.start_service(context, "GCMIntentService", null, StartJobService.class, 1);
                                }
                            }
                        } else {
                            // On the companion build, remote server state is checked through
                            // Commons instead of GCMIntentService.
                            Commons.checkRemoteServerOnWear(context, Tag, false);
                        }

                        // Event 113 marks the restored connection. Then "is_internet" and the UI
                        // status are set to 1.
                        Events.makeEvent(context, type, 113, "0");

                        settings.edit().putBoolean("is_internet", true).commit();
                        sendInternetStatus(context, 1);
                    } else {
                        Logger.i(Tag, "internet is already on", true);
                    }
                } else {
                    Logger.i(Tag, "Has not internet connection", true);
                    if (settings.getBoolean("is_internet", false)) {
                        Logger.i(Tag, "internet was on, off", true);
                        Events.makeEvent(context, type, 112, "0");
                        settings.edit().putBoolean("is_internet", false).commit();
                        sendInternetStatus(context, 0);
                    } else {
                        Logger.i(Tag, "internet is already off", true);
                    }
                }
            });
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get the
     * value (1 online, 0 offline).
     */
    private static void sendInternetStatus(Context context, int status) {
        Intent intent = new Intent("odm_update_gprs");
        intent.putExtra("odm_gprs_value", status);
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * WifiInfo.getSSID returns the name in double quotes when it is UTF-8 decodable. This strips
     * one leading and one trailing quote, so "\"Home\"" becomes Home. Null or empty input yields
     * "".
     */
    private String getSsid(String name){
        if(name == null || name.length() == 0) return "";
        return StringUtils.removeStart(StringUtils.removeEnd(name, "\""), "\"");
    }

    /**
     * Both constant sets have the same numbers (0 none, 1 Wi-Fi, 2 mobile), so getNetworkStatus
     * maps them one to one.
     */
    public static class NetworkUtil {

        public final static int TYPE_NOT_CONNECTED = 0;
        public final static int TYPE_WIFI = 1;
        public final static int TYPE_MOBILE = 2;

        public final static int NETWORK_STATUS_NOT_CONNECTED = 0;
        public final static int NETWORK_STATUS_WIFI = 1;
        public final static int NETWORK_STATUS_MOBILE = 2;

        public static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an active network, or with any type other than Wi-Fi or mobile, such as
            // ethernet, the result is TYPE_NOT_CONNECTED.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
            return TYPE_NOT_CONNECTED;
        }

        public static int getNetworkStatus(Context context) {
            int conn = NetworkUtil.getConnectivityStatus(context);
            // Starts at 0, so any unmatched connectivity value is reported as not connected.
            int status = 0;
            if (conn == TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else if (conn == TYPE_MOBILE) {
                status = NETWORK_STATUS_MOBILE;
            } else if (conn == TYPE_NOT_CONNECTED) {
                status = NETWORK_STATUS_NOT_CONNECTED;
            }
            return status;
        }
    }

}

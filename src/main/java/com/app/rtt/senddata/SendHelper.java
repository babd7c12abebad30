/*
 * Uploads cached records to the primary server and then to an optional secondary server. SendData
 * checks the network and settings, then starts a SendDataTask thread. Its run() sends "livegps"
 * cache batches in the rtt006 format over DataProtocol and deletes each batch the server accepts;
 * then, whatever the primary outcome, it forwards the secondary cache through the Wialon, Mt60,
 * Gl200 or Tk102 client. is_send_started blocks a second pass while one runs, send_result holds
 * the pass outcome saved as "send_failed", and SendEventListener hears of queue changes and each
 * pass's end.
 */
package com.app.rtt.senddata;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.rtt.location.DataProtocol;
import com.app.rtt.protocols.ConnectionManager;
import com.app.rtt.protocols.Gl200;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.protocols.Tk102;
import com.app.rtt.protocols.Wialon;
import com.app.rtt.settings.config.ServerMonitoring;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class SendHelper {
    private final Context context;
    private final static String Tag = "RTT_Send_Helper";
    /**
     * True from just before the worker thread starts until the end of run(); canStartSend refuses
     * to start while it is set.
     */
    private boolean is_send_started;
    /**
     * Outcome of the current or last primary pass; run() reads it at the end to write
     * "send_failed".
     */
    private boolean send_result = false;
    private SharedPreferences.Editor settings_editor;
    /**
     * Static, so every instance shares the preferences loaded last; run() falls back to the
     * application's settings if this is null.
     */
    private static SharedPreferences settings;
    ServerMonitoring params;
    private static SendHelper mInstance = null;
    private static String mInstanceUser = "";
    /**
     * Protocol tag that starts every message sent to the primary server.
     */
    private final static String PROTOCOL = "rtt006";

    public SendHelper(Context cont){
        context = cont;
        is_send_started = false;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings_editor = (PreferenceManager.getDefaultSharedPreferences(context)).edit();
        params = App_Application.getInstance().getRttConfig().getServerMonitoring();
    }

    /**
     * Only the first call creates the instance and records its user. Later calls are ignored,
     * whatever user they pass, until deleteInstance clears the instance.
     */
    public static void setInstance(Context context, String user) {
        if(mInstance == null) {
            mInstance = new SendHelper(context);
            mInstanceUser = user;
        }
    }

    public static SendHelper getInstance() {
        return mInstance;
    }

    public static String getInstanceUser() {
        return mInstanceUser;
    }

    /**
     * The stored user is left as is, so getInstanceUser keeps returning it until the next
     * setInstance.
     */
    public static void deleteInstance() {
        mInstance = null;
    }

    /**
     * The port text is parsed here and again in canStartSend, so a non-numeric port throws
     * NumberFormatException from canStartSend before any thread starts.
     */
    public void SendData(){
        if (canStartSend()) {
            String server_name = params.getServerName(ServerMonitoring.ServerType.PRIMARY);
            int server_port = Integer.parseInt(params.getPrimaryPort());
            SendDataTask send_data = new SendDataTask(context, server_name, server_port);
            send_data.start();
        } else {
            Logger.i(Tag, "Can not to start send thread", true);
        }
    }

    /**
     * All four conditions must hold. When they don't, only the first failing reason is logged,
     * checked in the order network, address, port, already running. For example, no network while
     * a pass runs logs just the network reason.
     */
    private boolean canStartSend() {
        boolean result = false;
        boolean is_connection = CustomTools.haveNetworkConnection(context, Tag);
        String server_name = params.getServerName(ServerMonitoring.ServerType.PRIMARY);
        int server_port = Integer.parseInt(params.getPrimaryPort());
        if (is_connection
                && !is_send_started
                && !server_name.isEmpty()
                && server_port > 0) {
            result = true;
        } else {
            if (!is_connection) {
                Logger.i(Tag, "Fail reason - not connection to wifi/gprs", true);
            } else if (server_name.isEmpty()){
                Logger.i(Tag, "Fail reason - empty server address", true);
            } else if (server_port <= 0) {
                Logger.i(Tag, "Fail reason - incorrect server port", true);
            }
            else if (is_send_started) {
                Logger.i(Tag, "Fail reason - send process is already started", true);
            }
        }

        return result;
    }

    /**
     * Runnable executed on its own thread for each send; it reads and writes the outer helper's
     * flags, preferences and server settings.
     */
    class SendDataTask implements Runnable
    {
        private String server;
        private int port;
        private final Context context;
        private volatile Thread runner;

        SendDataTask(Context cont, String address, int prt)
        {
            context = cont;
            server = address;
            port = prt;
        }

        /**
         * Each call creates a fresh Thread around this runnable and keeps it in runner so that
         * stop() can interrupt it.
         */
        public synchronized void start()
        {
            runner = new Thread(this);

            try {
                // The flag is set before the thread starts, because a short pass (an unreachable
                // server) may clear it at the end of run() before this line would run; it is not
                // volatile or synchronized, so it is only a best-effort guard against parallel sends.
                is_send_started = true;
                runner.start();
                Logger.i(Tag, "The Send Thread start", true);
            } catch (IllegalThreadStateException e) {
                Logger.e(Tag, "The Send Thread has been started before.", e, true);
            }
        }

        public synchronized void stop()
        {
            if (runner != null){
                runner.interrupt();
                Logger.i(Tag ,"The Send Thread end", true);
            }
        }

        public void run()
        {
            boolean stop_sending = false;
            String send_status;

            // Fallback for when the shared static preferences are missing.
            if (settings == null) {
                settings = App_Application.getInstance().getSettings();
            }

            Logger.i(Tag, "run thread begin", true);

            // A fresh connection is opened for each pass; it is closed after the loop only when it
            // was opened.
            DataProtocol data_connect = new DataProtocol(context, server, port);

            // The pass fails when the connection does not open or the server refuses a batch.
            setSendResult(data_connect.openConnection() != null);
            if (getSendResult()) {
                Logger.i(Tag, "Connection was opened", true);
                String imei = "";
                StringBuilder str_for_send;
                StringBuilder data_len;
                // Without preferences the IMEI stays empty, and messages carry an empty field, as
                // in "rtt006;;...".
                if (settings != null) {
                    imei = settings.getString("pref_imei", "");
                }
                // cache_for_send collects the items of the batch being sent. It is cleared only
                // after the batch is deleted, and a failed batch ends the loop.
                ArrayList<ProtocolCache.Cache> cache_for_send = new ArrayList<>();
                ArrayList<ProtocolCache.Cache> cache = new ArrayList<>();
                while (!stop_sending) {
                    Logger.i(Tag, "Get items from cache", true);
                    // Reads the next batch from cache 1 "livegps", with 20 passed as the limit.
                    // Accepted batches are deleted, so each turn gets the records still waiting,
                    // and an empty result ends the loop.
                    cache = ProtocolCache.getLimitCacheItems(1, "livegps", 20);
                    if (cache.size() != 0) {
                        str_for_send = new StringBuilder("");
                        // Whether there is one item or many, the body is "rtt006;<imei>;" followed
                        // by the item data joined with ";". For example, imei "123" with items "a"
                        // and "b" gives "rtt006;123;a;b".
                        if (cache.size() == 1) {
                            Logger.i(Tag, "Cache size = 1", true);
                            ProtocolCache.Cache item = cache.get(0);
                            cache_for_send.add(item);
                            str_for_send = new StringBuilder(PROTOCOL + ";" + imei + ";" + item.data);
                        } else {
                            Logger.i(Tag, "Cache size more then 1. Create multiple string", true);
                            for (ProtocolCache.Cache item_cache : cache) {
                                if (str_for_send.toString().equals("")) {
                                    str_for_send = new StringBuilder(PROTOCOL + ";" + imei + ";" + item_cache.data);
                                } else {
                                    str_for_send.append(";").append(item_cache.data);
                                }
                                cache_for_send.add(item_cache);
                            }
                        }

                        data_len = new StringBuilder();
                        if (!str_for_send.toString().equals("")) {
                            Logger.i(Tag, "String for send not empty. Count legth", true);
                            // The prefix is the body's byte length (UTF-8 on Android), left-padded
                            // with zeros to seven digits. A 53-byte body gets "0000053" in front,
                            // giving "0000053rtt006;123;...". A length of seven or more digits is
                            // used unpadded.
                            data_len = new StringBuilder(String.valueOf(str_for_send.toString().getBytes().length));
                            if (data_len.length() < 7) {
                                int add_zero = 7 - data_len.length();
                                for (int i = 0; i < add_zero; i++) {
                                    data_len.insert(0, "0");
                                }
                            }
                        } else {
                            Logger.i(Tag, "Counting length error. String for send is empty - " + str_for_send.toString(), true);
                        }

                        str_for_send = data_len.append(str_for_send.toString());

                        // Cleared before each send, so a pass that stops on a refused batch ends
                        // with a false result even if earlier batches went through.
                        setSendResult(false);
                        Logger.i(Tag, "Send data to server", true);
                        send_status = data_connect.sendDataPacket(str_for_send.toString());
                        Logger.i(Tag, "send result - " + send_status, true);

                        // On acceptance the batch is deleted and the loop fetches the next one. On
                        // refusal the items stay cached for a later pass and the loop ends.
                        if (isSendSuccessful(send_status)) {
                            Logger.i(Tag, "Data was sended", true);
                            ProtocolCache.deleteCacheItems(1, "livegps", cache_for_send);
                            setSendResult(true);
                            cache_for_send.clear();
                            cache.clear();
                        } else {
                            Logger.i(Tag, "Data was not sended", true);
                            stop_sending = true;
                        }
                        // Listeners hear the new queue size after every batch, whether accepted or
                        // not.
                        Logger.i(Tag, "Cache count = " + String.valueOf(ProtocolCache.getCacheCount(1, "livegps")), true);
                        if (SendEventListener.getInstance().getListenersCount() > 0) {
                            Logger.i(Tag, "updateQueueSize", false);
                            SendEventListener.getInstance().updateQueueSize();
                        }
                    } else {
                        Logger.i(Tag, "Cache is empty. Stop send", true);
                        stop_sending = true;
                    }
                }
                data_connect.closeConnection();
                Logger.i(Tag, "Connection was closed", true);
            }

            // Only runs when the secondary server is enabled and its address, port and IMEI are
            // all non-empty. Its outcome does not change send_result.
            if (params.isSecondaryServerEnable()
                && !params.getSecondaryServer().equals("")
                && !params.getSecondaryPort().equals("")
                && !params.getSecondaryImei().equals("")) {

                if (params.getSecondaryProtocol() == ConnectionManager.WIALON) {
                    sendWialonProtocol();
                }

                if (params.getSecondaryProtocol() == ConnectionManager.MT60) {
                    sendMT60Protocol();
                }

                if (params.getSecondaryProtocol() == ConnectionManager.GL200) {
                    sendGL200Protocol();
                }

                if (params.getSecondaryProtocol() == ConnectionManager.TK102) {
                    sendTK102Protocol();
                }
            }

            Logger.i(Tag, "run thread end", true);
            // Receiver_NetworkChange sends again when the network returns after a failed pass.
            settings.edit().putBoolean("send_failed", !getSendResult()).commit();
            // Cleared before onSendFinish, so a listener reacting to the end of the pass can start
            // a new one.
            is_send_started = false;
            SendEventListener.getInstance().onSendFinish();
        }
    }

    /**
     * The reply is matched by substring in a fixed order, so a "0" or "1" anywhere wins: "21"
     * succeeds because it contains "1", while "23" fails on "2" before "3" is checked. Replies
     * with "3" or "4" also succeed and store tarif_type 1 or 2, and "4" also reruns the interval
     * and server-control checks. A reply with none of these digits fails.
     */
    private boolean isSendSuccessful(String status){
        boolean result = false;

        Logger.i(Tag, "Server answer - " + status.trim(), true);

        if (status.contains("0") || status.contains("1")) {
            result = true;
        } else if (status.contains("2")) {
            result = false;
        } else if (status.contains("3")) {
            settings_editor.putInt("tarif_type", 1);
            settings_editor.commit();
            result = true;
        } else if (status.contains("4")) {
            result = true;
            settings_editor.putInt("tarif_type", 2);
            settings_editor.commit();

            Commons.check_intervals(context, settings, Tag);
            Commons.check_servercontrol(context, settings, Tag);
        }

        return result;
    }

    private void setSendResult(boolean result) {
        send_result = result;
    }

    public boolean getSendResult() {
        return send_result;
    }

    public boolean is_send_started() {
        return is_send_started;
    }

    /**
     * Sends every "wialon" record from cache 2, after a login that must answer 1. The record count
     * picks the form. One record goes as a single data packet, two to fourteen go as one box
     * packet, and fifteen or more go as box packets of fifteen with a fresh login before each
     * further chunk. Accepted records are deleted; the rest stay for a later pass.
     */
    private void sendWialonProtocol() {
        ArrayList<ProtocolCache.Cache> all_cache = ProtocolCache.getAllCacheItems(2, "wialon");
        if (all_cache.size() != 0) {
            Wialon wialon_connect = new Wialon(context, params.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(params.getSecondaryPort()));
            String login_answer;
            String data_answer;
            // Nothing is sent or deleted if the connection does not open; otherwise the connection
            // is closed after any login outcome.
            if (wialon_connect.openConnection() != null) {
                login_answer = wialon_connect.sendLoginPacket(params.getSecondaryImei(), params.getWialonPassword());
                if (wialon_connect.getLoginResult(login_answer) == 1) {
                    if(all_cache.size() == 1) {
                        data_answer = wialon_connect.sendDataPacket(all_cache.get(0).data);
                        // A data result other than 6 keeps the record cached.
                        if (wialon_connect.getDataResult(data_answer) != 6) {
                            Logger.e(Tag, "Wialon send data error. Data request incorrect, result:" + data_answer, true);
                        } else {
                            Logger.i(Tag, "Wialon send data ok.", true);
                            ProtocolCache.deleteCacheItems(2, "wialon", all_cache);
                        }
                    } else if(all_cache.size() >= 15) {
                        // For example, 32 records go as chunks of 15, 15 and 2, with a login
                        // between chunks. A failed chunk leaves that chunk and all later records
                        // cached; a failed login leaves only the later records.
                        while(true) {
                            StringBuilder all_cache_str = new StringBuilder();
                            ArrayList<ProtocolCache.Cache> cache = new ArrayList<>();
                            for (int j=0; j < Math.min(15, all_cache.size()); j++) {
                                if (j > 0) {
                                    all_cache_str.append("|");
                                }
                                all_cache_str.append(all_cache.get(j).data);
                                cache.add(all_cache.get(j));
                            }
                            // Protocol version 1 gets an extra "|" after the last record, so
                            // records "a" and "b" go as "a|b|" instead of "a|b".
                            if (params.getWialonProtocolVersion() == 1) {
                                if (all_cache_str.length() != 0) {
                                    all_cache_str.append("|");
                                }
                            }
                            data_answer = wialon_connect.sendBoxPacket(all_cache_str.toString());
                            // A result of -1 marks a refused box; any other value is used as the
                            // count of records accepted.
                            if (wialon_connect.getBoxResult(data_answer) == -1){
                                Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                                break;
                            } else {
                                Logger.i(Tag, "Wialon send box data ok. Completed: " + wialon_connect.getBoxResult(data_answer), true);
                                if (wialon_connect.getBoxResult(data_answer) >= cache.size()) {
                                    // A full-chunk acknowledgement deletes this chunk. A partial
                                    // count deletes just the acknowledged items and, like a failed
                                    // chunk, ends the pass: deletion goes by _id up to the last
                                    // item, so a later chunk would take the rest with it.
                                    ProtocolCache.deleteCacheItems(2, "wialon", cache);
                                } else {
                                    ProtocolCache.deleteCacheItems(2, "wialon", cache.subList(0, wialon_connect.getBoxResult(data_answer)));
                                    break;
                                }
                            }
                            // The chunk is removed from the working list, so each chunk is tried
                            // only once per run.
                            all_cache.removeAll(cache);
                            cache.clear();
                            if (all_cache.size() != 0) {
                                login_answer = wialon_connect.sendLoginPacket(params.getSecondaryImei(), params.getWialonPassword());
                                if (wialon_connect.getLoginResult(login_answer) != 1) {
                                    Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + login_answer, true);
                                    break;
                                }
                            }
                            if (!(all_cache.size() > 0)) {
                                break;
                            }
                        }
                    } else {
                        StringBuilder all_cache_str = new StringBuilder();
                        for (int j=0; j < all_cache.size(); j++) {
                            if (j > 0) {
                                all_cache_str.append("|");
                            }
                            all_cache_str.append(all_cache.get(j).data);
                        }
                        if (params.getWialonProtocolVersion() == 1) {
                            if (all_cache_str.length() != 0) {
                                all_cache_str.append("|");
                            }
                        }
                        data_answer = wialon_connect.sendBoxPacket(all_cache_str.toString());
                        if (wialon_connect.getBoxResult(data_answer) == -1){
                            Logger.e(Tag, "Wialon send box data error. Data request incorrect", true);
                        } else {
                            Logger.i(Tag, "Wialon send box data ok. Completed: " + wialon_connect.getBoxResult(data_answer), true);
                            // A count at least equal to the record total deletes every record. A
                            // partial count, such as 5 of 8, deletes the first five and keeps
                            // three for a later pass.
                            if (wialon_connect.getBoxResult(data_answer) >= all_cache.size()) {
                                ProtocolCache.deleteCacheItems(2, "wialon", all_cache);
                            } else {
                                ProtocolCache.deleteCacheItems(2, "wialon", all_cache.subList(0, wialon_connect.getBoxResult(data_answer)));
                            }
                        }
                    }
                } else {
                    Logger.e(Tag, "Wialon send data error. Login request incorrect, result:" + login_answer, true);
                }
                wialon_connect.closeConnection();
            }
        }
    }

    /**
     * Sends each "mt_60" record from cache 2 in order over one connection; nothing is sent if the
     * connection does not open.
     */
    private void sendMT60Protocol() {
        ArrayList<ProtocolCache.Cache> all_cache = ProtocolCache.getAllCacheItems(2, "mt_60");
        if (all_cache.size() != 0) {
            Mt60 mt60_connect = new Mt60(context, params.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(params.getSecondaryPort()));
            String data_answer;
            if (mt60_connect.openConnection() != null) {
                // Each reply is checked and a success deletes the current item. The first
                // failure ends the pass, as deletion goes by _id up to the item.
                for (ProtocolCache.Cache item : all_cache) {
                    data_answer = mt60_connect.sendDataPacket(item.data);
                    if (data_answer.equals("DATA ACCEPT")) {
                        Logger.i(Tag, "MT60 send data complete ok. " + data_answer, true);
                        ProtocolCache.deleteCacheItems(2, "mt_60", Collections.singletonList(item));
                    } else {
                        Logger.e(Tag, "MT60 send data error. " + data_answer, true);
                        break;
                    }
                }
                mt60_connect.closeConnection();
            }
        }
    }

    /**
     * Follows the same ordered scheme as MT60, except that success is a reply starting with
     * "+SACK:".
     */
    private void sendGL200Protocol() {
        ArrayList<ProtocolCache.Cache> all_cache = ProtocolCache.getAllCacheItems(2, "gl_200");
        if (all_cache.size() != 0) {
            Gl200 gl200_connect = new Gl200(context, params.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(params.getSecondaryPort()));
            if (gl200_connect.openConnection() != null) {
                for (ProtocolCache.Cache item : all_cache) {
                    String send_result = gl200_connect.sendDataPacket(item.data);
                    // An acknowledged item is deleted; the first item without one ends the pass.
                    if (!send_result.startsWith("+SACK:")) {
                        Logger.e(Tag, "GL200 send data error. " + send_result, true);
                        break;
                    }
                    Logger.i(Tag, "GL200 send data complete ok. " + send_result, true);
                    ProtocolCache.deleteCacheItems(2, "gl_200", Collections.singletonList(item));
                }
                gl200_connect.closeConnection();
            }
        }
    }

    /**
     * Follows the same scheme as MT60. Tk102.sendDataPacket reports an empty reply as "DATA
     * ACCEPT", so a silent server still gets records deleted, while "write error" stops the pass.
     * Unlike the other senders, a connection that fails to open is logged.
     */
    private void sendTK102Protocol() {
        ArrayList<ProtocolCache.Cache> all_cache = ProtocolCache.getAllCacheItems(2, "tk_102");
        if (all_cache.size() != 0) {
            Tk102 tk102_connect = new Tk102(context, params.getServerName(ServerMonitoring.ServerType.SECONDARY), Integer.parseInt(params.getSecondaryPort()));
            String data_answer;
            if (tk102_connect.openConnection() != null) {
                for (ProtocolCache.Cache item : all_cache) {
                    data_answer = tk102_connect.sendDataPacket(item.data);
                    if (data_answer.equals("DATA ACCEPT")) {
                        Logger.i(Tag, "TK102 send data complete ok. " + data_answer, true);
                        ProtocolCache.deleteCacheItems(2, "tk_102", Collections.singletonList(item));
                    } else {
                        Logger.e(Tag, "TK102 send data error. " + data_answer, true);
                        break;
                    }
                }
                tk102_connect.closeConnection();
            } else {
                Logger.e(Tag, "TK102 send data error. Connection is close.", true);
            }
        }
    }
}

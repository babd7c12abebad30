/*
 * Holds the primary and secondary tracking-server settings, keeping each value both in a field and
 * in SharedPreferences. The constructors build a legacy server list from resource arrays chosen by
 * the domain preference, then loadParams fills the fields from stored keys. Each value setter
 * updates its field and writes the matching key at once, and most also raise a changed flag that
 * callers read with isChanged and clear with resetChangeFlag. The selectable primary servers come
 * from JSON, either a cached per-account reply or a guest reply, and getServerName loads them
 * lazily when the list is empty. The primary server is kept as an id that is resolved against that
 * list.
 */
package com.app.rtt.settings.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.app.rtt.protocols.Server;
import com.google.gson.annotations.Expose;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the same servers list object for its whole life, since setters replace the
 * list's contents rather than the reference, so a list obtained from getServers stays current.
 */
public class ServerMonitoring {
    @Expose
    private boolean changed;
    @Expose
    private final Context context;
    @Expose
    private final SharedPreferences preferences;
    @Expose
    @Config(description = "Адреса основного сервера. Загружается из скрипта", fieldType = "arraylist", exported = false)
    private final ArrayList<Server> servers;
    @Expose
    @Config(description = "Адреса основного сервера. Значения: 0 - srv1.monitoring.example (Европа); 1 - srv2.monitoring.example (Россия); 2 - 203.0.113.10 (Европа). Устарело", exported = false, fieldType = "arraylist")
    private ArrayList<Server> oldservers;
    @Config(serializedName = "version", prefName = "wialon_version", fieldType = "int", description = "Версия протокола Wialon. Значения: 0 - Версия 1.1; 1 - Версия 2.0")
    private int protocolVersion;
    @Config(prefName = "wialon_pwd", fieldType = "string", serializedName = "password", description = "Пароль для протокола Wialon.")
    @ResName("password")
    private String wialonPassword;
    @Config(serializedName = "imei", prefName = "pref_imei", fieldType = "string", description = "Основной IMEI/ID")
    @ResName(value = "imei_title")
    private String primaryImei;
    @Config(serializedName = "imei2", prefName = "pref_imei2", fieldType = "string", description = "Дополнительный IMEI/ID")
    @ResName(value = "imei_title")
    private String secondaryImei;
    @Config(serializedName = "primary_protocol", prefName = "server1_protocol", fieldType = "int", description = "Протокол основной. Значение int: 0 - RealTimeTracker v006")
    @ResName(value = "server_protocol")
    private int primaryProtocol;
    @Config(serializedName = "secondary_protocol", prefName = "server2_protocol", fieldType = "int", description = "Протокол дополнительный. Значение int: 0 - Wialon: 1- Megastek MT60; 2- XEXUN TK-102; 3- QUECLINK GL200")
    @ResName(value = "server_protocol")
    private int secondaryProtocol;
    @Config(serializedName = "secondary_server", prefName = "server2_addr", fieldType = "string", description = "Адрес дополнительного сервера. Значение адрес, например, monitoring.example")
    @ResName(value = "server_label")
    private String secondaryServer;
    @Config(serializedName = "primary_server", prefName = "server1_addr", fieldType = "int", description = "Адрес основного сервера. Значения: загруженные с сервера. занчения начинаются с 1", defaultValue = "1")
    @ResName(value = "server_label")
    private int primaryServer;
    @Config(serializedName = "primary_port", prefName = "server1_port", fieldType = "string", description = "Порт основного сервера")
    @ResName(value = "server_port")
    private String primaryPort;
    @Config(serializedName = "secondary_port", prefName = "server2_port", fieldType = "string", description = "Порт дополнительного сервера")
    @ResName(value = "server_port")
    private String secondaryPort;
    @Config(serializedName = "enable", prefName = "server2_enabled", fieldType = "boolean", description = "Включение передачи данных на второй сервер")
    @ResName(value = "server2_enable")
    private boolean secondaryServerEnable;
    @Config(prefName = "imei_valid", fieldType = "boolean", description = "Признак валидности IMEI/ID", exported = false, defaultValue = "false")
    private boolean imeiValid;
    @Config(fieldType = "int", prefName = "imei_result", description = "Код проверки на сервере IMEI/ID", exported = false, defaultValue = "0")
    private int imeiResult;
    @Config(fieldType = "int", description = "Сервер по умолчанию для новых трекеров", exported = false)
    private int defaultServerId;
    public enum ServerType {
        PRIMARY, SECONDARY
    }
    /**
     * Reads and writes go through the given preferences; otherwise it is identical to the
     * one-argument constructor.
     */
    public ServerMonitoring(final Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        changed = false;
        oldservers = new ArrayList<Server>();
        servers = new ArrayList<>();
        String domain = WebApi.getDomainPreference(context);
        // The domain ".com" selects the first set of resource arrays and any other domain selects
        // the _ru set. The arrays are read index by index up to the length of the type array, so
        // the description and address arrays need at least as many entries.
        String[] type = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_type : R.array.server_type_ru);
        String[] description = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_desc : R.array.server_desc_ru);
        String[] servers = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_ip : R.array.server_ip_ru);
        for (int i = 0; i < type.length; i++) {
            oldservers.add(new Server(0, type[i], servers[i], Commons.getCurrentLocale(context), description[i]));
        }
        defaultServerId = 1;
        // Must run after preferences is assigned, because loadParams reads through it and may
        // write back.
        loadParams();
    }

    public ServerMonitoring(final Context context) {
        this.context = context;
        // Uses the app's default SharedPreferences.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        changed = false;
        oldservers = new ArrayList<Server>();
        servers = new ArrayList<>();
        String domain = WebApi.getDomainPreference(context);
        String[] type = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_type : R.array.server_type_ru);
        String[] description = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_desc : R.array.server_desc_ru);
        String[] servers = context.getResources().getStringArray(domain.equals(".com") ? R.array.server_ip : R.array.server_ip_ru);
        for (int i = 0; i < type.length; i++) {
            oldservers.add(new Server(0, type[i], servers[i], Commons.getCurrentLocale(context), description[i]));
        }
        defaultServerId = 1;
        loadParams();
    }
    /**
     * Overwrites every persisted field from its stored key and discards unsaved field values. On
     * first run the defaults apply, for example port 3349 and server id 1. The servers list and
     * defaultServerId are left as they are.
     */
    public void loadParams() {
        primaryPort = preferences.getString("server1_port", "3349");
        secondaryPort = preferences.getString("server2_port", "");
        primaryImei = preferences.getString("pref_imei", "");
        secondaryImei = preferences.getString("pref_imei2", "");
        primaryProtocol = preferences.getInt("server1_protocol", 0);
        secondaryProtocol = preferences.getInt("server2_protocol", 0);
        primaryServer = preferences.getInt("server1_addr", 1);
        // A stored 0 is replaced by 1 through the setter, which also commits the key and raises
        // changed, because 0 differs from 1.
        if (primaryServer == 0) setPrimaryServer(1);
        secondaryServer = preferences.getString("server2_addr", "");
        secondaryServerEnable = preferences.getBoolean("server2_enabled", false);
        protocolVersion = preferences.getInt("wialon_version", 1);
        wialonPassword = preferences.getString("wialon_pwd", "");
        imeiValid = preferences.getBoolean("imei_valid", false);
        imeiResult = preferences.getInt("imei_result", 0);
    }
    public int getWialonProtocolVersion() {
        return protocolVersion;
    }
    public void setWialonProtocolVersion(int protocolVersion) {
        // Same pattern in every value setter: the flag is OR-ed so an earlier change is never
        // lost, then the field is updated and the key is committed synchronously.
        this.changed |= !equal(this.protocolVersion, protocolVersion);
        this.protocolVersion = protocolVersion;
        preferences.edit().putInt("wialon_version", protocolVersion).commit();
    }
    public String getWialonPassword() {
        return wialonPassword;
    }
    public void setWialonPassword(String wialonPassword) {
        this.changed |= !equal(this.wialonPassword, wialonPassword);
        this.wialonPassword = wialonPassword;
        preferences.edit().putString("wialon_pwd", wialonPassword).commit();
    }
    /**
     * For PRIMARY, returns the name of the entry in servers whose id equals primaryServer. If the
     * list is empty, it first tries to fill it from a cached reply and then searches again. For
     * SECONDARY, the stored address string is returned unchanged. An empty string means no entry
     * matched.
     */
    public String getServerName(ServerMonitoring.ServerType serverName) {
        if (serverName == ServerMonitoring.ServerType.PRIMARY) {
            if (servers.size() != 0) {
                for (Server server : servers) {
                    if (server.getServerId() == primaryServer) {
                        return server.getName();
                    }
                }
            } else {
                // A logged-in account reads the cache key last_req_ followed by the login, parsed
                // as a JSON object that carries a servers list and server data.
                String login = App_Application.getInstance().getRttConfig().getGeneralSettings().getAccountSettings().getLogin();
                if (!login.isEmpty()) {
                    String cachedResponse = preferences.getString("last_req_" + login, "");
                    if (!cachedResponse.isEmpty()) {
                        // The list is filled first, then the primary id and the default name and
                        // address are taken from the same reply.
                        setServers(cachedResponse);
                        setPrimaryServer(cachedResponse);
                    }
                } else {
                    // A guest reads a cached JSON array whose first object holds an optional
                    // country code and either a server array or a bare server_id.
                    String cachedResponse = preferences.getString("last_req_guest", "");
                    if (!cachedResponse.isEmpty()) {
                        JSONArray jsonResp;
                        String country = "";
                        int server_id = -1;
                        try {
                            jsonResp = new JSONArray(cachedResponse);
                            JSONObject jsonObject = jsonResp.getJSONObject(0);
                            if (jsonObject != null) {
                                if (!jsonObject.isNull("result")) {
                                    jsonObject.getInt("result");
                                }
                                if (!jsonObject.isNull("cc")) {
                                    country = jsonObject.getString("cc");
                                }
                                String server_name = "";
                                String server_addr = "";
                                String server_country = "";
                                if (!jsonObject.isNull("server")) {
                                    JSONArray data = jsonObject.getJSONArray("server");
                                    if (data != null) {
                                        // The server array is read by position as id, name,
                                        // address, country. For example, [4, name, addr, cc] gives
                                        // server_id 4.
                                        server_id = data.getInt(0);
                                        server_name = data.getString(1);
                                        server_addr = data.getString(2);
                                        server_country = data.getString(3);
                                    }
                                } else {
                                    // Without a server array only the id is known, so the single
                                    // entry built below has an empty name and address.
                                    if (!jsonObject.isNull("server_id")) {
                                        server_id = jsonObject.getInt("server_id");
                                    }
                                }
                                // The server's own country takes precedence; the top-level cc is
                                // used only when the array gave none.
                                String sCountry = !server_country.isEmpty() ? server_country : country;
                                Server sel = new Server(server_id, server_name, server_addr, sCountry, "");
                                ArrayList<Server> servers = new ArrayList<Server>();
                                servers.add(sel);
                                // The guest list holds only this one entry, and its id becomes
                                // both the primary and the default server. If the reply had
                                // neither server nor server_id, -1 is stored.
                                setServers(servers);
                                setPrimaryServer(server_id);
                                setDefaultServerId(server_id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Here servers is the field again. If nothing was loaded, the name saved by
                // setPrimaryServer(String) under default_server_name is returned, or an empty
                // string if none was ever saved.
                if (servers.size() == 0) {
                    return preferences.getString("default_server_name", "");
                } else {
                    for (Server server : servers) {
                        if (server.getServerId() == primaryServer) {
                            return server.getName();
                        }
                    }
                }
            }
            return "";
        } else {
            return secondaryServer;
        }
    }
    /**
     * Returns the address saved by setPrimaryServer(String), or an empty string if none was saved.
     */
    private String getDefaultServerIp() {
        return preferences.getString("default_server_addr", "");
    }
    /**
     * Linear search by exact name. With duplicate names the first match wins, and an empty string
     * comes back when nothing matches or the list is empty.
     */
    public String getServerIp(String serverName) {
        for (Server el : servers) {
            if (el.getName().equals(serverName)) {
                return el.getIp();
            }
        }
        return "";
    }
    @Deprecated
    public ArrayList<Server> getLocalServers() {
        return oldservers;
    }
    @Deprecated
    public void setLocalServers(ArrayList<Server> oldservers) {
        this.oldservers = oldservers;
    }
    public String getPrimaryImei() {
        return primaryImei;
    }
    public void setPrimaryImei(String imei) {
        this.changed |= !equal(this.primaryImei, imei);
        this.primaryImei = imei;
        preferences.edit().putString("pref_imei", imei).commit();
    }
    public String getSecondaryImei() {
        return secondaryImei;
    }
    public void setSecondaryImei(String secImei) {
        this.changed |= !equal(this.secondaryImei, secImei);
        this.secondaryImei = secImei;
        preferences.edit().putString("pref_imei2", secImei).commit();
    }
    public int getPrimaryProtocol() {
        return primaryProtocol;
    }
    public void setPrimaryProtocol(int primaryProtocol) {
        this.changed |= !equal(this.primaryProtocol, primaryProtocol);
        this.primaryProtocol = primaryProtocol;
        preferences.edit().putInt("server1_protocol", primaryProtocol).commit();
    }
    public int getSecondaryProtocol() {
        return secondaryProtocol;
    }
    public void setSecondaryProtocol(int secondaryProtocol) {
        this.changed |= !equal(this.secondaryProtocol, secondaryProtocol);
        this.secondaryProtocol = secondaryProtocol;
        preferences.edit().putInt("server2_protocol", secondaryProtocol).commit();
    }
    public boolean isSecondaryServerEnable() {
        return secondaryServerEnable;
    }
    public void setSecondaryServerEnable(boolean secondaryServerEnable) {
        this.changed |= !equal(this.secondaryServerEnable, secondaryServerEnable);
        this.secondaryServerEnable = secondaryServerEnable;
        preferences.edit().putBoolean("server2_enabled", secondaryServerEnable).commit();
    }
    public int getPrimaryServer() {
        return primaryServer;
    }
    /**
     * Stores an id without checking that it exists in servers. setPrimaryServer(String) and
     * getServerName also route through here, so they raise changed too.
     */
    public void setPrimaryServer(int primaryServer) {
        this.changed |= !equal(this.primaryServer, primaryServer);
        this.primaryServer = primaryServer;
        preferences.edit().putInt("server1_addr", primaryServer).commit();
    }
    public String getSecondaryServer() {
        return secondaryServer;
    }
    public void setSecondaryServer(String secondaryServer) {
        this.changed |= !equal(this.secondaryServer, secondaryServer);
        this.secondaryServer = secondaryServer;
        preferences.edit().putString("server2_addr", secondaryServer).commit();
    }
    public String getPrimaryPort() {
        return primaryPort;
    }
    public void setPrimaryPort(String primaryPort) {
        this.changed |= !equal(this.primaryPort, primaryPort);
        this.primaryPort = primaryPort;
        preferences.edit().putString("server1_port", primaryPort).commit();
    }
    public String getSecondaryPort() {
        return secondaryPort;
    }
    public void setSecondaryPort(String secondaryPort) {
        this.changed |= !equal(this.secondaryPort, secondaryPort);
        this.secondaryPort = secondaryPort;
        preferences.edit().putString("server2_port", secondaryPort).commit();
    }
    /**
     * The order follows servers, so positions line up with getServerDescArray.
     */
    public String[] getServerNameArray() {
        ArrayList<String> mServerType = new ArrayList<>();
        for (Server server : servers) {
            mServerType.add(server.getName());
        }
        return mServerType.toArray(new String[mServerType.size()]);
    }
    public String[] getServerDescArray() {
        ArrayList<String> mServerDesc = new ArrayList<>();
        for (Server server : servers) {
            mServerDesc.add(server.getDescription());
        }
        return mServerDesc.toArray(new String[mServerDesc.size()]);
    }
    /**
     * Entries whose name equals their address are skipped, so this array can be shorter than the
     * name array and positions may not line up. For example, entries A and B, where B's address is
     * also B, give only A's address.
     */
    public String[] getServerIpArray() {
        ArrayList<String> mServerIp = new ArrayList<>();
        for (Server server : servers) {
            if (!server.getName().equals(server.getIp())) {
                mServerIp.add(server.getIp());
            }
        }
        return mServerIp.toArray(new String[mServerIp.size()]);
    }
    public boolean isChanged() {
        return changed;
    }
    public void resetChangeFlag() {
        this.changed = false;
    }
    private boolean equal(String val1, String val2) {
        return val1.equals(val2);
    }
    private boolean equal(int val1, int val2) {
        return val1 == val2;
    }
    private boolean equal(boolean val1, boolean val2) {
        return (Boolean.compare(val1, val2) == 0);
    }
    /**
     * Writes all persisted fields through one editor and applies them asynchronously, unlike the
     * setters' commit. imei_result is not written here, and changed is left as it is.
     */
    public void saveParams() {
        //запись элементов в shared pref
        SharedPreferences.Editor perfsEditor = preferences.edit();
        // параметры протокола
        perfsEditor.putInt("wialon_version", protocolVersion);
        perfsEditor.putString("wialon_pwd", wialonPassword);
        perfsEditor.putString("pref_imei", primaryImei);
        perfsEditor.putString("pref_imei2", secondaryImei);
        perfsEditor.putInt("server1_protocol", primaryProtocol);
        perfsEditor.putInt("server2_protocol", secondaryProtocol);
        perfsEditor.putBoolean("server2_enabled", secondaryServerEnable);
        perfsEditor.putInt("server1_addr", primaryServer);
        perfsEditor.putString("server2_addr", secondaryServer);
        perfsEditor.putString("server1_port", primaryPort);
        perfsEditor.putString("server2_port", secondaryPort);
        perfsEditor.putBoolean("imei_valid", imeiValid);
        perfsEditor.apply();
    }
    public boolean isImeiValid() {
        return imeiValid;
    }
    /**
     * Neither IMEI status setter raises changed, so a validation result alone does not mark the
     * settings as modified.
     */
    public void setImeiValid(boolean valid) {
        this.imeiValid = valid;
        preferences.edit().putBoolean("imei_valid", valid).commit();
    }
    public int getImeiResult() {
        return imeiResult;
    }
    public void setImeiResult(int imeiResult) {
        this.imeiResult = imeiResult;
        // Uses apply, so the write is asynchronous, unlike the other setters, which commit.
        preferences.edit().putInt("imei_result", imeiResult).apply();
    }
    /**
     * Returns the live list, so edits made by a caller affect lookups here.
     */
    public ArrayList<Server> getServers() {return servers;}
    /**
     * A null argument is ignored; otherwise the contents are replaced in place.
     */
    public void setServers(ArrayList<Server> servers) {
        if (servers != null) {
            this.servers.clear();
            this.servers.addAll(servers);
        }
    }
    /**
     * Parses a JSON object whose servers array holds [id, name, address, country] entries and
     * replaces the list with them. A null or empty string, or a reply without servers, leaves the
     * list empty.
     */
    public void setServers(String str) {
        ArrayList<Server> srvrs = new ArrayList<>();
        if ((str != null) && !str.isEmpty()) {
            JSONObject jsonObject = null;
            JSONArray servers = null;
            try {
                jsonObject = new JSONObject(str);
                if (!jsonObject.isNull("servers")) {
                    servers = jsonObject.getJSONArray("servers");
                }
            } catch (JSONException e) {
                // A malformed top-level object is rethrown unchecked before the list is touched,
                // so the old contents remain.
                throw new RuntimeException(e);
            }
            if (servers != null) {//массив серверов существует для этой учетки
                try {
                    // The catch sits outside the loop, so a failing entry stops parsing and keeps
                    // only the entries before it. For example, if the second of three entries
                    // lacks a country, only the first is kept.
                    for (int i = 0; i < servers.length(); i++) {
                        JSONArray srv = servers.getJSONArray(i);
                        if (srv != null) {
                            srvrs.add(new Server(srv.getInt(0), srv.getString(1), srv.getString(2), srv.getString(3), ""));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        this.servers.clear();
        this.servers.addAll(srvrs);
    }
    /**
     * Reads defaultserver first, so the fallback uses the new value. With a server array, its id
     * becomes the primary server and its name and address are saved for getServerName and
     * getDefaultServerIp; without one, defaultServerId becomes the primary server. For example,
     * {defaultserver: 2} with no server sets the primary to 2.
     */
    public void setPrimaryServer(String str) {
        if ((str != null) && !str.isEmpty()){
            JSONObject jsonObject;
            JSONArray jsonArray = null;
            try {
                jsonObject = new JSONObject(str);
                if(!jsonObject.isNull("defaultserver")){
                    defaultServerId = jsonObject.getInt("defaultserver");
                }
                if (!jsonObject.isNull("server")) {
                    jsonArray = jsonObject.getJSONArray("server");
                    if (jsonArray != null) {
                        setPrimaryServer(jsonArray.getInt(0));
                        preferences.edit().putString("default_server_name", jsonArray.getString(1)).commit();
                        preferences.edit().putString("default_server_addr", jsonArray.getString(2)).commit();
                    }
                } else {
                    setPrimaryServer(defaultServerId);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Logger.w("setPrimaryServer","Error of parsing json server data. Error: " + e.getMessage(), true);
            }
        }
    }
    /**
     * Returns the index in servers of the entry with this id, or 0 when the id is absent, which
     * cannot be told apart from a match at the first position. For example, ids [3, 5] give 1 for
     * 5 and 0 for 9.
     */
    public int getPrimaryServerPosition(int server_id) {
        for(int i=0; i<servers.size();i++){
            if(servers.get(i).getServerId()==server_id) return i;
        }
        return 0;
    }
    public int getDefaultServerId() {
        return defaultServerId;
    }
    /**
     * Changes only the field; the value is not persisted and does not raise changed.
     */
    public void setDefaultServerId(int id) {
        defaultServerId = id;
    }

}

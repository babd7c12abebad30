package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/**
 * URLs of the app's web server.
 * <p>
 * The base URL is a setting: string resource web_server_com (pref_domain ".com") or web_server_ru
 * (any other pref_domain), overridden by a preference with the same key. All requests are POST,
 * application/x-www-form-urlencoded, UTF-8; the reply body is plain text (HttpTools trims it).
 * passmd is always the MD5 hex of the password.
 * <ul>
 * <li>/param.php
 *   <br>act=tracker_add: username, passmd, v=2, act, imei, model, name, testdevice, server_id.
 *   Reply: status text, "1000" = OK (callers only log it).
 *   <br>act=tracker_enable: username, passmd, v=1, act, imei, notfree=1, lang.
 *   Reply: status text, "1000" = OK (callers only pass it on).</li>
 * <li>/viewdevice.php: username, passmd, v=3, app=mda.
 *   Reply: {"result":"ok","Data":[{"imei":"...","testdev":"1","dt":"yyyy-MM-dd HH:mm:ss"}]},
 *   or {"result":"001"} when the account has no devices.</li>
 * <li>/zone.php: username, passmd, imei, type, ztype.
 *   Reply: "1000" = OK, otherwise an error text (the first 30 characters are used).</li>
 * <li>/platform.php: imei.
 *   Reply: "1000|host[:port]" = the monitoring platform of the device; any other 4-character code
 *   means the main server (getDomain).</li>
 * <li>/country.php: lang.
 *   Reply: {"result":1000,"current":"ru","countries":[{"code":"ru","country":"Russia"},...]};
 *   each country may also carry "currency" and "sign". result other than 1000 = error.</li>
 * <li>/account.php: username, passmd, lang, imei.
 *   Reply: {"result":1000,"tarfree":3,"checkimei":1102,"apppass":"123456789"};
 *   result other than 1000 = wrong login; tarfree 3 and 4 are the paid tariffs;
 *   checkimei 1102 = IMEI valid, 1103/1104 = not valid; apppass: zero-padded to 9 digits, a
 *   first digit 1 = remote control may not be switched off (Commons.PincodeParams).</li>
 * <li>/adddevice.php: username, passmd, imei, v (="1"), act (="check"), lang.
 *   Reply: a JSON array with one object: [{"result":1102,"cc":"ru","server":[1,"name","host","ru"]}]
 *   ("server" = id, name, address, country; or "server_id":1 instead of "server");
 *   result 1101/1102 = IMEI valid, 1103/1105 = not valid (country cc stored), 1104 = not valid.</li>
 * <li>/channel.php: imei, type (0 Telegram, 1 Viber, 2 VK, 3 email), recipient, text.
 *   Reply: "0" = message sent, any other number = error code.</li>
 * <li>/cmd.php: username, passmd, imei, lang. What the server holds for this device (remote control,
 *   GCMIntentService); the reply hands it over once and the server clears it.
 *   Reply: {"result":1000,"settings":{...},"commands":["start","stop","send"]};
 *   "settings" is a settings profile (the sections of Settings_Export/Settings_Import), "commands"
 *   run in order; either is left out when nothing is pending. result 1001 = wrong login,
 *   1002 = no imei, 1005 = device of another account.</li>
 * <li>/push.php: username, passmd, imei, code (the push code). Stores the device's push code.
 *   Reply: "1003" = saved, "1001" = wrong login, "1002" = no imei or code,
 *   "1005" = device of another account.</li>
 * </ul>
 */
public class WebApi {

    // Hosts of both configured servers, for equalMainDomain, which has no Context.
    // Filled by every call that reads the server settings.
    private static volatile String comHost = "";
    private static volatile String ruHost = "";

    /**
     * Any stored value other than ".com" selects the ru server. With no stored value, ".com" is
     * used.
     */
    public static String getDomainPreference(Context context) {
        return prefs(context).getString("pref_domain", ".com");
    }

    /** Base URL of the server for the current domain, without trailing slash. */
    public static String getHttpsDomainPath(Context context) {
        String com = serverUrl(context, "web_server_com", R.string.web_server_com);
        String ru = serverUrl(context, "web_server_ru", R.string.web_server_ru);
        // Both hosts are refreshed on every call, even though only one URL is returned, so
        // equalMainDomain follows edits to either setting.
        comHost = hostOf(com);
        ruHost = hostOf(ru);
        return ".com".equals(getDomainPreference(context)) ? com : ru;
    }

    /** host[:port] of the server for the current domain. */
    public static String getDomain(Context context) {
        return hostOf(getHttpsDomainPath(context));
    }

    /**
     * Compares case-insensitively against both configured servers, not just the current one. Both
     * hosts stay "" until a settings read has run, and an empty domain is rejected, so the result
     * is false before then.
     */
    public static boolean equalMainDomain(String domain) {
        if (domain == null || domain.isEmpty()) return false;
        return domain.equalsIgnoreCase(comHost) || domain.equalsIgnoreCase(ruHost);
    }

    public static String getMonitoringPlatform(Context context, String def) {
        String platform = prefs(context).getString("m_platform", def);
        // A null def with nothing stored yields "", never null.
        return platform != null ? platform : "";
    }

    public static String getMonitoringPlatformName(Context context) {
        String platform = getMonitoringPlatform(context, "");
        // An empty platform means the device uses the main server, so its host is shown.
        return platform.isEmpty() ? getDomain(context) : platform;
    }

    /**
     * Each path getter re-reads the preferences, so a changed server setting applies to the next
     * request.
     */
    public static String getParamPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/param.php";
    }

    public static String getViewDevicePhpPath(Context context) {
        return getHttpsDomainPath(context) + "/viewdevice.php";
    }

    public static String getZonePhpPath(Context context) {
        return getHttpsDomainPath(context) + "/zone.php";
    }

    public static String getPlatformPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/platform.php";
    }

    public static String getCountryPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/country.php";
    }

    public static String getAccountPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/account.php";
    }

    public static String getAddDevicePhpPath(Context context) {
        return getHttpsDomainPath(context) + "/adddevice.php";
    }

    public static String getChannelPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/channel.php";
    }

    public static String getCmdPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/cmd.php";
    }

    public static String getPushPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/push.php";
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String serverUrl(Context context, String key, int resId) {
        String url = prefs(context).getString(key, "");
        // An unset or blank preference falls back to the string resource.
        if (url == null || url.trim().isEmpty()) url = context.getString(resId);
        url = url.trim();
        if (!url.contains("://")) url = "http://" + url;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static String hostOf(String url) {
        // Without "://" the whole string is taken as starting with the host.
        int start = url.indexOf("://");
        String rest = start >= 0 ? url.substring(start + 3) : url;
        int end = rest.indexOf('/');
        return end >= 0 ? rest.substring(0, end) : rest;
    }
}

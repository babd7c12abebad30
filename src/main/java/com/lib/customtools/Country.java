package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A country of the server's country list. The list comes as
 * {"result":1000,"current":"ru","countries":[{"code":"ru","country":"Russia","currency":"RUB","sign":"..."},...]}
 * where "currency" and "sign" are optional.
 */
public class Country {
    // Same keys as DeviceViewModel.COUNTRY_LIST and the cache time DeviceViewModel writes.
    private static final String COUNTRY_LIST = "country_list";
    private static final String COUNTRY_CACHE_TIME = "country_cache_time";
    /**
     * 24 h in ms = 86,400,000.
     */
    private static final long CACHE_LIFETIME = 24L * 60 * 60 * 1000;

    private final String code;
    private final String country;
    private final String currency;
    private final String sign;
    /**
     * Never set from JSON here; false until setCurrent.
     */
    private boolean current = false;

    public Country(String code, String country, String currency, String sign) {
        this.code = code;
        this.country = country;
        this.currency = currency;
        this.sign = sign;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public String toString() {
        return country;
    }

    /**
     * Raw JSON of the country list: the cached one when loadCached is set and the cache is younger
     * than a day, otherwise from the server in the language locale ("" on failure).
     */
    public static String getCountry(Context context, String locale, boolean loadCached) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (loadCached) {
            String cached = preferences.getString(COUNTRY_LIST, "");
            long age = System.currentTimeMillis() - preferences.getLong(COUNTRY_CACHE_TIME, 0L);
            // With no stored time the age is huge, so the list is fetched again. A negative age
            // (clock set back) also refetches.
            if (cached != null && !cached.isEmpty() && age >= 0 && age < CACHE_LIFETIME) {
                return cached;
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("lang", locale);
        // This reply is not written to the cache here.
        return HttpTools.get_https_post_response(context, WebApi.getCountryPhpPath(context), params);
    }

    /** The "result" code (1000 = OK), or -1 when json is not a valid answer. */
    public static int getRequestResult(String json) {
        if (json == null) return -1;
        try {
            // A missing or non-numeric "result", or text that is not JSON, gives -1.
            return new JSONObject(json).getInt("result");
        } catch (JSONException e) {
            return -1;
        }
    }

    /** The countries of the list, or null when json is not a valid answer. */
    public static ArrayList<Country> getAllCountryFromJson(String json) {
        if (json == null) return null;
        try {
            JSONArray array = new JSONObject(json).getJSONArray("countries");
            ArrayList<Country> countries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // "code" and "country" are required. One entry without them makes the whole list
                // null.
                countries.add(new Country(item.getString("code"), item.getString("country"),
                        item.optString("currency", null), item.optString("sign", null)));
            }
            return countries;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Code of the user's current country, or "". */
    public static String getCurrentCountry(String json) {
        if (json == null) return "";
        try {
            // A missing "current" gives "".
            return new JSONObject(json).optString("current", "");
        } catch (JSONException e) {
            return "";
        }
    }
}

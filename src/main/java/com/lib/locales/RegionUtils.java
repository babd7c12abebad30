/*
 * Maps a two-letter country code to one of seven region names, with Europe as the fallback. A
 * static block fills a HashMap once, when the class loads; getRegionByCountryCode then upper-cases
 * its argument and looks it up. A key put twice keeps the value from the later put, so the order
 * of the groups decides the result for any code listed under two regions.
 */
package com.lib.locales;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegionUtils {

    /**
     * These strings are the values getRegionByCountryCode returns. They are not final, so
     * reassigning EUROPE changes the fallback result but not the values already stored in the map.
     */
    public static String EUROPE="Europe";
    public static String RUSSIA="Russia";
    public static String CHINA="China";
    public static String ASIA="Asia";
    public static String AMERICA="America";
    public static String AFRICA="Africa";
    public static String AUSTRALIA="Australia and Oceania";

    /**
     * Keyed by upper-case code. Lookups succeed only for keys written in upper case here, which is
     * why the argument is upper-cased before the lookup.
     */
    private static final Map<String, String> countryToRegionMap = new HashMap<>();

    static {

        // AM, AZ, CY and GE are put again under ASIA further down, so lookups for them return
        // "Asia", not "Europe". Every other code in this group stays Europe.
        countryToRegionMap.put("AL", EUROPE);
        countryToRegionMap.put("AD", EUROPE);
        countryToRegionMap.put("AM", EUROPE);
        countryToRegionMap.put("AT", EUROPE);
        countryToRegionMap.put("AZ", EUROPE);
        countryToRegionMap.put("BY", EUROPE);
        countryToRegionMap.put("BE", EUROPE);
        countryToRegionMap.put("BA", EUROPE);
        countryToRegionMap.put("BG", EUROPE);
        countryToRegionMap.put("HR", EUROPE);
        countryToRegionMap.put("CY", EUROPE);
        countryToRegionMap.put("CZ", EUROPE);
        countryToRegionMap.put("DK", EUROPE);
        countryToRegionMap.put("EE", EUROPE);
        countryToRegionMap.put("FI", EUROPE);
        countryToRegionMap.put("FR", EUROPE);
        countryToRegionMap.put("GE", EUROPE);
        countryToRegionMap.put("DE", EUROPE);
        countryToRegionMap.put("GR", EUROPE);
        countryToRegionMap.put("HU", EUROPE);
        countryToRegionMap.put("IS", EUROPE);
        countryToRegionMap.put("IE", EUROPE);
        countryToRegionMap.put("IT", EUROPE);
        countryToRegionMap.put("XK", EUROPE);
        countryToRegionMap.put("LV", EUROPE);
        countryToRegionMap.put("LI", EUROPE);
        countryToRegionMap.put("LT", EUROPE);
        countryToRegionMap.put("LU", EUROPE);
        countryToRegionMap.put("MT", EUROPE);
        countryToRegionMap.put("MD", EUROPE);
        countryToRegionMap.put("MC", EUROPE);
        countryToRegionMap.put("ME", EUROPE);
        countryToRegionMap.put("NL", EUROPE);
        countryToRegionMap.put("MK", EUROPE);
        countryToRegionMap.put("NO", EUROPE);
        countryToRegionMap.put("PL", EUROPE);
        countryToRegionMap.put("PT", EUROPE);
        countryToRegionMap.put("RO", EUROPE);
        countryToRegionMap.put("SM", EUROPE);
        countryToRegionMap.put("RS", EUROPE);
        countryToRegionMap.put("SK", EUROPE);
        countryToRegionMap.put("SI", EUROPE);
        countryToRegionMap.put("ES", EUROPE);
        countryToRegionMap.put("SE", EUROPE);
        countryToRegionMap.put("CH", EUROPE);
        countryToRegionMap.put("TR", EUROPE);
        countryToRegionMap.put("UA", EUROPE);
        countryToRegionMap.put("GB", EUROPE);
        countryToRegionMap.put("VA", EUROPE);

        // Russia gets its own region rather than Europe or Asia.
        countryToRegionMap.put("RU",RUSSIA );

        // China likewise has a region separate from the Asia group.
        countryToRegionMap.put("CN",CHINA );


        // The puts for AM, AZ, CY and GE replace their earlier Europe values. Example: "ge"
        // becomes "GE", which finds ASIA, so the result is "Asia".
        countryToRegionMap.put("AF", ASIA);
        countryToRegionMap.put("AM", ASIA);
        countryToRegionMap.put("AZ", ASIA);
        countryToRegionMap.put("BH", ASIA);
        countryToRegionMap.put("BD", ASIA);
        countryToRegionMap.put("BT", ASIA);
        countryToRegionMap.put("BN", ASIA);
        countryToRegionMap.put("KH", ASIA);
        countryToRegionMap.put("CY", ASIA);
        countryToRegionMap.put("GE", ASIA);
        countryToRegionMap.put("IN", ASIA);
        countryToRegionMap.put("ID", ASIA);
        countryToRegionMap.put("IR", ASIA);
        countryToRegionMap.put("IQ", ASIA);
        countryToRegionMap.put("IL", ASIA);
        countryToRegionMap.put("JP", ASIA);
        countryToRegionMap.put("JO", ASIA);
        countryToRegionMap.put("KZ", ASIA);
        countryToRegionMap.put("KW", ASIA);
        countryToRegionMap.put("KG", ASIA);
        countryToRegionMap.put("LA", ASIA);
        countryToRegionMap.put("LB", ASIA);
        countryToRegionMap.put("MY", ASIA);
        countryToRegionMap.put("MV", ASIA);
        countryToRegionMap.put("MN", ASIA);
        countryToRegionMap.put("MM", ASIA);
        countryToRegionMap.put("NP", ASIA);
        countryToRegionMap.put("KP", ASIA);
        countryToRegionMap.put("OM", ASIA);
        countryToRegionMap.put("PK", ASIA);
        countryToRegionMap.put("PS", ASIA);
        countryToRegionMap.put("PH", ASIA);
        countryToRegionMap.put("QA", ASIA);
        countryToRegionMap.put("SA", ASIA);
        countryToRegionMap.put("SG", ASIA);
        countryToRegionMap.put("KR", ASIA);
        countryToRegionMap.put("LK", ASIA);
        countryToRegionMap.put("SY", ASIA);
        countryToRegionMap.put("TW", ASIA);
        countryToRegionMap.put("TJ", ASIA);
        countryToRegionMap.put("TH", ASIA);
        countryToRegionMap.put("TL", ASIA);
        countryToRegionMap.put("TM", ASIA);
        countryToRegionMap.put("AE", ASIA);
        countryToRegionMap.put("UZ", ASIA);
        countryToRegionMap.put("VN", ASIA);
        countryToRegionMap.put("YE", ASIA);


        // CA, MX, US, AR and BR are each put twice with the same value, so the second put changes
        // nothing. All countries of the Americas share the single AMERICA value.
        countryToRegionMap.put("US", AMERICA);
        countryToRegionMap.put("CA", AMERICA);
        countryToRegionMap.put("BR", AMERICA);
        countryToRegionMap.put("AR", AMERICA);
        countryToRegionMap.put("MX", AMERICA);
        countryToRegionMap.put("AG", AMERICA);
        countryToRegionMap.put("BS", AMERICA);
        countryToRegionMap.put("BB", AMERICA);
        countryToRegionMap.put("BZ", AMERICA);
        countryToRegionMap.put("CA", AMERICA);
        countryToRegionMap.put("CR", AMERICA);
        countryToRegionMap.put("CU", AMERICA);
        countryToRegionMap.put("DM", AMERICA);
        countryToRegionMap.put("DO", AMERICA);
        countryToRegionMap.put("SV", AMERICA);
        countryToRegionMap.put("GD", AMERICA);
        countryToRegionMap.put("GT", AMERICA);
        countryToRegionMap.put("HT", AMERICA);
        countryToRegionMap.put("HN", AMERICA);
        countryToRegionMap.put("JM", AMERICA);
        countryToRegionMap.put("MX", AMERICA);
        countryToRegionMap.put("NI", AMERICA);
        countryToRegionMap.put("PA", AMERICA);
        countryToRegionMap.put("KN", AMERICA);
        countryToRegionMap.put("LC", AMERICA);
        countryToRegionMap.put("VC", AMERICA);
        countryToRegionMap.put("TT", AMERICA);
        countryToRegionMap.put("US", AMERICA);
        countryToRegionMap.put("AR", AMERICA);
        countryToRegionMap.put("BO", AMERICA);
        countryToRegionMap.put("BR", AMERICA);
        countryToRegionMap.put("CL", AMERICA);
        countryToRegionMap.put("CO", AMERICA);
        countryToRegionMap.put("EC", AMERICA);
        countryToRegionMap.put("GY", AMERICA);
        countryToRegionMap.put("PY", AMERICA);
        countryToRegionMap.put("PE", AMERICA);
        countryToRegionMap.put("SR", AMERICA);
        countryToRegionMap.put("UY", AMERICA);
        countryToRegionMap.put("VE", AMERICA);


        // None of these codes is put under any other region, so each always resolves to "Africa".
        countryToRegionMap.put("DZ", AFRICA);
        countryToRegionMap.put("EG", AFRICA);
        countryToRegionMap.put("LY", AFRICA);
        countryToRegionMap.put("MA", AFRICA);
        countryToRegionMap.put("SD", AFRICA);
        countryToRegionMap.put("TN", AFRICA);
        countryToRegionMap.put("EH", AFRICA);
        countryToRegionMap.put("BF", AFRICA);
        countryToRegionMap.put("BJ", AFRICA);
        countryToRegionMap.put("CV", AFRICA);
        countryToRegionMap.put("CI", AFRICA);
        countryToRegionMap.put("GM", AFRICA);
        countryToRegionMap.put("GH", AFRICA);
        countryToRegionMap.put("GN", AFRICA);
        countryToRegionMap.put("GW", AFRICA);
        countryToRegionMap.put("LR", AFRICA);
        countryToRegionMap.put("ML", AFRICA);
        countryToRegionMap.put("MR", AFRICA);
        countryToRegionMap.put("NE", AFRICA);
        countryToRegionMap.put("NG", AFRICA);
        countryToRegionMap.put("SN", AFRICA);
        countryToRegionMap.put("SL", AFRICA);
        countryToRegionMap.put("TG", AFRICA);
        countryToRegionMap.put("AO", AFRICA);
        countryToRegionMap.put("CM", AFRICA);
        countryToRegionMap.put("CF", AFRICA);
        countryToRegionMap.put("TD", AFRICA);
        countryToRegionMap.put("CD", AFRICA);
        countryToRegionMap.put("CG", AFRICA);
        countryToRegionMap.put("GQ", AFRICA);
        countryToRegionMap.put("GA", AFRICA);
        countryToRegionMap.put("ST", AFRICA);
        countryToRegionMap.put("BI", AFRICA);
        countryToRegionMap.put("KM", AFRICA);
        countryToRegionMap.put("DJ", AFRICA);
        countryToRegionMap.put("ER", AFRICA);
        countryToRegionMap.put("ET", AFRICA);
        countryToRegionMap.put("KE", AFRICA);
        countryToRegionMap.put("MG", AFRICA);
        countryToRegionMap.put("MW", AFRICA);
        countryToRegionMap.put("MU", AFRICA);
        countryToRegionMap.put("MZ", AFRICA);
        countryToRegionMap.put("RW", AFRICA);
        countryToRegionMap.put("SC", AFRICA);
        countryToRegionMap.put("SO", AFRICA);
        countryToRegionMap.put("SS", AFRICA);
        countryToRegionMap.put("TZ", AFRICA);
        countryToRegionMap.put("UG", AFRICA);
        countryToRegionMap.put("ZM", AFRICA);
        countryToRegionMap.put("ZW", AFRICA);
        countryToRegionMap.put("BW", AFRICA);
        countryToRegionMap.put("LS", AFRICA);
        countryToRegionMap.put("NA", AFRICA);
        countryToRegionMap.put("ZA", AFRICA);
        countryToRegionMap.put("SZ", AFRICA);

        // AU, NZ and FJ are put twice with the same value. Codes in this group return the full
        // string "Australia and Oceania".
        countryToRegionMap.put("AU", AUSTRALIA);
        countryToRegionMap.put("NZ", AUSTRALIA);
        countryToRegionMap.put("FJ", AUSTRALIA);
        countryToRegionMap.put("AU", AUSTRALIA);
        countryToRegionMap.put("NZ", AUSTRALIA);
        countryToRegionMap.put("FJ", AUSTRALIA);
        countryToRegionMap.put("PG", AUSTRALIA);
        countryToRegionMap.put("SB", AUSTRALIA);
        countryToRegionMap.put("VU", AUSTRALIA);
        countryToRegionMap.put("FM", AUSTRALIA);
        countryToRegionMap.put("GU", AUSTRALIA);
        countryToRegionMap.put("KI", AUSTRALIA);
        countryToRegionMap.put("MH", AUSTRALIA);
        countryToRegionMap.put("NR", AUSTRALIA);
        countryToRegionMap.put("PW", AUSTRALIA);
        countryToRegionMap.put("MP", AUSTRALIA);
        countryToRegionMap.put("AS", AUSTRALIA);
        countryToRegionMap.put("CK", AUSTRALIA);
        countryToRegionMap.put("PF", AUSTRALIA);
        countryToRegionMap.put("NU", AUSTRALIA);
        countryToRegionMap.put("PN", AUSTRALIA);
        countryToRegionMap.put("WS", AUSTRALIA);
        countryToRegionMap.put("TK", AUSTRALIA);
        countryToRegionMap.put("TO", AUSTRALIA);
        countryToRegionMap.put("TV", AUSTRALIA);
        countryToRegionMap.put("WF", AUSTRALIA);
    }

    /**
     * Returns a region name for any input and never null. A blank, unknown or unmatched code
     * yields EUROPE. Example: "ZZ" has no key, so the result is "Europe".
     */
    public static String getRegionByCountryCode(String countryCode  ) {

        String result= null;

        // Null and empty input share the unknown-code fallback. Input is not trimmed, so " de"
        // becomes " DE", finds no key and also gives Europe.
        if (countryCode == null || countryCode.isEmpty()) {
            return EUROPE;
        }

        // Map.getOrDefault is only available from API level 24 (N); older versions use containsKey
        // and get. Both give the same result, because no null values are stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
           // Locale.ROOT keeps the upper-casing independent of the device language. For example,
           // under a Turkish locale "i" would otherwise become a dotted capital. Example: "ru"
           // becomes "RU", which gives "Russia".
           result= countryToRegionMap.getOrDefault(countryCode.toUpperCase(Locale.ROOT), EUROPE);
        } else {
             result= countryToRegionMap.containsKey(countryCode.toUpperCase(Locale.ROOT)) ?countryToRegionMap.get(countryCode.toUpperCase(Locale.ROOT)): EUROPE;
        }

        return result;
    }
}

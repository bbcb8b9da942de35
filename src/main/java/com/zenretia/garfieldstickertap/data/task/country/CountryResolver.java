/*
 * Stores one string in a private SharedPreferences file named after the package. CountryRequest
 * writes it and the static getters read it.
 */
package com.zenretia.garfieldstickertap.data.task.country;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the country code the last CountryRequest answered.
 */
public class CountryResolver {

    private static final String KEY_COUNTRY = "country";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".COUNTRY_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Null until a lookup has answered; an empty answer is kept as "".
     */
    public static String getCachedCountry(Context context) {
        return getPrefs(context).getString(KEY_COUNTRY, null);
    }

    /**
     * The cached country, or "" when none is known.
     */
    public static String getCountry(Context context) {
        // Example: before any lookup, getCachedCountry gives null and this gives "". Callers that
        // must tell "never asked" from "unknown" use getCachedCountry instead.
        String country = getCachedCountry(context);
        return country == null ? "" : country;
    }

    static void cacheCountry(Context context, String country) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        getPrefs(context).edit().putString(KEY_COUNTRY, country).apply();
    }
}

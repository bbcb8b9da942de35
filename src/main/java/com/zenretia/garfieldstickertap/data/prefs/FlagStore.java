package com.zenretia.garfieldstickertap.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Billing and download flags live in separate preference files, so the same flag name can be set
 * in one and unset in the other.
 */
public class FlagStore {
    public static void setBillingFlag(Context c, String billingFlag) {
        SharedPreferences sharedPref = c.getSharedPreferences("billing_preferences", Context.MODE_PRIVATE);
        // Flags are only ever set to true; nothing in this class clears them.
        sharedPref.edit().putBoolean(billingFlag, true).apply();
    }

    /**
     * Checks if there is flag stored in the billing prefs store.
     *
     * @param c           The context to use.
     * @param billingFlag The name of the flag to check.
     * @return True if the flag for the billing is stored.
     */
    public static boolean hasBillingFlag(Context c, String billingFlag) {
        SharedPreferences sharedPref = c.getSharedPreferences("billing_preferences", Context.MODE_PRIVATE);
        // A flag that was never set reads as false.
        return sharedPref.getBoolean(billingFlag, false);
    }

    public static void setDownloadFlag(Context c, String flag) {
        SharedPreferences sharedPref = c.getSharedPreferences("downloading_preferences", Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(flag, true).apply();
    }

    public static boolean hasDownloadFlag(Context c, String flag) {
        SharedPreferences sharedPref = c.getSharedPreferences("downloading_preferences", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(flag, false);
    }

}

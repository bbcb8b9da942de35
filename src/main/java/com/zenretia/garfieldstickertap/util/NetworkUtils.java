/*
 * Answers connectivity questions by asking ConnectivityManager for the NetworkInfo of one network
 * type and checking that it is CONNECTED. The combined checks chain the single-type checks with
 * short-circuit OR, so later types are not queried once one is connected.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        // Null info means the device has no network of that type, which counts as not connected.
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isWimaxConnected(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isWimaxOrWifiConnected(Context context) {
        return isWimaxConnected(context) || isWifiConnected(context);
    }

    public static boolean isAnyNetworkConnected(Context context) {
        return isMobileConnected(context) || isWimaxOrWifiConnected(context);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

}

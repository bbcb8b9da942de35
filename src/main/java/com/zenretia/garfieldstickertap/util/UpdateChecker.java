/*
 * Decides from remote config whether the installed build is below the required minimum; the update
 * prompt shows only when it is and the need-update flag is unset.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.parse.ParseConfig;

public class UpdateChecker {

    public static boolean shouldShowUpdate(Context context, ParseConfig config) {
        return isUpdateRequired(context, config) && !AppPrefs.isNeedUpdate(context);
    }

    public static boolean isUpdateRequired(Context context, ParseConfig config) {
        boolean isUpdateRequired = false;
        if (config != null) {
            try {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The config string is parsed as a double and compared with the integer
                // versionCode, so "42" against 41 requires an update. Any exception leaves the
                // result false.
                final double minAppVersion = Double.parseDouble(config.getString("androidMinVersion"));
                final int versionCode = packageInfo.versionCode;
                isUpdateRequired = (minAppVersion > versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isUpdateRequired;
    }

}

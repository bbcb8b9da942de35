/*
 * Lists the activities that can receive a shared image and checks package names against a fixed
 * exclusion list held in a static field.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareTargets {

    private static List<String> excludedPackages;

    public static List<ResolveInfo> queryShareTargets(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit startActivity could launch.
        List<ResolveInfo> resolveActivities = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveActivities;
    }

    public static void initExcludedPackages() {
        // Builds the list once; later calls leave it unchanged.
        if (excludedPackages == null) { // Initialize packages if null
            excludedPackages = new ArrayList<>();
            excludedPackages.add("com.facebook.orca");
            excludedPackages.add("com.google.android.apps.plus");
            excludedPackages.add("com.google.android.talk");
        }
    }

    /**
     * initExcludedPackages must have run first, because the loop reads the list it builds. The
     * name is lower-cased before an exact comparison, and null or empty names are never excluded.
     */
    public static boolean isExcludedPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            for (String excludedPkgName:excludedPackages) {
                if (packageName.toLowerCase().equals(excludedPkgName))
                    return true;
            }
        }
        return false;
    }

}

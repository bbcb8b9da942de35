/*
 * Keeps purchase times and sticker metadata in one private SharedPreferences file named from the
 * package name plus "PARSE_PREFS". Purchases are stored as a long per Google product ID, and
 * isPurchased treats any stored time above zero as bought. Sticker metadata lives as a single JSON
 * map under the "META_INFO_MAP" key. So saveMetaInfo rewrites the whole map on every call, and
 * getMetaInfo parses all of it for each lookup.
 */
package com.zenretia.garfieldstickertap.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zenretia.garfieldstickertap.model.StickerMetaInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseObject;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class ParseCache {

    public static long getPurchaseTime(Context c, String productIDGoogle) {
        SharedPreferences prefs = getPrefs(c);
        if (prefs.contains(productIDGoogle)) {
            return prefs.getLong(productIDGoogle, -1);
        }
        // A product with no stored time yields -1, which isPurchased reads as not purchased.
        return -1;
    }

    private static SharedPreferences getPrefs(Context c) {
        String preferenceName = c.getPackageName() + "PARSE_PREFS";
        return c.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public static void savePurchasedItem(Context c, ParseObject parseObj) {
        String productIDGoogle = parseObj.getString("productIDGoogle");
        Log.d("ParseCache", "savePurchasedItem, " + productIDGoogle);
        Date lastUpdateDate = parseObj.getDate("lastUpdateDate");
        long purchaseTime = System.currentTimeMillis();
        // The purchase time is the object's lastUpdateDate in epoch milliseconds, or the current
        // time when that field is absent.
        if (lastUpdateDate != null)
            purchaseTime = lastUpdateDate.getTime();
        SharedPreferences prefs = getPrefs(c);
        prefs.edit().putLong(productIDGoogle, purchaseTime).apply();
    }

    public static void saveMetaInfo(Context c, String fileName, StickerMetaInfo metaInfo) {
        SharedPreferences prefs = getPrefs(c);
        SharedPreferences.Editor editor = prefs.edit();

        Map<String, StickerMetaInfo> metaInfoMap = new TreeMap<>();
        // The stored map is merged into a fresh TreeMap so it stays sorted by file name; the new
        // entry then replaces any previous one for the same file.
        metaInfoMap.putAll(readMetaInfoMap(c));

        metaInfoMap.put(fileName, metaInfo);
        Gson gson = new Gson();
        String jsonMetaInfoMap = gson.toJson(metaInfoMap);
        editor.putString("META_INFO_MAP", jsonMetaInfoMap).apply();
    }

    private static Map<String, StickerMetaInfo> readMetaInfoMap(Context c) {
        SharedPreferences prefs = getPrefs(c);
        String jsonMetaInfoMap = prefs.getString("META_INFO_MAP", null);
        // Missing or empty JSON yields an empty map rather than null.
        if (!TextUtils.isEmpty(jsonMetaInfoMap)) {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<Map<String, StickerMetaInfo>>() {
            }.getType();
            return gson.fromJson(jsonMetaInfoMap, type);
        } else return new TreeMap<>();
    }

    public static boolean isPurchased(Context c, String productIDGoogle) {
        return getPurchaseTime(c, productIDGoogle) > 0;
    }

    public static StickerMetaInfo getMetaInfo(Context c, String fileName) {
        Map<String, StickerMetaInfo> metaInfoMap = readMetaInfoMap(c);
        return metaInfoMap.get(fileName);
    }
}

/*
 * Stores FreeImage records as Gson JSON strings in a private SharedPreferences file, keyed by each
 * image's file name. putImage and saveImage write a record; saveImage first builds it from a Parse
 * object's fileName, packName and lastUpdateDate fields. getImage and loadImage read one back, or
 * return null when nothing is stored.
 */
package com.zenretia.garfieldstickertap.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenretia.garfieldstickertap.model.FreeImage;
import com.google.gson.Gson;
import com.parse.ParseObject;

import java.util.Date;

/**
 * Caches free images together with the names of the packs they belong to.
 */
public class FreeImageCache {
    private static final String CACHE_NAME = "com.zenretia.garfieldstickertap.FREE_IMAGES_CACHE";

    private static SharedPreferences cachePrefs(Context c) {
        String packageNamespace = c.getPackageName();
        // The file name is the package name with CACHE_NAME appended directly, so each app package
        // gets its own cache.
        return c.getSharedPreferences(packageNamespace + CACHE_NAME, Context.MODE_PRIVATE);
    }

    public static FreeImage getImage(Context c, String key) {
        String stringFormat = cachePrefs(c).getString(key, null);
        if (stringFormat != null) {
            Gson gson = new Gson();
            return gson.fromJson(stringFormat, FreeImage.class);
        } else {
            return null;
        }
    }

    private static FreeImage parseImage(ParseObject obj) {
        String fileName = obj.getString("fileName");
        String packName = obj.getString("packName");
        Date lastUpdateDate = obj.getDate("lastUpdateDate");
        return new FreeImage(fileName, packName, lastUpdateDate);
    }

    public static void putImage(Context c, FreeImage freeImage) {
        SharedPreferences prefs = cachePrefs(c);
        Gson gson = new Gson();
        String jsonImage = gson.toJson(freeImage);
        // A later put with the same file name overwrites the earlier record.
        prefs.edit().putString(freeImage.getFileName(), jsonImage).apply();
    }

    public static void saveImage(Context c, ParseObject obj) {
        FreeImage image = parseImage(obj);
        putImage(c, image);
    }


    public static FreeImage loadImage(Context c, ParseObject parseImageObject) {
        FreeImage parseImage = parseImage(parseImageObject);
        // Only the file name of the parsed object is used; the returned image is the stored copy,
        // so its other fields come from the last record saved under that name.
        return getImage(c, (parseImage == null) ? null : parseImage.getFileName());
    }
}

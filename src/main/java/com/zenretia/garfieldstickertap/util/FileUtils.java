/*
 * Static file helpers: a check that a file can be used, a path in the external cache, and
 * extension parsing. None of them creates, writes or deletes anything; the check reads attributes
 * only.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * A readable, non-empty regular file.
     */
    public static boolean isUsableFile(File file) {
        return file != null && file.isFile() && file.canRead() && file.length() > 0;
    }

    /**
     * A file in the app's external cache dir, where other apps (e.g. the camera) can write it.
     */
    public static File getFile(Context context, String name) {
        // getExternalCacheDir can return null when external storage is unavailable; the File then
        // holds only the bare name as a relative path.
        return new File(context.getExternalCacheDir(), name);
    }

    /**
     * The text after the file name's last dot, e.g. "png" for ".../a.png"; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // E.g. "a.tar.gz" gives "gz", and ".hidden" gives "hidden" because a dot at index 0 still
        // counts; dots in parent folders are ignored since only the name is searched.
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}

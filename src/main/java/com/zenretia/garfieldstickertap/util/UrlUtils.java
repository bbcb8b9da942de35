/*
 * Static helpers that tell local file paths from other sources, read an image's EXIF rotation and
 * turn a media content URI into a file path. The rotation read falls back to 0 and the URI lookup
 * falls back to the URI's own path, so callers get a value even when the source has no usable
 * data.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class UrlUtils {

    /**
     * True when the source names a file present on this device (rather than a URL).
     */
    public static boolean isLocalFile(String source) {
        // A URL string makes a File that does not exist, so it gives false; a directory also gives
        // false.
        return source != null && new File(source).isFile();
    }

    /**
     * True for an absolute file path, as opposed to a URI with a scheme.
     */
    public static boolean isFilePath(String path) {
        return path != null && path.startsWith(File.separator);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) the image's EXIF orientation asks for; 0 when
     * it has none or cannot be read.
     */
    public static int getExifRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which falls to the default and gives 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also give 0; only pure rotations are mapped.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The file path of a media content URI from its DATA column; the URI's own path when the
     * resolver has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path != null ? path : uri.getPath();
    }
}

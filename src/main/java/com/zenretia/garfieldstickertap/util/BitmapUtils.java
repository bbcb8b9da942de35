package com.zenretia.garfieldstickertap.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    // Decodes the image scaled down by a sample size calculated from its bounds.
    public static Bitmap decodeSampledBitmap(InputStream fis, int reqWidth, int reqHeight) throws IOException {
        // get byte array from stream so the image can be decoded twice
        final byte[] inBytes = StreamUtils.readBytes(fis);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First decode with inJustDecodeBounds = true, ie. only get the size of the image.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeByteArray(inBytes, 0, inBytes.length, options);

        // Calc inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(inBytes, 0, inBytes.length, options);
    }

    /**
     * Always returns a power of two, at least 1. For example, a 2000x2000 image with a 300x300
     * request halves to 1000, and 1000/4 = 250 is not > 300, so the result is 4 and the decode is
     * 500x500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqWidth || width > reqHeight) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * With 0 degrees, src is returned as is. Otherwise a new bitmap is returned and src is left
     * for the caller.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        // create new matrix object
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            // creates a new bitmap object
            Bitmap bmpRotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            // Marks the rotated copy as 160 dpi, the platform default density.
            bmpRotated.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            src = bmpRotated;
            System.gc();
        }
        return src;
    }
}

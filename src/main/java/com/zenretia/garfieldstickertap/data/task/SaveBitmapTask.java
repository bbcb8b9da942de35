/*
 * Writes a bitmap as a PNG either into the device gallery through MediaStore or into an
 * app-private directory, and returns where it went. The gallery route inserts a row first, streams
 * the PNG into it, then turns the content URI into a file path. The private route names the file
 * after the current time. Failed writes are reported via onError and return null, so TaskBase.run
 * delivers no success.
 */
package com.zenretia.garfieldstickertap.data.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.util.StreamUtils;
import com.zenretia.garfieldstickertap.util.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveBitmapTask extends TaskBase<String> {

    private final Bitmap bitmap;
    /**
     * Chooses the route in save: true for the gallery, false for app-private storage.
     */
    private boolean toGallery;

    public SaveBitmapTask(Bitmap bitmap, boolean toGallery, TaskCallback<String> callback) {
        super(callback);
        this.bitmap = bitmap;
        this.toGallery = toGallery;
    }

    public String save(){
        Context context = GarfielStickerTapApplication.getInstance();
        String savedImagePath = null;

        if (toGallery){
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE,"Garfield Image_"+ System.currentTimeMillis());
            values.put(MediaStore.Images.Media.DESCRIPTION,"");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // insert returns null if the row cannot be created, and then no stream is opened.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri!=null){
                try
                {
                    OutputStream imageOut = context.getContentResolver().openOutputStream(uri);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
                    if (imageOut!=null) imageOut.close();
                    // Set only after the stream has closed, so the URI is recorded only for a
                    // write that got that far.
                    savedImagePath = uri.toString();
                }
                catch (FileNotFoundException exception)
                {
                    // If the stream cannot be opened or written, the empty gallery row is removed
                    // and the failure reported; the method returns here with the path still null.
                    context.getContentResolver().delete(uri, null, null);
                    onError(exception);
                    return savedImagePath;
                } catch (IOException exception) {
                    context.getContentResolver().delete(uri, null, null);
                    onError(exception);
                    return savedImagePath;
                }
            }
            // Converts the content URI string back into a filesystem path via UrlUtils, so callers
            // get a path rather than a URI.
            savedImagePath = UrlUtils.getPathFromUri(context,Uri.parse(savedImagePath));

        } else {

            ContextWrapper cw = new ContextWrapper(context);
            // getDir creates the directory if it does not exist yet; it lives in the app's private
            // data area.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            // Millisecond timestamp names keep files apart unless two saves fall in the same
            // millisecond, in which case the later one overwrites the earlier.
            File myPath = new File(directory, System.currentTimeMillis() + ".png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                // A failed write is reported, not returned as a saved path.
                StreamUtils.closeQuietly(fos);
                onError(e);
                return null;
            }
            savedImagePath = myPath.getAbsolutePath();
        }




        return savedImagePath;
    }

    @Override
    public String call() throws Exception {
        return save();
    }
}

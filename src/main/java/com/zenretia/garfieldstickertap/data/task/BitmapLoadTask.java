/*
 * Produces a Bitmap from a source string: a local file path is opened and decoded directly, and
 * any other source goes through the inherited HTTP path, whose response comes back through parse.
 * Both routes end in decodeStream, which downsamples toward 500x500, applies EXIF rotation for
 * local files and closes the stream. Failures are passed to onError and yield null instead of
 * throwing.
 */
package com.zenretia.garfieldstickertap.data.task;

import android.graphics.Bitmap;

import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.http.HttpTask;
import com.zenretia.garfieldstickertap.data.task.base.network.response.Response;
import com.zenretia.garfieldstickertap.util.BitmapUtils;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoadTask extends HttpTask<Bitmap> {

    /**
     * Target size handed to the sampled decoder; nothing here changes it.
     */
    private int reqWidth = 500;
    private int reqHeight = 500;

    private final String source;

    public BitmapLoadTask(String source, TaskCallback<Bitmap> callback) {
        super(callback);
        this.source = source;
    }

    private Bitmap rotateIfNeeded(Bitmap bitmap){
        if (UrlUtils.isLocalFile(source)){
            int degree = UrlUtils.getExifRotation(source);
            bitmap = BitmapUtils.rotateBitmap(bitmap,degree);
        }
        return bitmap;
    }

    private Bitmap decodeStream(InputStream inputStream){
        try {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(inputStream,reqWidth,reqHeight);
            return rotateIfNeeded(bitmap);
        } catch (Exception e) {
            onError(e);
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public Bitmap load(){

        Logs.logError(BitmapLoadTask.class,"URL: "+source);

        Bitmap bitmap = null;

        if (UrlUtils.isLocalFile(source)){
            try {
                InputStream inputStream = new FileInputStream(new File(source));
                bitmap = decodeStream(inputStream);
            } catch (Exception e) {
                onError(e);
            }



        } else {
            // super.call() runs the inherited call, not the override below, so this does not loop
            // back into load.
            bitmap = super.call();
        }
        return bitmap;
    }

    protected Bitmap decodeResponse(Response response){
        // A response that is not successful gives null, and its stream is neither read nor closed
        // here.
        return response.isSuccessful() ? decodeStream(response.getStream()) : null;
    }

    @Override
    protected Bitmap parse(Response response) {
        return decodeResponse(response);
    }

    @Override
    protected String getSource() {
        return source;
    }

    @Override
    public Bitmap call() {
        return load();
    }
}

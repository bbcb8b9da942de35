/*
 * Loads an image from a path and paints it at its own size onto a new ARGB bitmap. The background
 * is white unless the target package is excluded. The result is written as a PNG with the same
 * file name into the external cache directory. The image keeps its decoded size; only the
 * background is filled. The pack name and pid in the returned ImageFile are read from the path's
 * segments below the image packs folder.
 */
package com.zenretia.garfieldstickertap.data.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.ShareTargets;

import java.io.File;
import java.io.FileOutputStream;

public class ImageResizeTask extends TaskBase<ImageFile> {

    private final String path;
    /**
     * Stays null unless the three-argument constructor is used.
     */
    private String targetPackage;

    public ImageResizeTask(ImageFile imageFile, TaskCallback<ImageFile> callback){
        super(callback);
        this.path = imageFile.getFile().getAbsolutePath();
    }

    public ImageResizeTask(String path, TaskCallback<ImageFile> callback) {
        super(callback);
        this.path = path;
    }

    public ImageResizeTask(String path, String targetPackage, TaskCallback<ImageFile> callback) {
        super(callback);
        this.path = path;
        this.targetPackage = targetPackage;
    }

    private String[] splitPath(){
        String packImagesDirPath = ImagePackManager.getImagesDir(
                GarfielStickerTapApplication.getInstance()
        )+ File.separator +"imagePacks"+File.separator;


        // Example: a path made of the prefix ending in imagePacks/ followed by cats/12/a.png gives
        // [cats, 12, a.png]. replace removes the prefix wherever it occurs, not only at the start.
        return path.replace(packImagesDirPath,"").split(File.separator);
    }

    private String getPackName(){
        String[] split = splitPath();
        if (split.length >= 1){
            return split[0];
        }
        return null;
    }

    private String getPid(){
        String[] split = splitPath();
        if (split.length >= 2){
            return split[1];
        }
        return null;
    }

    public ImageFile resize() throws Exception {

        Context context = GarfielStickerTapApplication.getInstance();

        // The inner task runs synchronously on this thread through load, not through execute.
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(path,null);
        Bitmap bitmap = bitmapLoadTask.load();

        Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);

        // A fresh ARGB_8888 bitmap starts out transparent, so the transparent branch leaves it as
        // it is; white is used for every other target.
        if (ShareTargets.isExcludedPackage(targetPackage)){
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            canvas.drawColor(Color.WHITE);
        }


        canvas.drawBitmap(bitmap, 0, 0, null);


        String filename = path.substring(path.lastIndexOf(File.separator) + 1);
        String cacheDir = context.getExternalCacheDir().getAbsolutePath();
        File outputFile = new File(cacheDir,filename);


        FileOutputStream out = new FileOutputStream(outputFile);

        Logs.logError(ImageResizeTask.class,"path: "+cacheDir+" Pid: " + getPid() +" filename: " + filename);


        background.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return new ImageFile(getPackName(),getPid(),outputFile);
    }


    @Override
    public ImageFile call() throws Exception {
        return resize();
    }
}

/*
 * Shrinks an image by a factor between 0.3 and 1 and centres it on a transparent canvas of the
 * original size, so the outer dimensions stay the same while the picture gets smaller. The result
 * is written as a PNG under the same file name into the external cache directory. All three
 * bitmaps are then recycled, and the factor is stored in StickerStore under the pack name and file
 * name. Pack name and pid come from the path segments below the image packs folder.
 */
package com.zenretia.garfieldstickertap.data.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.purchase.StickerStore;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.ImageFile;

import java.io.File;
import java.io.FileOutputStream;

public class ImageResizer extends TaskBase<ImageFile> {

    private final String path;
    private float scale;

    public ImageResizer(String path,
                        float resizeCoefficient,
                        TaskCallback<ImageFile> callback) {
        super(callback);
        this.path = path;
        float minScale = 0.3f;
        // Maps the coefficient linearly onto 0.3..1: 0 gives 0.3, 0.5 gives 0.65 and 1 gives 1.
        // Values outside 0..1 are not clamped.
        scale = minScale + (1 - minScale) * resizeCoefficient;
    }

    private String[] splitPath(){
        String packImagesDirPath = ImagePackManager.getImagesDir(
                GarfielStickerTapApplication.getInstance()
        )+ File.separator +"imagePacks"+File.separator;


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

    /**
     * Draws bm so that its centre sits on the target's centre, then the matrix scales about that
     * centre, so bm fills the target exactly. Example: bm 400x200 into 260x130 is drawn at (-70,
     * -35), and scaling by 0.65 about (130, 65) maps x -70..330 onto 0..260 and y -35..165 onto
     * 0..130.
     */
    public Bitmap scaleBitmap(Bitmap bm, int newWidth,int newHeight){

        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleWidth = ((float) newWidth) / bm.getWidth();
        float scaleHeight = ((float) newHeight) / bm.getHeight();

        float centreX = newWidth/2f;
        float centreY = newHeight/2f;


        // Half of the source bitmap's width/height (integer division)
        float surfWidth = bm.getWidth()/2;
        float surfHeight = bm.getHeight()/2;

        // Create the matrix to scale the bitmap
        Matrix scaler = new Matrix();
        scaler.setScale(scaleWidth, scaleHeight, centreX, centreY);

        // Create a canvas to do your drawing and attach the matrix
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaler);
        canvas.drawBitmap(bm, centreX - surfWidth, centreY - surfHeight,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }



    public ImageFile resize() throws Exception {

        Context context = GarfielStickerTapApplication.getInstance();

        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(path,null);
        Bitmap bitmap = bitmapLoadTask.load();

        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);
        Bitmap scaledBitmap = scaleBitmap(bitmap,scaledWidth,scaledHeight);

        Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        canvas.drawColor(Color.TRANSPARENT);

        // Centres the scaled copy: for 400 wide scaled to 260, x = 200 - 130 = 70, which leaves a
        // transparent margin of 70 on each side.
        int x = bitmap.getWidth()  / 2 - scaledBitmap.getWidth()  / 2;
        int y = bitmap.getHeight() / 2 - scaledBitmap.getHeight() / 2;

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(scaledBitmap,x,y,paint);

        String filename = path.substring(path.lastIndexOf(File.separator) + 1);
        // Falls back to an empty parent when there is no context or no external cache dir.
        String cacheDirAbsolutePath = context != null && context.getExternalCacheDir() != null ?
                context.getExternalCacheDir().getAbsolutePath() : "";
        File outputFile = new File(cacheDirAbsolutePath, filename);


        FileOutputStream out = new FileOutputStream(outputFile);

        background.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Recycling comes only after compress has written the PNG, because a recycled bitmap can
        // no longer be drawn or compressed.
        bitmap.recycle();
        scaledBitmap.recycle();
        background.recycle();

        StickerStore stickers = new StickerStore(context);
        stickers.setCoefficient(getPackName(),filename,scale);


        return new ImageFile(getPackName(),getPid(),outputFile);
    }

    @Override
    public ImageFile call() throws Exception {
        return resize();
    }
}

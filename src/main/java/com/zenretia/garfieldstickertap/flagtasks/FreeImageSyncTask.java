/*
 * Mirrors the server's FreeImage records into a local icon folder under the images directory.
 * syncAllImages fetches the records, and syncImageIfUpdated decides for each record by comparing
 * timestamps with FreeImageCache. syncImage then deletes or rewrites the file and stores the
 * record in the cache, so the next run compares against it.
 */
package com.zenretia.garfieldstickertap.flagtasks;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.data.prefs.FreeImageCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.model.FreeImage;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class FreeImageSyncTask extends TaskBase {

    private final Context context;
    private final File iconDir;

    public FreeImageSyncTask(Context context, TaskCallback<Boolean> callback) {
        super(callback);
        this.context = context;
        File imagesDir = new File(ImagePackManager.getImagesDir(context));
        this.iconDir = new File(imagesDir, ImagePackManager.FREE_IMAGES_DIR);
    }

    private void syncImage(ParseObject image) throws Exception {
        boolean remove = image.getBoolean("remove");
        String fileName = image.getString("fileName");
        File iconFile = new File(iconDir, fileName);
        // A record flagged remove deletes its file; otherwise the file is created if absent and
        // overwritten with the image bytes, and left empty when the record carries no image.
        if (remove) {
            if (iconFile.exists()) iconFile.delete();
        } else {
            if (!iconFile.exists()) iconFile.createNewFile();
            ParseFile content = image.getParseFile("image");
            if (content != null) {
                byte[] data = content.getData();
                FileOutputStream outputStream = new FileOutputStream(iconFile);
                try {
                    outputStream.write(data);
                } finally {
                    outputStream.close();
                }
            }
        }
        // Runs in both branches, so removed images are cached too and are skipped later until
        // their lastUpdateDate moves forward.
        FreeImageCache.saveImage(context, image);
    }

    private void syncImageIfUpdated(@NonNull ParseObject image, String[] files) throws Exception {
        FreeImage freeImage = FreeImageCache.loadImage(context, image);
        if (freeImage != null) {
            Date date = image.getDate("lastUpdateDate");
            // A missing date becomes -1, which loses to any cached value of -1 or more; with a
            // server date of 1000 and a cached 900 the image syncs, and with equal values it does
            // not.
            long created = date == null ? -1 : date.getTime();
            long cached = freeImage.getLastUpdatedDate();
            if (created > cached) {
                syncImage(image);
            }
        } else {
            syncImage(image);
        }
    }

    public Boolean syncAllImages() throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("FreeImage");
        query.setLimit(1000);
        List<ParseObject> all = query.find();
        String[] files = iconDir.list();
        for (ParseObject image : all) {
            syncImageIfUpdated(image, files);
        }
        return Boolean.TRUE;
    }

    @Override
    public Object call() throws Exception {
        return syncAllImages();
    }
}

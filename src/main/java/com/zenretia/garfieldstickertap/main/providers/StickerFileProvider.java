/*
 * Serves files under the app's internal Images directory to other apps by content URI, for reading
 * only. Every URI is mapped to a file by resolveFile, which both getType and openFile use, while
 * insert, delete, query and update all throw.
 */
package com.zenretia.garfieldstickertap.main.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provider to expose saved sticker images for sending to other apps via an intent.
 */
public class StickerFileProvider extends ContentProvider {
    /**
     * Canonical path of filesDir/Images, set in onCreate; stays null when there is no context or
     * canonicalization fails, and onCreate then returns false.
     */
    private File imagesDir;

    private Context context;

    /**
     * Drops the first path segment, decodes the rest and resolves it under imagesDir; for example,
     * encoded path /stickers/pack%201/a.png has its second slash at index 9, leaving
     * pack%201/a.png, which decodes to imagesDir/pack 1/a.png.
     */
    private File resolveFile(Uri uri) {
        String path = uri.getEncodedPath();
        path = Uri.decode(path.substring(path.indexOf('/', 1) + 1));
        File file = new File(imagesDir, path);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // Comparing canonical paths rejects names such as ../ that resolve to a place outside
        // imagesDir.
        if (!file.getPath().startsWith(imagesDir.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        File file = this.resolveFile(uri);
        // The text after the last dot is looked up in MimeTypeMap, so a.png gives image/png; a
        // name with no dot or an unknown extension falls back to application/octet-stream.
        int lastDot = file.getName().lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = file.getName().substring(lastDot + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }

        return "application/octet-stream";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        if (context != null) {
            imagesDir = new File(context.getFilesDir(), "Images");
            try {
                imagesDir = imagesDir.getCanonicalFile();
            } catch (IOException e) {
                imagesDir = null;
            }
        }

        return imagesDir != null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = this.resolveFile(uri);
        // The requested mode is not used; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        throw new UnsupportedOperationException("No external queries");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}

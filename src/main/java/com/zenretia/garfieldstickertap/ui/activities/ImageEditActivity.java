/*
 * Loads the photo with BitmapLoadTask into photoView and adds each sticker the keyboard returns as
 * an ImageView over it in canvasLayout. On save it maps those views back onto photo pixels, writes
 * the result with SaveBitmapTask and shares it. photo and placedStickers are the shared state:
 * photo is set only by a successful load, and placedStickers keeps every added view in order.
 * Saving needs the load to have finished, and analytics are sent only after the file is written.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.task.BitmapLoadTask;
import com.zenretia.garfieldstickertap.data.task.SaveBitmapTask;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.garfieldstickertap.ui.views.KeyboardView;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo at "extra_image_uri" and places stickers picked from the sticker keyboard on it.
 * Save draws them all onto the photo, stores the picture (in the gallery when the save-photo
 * setting is on) and offers it to the app the user chooses.
 */
public class ImageEditActivity extends AbsActionBarActivity implements View.OnClickListener,
        KeyboardView.KeyboardCallback {

    private FrameLayout canvasLayout;
    private ImageView photoView;
    private KeyboardView keyboardView;
    /**
     * Null until BitmapLoadTask succeeds; savePicture does nothing while it is null.
     */
    private Bitmap photo;
    /**
     * Kept in placing order, which is also drawing order, so a later sticker covers an earlier
     * one.
     */
    private final List<ImageView> placedStickers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_edit);

        canvasLayout = (FrameLayout) findViewById(R.id.image_edit_canvas);
        photoView = (ImageView) findViewById(R.id.image_edit_photo);
        findViewById(R.id.button_image_edit_stickers).setOnClickListener(this);
        findViewById(R.id.button_image_edit_save).setOnClickListener(this);

        // The keyboard is built in code, starts hidden and is added to the root after the inflated
        // layout, so it lies over the canvas when shown.
        keyboardView = new KeyboardView(this);
        keyboardView.setKeyboardCallback(this);
        keyboardView.setVisibility(View.GONE);
        ((FrameLayout) findViewById(R.id.image_edit_root)).addView(keyboardView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadPhoto((Uri) getIntent().getParcelableExtra("extra_image_uri"));
    }

    private void loadPhoto(Uri uri) {
        // Both callbacks hide the dialog, so it closes whether or not the load works.
        loadingDialog.show();
        // BitmapLoadTask turns a local photo upright by its EXIF rotation.
        new BitmapLoadTask(UrlUtils.getPathFromUri(this, uri), new TaskCallback<Bitmap>() {
            @Override
            public void onSuccess(@NonNull Bitmap result) {
                hideDialog(loadingDialog);
                photo = result;
                photoView.setImageBitmap(result);
            }

            @Override
            public void onError(LoadError error) {
                hideDialog(loadingDialog);
                showMessage(getString(R.string.error_image_edit));
            }
        }).execute();
    }

    /**
     * Puts the sticker in the middle of the photo area, a third of its shorter side in size.
     */
    private void placeSticker(String path) {
        Bitmap sticker = BitmapFactory.decodeFile(path);
        // decodeFile gives null for an unreadable or non-image file; the user then sees the error
        // and nothing is added.
        if (sticker == null) {
            showMessage(getString(R.string.error_image_edit));
            return;
        }
        ImageView stickerView = new ImageView(this);
        stickerView.setImageBitmap(sticker);
        // The path travels as the view's tag so savePicture can trace each sticker back to its
        // pack.
        stickerView.setTag(path);

        // Example: a 1080 x 1600 canvas gives 360-pixel square stickers. The ImageView's default
        // fit-centre scaling keeps each sticker's shape inside that square.
        int size = Math.min(canvasLayout.getWidth(), canvasLayout.getHeight()) / 3;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        canvasLayout.addView(stickerView, params);
        placedStickers.add(stickerView);
    }

    /**
     * Draws each sticker onto a copy of the photo where it shows on screen: the photo view's image
     * matrix maps photo pixels to view pixels, so its inverse maps a sticker's bounds back.
     */
    private Bitmap composePicture() {
        // Copied as mutable ARGB_8888 because a Canvas draws only into a mutable bitmap; the
        // loaded photo stays untouched for another save.
        Bitmap picture = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Matrix viewToPhoto = new Matrix();
        // Example: a photo 2000 pixels wide, shown 1000 pixels wide, gives a scale of 0.5, whose
        // inverse is 2. With no offset, a 300-pixel sticker at (100, 100) then maps to 600 pixels
        // at (200, 200). Sticker positions are taken in canvasLayout, so this holds while
        // photoView lines up with it.
        photoView.getImageMatrix().invert(viewToPhoto);

        for (ImageView stickerView : placedStickers) {
            Bitmap sticker = ((BitmapDrawable) stickerView.getDrawable()).getBitmap();
            RectF bounds = new RectF(stickerView.getX(), stickerView.getY(),
                    stickerView.getX() + stickerView.getWidth(), stickerView.getY() + stickerView.getHeight());
            viewToPhoto.mapRect(bounds);
            Matrix stickerMatrix = new Matrix();
            // CENTER keeps the sticker's aspect ratio inside its mapped bounds, as it appeared on
            // screen.
            stickerMatrix.setRectToRect(new RectF(0, 0, sticker.getWidth(), sticker.getHeight()),
                    bounds, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(sticker, stickerMatrix, paint);
        }
        return picture;
    }

    private void savePicture() {
        // Save is ignored before the photo loads, or after the load has failed.
        if (photo == null) {
            return;
        }
        loadingDialog.show();
        // composePicture runs at once on the calling thread, before the task starts. The AppPrefs
        // flag is the save-photo setting that decides the gallery copy.
        new SaveBitmapTask(composePicture(), AppPrefs.isEmojiSavePhoto(this), new TaskCallback<String>() {
            @Override
            public void onSuccess(@NonNull String path) {
                hideDialog(loadingDialog);
                // One tracking call per placed view, so a sticker placed twice is counted twice.
                for (ImageView stickerView : placedStickers) {
                    AnalyticsTracker.trackStickerUsage(ImageEditActivity.this, toImageFile((String) stickerView.getTag()));
                }
                // No package: the user chooses the app.
                Navigator.shareImage(ImageEditActivity.this, new ImageFile(null, null, new File(path)), null);
            }

            @Override
            public void onError(LoadError error) {
                hideDialog(loadingDialog);
                showMessage(getString(R.string.error_image_edit));
            }
        }).execute();
    }

    /**
     * Brand and pack id are the first two folders under imagePacks, as ImageResizer reads them.
     */
    private ImageFile toImageFile(String path) {
        // Example: a path of <imagesDir>/imagePacks/b1/v2/s.png loses the prefix to give
        // b1/v2/s.png, so brand is b1 and packId v2. split takes a regular expression, in which
        // "/" has no special meaning.
        String packsDir = ImagePackManager.getImagesDir(this) + File.separator + "imagePacks" + File.separator;
        String[] parts = path.replace(packsDir, "").split(File.separator);
        // When a single part is left, packId is null.
        return new ImageFile(parts[0], parts.length >= 2 ? parts[1] : null, new File(path));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_image_edit_stickers) {
            keyboardView.showKeyboard();
        } else if (v.getId() == R.id.button_image_edit_save) {
            savePicture();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open keyboard and leaves the screen only when the keyboard is
        // hidden.
        if (keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStickerSelected(String path) {
        // The keyboard is hidden before placing, so it no longer covers the canvas.
        keyboardView.hideKeyboard();
        placeSticker(path);
    }

    /**
     * Nothing here tracks the keyboard's visibility; onBackPressed reads it from the view itself.
     */
    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }
}

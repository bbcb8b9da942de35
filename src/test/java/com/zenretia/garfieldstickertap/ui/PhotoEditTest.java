/*
 * Checks, under Robolectric with native graphics, how a photo gets into the image editor and how
 * the edited picture leaves it. setUp writes a 300 by 200 PNG filled with PHOTO_COLOR into the
 * external cache and keeps its file Uri. The gallery and camera tests feed results into
 * TakePhotoActivity and check the editor intent it starts. The save tests go through editAndSave,
 * which places a sticker and returns the share intent, and through assertPhotoWithSticker, which
 * checks the saved pixels; AppPrefs.setEmojiSavePhoto chooses the save path the editor takes.
 */
package com.zenretia.garfieldstickertap.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.ImageEditActivity;
import com.zenretia.garfieldstickertap.ui.activities.TakePhotoActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest {

    /**
     * A single solid color for the whole photo, so any pixel that differs from it is counted as
     * sticker.
     */
    private static final int PHOTO_COLOR = Color.rgb(20, 40, 230);

    private Application app;
    private Uri photoUri;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // At 300 by 200, the middle square that assertPhotoWithSticker checks and the corner pixel
        // at (5, 5) lie well apart.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO_COLOR);
        File file = new File(app.getExternalCacheDir(), "gallery_photo.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        photoUri = Uri.fromFile(file);
    }

    /** Opens the editor, places the first sticker of the keyboard and presses save. */
    private Intent editAndSave() throws Exception {
        // The photo Uri goes under extra_image_uri, the same extra the gallery and camera tests
        // expect TakePhotoActivity to set.
        Intent open = new Intent(app, ImageEditActivity.class).putExtra("extra_image_uri", photoUri);
        Activity editor = Robolectric.buildActivity(ImageEditActivity.class, open).setup().get();
        TestSupport.idle(300);
        editor.findViewById(R.id.button_image_edit_stickers).performClick();
        final RecyclerView grid = (RecyclerView) editor.findViewById(R.id.stickers_recycler_view);
        // The sticker grid may fill only after the click, so the test waits, with a limit of
        // 10000, for at least one cell before tapping the first.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return grid.getChildCount() > 0;
            }
        }, 10000));
        grid.getChildAt(0).performClick();
        TestSupport.idle(300);
        editor.findViewById(R.id.button_image_edit_save).performClick();
        Intent share = TestSupport.nextStartedActivity(10000);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // No package is set, so unlike the main screen's send, the saved picture is offered to any
        // app.
        assertNull(share.getPackage());
        return share;
    }

    /** The saved picture is the photo with a sticker drawn over its middle. */
    private void assertPhotoWithSticker(Bitmap picture) {
        // The saved picture keeps the photo's 300 by 200 size, and the corner pixel keeps its
        // color, so the sticker covers only part of the photo.
        assertEquals(300, picture.getWidth());
        assertEquals(200, picture.getHeight());
        assertEquals(PHOTO_COLOR, picture.getPixel(5, 5));
        // Counts the differing pixels in the 100 by 100 square at the center, x from 100 to 199
        // and y from 50 to 149. More than 500 of its 10000 pixels, about five percent, must
        // differ.
        int changed = 0;
        for (int x = 100; x < 200; x++) {
            for (int y = 50; y < 150; y++) {
                if (picture.getPixel(x, y) != PHOTO_COLOR) {
                    changed++;
                }
            }
        }
        assertTrue("sticker pixels: " + changed, changed > 500);
    }

    @Test
    public void galleryResultOpensEditorWithItsUri() {
        Activity takePhoto = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        takePhoto.findViewById(R.id.button_photo_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(takePhoto).getNextStartedActivityForResult();
        // The gallery picker is started for a result, and the test pins its request code at 102.
        assertEquals(102, picker.requestCode);

        // A picker result carrying the photo Uri as its data must make TakePhotoActivity start the
        // editor with that same Uri under extra_image_uri.
        shadowOf(takePhoto).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photoUri));
        Intent editor = shadowOf(takePhoto).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photoUri, editor.getParcelableExtra("extra_image_uri"));
    }

    @Test
    public void cameraWritesThroughTheFileProviderAndItsPhotoOpensTheEditor() throws Exception {
        // The camera feature is declared before the activity is built, so the camera button takes
        // the capture path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity takePhoto = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        takePhoto.findViewById(R.id.button_photo_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(takePhoto).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture output must be a content Uri with write permission granted, because the
        // camera app writes to it from outside this app.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The camera app writes its picture to the output uri: it lands in the temp file.
        OutputStream out = app.getContentResolver().openOutputStream(output);
        // Re-encodes the gallery photo as JPEG through that stream, so the temp file should decode
        // to the same 300-pixel width.
        BitmapFactory.decodeFile(photoUri.getPath()).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        File temp = new File(app.getExternalCacheDir(), "photo_temp_cache.jpg");
        assertEquals(300, BitmapFactory.decodeFile(temp.getPath()).getWidth());

        // The camera returns no data intent, so TakePhotoActivity must fall back to the temp file
        // it handed out and open the editor with that file's Uri.
        shadowOf(takePhoto).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(takePhoto).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(temp), editor.getParcelableExtra("extra_image_uri"));
    }

    @Test
    public void editorSavesPhotoWithStickerToPrivateFolderAndSharesIt() throws Exception {
        // With the setting off, the file must sit in the app's private imageDir directory (mode 0
        // is Context.MODE_PRIVATE) and be shared as image/png.
        AppPrefs.setEmojiSavePhoto(app, false);
        Intent share = editAndSave();
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(app.getDir("imageDir", 0), saved.getParentFile());
        assertEquals("image/png", share.getType());
        assertPhotoWithSticker(BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    public void editorSavesPhotoWithStickerThroughMediaStoreWhenSettingOn() throws Exception {
        // With the setting on, the first ContentResolver insert must target the external images
        // collection with MIME type image/png.
        AppPrefs.setEmojiSavePhoto(app, true);
        Intent share = editAndSave();
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The MediaStore row's file is what is shared.
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(saved.getName().endsWith(".png"));
        assertPhotoWithSticker(BitmapFactory.decodeFile(saved.getPath()));
    }
}

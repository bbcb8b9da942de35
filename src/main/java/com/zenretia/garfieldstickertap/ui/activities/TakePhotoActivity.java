/*
 * Lets the user pick a photo source, either the camera (its button is hidden when the device has
 * none) or the gallery. The chosen image's URI is set as this activity's result and passed to the
 * image editor. The camera writes into a fixed temp file that is read back for request 101; the
 * gallery returns its URI in the result data for request 102. The launchedPicker flag keeps the
 * loading dialog shown while a picker is out and is cleared when a result arrives.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.garfieldstickertap.util.FileUtils;
import com.zenretia.garfieldstickertap.util.Navigator;

import java.io.File;

public class TakePhotoActivity extends AbsActionBarActivity implements View.OnClickListener {

    /**
     * True from a camera or gallery click until onActivityResult runs.
     */
    private boolean launchedPicker = false;

    private void launchCamera() {
        Intent captureIntent = Navigator.createCameraIntent(this, getTempPhotoFile());
        startActivityForResult(captureIntent, 101);
    }

    private void launchGallery() {
        Intent pickIntent = Navigator.createPickImageIntent();
        startActivityForResult(pickIntent, 102);
    }

    private File getTempPhotoFile() {
        // Always the same file name, so each capture overwrites the previous one and request 101
        // reads it back.
        return FileUtils.getFile(this, "photo_temp_cache.jpg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is hidden and the flag cleared for every result, including a cancel, which
        // leaves this screen open.
        hideDialog(loadingDialog);
        launchedPicker = false;

        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            // For an unknown request code, or a gallery result without data, imageUri stays null
            // and is still set as the result and sent to the editor.
            switch (requestCode) {
                case 101:
                    imageUri = Uri.fromFile(getTempPhotoFile());
                    break;
                case 102:
                    if (data != null) {
                        imageUri = data.getData();
                    }
                    break;
            }

            Intent resultData = new Intent();
            resultData.setData(imageUri);
            // The result is set but this activity is not finished here.
            setResult(RESULT_OK, resultData);
            Navigator.openImageEditor(this, imageUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_take_photo);

        findViewById(R.id.button_photo_camera).setOnClickListener(this);
        findViewById(R.id.button_photo_gallery).setOnClickListener(this);
        findViewById(R.id.button_photo_close).setOnClickListener(this);

        PackageManager pm = this.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            findViewById(R.id.button_photo_camera).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When returning from a picker, onActivityResult runs before onResume, so the flag is
        // already cleared by then.
        if (launchedPicker) {
            loadingDialog.show();
        }
        else {
            hideDialog(loadingDialog);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is shown and the flag set before the picker starts; the close button goes
        // back like the system back key.
        if (v.getId() == R.id.button_photo_camera) {
            loadingDialog.show();
            launchedPicker = true;
            launchCamera();
        }
        else if (v.getId() == R.id.button_photo_gallery) {
            loadingDialog.show();
            launchedPicker = true;
            launchGallery();
        }
        else if (v.getId() == R.id.button_photo_close) {
            onBackPressed();
        }
    }
}

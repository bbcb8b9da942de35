/*
 * Settings screen that loads stored preferences (service-enabled flag, save-photo flag, sticker
 * size) and the service's running state into its views. Changes are written back through two
 * checkbox handlers and a text watcher. The sticker size field is limited by a 0–100 range filter
 * and saved on every non-empty edit. A toolbar button opens the photo screen, and the app's
 * version name is shown from package info.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.garfieldstickertap.ui.widgets.NumericEditText;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.RangeInputFilter;

public class SettingsActivity extends AbsActionBarActivity implements
        TextWatcher, View.OnClickListener {

    /**
     * Kept as a field because afterTextChanged reads its text.
     */
    private NumericEditText stickerSizeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        boolean serviceStarted = AppPrefs.isEmojiServiceEnabled(getApplicationContext());
        boolean saveIsSelected = AppPrefs.isEmojiSavePhoto(getApplicationContext());
        // The service checkbox is checked only when both the stored flag and this running check
        // are true; for example, enabled=true but not running gives an unchecked box.
        boolean serviceRunning = GarfielStickerTapApplication.isEmojiServiceRunning(getApplicationContext());
        int stickerSize = AppPrefs.getStickerSize(getApplicationContext());

        CheckBox serviceCheckBox = (CheckBox) findViewById(R.id.service_checkbox);
        CheckBox saveViewByCheckbox = (CheckBox) findViewById(R.id.save_checkbox);
        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_toolbar_actionbar);
        stickerSizeInput = (NumericEditText) findViewById(R.id.sticker_size_value);

        stickerSizeInput.setText(String.valueOf(stickerSize));
        stickerSizeInput.setFilters(new InputFilter[]{
                new RangeInputFilter("0", "100")
        });
        // Added after the initial setText, so filling in the stored value does not trigger a save.
        stickerSizeInput.addTextChangedListener(this);
        stickerSizeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only an Enter key-down hides the keyboard and is consumed. The matching key-up
                // and all other keys return false and get default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // The toolbar is optional in the layout; its button_photo_ext image uses this activity's
        // onClick to open the photo screen.
        if (toolbar != null) {
            ((ImageView) toolbar.findViewById(R.id.button_photo_ext)).setOnClickListener(this);
            setSupportActionBar(toolbar);

            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayShowTitleEnabled(false);
            }
        }

        Log.d("", "emoji service is running " + serviceRunning);
        // Both boxes are set only when both are found in the layout.
        if (serviceCheckBox != null && saveViewByCheckbox != null) {
            serviceCheckBox.setChecked(serviceStarted && serviceRunning);
            saveViewByCheckbox.setChecked(saveIsSelected);
        }

        TextView versionTextView = (TextView) findViewById(R.id.settings_version_app);

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // On NameNotFoundException the error is logged and the version view keeps whatever
            // text the layout gave it.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;

            versionTextView.setText(getString(R.string.version_text) + " " + version);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(SettingsActivity.class.getSimpleName(), e.getMessage());
        }
    }

    public void checkBoxSaveUpdate(View view) {
        // Casts the clicked view, so it must be a CheckBox; only the save-photo preference is
        // changed.
        CheckBox checkBox = (CheckBox) view;

        AppPrefs.setEmojiSavePhoto(getApplicationContext(), checkBox.isChecked());
    }

    public void checkBoxUpdate(View view) {
        CheckBox checkBox = (CheckBox) view;

        // Starts or stops the service first, then stores the flag so it matches the box's new
        // state.
        if (checkBox.isChecked()) {
            GarfielStickerTapApplication.startEmojiService(getApplicationContext());
        }
        else {
            GarfielStickerTapApplication.stopEmojiService(getApplicationContext());
        }

        AppPrefs.setEmojiServiceEnabled(getApplicationContext(), checkBox.isChecked());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Ignored
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Ignored
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is skipped because Integer.valueOf("") throws NumberFormatException, so
        // clearing the field keeps the last saved size.
        if (s.toString().length() > 0) {
            AppPrefs.setStickerSize(getApplicationContext(), Integer.valueOf(stickerSizeInput.getText().toString()));
        }
    }

    @Override
    public void onClick(View view) {
        // The toolbar photo button is the only view given this listener here, so any click opens
        // the photo screen.
        Navigator.openTakePhoto(this);
    }
}

/*
 * Builds a fresh SettingsActivity for each test and checks that its controls write to AppPrefs:
 * the sticker size field, the save-photo and service checkboxes, the version label and the photo
 * button. Each test reads the value back through AppPrefs right after changing the view, so every
 * change must be stored at once.
 */
package com.zenretia.garfieldstickertap.ui;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.main.service.EmojiService;
import com.zenretia.garfieldstickertap.ui.activities.SettingsActivity;
import com.zenretia.garfieldstickertap.ui.activities.TakePhotoActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Clears the field, then types the digits one key at a time. */
    private void type(EditText field, String digits) {
        // Appending one character at a time makes each keystroke a separate edit, as real typing
        // does, so input checks on the field see every step.
        field.getText().clear();
        for (char digit : digits.toCharArray()) {
            field.getText().append(String.valueOf(digit));
        }
    }

    @Test
    public void sizeFieldKeepsAndStoresZeroToHundredOnly() {
        EditText size = (EditText) activity.findViewById(R.id.sticker_size_value);
        assertEquals("100", size.getText().toString());

        // Typing 101: 1 and 10 are kept, but the last 1 would give 101 and is dropped, so the
        // field shows 10 and 10 is stored.
        type(size, "101");
        assertEquals("10", size.getText().toString());
        assertEquals(10, AppPrefs.getStickerSize(activity));
        // 0 is accepted and stored, so the range includes its lower end.
        type(size, "0");
        assertEquals(0, AppPrefs.getStickerSize(activity));
        // 100, the field's starting value, is the upper end and is kept whole.
        type(size, "100");
        assertEquals("100", size.getText().toString());
        assertEquals(100, AppPrefs.getStickerSize(activity));
    }

    @Test
    public void checkBoxesStoreSettingsAndStartAndStopService() {
        CheckBox save = (CheckBox) activity.findViewById(R.id.save_checkbox);
        // Save starts checked, and each click flips the stored flag.
        assertTrue(save.isChecked());
        save.performClick();
        assertFalse(AppPrefs.isEmojiSavePhoto(activity));
        save.performClick();
        assertTrue(AppPrefs.isEmojiSavePhoto(activity));

        CheckBox service = (CheckBox) activity.findViewById(R.id.service_checkbox);
        // The service box starts unchecked. Checking it must both store the flag and start
        // EmojiService, and unchecking it must stop the service.
        assertFalse(service.isChecked());
        service.performClick();
        assertTrue(AppPrefs.isEmojiServiceEnabled(activity));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(EmojiService.class.getName(), started.getComponent().getClassName());
        service.performClick();
        assertFalse(AppPrefs.isEmojiServiceEnabled(activity));
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(EmojiService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void versionLabelAndPhotoButton() {
        TextView version = (TextView) activity.findViewById(R.id.settings_version_app);
        // The label is the version_text string, a space and 1.0, the version name this build is
        // expected to have.
        assertEquals(activity.getString(R.string.version_text) + " 1.0", version.getText().toString());

        activity.findViewById(R.id.button_photo_ext).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TakePhotoActivity.class.getName(), next.intent.getComponent().getClassName());
        // The photo button opens TakePhotoActivity for a result with request code 103.
        assertEquals(103, next.requestCode);
    }
}

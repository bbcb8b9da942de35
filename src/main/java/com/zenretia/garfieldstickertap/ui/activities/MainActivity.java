/*
 * Hosts the sticker keyboard as the screen's only content and turns a sticker tap into the send
 * dialog for that sticker's path. onCreate must set the callback before onResume calls
 * showKeyboard, because the view reports being shown, and later each tap, only to a callback it
 * already holds.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.os.Bundle;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.garfieldstickertap.ui.views.KeyboardView;

/**
 * Main screen: the sticker keyboard (pack bar and sticker grid) as content; a sticker tap opens
 * the send dialog.
 */
public class MainActivity extends AbsActionBarActivity implements KeyboardView.KeyboardCallback {

    private KeyboardView keyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
        keyboardView.setKeyboardCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Packs are loaded again on each return, so a pack just got in the store is selected
        // with its toast.
        keyboardView.showKeyboard();
    }

    @Override
    public void onStickerSelected(String path) {
        // The path is the tag that KeyboardView's sticker cell carries.
        showSendImageDialog(path, true);
    }

    /**
     * Nothing to do here: this keyboard is not its window's root, so it never hides itself on back
     * and the key reaches the activity.
     */
    @Override
    public void onKeyboardShown() {
    }

    @Override
    public void onKeyboardHidden() {
    }
}

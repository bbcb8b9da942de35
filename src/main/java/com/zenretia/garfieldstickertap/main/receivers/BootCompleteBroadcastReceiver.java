/*
 * On any broadcast it receives, starts EmojiService through the application's helper when the
 * saved preference says the service is enabled; the intent's action is not checked.
 */
package com.zenretia.garfieldstickertap.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.util.AppPrefs;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPrefs.isEmojiServiceEnabled(context)) {
            GarfielStickerTapApplication.startEmojiService(context);
        }
    }
}

/*
 * Sends push payloads as RECEIVE broadcasts and checks which screen the resulting notification
 * opens. push cancels every notification first, so afterwards notification id 0 is the one this
 * payload posted, or null if none was posted. opened reads the intent saved in a notification's
 * PendingIntent without sending it, while the first test sends it as a real tap.
 */
package com.zenretia.garfieldstickertap.system;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push payload as the device's push transport does: a RECEIVE broadcast. */
    static Notification push(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("com.parse.Data", json);
        app.sendBroadcast(intent);
        // idle lets the broadcast be delivered and the notification be posted before it is read.
        TestSupport.idle(200);
        return shadowOf(manager).getNotification(0);
    }

    static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void newPackPushOpensTheStoreOnThatPackAfterAnEarlierOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A NEW_PACK push for Cats comes first; the asserts below show that tapping the later
        // notification opens Dogs.
        push("{\"alert\":\"Cats!\",\"action\":\"NEW_PACK\",\"productIdGoogle\":\"stickers.free.cats\"}");
        // The flag is set to true before the second push and must read false once the store has
        // been started from the tap.
        AppPrefs.setPushPack(app, true);
        Notification notification = push(
                "{\"alert\":\"New pack!\",\"action\":\"NEW_PACK\",\"productIdGoogle\":\"stickers.free.dogs\"}");
        assertEquals("New pack!", shadowOf(notification).getContentText());
        // Sending the PendingIntent acts as the tap; nextStartedActivity waits up to one second
        // for the activity it starts.
        notification.contentIntent.send(); // the tap
        Intent intent = TestSupport.nextStartedActivity(1000);
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("stickers.free.dogs", intent.getStringExtra("productIDGoogle"));
        assertFalse(AppPrefs.isPushPack(app));
    }

    @Test
    public void pushWithoutOrWithUnknownActionOpensMainAndEmptyOneIsIgnored() throws Exception {
        // A payload with no action, or with an unknown one, falls back to MainActivity.
        Intent intent = opened(push("{\"alert\":\"Hello\"}"));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        intent = opened(push("{\"alert\":\"Hello\",\"action\":\"SOMETHING_ELSE\"}"));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // An empty payload posts nothing, so id 0 is null after cancelAll.
        assertTrue(push("") == null);
    }
}

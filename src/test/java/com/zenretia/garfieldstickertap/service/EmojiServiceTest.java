/*
 * Runs EmojiService under Robolectric with native graphics, so stickers decode and resize as real
 * bitmaps. setUp registers TARGET as the only handler of image sends, and front sets which process
 * is in the foreground. startService creates the service and takes its three windows in the order
 * they were added: the overlay button, the keyboard and the send view. pickSticker taps the button
 * and clicks a cell in the keyboard's grid, returning the sticker path the cell carries as its
 * tag. The tests cover sending straight to an app in front, choosing an app in the send view,
 * hiding the button while the app's own activity shows, and boot start only when enabled.
 */
package com.zenretia.garfieldstickertap.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.main.receivers.BootCompleteBroadcastReceiver;
import com.zenretia.garfieldstickertap.main.service.EmojiService;
import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;
import com.zenretia.garfieldstickertap.ui.activities.SettingsActivity;
import com.zenretia.garfieldstickertap.ui.views.KeyboardView;
import com.zenretia.garfieldstickertap.ui.views.SendStickerView;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiServiceTest {

    private static final String TARGET = "com.example.chat";

    private Application app;
    private View overlay;
    private KeyboardView keyboard;
    private SendStickerView sendView;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = TARGET;
        info.activityInfo.name = TARGET + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = TARGET;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), info);
    }

    /**
     * Replaces the running processes with one foreground process named packageName. The tests pass
     * TARGET or a launcher here, or set an empty list directly.
     */
    private void front(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, 1, new String[]{packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Creates the service as Android does and finds its three overlay windows. */
    private void startService() throws Exception {
        Robolectric.buildService(EmojiService.class).create();
        // The windows come back in the order the service added them. The casts below fail if that
        // order changes.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(3, windows.size());
        overlay = windows.get(0);
        keyboard = (KeyboardView) windows.get(1);
        sendView = (SendStickerView) windows.get(2);
        TestSupport.idle(300);
    }

    /**
     * Sends a down event, then an up event 50 ms later, both at (10, 10), and then idles 500 ms.
     */
    private void tap(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.idle(500);
    }

    /** Taps the overlay button and picks the sticker at that place in the keyboard's grid. */
    private String pickSticker(int index) throws Exception {
        tap(overlay);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        final RecyclerView grid = (RecyclerView) keyboard.findViewById(R.id.stickers_recycler_view);
        // Cells appear only once the stickers are shown, so this waits up to 10 seconds for the
        // first child.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return grid.getChildCount() > 0;
            }
        }, 10000));
        View cell = grid.getChildAt(index);
        cell.performClick();
        // The cell's tag holds the sticker's file path.
        return (String) cell.getTag();
    }

    @Test
    public void targetInFrontShowsButtonTapOpensKeyboardAndStickerGoesToTarget() throws Exception {
        // A cached config that asks for a newer version, where ParseConfigCache reads it (its path
        // is fixed when the class first loads): the update check on opening toasts its message.
        Field path = ParseConfigCache.class.getDeclaredField("configFilePath");
        // The field is private and static, so it is read by reflection. The file must be written
        // before the service starts.
        path.setAccessible(true);
        File config = new File((String) path.get(null));
        config.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(config);
        writer.write("{\"config\":{\"params\":{\"androidMinVersion\":\"2\",\"androidUpdateMessage\":\"Update now\"}},"
                + "\"lastUpdate\":" + System.currentTimeMillis() + "}");
        writer.close();
        try {
            front(TARGET);
            // front must be set before startService so that the button is already visible after
            // creation.
            startService();
            assertEquals(View.VISIBLE, overlay.getVisibility());

            String sticker = pickSticker(0);
            Intent send = TestSupport.nextStartedActivity(10000);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(TARGET, send.getPackage());
            // The stream uri points to a file in the external cache dir with the picked sticker's
            // name. Decoding both files and comparing widths shows that the sent copy keeps the
            // original width.
            File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(app.getExternalCacheDir(), sent.getParentFile());
            assertEquals(new File(sticker).getName(), sent.getName());
            Bitmap original = BitmapFactory.decodeFile(sticker);
            Bitmap resized = BitmapFactory.decodeFile(sent.getPath());
            assertEquals(original.getWidth(), resized.getWidth());
            // After the send, the keyboard is gone and the button stays.
            assertEquals(View.GONE, keyboard.getVisibility());
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertTrue(ShadowToast.showedToast("Update now"));
        } finally {
            config.delete();
        }
    }

    @Test
    public void withoutTargetPickedStickerOpensSendViewWhoseIconSharesIt() throws Exception {
        front("com.example.launcher");
        startService();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        String first = pickSticker(0);
        // With no target in front, picking a sticker shows the send view instead of sending.
        assertEquals(View.VISIBLE, sendView.getVisibility());
        final RecyclerView icons = (RecyclerView) sendView.findViewById(R.id.app_icons_recycler_view);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                // One icon, for TARGET, the only registered image handler.
                return icons.getChildCount() == 1;
            }
        }, 5000));
        TestSupport.idle(500);
        icons.getChildAt(0).findViewById(R.id.app_icon_image_view).performClick();

        Intent send = TestSupport.nextStartedActivity(10000);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(TARGET, send.getPackage());
        assertEquals(new File(first).getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals(View.GONE, sendView.getVisibility());

        // A second sticker whose icon is tapped before its own resize is done (it is large) is the
        // one sent.
        Bitmap large = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888);
        // Every sticker in the same directory except the first is overwritten with a 3000x3000
        // PNG.
        for (File sticker : new File(first).getParentFile().listFiles()) {
            if (!sticker.getPath().equals(first)) {
                FileOutputStream out = new FileOutputStream(sticker);
                large.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        }
        String second = pickSticker(1);
        // The icon is clicked right after picking, with no idling in between. The intent must
        // still carry the second sticker's name, not the first one's.
        icons.getChildAt(0).findViewById(R.id.app_icon_image_view).performClick();
        send = TestSupport.nextStartedActivity(10000);
        assertEquals(new File(second).getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // No app in front at all: the button goes away.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        // Advances the main looper 1.1 seconds past the empty process list. The service must
        // notice the change within that time and hide the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void ownActivityInFrontHidesButtonUntilItLeaves() throws Exception {
        front(TARGET);
        startService();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Starting one of the app's own activities hides the button at once.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(View.GONE, overlay.getVisibility());

        // The tracker reports the app gone only 500 ms after the pause.
        settings.pause();
        // 400 ms after the pause the button is still hidden. After 200 ms more, 600 ms in all, the
        // 500 ms mark has passed and the button shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void bootStartsServiceOnlyWhenEnabled() {
        // With the service disabled, onReceive starts nothing, so getNextStartedService returns
        // null. Once enabled, the same broadcast starts EmojiService.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        AppPrefs.setEmojiServiceEnabled(app, false);
        new BootCompleteBroadcastReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());

        AppPrefs.setEmojiServiceEnabled(app, true);
        new BootCompleteBroadcastReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EmojiService.class.getName(), started.getComponent().getClassName());
    }
}

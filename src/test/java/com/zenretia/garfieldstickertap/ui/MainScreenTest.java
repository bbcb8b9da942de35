/*
 * Drives MainActivity under Robolectric with native graphics, so bitmaps are really decoded and
 * encoded, and checks the sticker grid, the send dialog's share flow, per-sticker size memory and
 * the Favorites order. Every test begins with startMain, which registers one share target and
 * waits for the grid's adapter. open taps a grid cell and waits for a fresh file in the external
 * cache before returning the dialog, and send builds on open by tapping the single app icon and
 * returning the started intent. Stickers are addressed by grid position, and stickers reads each
 * cell's tag, a file path, to list them by file name.
 */
package com.zenretia.garfieldstickertap.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.purchase.StickerStore;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.fragments.dialogs.SendImageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen: the sticker grid, the send dialog, the size slider and Favorites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Package name of the one share target startMain registers; send checks that the dialog lists
     * it and that the sent intent is addressed to it.
     */
    private static final String TARGET = "com.example.chat";

    @Test
    public void stickerTapSendsTheResizedPngToTheChosenApp() throws Exception {
        MainActivity main = startMain();
        // The grid lists the three free stickers in this order, and the other tests refer to them
        // by position: 0 is box, 1 is leaf and 2 is sun.
        assertEquals(Arrays.asList("free_box.png", "free_leaf.png", "free_sun.png"), stickers(main));

        Intent sent = send(main, 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(TARGET, sent.getPackage());
        assertEquals("image/png", sent.getType());
        // The stream extra is a file Uri into the external cache, named after the sticker, so its
        // path can be opened directly.
        File png = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(main.getExternalCacheDir(), "free_box.png"), png);
        // Reads the first eight bytes and compares them with the standard PNG signature, so the
        // file must be PNG-encoded and not only named .png.
        byte[] head = new byte[8];
        FileInputStream in = new FileInputStream(png);
        in.read(head);
        in.close();
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, head);
        // With the slider left where it starts, the sent bitmap must be 96 pixels wide.
        Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
        assertEquals(96, bitmap.getWidth());
    }

    @Test
    public void sliderSizeIsRememberedPerStickerEvenOverAnEmptySizeFile() throws Exception {
        final MainActivity main = startMain();
        // Left by a write that failed after creating the file: read as no sizes, written again.
        new File(main.getFilesDir(), "garfieldstickertap_stickers.json").createNewFile();
        SendImageDialogFragment dialog = open(main, 0);
        SeekBar bar = (SeekBar) dialog.getDialog().findViewById(R.id.seekBar);
        // A sticker with no stored size starts the slider at 100, even with the empty size file
        // present.
        assertEquals(100, bar.getProgress());
        // setProgress does not call onStopTrackingTouch, which a SeekBar calls only at the end of
        // a user drag, so the test calls it itself to trigger the save.
        bar.setProgress(50);
        dialog.onStopTrackingTouch(bar);
        // The save is awaited rather than assumed: a new StickerStore is built on every check, and
        // the coefficient stored under embedded and free_box.png must become 0.65 for progress 50.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return new StickerStore(main).getCoefficient("embedded", "free_box.png") == 0.65f;
            }
        }, 10000));
        dialog.dismiss();

        // Reopening sticker 0 restores 50, while sticker 1 keeps the starting 100, so the size is
        // kept per sticker and not shared.
        dialog = open(main, 0);
        assertEquals(50, ((SeekBar) dialog.getDialog().findViewById(R.id.seekBar)).getProgress());
        dialog.dismiss();
        dialog = open(main, 1);
        assertEquals(100, ((SeekBar) dialog.getDialog().findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void dialogClosedWhileItsStickerIsResizedForTheAppSendsNothing() throws Exception {
        MainActivity main = startMain();
        SendImageDialogFragment dialog = open(main, 0);
        RecyclerView icons = (RecyclerView) dialog.getDialog().findViewById(R.id.app_icons_recycler_view);
        // Tapping the single app icon starts the send. The dialog is then removed synchronously
        // with commitNow before any pending work runs, and idling lets that work finish, which
        // must not start any activity.
        icons.findViewHolderForAdapterPosition(0).itemView.performClick();
        main.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();
        TestSupport.idle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void favoritesListStickersMostUsedFirst() throws Exception {
        MainActivity main = startMain();
        // The sends come to sun once and box twice, so Favorites must list box before sun and
        // leave out leaf, which was never sent.
        send(main, 2);
        send(main, 0);
        send(main, 0);
        main.findViewById(R.id.favorites_image_button).performClick();
        TestSupport.idle(300);
        assertEquals(Arrays.asList("free_box.png", "free_sun.png"), stickers(main));
    }

    private MainActivity startMain() throws Exception {
        // Registers one activity that resolves ACTION_SEND for image/png in the shadow package
        // manager before the activity is built, so the dialog's app list holds exactly this
        // target.
        ResolveInfo target = new ResolveInfo();
        target.nonLocalizedLabel = "Chat";
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = TARGET;
        target.activityInfo.name = TARGET + ".ShareActivity";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = TARGET;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), target);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid's adapter may be set after setup returns, so the test waits for it with a limit
        // of 20000 and then idles so that its cells get bound.
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return grid(main).getAdapter() != null;
            }
        }, 20000));
        TestSupport.idle(300);
        return main;
    }

    private static RecyclerView grid(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.stickers_recycler_view);
    }

    /** File names of the stickers the grid shows. */
    private static List<String> stickers(MainActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView grid = grid(main);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each cell's tag holds the sticker's file path, and only the file name is kept. This
            // relies on every cell being laid out, as it is with the three stickers here.
            names.add(new File((String) grid.findViewHolderForAdapterPosition(i).itemView.getTag()).getName());
        }
        return names;
    }

    /** Taps a sticker and waits for the dialog's first resize to land in the external cache. */
    private static SendImageDialogFragment open(final MainActivity main, int index) throws Exception {
        // The cache file carries the sticker's file name; its path is taken before the tap so that
        // the wait below can watch it.
        final File cached = new File(main.getExternalCacheDir(),
                new File((String) grid(main).findViewHolderForAdapterPosition(index).itemView.getTag()).getName());
        // Only a file modified at or after this time counts, so a cache file left by an earlier
        // open of the same sticker does not end the wait. The one millisecond taken off lets a
        // write in the same millisecond as the tap still pass.
        final long start = System.currentTimeMillis() - 1;
        grid(main).findViewHolderForAdapterPosition(index).itemView.performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return cached.exists() && cached.lastModified() >= start;
            }
        }, 10000));
        TestSupport.idle(300);
        // The dialog is looked up by the tag it is shown under; null here means the tap opened no
        // dialog.
        SendImageDialogFragment dialog = (SendImageDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("SendImageDialogFragment");
        assertNotNull(dialog);
        return dialog;
    }

    /** Opens a sticker's dialog, taps the share target's icon and returns the intent sent. */
    private static Intent send(MainActivity main, int index) throws Exception {
        SendImageDialogFragment dialog = open(main, index);
        RecyclerView icons = (RecyclerView) dialog.getDialog().findViewById(R.id.app_icons_recycler_view);
        // The dialog must offer exactly the one target that startMain registered, at position 0
        // and tagged with its package name.
        assertEquals(1, icons.getAdapter().getItemCount());
        assertEquals(TARGET, icons.findViewHolderForAdapterPosition(0).itemView.getTag());
        icons.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits for the next started activity with a limit of 10000, then idles so the dialog's
        // remaining work finishes before the next step.
        Intent sent = TestSupport.nextStartedActivity(10000);
        TestSupport.idle(200);
        return sent;
    }
}

/*
 * Checks app start: SplashActivity going on to MainActivity, and the update dialog the splash
 * shows when the config asks for a higher version. Both tests wait, with limits of 60000, on work
 * that finishes after setup. setMinVersion goes through TestSupport.putConfig, so the second test
 * restores version 1 in a finally block. awaitDialog checks for the newest alert dialog that is
 * showing.
 */
package com.zenretia.garfieldstickertap.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.SplashActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWhosePackBarShowsTheEmbeddedPack() throws Exception {
        // Confirms that the app's own application class, GarfielStickerTapApplication, was built
        // rather than a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GarfielStickerTapApplication);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = TestSupport.nextStartedActivity(60000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built with the intent the splash sent, so whatever that intent carries
        // reaches it. Its pack bar must show exactly one pack.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idle(500);
        RecyclerView packBar = (RecyclerView) main.findViewById(R.id.packs_recycler_view);
        assertNotNull(packBar.getAdapter());
        assertEquals(1, packBar.getAdapter().getItemCount());
    }

    @Test
    public void splashShowsTheUpdateDialogWhenConfigAsksForAHigherVersion() throws Exception {
        // Set before the splash is built, so its start-up check sees that version 2 is required.
        setMinVersion("2");
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            AlertDialog dialog = awaitDialog();
            assertEquals("A new version is available. Please update.", shadowOf(dialog).getMessage().toString());
            // While the dialog is up, the splash starts nothing, so the main screen waits for a
            // choice.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Download
            TestSupport.idle(200);
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.zenretia.garfieldstickertap", store.getDataString());
            // Download leaves the need-update flag set.
            assertTrue(AppPrefs.isNeedUpdate(splash.get()));

            // Shown again on return while the flag is clear; Later goes on to the main screen.
            AppPrefs.setNeedUpdate(splash.get(), false);
            // Pausing and resuming the same splash shows the dialog again. With the flag cleared
            // above, Later must go on to MainActivity, and the flag must read true again
            // afterwards.
            splash.pause().resume();
            awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle(200);
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity().getComponent().getClassName());
            assertTrue(AppPrefs.isNeedUpdate(splash.get()));
        } finally {
            // Restores version 1 even when an assertion fails, so later tests start without the
            // update dialog.
            setMinVersion("1");
        }
    }

    private static AlertDialog awaitDialog() throws Exception {
        // A one-element array lets the anonymous Condition hand the dialog back, since it can
        // capture only final locals.
        final AlertDialog[] dialog = new AlertDialog[1];
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                dialog[0] = ShadowAlertDialog.getLatestAlertDialog();
                // Requiring isShowing skips a dialog that was already dismissed, so the second
                // wait does not return the first dialog.
                return dialog[0] != null && dialog[0].isShowing();
            }
        }, 60000));
        return dialog[0];
    }

    /** Sets androidMinVersion on the server and drops the config the app keeps for four hours. */
    private static void setMinVersion(String version) throws Exception {
        TestSupport.putConfig("{\"androidMinVersion\":\"" + version + "\"}");
    }
}

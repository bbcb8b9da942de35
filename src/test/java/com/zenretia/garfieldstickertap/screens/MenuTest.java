/*
 * Exercises MainActivity's options menu under Robolectric. The menu is built into a MenuBuilder
 * and onOptionsItemSelected is called directly, as the framework would do. setUp creates the
 * activity and checks that the menu has six items. select picks one item and returns the next
 * activity the activity started. The tests cover the tutorial dialog and its viewed flag, the
 * rating dialog that sends high ratings to the store and low ones to a mail chooser, and the items
 * that open MoreInfoActivity with a page URL or open SettingsActivity.
 */
package com.zenretia.garfieldstickertap.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.MoreInfoActivity;
import com.zenretia.garfieldstickertap.ui.activities.SettingsActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity activity;
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(300);
        menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The six items are exactly the ones the tests below select.
        assertEquals(6, menu.size());
    }

    /** Selects the item of the real menu and returns the activity it started, if any. */
    private Intent select(int itemId) throws Exception {
        // The item must be reported as handled. getNextStartedActivity returns null when nothing
        // was started, as with the tutorial and rate items.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
        TestSupport.idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tutorialItemShowsTheTutorialDialogWhoseButtonInViewClosesItAndMarksItViewed() throws Exception {
        select(R.id.action_tutorial);
        // The dialog fragment is found by the tag the activity shows it under.
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TUTORIAL_DIALOG_TAG");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) tutorial.getDialog();
        assertTrue(dialog.isShowing());
        assertFalse(AppPrefs.isEmojiTutorialViewed(activity));
        // "Got it" lies inside the dialog's window, which fits the default screen.
        Button gotIt = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View window = dialog.getWindow().getDecorView();
        assertEquals(activity.getString(R.string.tutorial_button_ok), gotIt.getText().toString());
        assertTrue(window.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);
        int[] inWindow = new int[2];
        gotIt.getLocationInWindow(inWindow);
        // inWindow[1] is the button's top edge within the window. Top plus height gives its bottom
        // edge, which must not pass the window's height.
        assertTrue(inWindow[1] + gotIt.getHeight() <= window.getHeight());
        // Before the click the viewed flag is still false. It is set only once the button closes
        // the dialog.
        gotIt.performClick();
        TestSupport.idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(AppPrefs.isEmojiTutorialViewed(activity));
    }

    @Test
    public void rateItemSendsFiveStarsToTheStoreAndTwoStarsToMail() throws Exception {
        select(R.id.action_rate_us);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RatingBar stars = (RatingBar) dialog.findViewById(R.id.rating_bar);

        // Setting the rating alone starts an intent, without pressing submit. Five stars opens
        // this package's store page.
        stars.setRating(5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // Two stars instead wraps an ACTION_SEND in a chooser.
        stars.setRating(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        // Submit then only closes the dialog.
        dialog.findViewById(R.id.submit_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void faqPrivacyAndContactOpenTheirPagesAndSettingsOpensSettings() throws Exception {
        // Parallel arrays: each item's expected URL sits at the same index.
        int[] items = {R.id.action_faq, R.id.action_privacy_policy, R.id.action_contact_us};
        String[] urls = {"http://stickers.example/faq/", "http://stickers.example/privacy-policy/",
                "http://stickers.example/contact-us/"};
        for (int i = 0; i < items.length; i++) {
            Intent page = select(items[i]);
            assertEquals(MoreInfoActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("MORE_INFO_URL_EXTRA"));
        }
        assertEquals(SettingsActivity.class.getName(),
                select(R.id.action_settings).getComponent().getClassName());
    }
}

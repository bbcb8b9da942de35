/*
 * Drives StoreActivity end to end under Robolectric. Each test starts the store through
 * startStore, which waits until all four tabs exist, then reads the pack list from the
 * PackListFragment's adapter and taps rows, tabs, banners and page buttons. Billing and download
 * state is seeded directly through FlagStore and the preferences file that holds purchase times.
 * Purchases are reset before and after every test. Downloads and syncs finish some time after the
 * tap, so the tests poll with TestSupport.waitFor and then let the looper settle with
 * TestSupport.idle before reading views.
 */
package com.zenretia.garfieldstickertap.store;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.daimajia.slider.library.SliderLayout;
import com.parse.ParseObject;
import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.data.prefs.FlagStore;
import com.zenretia.garfieldstickertap.data.prefs.ParseCache;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.StoreActivity;
import com.zenretia.garfieldstickertap.ui.storepacks.PackListFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.PackPagerFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.StoreNoInternetFragment;
import com.zenretia.garfieldstickertap.ui.storepacks.StorePackFragment;
import com.zenretia.garfieldstickertap.util.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's own screens against the backend stand-in (seed) and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    /**
     * Product id of the Dogs pack, which in the seeded data is row 1 of the All tab.
     */
    private static final String DOGS = "stickers.free.dogs";
    /**
     * A stored purchase time older than this value makes the Dogs page offer an update, and a
     * finished download stores exactly this value.
     */
    private static final long JAN_2024 = 1704067200000L; // the seed's lastUpdateDate
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so a purchase granted by one test, as the restore test
     * does, never reaches the next one, even if that test failed midway.
     */
    @Before
    @After
    public void noPurchases() {
        InAppBillingService.clearPurchases();
    }

    @Test
    public void tabsListTheirPacksAndTheBadgeCountsBoughtOnes() throws Exception {
        // A billing flag plus a purchase time of now makes Dogs a bought pack with nothing newer
        // to fetch, which is what the price text and the Bought tab's badge reflect.
        FlagStore.setBillingFlag(app, DOGS);
        setPurchaseTime(DOGS, System.currentTimeMillis());
        StoreActivity store = startStore();
        TabHost tabs = (TabHost) store.findViewById(R.id.tabhost);
        // Packs order limited-time, new, featured, other; the US-restricted Fish is absent
        assertEquals(Arrays.asList("Frogs", "Dogs", "Cats", "Birds"), listed(store));
        // Row 1 is Dogs in the All order asserted above, so it shows the bought text, while
        // unbought Birds at row 3 shows its price.
        TextView dogsPrice = (TextView) row(store, 1).findViewById(R.id.price_text_view);
        assertEquals(app.getString(R.string.already_bought), dogsPrice.getText().toString());
        assertEquals("$0.99", ((TextView) row(store, 3).findViewById(R.id.price_text_view)).getText().toString());
        // Tab 3 is the Bought tab; its indicator's count view shows 1 for the one bought pack and
        // hides once that tab has been opened, as checked at the end.
        TextView badge = (TextView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.textViewCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // After each tab switch, idle lets the new list finish building before listed reads its
        // adapter.
        tabs.setCurrentTab(1);
        TestSupport.idle(300);
        assertEquals(Arrays.asList("Frogs", "Dogs", "Cats"), listed(store));
        tabs.setCurrentTab(2);
        TestSupport.idle(300);
        assertEquals(Arrays.asList("Cats", "Dogs", "Birds", "Frogs"), listed(store)); // by rank
        tabs.setCurrentTab(3);
        TestSupport.idle(300);
        // Only Dogs is bought, so the Bought tab lists it alone, and visiting the tab hides the
        // badge.
        assertEquals(Arrays.asList("Dogs"), listed(store));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void searchFiltersByTagAndByName() throws Exception {
        StoreActivity store = startStore();
        // The search button toggles the input: this first click shows it, and the second click at
        // the end hides it and brings back the full list.
        store.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, store.getSearchInput().getVisibility());
        // Matching ignores case: upper-case FROG finds the Frogs pack.
        store.getSearchInput().setText("FROG");
        assertEquals(Arrays.asList("Frogs"), listed(store));
        store.getSearchInput().setText("sticker"); // every pack's second tag
        assertEquals(Arrays.asList("Frogs", "Dogs", "Cats", "Birds"), listed(store));

        // getPack returns the ParseObject that the search filters, so changing its tags locally
        // changes the matches; the finally puts the old tags back so later searches see the pack
        // unchanged.
        ParseObject cats = store.getHelper().getPack("stickers.free.cats");
        List<Object> tags = cats.getList("tags");
        cats.put("tags", Arrays.asList("sticker")); // local only: now "cat" is in the name alone
        try {
            store.getSearchInput().setText("cat");
            assertEquals(Arrays.asList("Cats"), listed(store));
        } finally {
            cats.put("tags", tags);
        }
        // A term found in no tag and no name leaves the list empty rather than unfiltered.
        store.getSearchInput().setText("zebra");
        assertEquals(new ArrayList<String>(), listed(store));
        store.findViewById(R.id.search_button).performClick();
        assertEquals(Arrays.asList("Frogs", "Dogs", "Cats", "Birds"), listed(store));
    }

    @Test
    public void bannerTapOpensThePagerAtItsPack() throws Exception {
        StoreActivity store = startStore();
        SliderLayout slider = (SliderLayout) store.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.getCurrentSlider().getView().performClick(); // the only banner: featured Cats
        TestSupport.idle(500);
        PackPagerFragment pager = (PackPagerFragment) store.getSupportFragmentManager()
                .findFragmentByTag(PackPagerFragment.class.getSimpleName());
        assertNotNull(pager);
        // Cats is at All-tab position 2, so the pager opens on item 2 and the top bar takes the
        // pack's name.
        assertEquals(2, ((ViewPager) pager.getView().findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Cats", ((TextView) store.findViewById(R.id.top_bar_title)).getText().toString());
    }

    @Test
    public void freePackDownloadsUnpacksAndIsSelectedOnTheMainScreen() throws Exception {
        StoreActivity store = startStore();
        Button buy = openPackPage(store, 1); // Dogs
        assertEquals(app.getString(R.string.free), buy.getText().toString());
        // The free button starts the download; awaitDogsDownloaded polls for the download flag,
        // and idle then lets the store refresh.
        buy.performClick();
        awaitDogsDownloaded();
        TestSupport.idle(300);
        ParseObject dogs = store.getHelper().getPack(DOGS);
        // Packs are unpacked under files/Images/imagePacks/<group>/<objectId>, so the path depends
        // on the pack's objectId from the seed.
        File dir = new File(app.getFilesDir(), "Images/imagePacks/dogs/" + dogs.getObjectId());
        assertTrue(new File(dir, "images/dogs_1.png").isFile());
        assertTrue(new File(dir, "kb_icon@3x.png").isFile());
        assertTrue(FlagStore.hasBillingFlag(app, DOGS));
        // The stored purchase time becomes the seed's lastUpdateDate; a later comparison with that
        // date decides whether an update is offered.
        assertEquals(JAN_2024, ParseCache.getPurchaseTime(app, DOGS));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.download_complete)));
        assertTrue(ShadowToast.showedToast("Successfully installed stickers")); // indexed
        assertBoughtTabShowsDogsBought(store);

        // A fresh MainActivity picks up the newly bought pack and announces it with a toast; the
        // latest toast is polled for up to 10 seconds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return app.getString(R.string.message_new_bought).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        RecyclerView stickers = (RecyclerView) main.findViewById(R.id.stickers_recycler_view);
        // Cell 0 is created and bound by hand, without waiting for layout; its tag is a sticker
        // file path, which must lie inside the Dogs directory for the pack to count as the one
        // selected.
        RecyclerView.ViewHolder cell = stickers.getAdapter().createViewHolder(stickers, 0);
        stickers.getAdapter().bindViewHolder(cell, 0);
        assertTrue((String) cell.itemView.getTag(), ((String) cell.itemView.getTag()).startsWith(dir.getPath()));
    }

    @Test
    public void storeOpenedOnAPackShowsItsPageOnceAndTheBoughtTabAfterItsDownload() throws Exception {
        AppPrefs.setPushPack(app, false); // as a new-pack push leaves it
        StoreActivity store = startStore(StoreActivity.class,
                new Intent(app, StoreActivity.class).putExtra("productIDGoogle", DOGS));
        TestSupport.idle(500);
        assertEquals(1, store.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Dogs", ((TextView) store.findViewById(R.id.top_bar_title)).getText().toString());
        // Position 1 is the Dogs page in the pager, the same index that opening it from the list
        // would use.
        pageButton(store, 1).performClick();
        awaitDogsDownloaded();
        TestSupport.idle(300);
        // The refreshed store does not open the pack's page again over the Bought tab.
        assertTrue(store.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PackListFragment);
        assertBoughtTabShowsDogsBought(store);
    }

    @Test
    public void offlineTabShowsTheNoInternetPage() throws Exception {
        StoreActivity store = startStore();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are marked disconnected only after the store has loaded, so only the
        // next tab switch meets the offline state; a type for which no NetworkInfo is reported is
        // skipped.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = cm.getNetworkInfo(type);
            if (info != null) {
                shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            }
        }
        ((TabHost) store.findViewById(R.id.tabhost)).setCurrentTab(1);
        TestSupport.idle(300);
        assertTrue(store.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoreNoInternetFragment);
    }

    @Test
    public void restoreRunsTheSyncOfOwnedPurchases() throws Exception {
        // The billing service now reports Birds as owned, and this ownership is what restore
        // syncs.
        InAppBillingService.grantPurchase("stickers.paid.birds");
        StoreActivity store = startStore();
        listFragment(store).getView().findViewById(R.id.button_restore).performClick();
        // The restore shows a ProgressDialog with the restoring message; the dialog closing is
        // what marks the sync as finished.
        assertEquals(app.getString(R.string.message_restoring),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        }, 30000));
        // SyncFlagTask took up the owned pack; VerifyReceipt refused it, so nothing was downloaded
        assertEquals("birds", AppPrefs.getLatestBoughtGroupId(app));
        assertFalse(FlagStore.hasDownloadFlag(app, "stickers.paid.birds"));
    }

    @Test
    public void packWithANewerDownloadShowsUpdateAndIsFetchedAgain() throws Exception {
        FlagStore.setBillingFlag(app, DOGS);
        FlagStore.setDownloadFlag(app, DOGS);
        // A purchase time one day (86,400,000 ms) older than lastUpdateDate marks the installed
        // download as outdated, so the page offers an enabled update button.
        setPurchaseTime(DOGS, JAN_2024 - 86400000L);
        StoreActivity store = startStore();
        Button buy = openPackPage(store, 1);
        assertEquals(app.getString(R.string.button_update), buy.getText().toString());
        assertTrue(buy.isEnabled());
        buy.performClick();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                // The purchase time reaching lastUpdateDate shows that the new download has been
                // recorded.
                return ParseCache.getPurchaseTime(app, DOGS) == JAN_2024;
            }
        }, 30000));
        TestSupport.idle(300);
        File dir = new File(app.getFilesDir(), "Images/imagePacks/dogs/" + store.getHelper().getPack(DOGS).getObjectId());
        // dogs_2.png comes with the newer download, so its presence shows that the files were
        // fetched again.
        assertTrue(new File(dir, "images/dogs_2.png").isFile());
        assertBoughtTabShowsDogsBought(store);
    }

    /**
     * Waits up to 30 seconds for the Dogs download flag; on timeout, assertTrue fails the test.
     */
    private void awaitDogsDownloaded() throws Exception {
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return FlagStore.hasDownloadFlag(app, DOGS);
            }
        }, 30000));
    }

    /** A refreshed store (refreshPurchases -> store ready again) moves to the Bought tab. */
    private void assertBoughtTabShowsDogsBought(StoreActivity store) {
        // Checks the tab index first, then rows read from the current list fragment, so the
        // refresh must have rebuilt that list before this is called.
        assertEquals(3, ((TabHost) store.findViewById(R.id.tabhost)).getCurrentTab());
        assertEquals(Arrays.asList("Dogs"), listed(store));
        TextView price = (TextView) row(store, 0).findViewById(R.id.price_text_view);
        assertEquals(app.getString(R.string.already_bought), price.getText().toString());
    }

    /**
     * Writes into the preferences file named package name plus PARSE_PREFS, keyed by product id,
     * which ParseCache.getPurchaseTime reads back in these tests; commit writes synchronously, so
     * the value is in place before the store starts.
     */
    private void setPurchaseTime(String productId, long time) {
        app.getSharedPreferences(app.getPackageName() + "PARSE_PREFS", Context.MODE_PRIVATE)
                .edit().putLong(productId, time).commit();
    }

    private static StoreActivity startStore() throws Exception {
        return startStore(StoreActivity.class);
    }

    /**
     * Public so other tests can reuse the wait for a ready store; it passes no intent.
     */
    public static <T extends StoreActivity> T startStore(Class<T> screen) throws Exception {
        return startStore(screen, null);
    }

    /** Starts the store screen and waits until its tabs are built (the store is ready). */
    private static <T extends StoreActivity> T startStore(Class<T> screen, Intent intent) throws Exception {
        // The store is ready once its TabWidget exists and holds four tabs; the widget is
        // null-checked because it may not exist yet, the poll lasts up to 60 seconds, and idle
        // then lets the first list fill.
        final T store = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                TabHost tabs = (TabHost) store.findViewById(R.id.tabhost);
                return tabs.getTabWidget() != null && tabs.getTabWidget().getTabCount() == 4;
            }
        }, 60000));
        TestSupport.idle(300);
        return store;
    }

    private static Fragment listFragment(StoreActivity store) {
        // Looks the list up by the tag PackListFragment; callers go straight to getView, so the
        // fragment must already have been added.
        return store.getSupportFragmentManager().findFragmentByTag("PackListFragment");
    }

    /**
     * Reads pack names from the adapter, not from laid-out rows, so the result reflects a new
     * filter or tab without waiting for layout; each item is a ParseObject whose packName is
     * taken.
     */
    private static List<String> listed(StoreActivity store) {
        ListView list = (ListView) listFragment(store).getView().findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ParseObject) list.getAdapter().getItem(i)).getString("packName"));
        }
        return names;
    }

    /**
     * Builds the row afresh from the adapter with no view to recycle, so it can be read even when
     * it is off screen.
     */
    private static View row(StoreActivity store, int position) {
        ListView list = (ListView) listFragment(store).getView().findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the All tab's row and returns the purchase button of the pack page it opens. */
    public static Button openPackPage(StoreActivity store, int position) throws Exception {
        ListView list = (ListView) listFragment(store).getView().findViewById(R.id.list);
        // The click receives a freshly built row as its view and uses the position as its id as
        // well.
        list.performItemClick(row(store, position), position, position);
        TestSupport.idle(500);
        return pageButton(store, position);
    }

    /** The purchase button of the pager's page for the pack at that position. */
    private static Button pageButton(StoreActivity store, int position) {
        // The pager is found with its class's simple name as tag; its pages are child fragments,
        // and the page whose extra_index argument equals the position belongs to that pack.
        PackPagerFragment pager = (PackPagerFragment) store.getSupportFragmentManager()
                .findFragmentByTag(PackPagerFragment.class.getSimpleName());
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            if (page instanceof StorePackFragment && page.getArguments().getInt("extra_index") == position) {
                return (Button) page.getView().findViewById(R.id.purchase_button);
            }
        }
        // If no page matches, the test fails and names the missing position.
        throw new AssertionError("no page for " + position);
    }
}

/*
 * Checks the custom views in ui.widgets: the keyboard grid in MainActivity,
 * FixedAspectRatioFrameLayout and FullWidthImageView. The grid test lays the grid out by hand
 * while it waits for the cells to load. The layout tests build the views directly with the
 * application context, measure them with fixed specs and check the side that is derived from the
 * other.
 */
package com.zenretia.garfieldstickertap.widgets;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.widgets.EmptyRecyclerView;
import com.zenretia.garfieldstickertap.ui.widgets.FixedAspectRatioFrameLayout;
import com.zenretia.garfieldstickertap.ui.widgets.FullWidthImageView;
import com.zenretia.garfieldstickertap.ui.widgets.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void keyboardGridShowsNetworkImageCellsAndItsEmptyViewForNoFavourites() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) main.findViewById(R.id.stickers_recycler_view);
        assertTrue(grid instanceof EmptyRecyclerView);
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                // Each check measures and lays out the grid at 480 by 800 itself, so cells that
                // arrived since the last check get created. The wait ends once three cells exist
                // and the first one has a drawable.
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 800);
                // The cells are NetworkImageView instances themselves, which is why the cast
                // holds.
                return grid.getChildCount() == 3
                        && ((NetworkImageView) grid.getChildAt(0)).getDrawable() != null;
            }
        }, 20000));
        View empty = main.findViewById(R.id.stickers_empty_view);
        assertEquals(View.GONE, empty.getVisibility());

        // A fresh test has no favourites, so switching to Favorites empties the grid: the empty
        // view shows and the grid itself is hidden.
        main.findViewById(R.id.favorites_image_button).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    private static FixedAspectRatioFrameLayout layoutOf16To9(String matchHeight) {
        // Builds the attributes as XML would supply them, with matchHeight passed as the text true
        // or false.
        return new FixedAspectRatioFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectRatioWidth, "16")
                        .addAttribute(R.attr.aspectRatioHeight, "9")
                        .addAttribute(R.attr.matchHeight, matchHeight)
                        .build());
    }

    @Test
    public void aspectRatioLayoutOf16To9Measures320WideAs180High() {
        FixedAspectRatioFrameLayout layout = layoutOf16To9("false");
        // Width exactly 320 and height free: 320 * 9 / 16 gives 180.
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(180, layout.getMeasuredHeight());

        // Matching the height instead, 180 high gives the same 320 wide.
        layout = layoutOf16To9("true");
        // Height exactly 180 and width free: 180 * 16 / 9 gives 320.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(180, layout.getMeasuredHeight());
    }

    @Test
    public void fullWidthImageViewFollowsItsImagesRatioAndMeasuresWithoutOne() {
        FullWidthImageView view = new FullWidthImageView(RuntimeEnvironment.getApplication());
        // A 40 by 20 image measured 320 wide gets a height of 320 * 20 / 40 = 160.
        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(160, view.getMeasuredHeight());

        // Measured before its image is set, as a layout pass may do.
        view.setImageDrawable(null);
        // With no drawable the view must still measure without throwing, taking the full 320 width
        // and a height of 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(0, view.getMeasuredHeight());
    }
}

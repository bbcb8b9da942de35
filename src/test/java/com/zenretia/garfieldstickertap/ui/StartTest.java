package com.zenretia.garfieldstickertap.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.activities.MainActivity;
import com.zenretia.garfieldstickertap.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWhosePackBarShowsTheEmbeddedPack() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GarfielStickerTapApplication);
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean met() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, 60000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        TestSupport.idle(500);
        RecyclerView packBar = (RecyclerView) main.findViewById(R.id.packs_recycler_view);
        assertNotNull(packBar.getAdapter());
        assertEquals(1, packBar.getAdapter().getItemCount());
    }
}

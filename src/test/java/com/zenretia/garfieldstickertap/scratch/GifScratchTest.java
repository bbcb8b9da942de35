package com.zenretia.garfieldstickertap.scratch;

import android.app.Activity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifTextureView;
import pl.droidsonroids.gif.InputSource;

@RunWith(RobolectricTestRunner.class)
public class GifScratchTest {
    static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0);

    @Test
    public void gif() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(a).inflate(R.layout.list_item_store, null);
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        root.addView(row);
        TestSupport.idle(200);
        GifTextureView gif = (GifTextureView) row.findViewById(R.id.pack_gif_image_view);
        System.out.println("GIFSCRATCH constructed, attached=" + gif.isAttachedToWindow() + " available=" + gif.isAvailable());
        try {
            gif.setInputSource(new InputSource.ByteArraySource(GIF));
            TestSupport.idle(500);
            System.out.println("GIFSCRATCH setInputSource ok");
        } catch (Throwable t) {
            System.out.println("GIFSCRATCH setInputSource threw " + t);
        }
        try {
            new InputSource.ByteArraySource(GIF).build();
            System.out.println("GIFSCRATCH decode ok");
        } catch (Throwable t) {
            System.out.println("GIFSCRATCH decode threw " + t);
        }
        try {
            root.removeView(row);
            System.out.println("GIFSCRATCH detach ok");
        } catch (Throwable t) {
            System.out.println("GIFSCRATCH detach threw " + t);
        }
    }
}

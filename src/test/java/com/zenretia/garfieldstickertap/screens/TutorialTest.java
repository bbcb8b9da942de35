package com.zenretia.garfieldstickertap.screens;

import android.support.v4.app.DialogFragment;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.TutorialActivity;
import com.zenretia.garfieldstickertap.ui.widgets.TextureVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void tutorialActivityShowsTheTutorialDialogAndLeavesTheBackStack() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TestSupport.idle(100);
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TUTORIAL_DIALOG_TAG");
        assertTrue(tutorial.getDialog().isShowing());
        assertTrue(activity.isFinishing());
        // The how-to clip loops in the dialog's video player; its uri resolves to the clip.
        TextureVideoPlayer video = (TextureVideoPlayer) tutorial.getDialog().findViewById(R.id.tutorial_video);
        assertTrue(activity.getContentResolver().openInputStream(video.getVideoUri()).read() >= 0);
    }
}

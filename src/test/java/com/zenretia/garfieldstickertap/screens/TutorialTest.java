/*
 * Checks TutorialActivity and the video player inside its tutorial dialog. tutorialOf idles and
 * then looks up the dialog fragment by its tag. The first test checks that the dialog stays up
 * with the activity alive, that the video uri opens to readable bytes, and that the positive
 * button finishes the activity. The second registers media info for that uri and collects every
 * MediaPlayer created. It then calls the TextureView surface callbacks by hand, checking that a
 * looping player starts when the surface appears and is released when it goes.
 */
package com.zenretia.garfieldstickertap.screens;

import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.TestSupport;
import com.zenretia.garfieldstickertap.ui.activities.TutorialActivity;
import com.zenretia.garfieldstickertap.ui.widgets.TextureVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    private static DialogFragment tutorialOf(TutorialActivity activity) throws Exception {
        TestSupport.idle(100);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TUTORIAL_DIALOG_TAG");
    }

    @Test
    public void tutorialActivityShowsTheTutorialDialogAndLeavesTheBackStackWithIt() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        DialogFragment tutorial = tutorialOf(activity);
        assertTrue(tutorial.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        // The how-to clip loops in the dialog's video player; its uri resolves to the clip.
        TextureVideoPlayer video = (TextureVideoPlayer) tutorial.getDialog().findViewById(R.id.tutorial_video);
        // read() returns -1 on an empty stream, so a result of zero or more shows the clip has at
        // least one byte.
        assertTrue(activity.getContentResolver().openInputStream(video.getVideoUri()).read() >= 0);

        ((AlertDialog) tutorial.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        // The activity is finishing only after the button is clicked, not while the dialog is up.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipPlaysInTheVideoPlayersOwnPlayerWhichGoesWithItsSurface() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextureVideoPlayer video = (TextureVideoPlayer) tutorialOf(activity).getDialog().findViewById(R.id.tutorial_video);
        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // prepare it. Here that is a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video.getVideoUri()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Registered before the surface callback so that the player the widget creates is
        // captured.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });

        // What TextureView does once its surface is there, and when it goes.
        SurfaceTexture surface = new SurfaceTexture(0);
        video.onSurfaceTextureAvailable(surface, 320, 180);
        TestSupport.idle(100);
        // Exactly one player: the widget creates its own once the surface is there.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());

        // Returning true lets TextureView release the SurfaceTexture itself. The player's END
        // state shows that it was released.
        assertTrue(video.onSurfaceTextureDestroyed(surface));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}

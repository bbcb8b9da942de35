package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

public class LoopingVideoPlayer {

    /**
     * Plays the video onto the given texture, looping, with the caller's player, which the caller
     * releases. Errors from the data source or the player are only printed, and nothing plays.
     */
    public static void playLooping(final Context context,
                                         MediaPlayer mediaPlayer,
                                         SurfaceTexture surface,
                                         Uri videoFileUri) {
        Surface s = new Surface(surface);

        try {
            mediaPlayer.setDataSource(context, videoFileUri);
            mediaPlayer.setSurface(s);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer player) {
                    player.setLooping(true);
                    restartPlayback(player);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewinds to the first frame and starts if paused; a playing player is only rewound. Null is
     * ignored.
     */
    public static void restartPlayback(MediaPlayer mp) {
        if(mp != null) {
            if(!mp.isPlaying()){
                mp.seekTo(0);
                mp.start();
            } else {
                mp.seekTo(0);
            }
        }
    }

}

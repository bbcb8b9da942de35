package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;

import com.zenretia.garfieldstickertap.util.LoopingVideoPlayer;

/**
 * TextureView that plays the video at the set URI once its surface is available.
 */
public class TextureVideoPlayer extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private Uri videoUri;

    public TextureVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public TextureVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListener();
    }

    private void setupListener(){
        setSurfaceTextureListener(this);
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mediaPlayer = new MediaPlayer();
        LoopingVideoPlayer.playLooping(getContext(), mediaPlayer, surface, getVideoUri());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player goes with its surface; the next available surface gets a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }
}

/*
 * Plays a full-screen video ad from a URL passed in the launching intent and holds the user on
 * screen until the ad ends or the video is touched. onCreate reads three string extras, shows the
 * inherited loading dialog and calls playVideo, which installs the player listeners before setting
 * the URI and starting playback. The prepared listener hides the loading dialog, and completion or
 * any touch on the video sets adCompleted, the flag that decides whether a back press or the close
 * button may leave. The view background stays white while loading, on resume and after completion,
 * and turns transparent once the player is prepared or its first frame renders.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.Connectivity;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.activities.abs.BaseActivity;

public class VideoAdsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private VideoView videoView;
    private ImageView closeButton;
    /**
     * Starts false in onCreate and is set true on completion or on any touch of the video; while
     * false, onBackPressed does nothing.
     */
    private boolean adCompleted;
    private String adUrl;
    private String clickUrl;
    private String packName;

    private void setupListeners() {
        // With a null controller no playback controls are shown over the ad.
        videoView.setMediaController(null);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                adCompleted = true;
                videoView.setBackgroundColor(Color.WHITE);

                // Showing the close button gives a way out through onClick, whose back press now
                // passes the adCompleted check.
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the loading dialog shown in onCreate once the stream is ready.
                hideDialog(loadingDialog);
                // Without rendering-start info support the background is cleared as soon as the
                // player is prepared, not at the first frame.
                if (!Connectivity.isInfoSupported()) {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Keep the white background until the first video frame is rendered
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            boolean handled = false;

                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                handled = true;

                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }

                            // Other info codes return false and stay unhandled here.
                            return handled;
                        }
                    });
                }
            }
        });
    }

    private void playVideo(String url) {
        // Listeners are installed before the URI is set and playback starts, so they are in place
        // when preparation completes.
        setupListeners();

        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);

        // VideoView records this start request and begins playback once the player is prepared.
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // The close button reaches this method too, so both routes stay blocked until adCompleted
        // is true.
        if (adCompleted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, hence before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_ads);

        videoView = (VideoView) findViewById(R.id.video_ads);
        closeButton = (ImageView) findViewById(R.id.close_ads_button);
        adCompleted = false;
        closeButton.setOnClickListener(this);

        // This white background covers the view until the prepared or rendering-start callback
        // makes it transparent.
        videoView.setBackgroundColor(Color.WHITE);

        videoView.setMinimumWidth(Connectivity.screenWidth(GarfielStickerTapApplication.getInstance()));
        videoView.setMinimumHeight(Connectivity.screenHeight(GarfielStickerTapApplication.getInstance()));
        videoView.setOnTouchListener(this);

        // If EXTRA_URL is missing or empty, no dialog is shown and nothing plays; back stays
        // blocked until the video view is touched.
        adUrl = getIntent().getStringExtra("EXTRA_URL");
        clickUrl = getIntent().getStringExtra("EXTRA_CLICK_URL");
        packName = getIntent().getStringExtra("EXTRA_PACK");

        if (!TextUtils.isEmpty(adUrl)) {
            loadingDialog.show();
            playVideo(adUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoView != null) {
            // After this reset the background is cleared again only by the prepared or
            // rendering-start callbacks in this class.
            videoView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == videoView) {
            // onTouch runs for every event of a gesture (down, any moves, up), and each one with a
            // non-empty click URL logs a tap and starts a view intent.
            adCompleted = true;

            if (!TextUtils.isEmpty(clickUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                AnalyticsTracker.trackVideoAdTap(this, packName, clickUrl);
                startActivity(intent);
            }
        }

        // Returning false leaves the event unconsumed.
        return false;
    }
}

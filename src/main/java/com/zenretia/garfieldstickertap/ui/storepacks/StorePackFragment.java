package com.zenretia.garfieldstickertap.ui.storepacks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.ui.fragments.BaseFragment;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.Connectivity;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorePackFragment extends StoreFragment implements View.OnClickListener {

    private Button purchaseButton;
    private ImageView previewImage;
    private ImageView previewBackground;
    private TextView descriptionView;
    private VideoView previewVideo;
    /**
     * Chosen in onCreate from the store list; the later callbacks use it without a null check.
     */
    private ParseObject pack;
    private ProgressBar spinner;
    /**
     * True only after the still image has loaded and the pack has a video; only then do taps on
     * the still replay it.
     */
    private boolean previewReady;

    private void setVideoVisible(boolean visible) {
        if (visible) {
            previewVideo.setVisibility(View.VISIBLE);
            previewVideo.setZOrderOnTop(false);
        } else {
            previewVideo.setVisibility(View.INVISIBLE);
            previewVideo.setZOrderOnTop(true);
            previewVideo.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The index must be valid in the host's getPacks() list when onCreate runs.
     */
    public static BaseFragment newInstance(int index) {
        StorePackFragment storeFragment = new StorePackFragment();
        setIndexArgument(index, storeFragment);
        return storeFragment;
    }

    /**
     * Listeners are installed before the URI is set, so the prepare callback is in place before
     * playback begins.
     */
    private void playPreview(String url) {

        setupPreviewListeners();


        Uri video = Uri.parse(url);
        previewVideo.setVideoURI(video);

        startPreview();
    }

    private void setupPreviewListeners() {
        // The still can't be tapped while a play is under way; completion makes it tappable again.
        previewImage.setClickable(false);
        previewVideo.setMediaController(null);

        // When playback ends the video is hidden, and the still and its background return.
        previewVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setVideoVisible(false);
                previewBackground.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.VISIBLE);
                previewImage.setClickable(true);
            }
        });

        previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // Devices not flagged by Connectivity.isLegacyDevice() fade the still as soon as
                // the video is prepared.
                if (!Connectivity.isLegacyDevice()) {
                    fadeOutPreview();
                    scheduleSpinnerHide();
                } else {
                    // wait until the first video frame is rendered
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            boolean result = false;

                            // Only the rendering-start event is consumed; returning false leaves
                            // every other event unhandled.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                fadeOutPreview();
                                scheduleSpinnerHide();
                                result = true;
                            }

                            return result;
                        }
                    });
                }
            }
        });
    }

    /**
     * Both delays count from the prepare or first-frame moment: after 50 ms the background and
     * spinner go away, and 100 ms before the video's duration the background comes back, for
     * example at 2900 ms for a 3000 ms clip, just before completion restores the still.
     */
    private void scheduleSpinnerHide() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewBackground.setVisibility(View.VISIBLE);
            }
        }, previewVideo.getDuration() - 100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewBackground.setVisibility(View.GONE);
                // Set back to indeterminate, undoing the change made in onLoadingStarted.
                spinner.setIndeterminate(true);
                spinner.setVisibility(View.GONE);
            }
        }, 50);
    }

    private void startPreview() {
        previewBackground.setClickable(false);
        // The background and spinner cover the area until scheduleSpinnerHide clears them after
        // the video is prepared.
        previewBackground.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        setVideoVisible(true);

        previewVideo.start();
    }

    @Override
    public void onClick(View view) {
        if (view == purchaseButton) {
            addPack(pack);
        } else if (view == previewImage) {
            // Taps before the image has loaded, or on packs without a video, do nothing.
            if (previewReady) {
                fadeOutPreview();
                startPreview();
            }
        } else if (view == descriptionView) {
            if (TextUtils.isEmpty(pack.getString("packDescHref"))) {
                return;
            }

            // Takes the first anchor in packDescHref; for example, <a href="x">More</a> gives the
            // target x, and text without an anchor opens nothing.
            Pattern p = Pattern.compile("<a href\\s*=\\s*\"(.+?)\"\\s*>(.+?)</a>");
            Matcher m = p.matcher(pack.getString("packDescHref"));
            if (m.find()) {

                String href = m.group(1);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                AnalyticsTracker.trackPackDescriptionTap(getBaseActivity(), pack.getString("packName"), href);
                getBaseActivity().startActivity(intent);
            }

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already set storeActivity, so getPacks() works here; the activity's pack
        // list must already hold this index.
        int index = getArguments().getInt("extra_index");
        pack = getPacks().get(index);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_pack, container, false);
    }

    @Override
    public void onPause() {

        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }

        super.onPause();

        // storeActivity is null once detached; the tabs hidden in onResume come back while this
        // screen isn't in front.
        if (storeActivity != null) {
            storeActivity.showTabs();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (storeActivity != null) {
            storeActivity.hideTabs();
        }

        updatePurchaseButton();
        // The still is made visible again on each resume.
        previewImage.setVisibility(View.VISIBLE);
    }

    private void updatePurchaseButton() {
        String sku = pack.getString("productIDGoogle");
        purchaseButton.setText(getButtonText(sku));
        // Disabled only when the pack is bought, downloaded and has no update; a pack that is
        // bought but not downloaded stays enabled so it can be downloaded.
        purchaseButton.setEnabled(!(isBought(sku) && isDownloaded(sku)) || hasUpdate(sku));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        purchaseButton = (Button) view.findViewById(R.id.purchase_button);
        previewImage = (ImageView) view.findViewById(R.id.preview_image_view);
        spinner = (ProgressBar) view.findViewById(R.id.spinner);

        previewVideo = (VideoView) view.findViewById(R.id.video_gif_view);
        previewBackground = (ImageView) view.findViewById(R.id.preview_image_bg);

        TextView tapText = (TextView) view.findViewById(R.id.tap_to_preview_text);

        ImageLoader imageLoader = ImageLoader.getInstance();

        descriptionView = (TextView) view.findViewById(R.id.description_text_view);
        TextView copyRightView = (TextView) view.findViewById(R.id.copyright_text_view);

        descriptionView.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        previewImage.setOnClickListener(this);
        previewVideo.setBackgroundColor(Color.WHITE);
        spinner.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        previewReady = false;

        ParseFile previewImgFile = null;
        // Screens wider than they are tall get the landscape preview, others the portrait one.
        if (metrics.widthPixels > metrics.heightPixels) {
            previewImgFile = (ParseFile) pack.get("previewLandscape");
        } else {
            previewImgFile = (ParseFile) pack.get("previewPortrait");
        }

        ParseFile previewVideoFile = null;

        // The video field may hold another type or nothing; only an actual ParseFile enables the
        // video and its tap hint.
        if (pack.get("previewVideo") instanceof ParseFile) {
            previewVideoFile = (ParseFile) pack.get("previewVideo");
            tapText.setVisibility(View.VISIBLE);
        } else {
            tapText.setVisibility(View.GONE);
        }

        if (previewImgFile != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.NONE_SAFE).build();

            // Copied to a final local so the listener can use it.
            final ParseFile videoFile = previewVideoFile;
            imageLoader.displayImage(previewImgFile.getUrl(), previewImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    spinner.setVisibility(View.VISIBLE);
                    // Determinate during the load; it is reset to indeterminate whenever it is
                    // hidden again.
                    spinner.setIndeterminate(false);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    spinner.setIndeterminate(true);
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    if (Connectivity.isLegacyDevice()) {
                        previewVideo.setMinimumWidth(Connectivity.getLegacyPreviewWidth(GarfielStickerTapApplication.getInstance()));
                    } else {
                        previewVideo.setMinimumWidth(Connectivity.getPreviewWidth(GarfielStickerTapApplication.getInstance()));
                    }

                    // The minimum height matches the loaded still, so the video area is at least
                    // as tall as the image it replaces.
                    previewVideo.setMinimumHeight(bitmap.getHeight());

                    if (videoFile != null) {
                        // Marked before playback starts, which enables tap-to-replay.
                        previewReady = true;
                        playPreview(videoFile.getUrl());
                    } else {
                        spinner.setIndeterminate(true);
                        spinner.setVisibility(View.GONE);
                        previewImage.setVisibility(View.VISIBLE);
                        previewImage.setClickable(true);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    spinner.setVisibility(View.GONE);
                }
            });

            descriptionView.setLinkTextColor(getResources().getColor(R.color.link_color));

            if (!TextUtils.isEmpty(pack.getString("packDescHref"))) {
                // With a link, the description and the anchor markup are joined and rendered as
                // HTML so the link shows in link_color; without one, the description is set as
                // plain text.
                descriptionView.setText(Html.fromHtml(pack.getString("packDesc") + pack.getString("packDescHref")));
            } else {
                descriptionView.setText(pack.getString("packDesc"));
            }

            copyRightView.setText(pack.getString("copyright"));

        }
    }

    /**
     * Runs a 250 ms alpha 1-to-0 animation on the still image, then hides it and makes the video
     * background transparent. Taps are blocked while it runs.
     */
    private void fadeOutPreview() {
        previewImage.setClickable(false);
        Animation a = new AlphaAnimation(1.0f, 0.0f);
        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(250);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewImage.setVisibility(View.GONE);
                previewImage.setClickable(true);
                previewVideo.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        previewImage.startAnimation(a);
    }

    @Override
    public void onBillingError(int error) {
        // Refreshed before the base handler, which may finish the activity for code 4.
        updatePurchaseButton();
        super.onBillingError(error);
    }

    @Override
    public void onStoreRefresh() {
        super.onStoreRefresh();

        // Purchase or download state may have changed, so the button's label and enabled state are
        // recomputed.
        updatePurchaseButton();
    }
}

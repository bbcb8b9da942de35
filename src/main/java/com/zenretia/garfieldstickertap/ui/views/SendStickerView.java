/*
 * Shows one sticker with a size slider and a single row of app icons, and shares the sticker to
 * the tapped app. setImagePath must come first: it decodes a preview, restores the slider from the
 * sticker's stored coefficient or the app default, and starts a resize at once. Dragging only
 * rescales the preview's layout. Releasing the slider queues a resize on a one-thread executor,
 * and its result is applied to stickerImage on the main thread and shown from its file. Sharing
 * uses that resized file, or resizes from the path if none has arrived yet, and each share that
 * starts hides the view when it ends.
 */
package com.zenretia.garfieldstickertap.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.prefs.FreeImageCache;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.purchase.StickerStore;
import com.zenretia.garfieldstickertap.purchase.UsageHistory;
import com.zenretia.garfieldstickertap.data.task.ImageResizeTask;
import com.zenretia.garfieldstickertap.data.task.ImageResizer;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.FreeImage;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.zenretia.garfieldstickertap.ui.adapters.AppIconAdapter;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.FileUtils;
import com.zenretia.garfieldstickertap.util.Logs;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.ShareTargets;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Send" sticker view
 */
public class SendStickerView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Full path of the source sticker. Every resize and share reads it, and the resize result is
     * kept only while it still matches.
     */
    private String            imagePath;
    /**
     * Resized file for the current imagePath. It is null until the first resize after setImagePath
     * comes back.
     */
    private ImageFile         stickerImage;
    private ImageView         stickerImageView;
    /**
     * The decoded original, shown while the slider is dragged, since the resized file only exists
     * after release.
     */
    private Bitmap            previewBitmap;
    private SeekBar           sizeSeekBar;
    private ExecutorService   executor;
    private UsageHistory      usageHistory;
    private TextView          getMoreLabel;
    /**
     * Both stay -1 until the image view's first layout. While they do, onProgressChanged changes
     * nothing, and the restore in onStopTrackingTouch writes -1, which is
     * ViewGroup.LayoutParams.MATCH_PARENT.
     */
    private int               viewWidth  = -1;
    private int               viewHeight = -1;

    public SendStickerView(Context context) {
        super(context);
        inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    public SendStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    public SendStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.service_fragment_send_image_dialog, this);
        initViews();
    }

    private void initViews() {
        usageHistory = new UsageHistory(getContext());
        stickerImageView = (ImageView) findViewById(R.id.share_sticker_image_view);
        // Records the image view's full size once. The slider scales the preview as a fraction of
        // this size.
        stickerImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so later layouts, including those caused by the slider's own
                // size changes, cannot overwrite the captured size.
                stickerImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (viewHeight == -1 && viewWidth == -1) {
                    viewWidth = stickerImageView.getWidth();
                    viewHeight = stickerImageView.getHeight();
                }
            }
        });
        // One resize at a time, in the order asked: every resize of a sticker rewrites the same
        // cached file and saved size, so the last one asked is the one that stays.
        executor = Executors.newSingleThreadExecutor();

        sizeSeekBar = (SeekBar) findViewById(R.id.seekBar);
        sizeSeekBar.setOnSeekBarChangeListener(this);

        findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        RecyclerView view = (RecyclerView) findViewById(R.id.app_icons_recycler_view);
        // A single-span grid laid out horizontally, which gives one scrolling row of app icons.
        view.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
        view.setHasFixedSize(true);
        view.setAdapter(new AppIconAdapter(getContext(), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter tags each icon view with the target package name as a String.
                String packageName = (String) v.getTag();
                shareSticker(packageName);
            }
        }));

        getMoreLabel = (TextView) findViewById(R.id.label_get_more);
        updateLabel();
    }

    /**
     * Does nothing for an empty path. For a missing file it only logs, and the view stays open.
     */
    private void shareSticker(final String packageName) {
        if (!TextUtils.isEmpty(imagePath)) {
            if (new File(imagePath).exists()) {
                // The use is recorded before the resize, so it counts even if the share later
                // fails.
                usageHistory.recordUse(imagePath);
                // No resize has come back yet for this sticker, so it is resized from the source
                // path for this package.
                if (stickerImage == null) {
                    new ImageResizeTask(imagePath, packageName, new TaskCallback<ImageFile>() {
                        @Override
                        public void onError(LoadError error) {
                            hide();
                        }

                        @Override
                        public void onSuccess(@NonNull ImageFile file) {
                            Navigator.shareImageToPackage(getContext(), file, packageName);
                            hide();
                        }
                    }).execute();
                }
                else if (ShareTargets.isExcludedPackage(packageName)) {
					Navigator.shareImageToPackage(getContext(), stickerImage, packageName);
					hide();
				}
                else {
                    new ImageResizeTask(stickerImage, new TaskCallback<ImageFile>() {
                        @Override
                        public void onError(LoadError error) {
                            hide();
                        }

                        @Override
                        public void onSuccess(@NonNull ImageFile file) {
                            Navigator.shareImageToPackage(getContext(), file, packageName);
                            hide();
                        }
                    }).execute();
                }
            }
            else {
                Logs.logSilently(getClass(), "File does not exist!");
            }
        }
    }

    private void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Shows the "get more" label only when the sticker's file name is in FreeImageCache, filling
     * in that image's pack name. Otherwise, including an empty path or a path ending in a
     * separator, the label is hidden.
     */
    private void updateLabel(){
        FreeImage image = null;
        if (!TextUtils.isEmpty(imagePath)) {
            String       path         = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
            if (!TextUtils.isEmpty(path)) {
                image = FreeImageCache.getImage(getContext(), path);
                if (image != null) {
                    getMoreLabel.setText(String.format(Locale.US, getContext().getString(R.string.label_get_more), image.getPackName()));
                }
            }
        }
        getMoreLabel.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the first path segment below the packs directory. For example,
     * "<imagesDir>/imagePacks/brandA/cat.png" gives "brandA". An absolute path without that prefix
     * gives an empty first segment.
     */
    private String getBrandString(){
        String[] parts = getSplitPath();
        if (parts.length >= 1) return parts[0];
        return null;
    }

    private String[] getSplitPath(){
        String importDir = ImagePackManager.getImagesDir(GarfielStickerTapApplication.getInstance());
        String packsDir = importDir + File.separator + "imagePacks" + File.separator;
        // Strips the packs prefix, then splits what remains on the separator. A result of just "/"
        // splits to no parts, which makes getBrandString return null.
        return imagePath.replace(packsDir, "").split(File.separator);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress 0..100 onto 30%..100% of the captured size. For example, 50 gives 0.3 +
        // 0.7 × 0.5 = 0.65, so a 400×400 view shows 260×260, centred. The preview bitmap is set
        // again because a resized file may be showing. This also runs when setImagePath sets the
        // progress.
        if (viewHeight > 0 || viewWidth > 0) {
            stickerImageView.setImageBitmap(previewBitmap);
            final float COEFFICIENT_ADDITION = 0.3f;
            float max = 0.7f;
            float coefficient = COEFFICIENT_ADDITION + max * (progress / 100f);
            final int heightToSet = (int) (viewHeight * coefficient);
            final int widthToSet = (int) (viewWidth * coefficient);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthToSet, heightToSet);
            params.gravity = Gravity.CENTER;
            stickerImageView.setLayoutParams(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress and path are captured now, so the background resize uses the values from the
        // moment of release even if the slider moves or a new sticker is set meanwhile.
        final int progress = seekBar.getProgress();
        final String path = imagePath;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ImageFile resized = null;
                try {
                    // The progress is passed as a 0..1 fraction.
                    ImageResizer resizer = new ImageResizer(path, progress / 100f, null);
                    resized = resizer.resize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ImageFile result = resized;
                // Views and the fields shared with shareSticker are touched only on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Set here, on the thread that reads it, and only while its sticker is
                        // still the one shown. If resizing throws, stickerImage keeps its previous
                        // value, and that image is shown again.
                        if (result != null && path.equals(imagePath)) {
                            stickerImage = result;
                        }
                        if (stickerImage != null && stickerImage.getFile() != null) {
                            File   image                          = stickerImage.getFile();
                            // Puts the image view back to its full captured size, so the size now
                            // shown comes from the resized file rather than from layout scaling.
                            stickerImageView.getLayoutParams().height = viewHeight;
                            stickerImageView.getLayoutParams().width = viewWidth;
                            stickerImageView.requestLayout();
                            stickerImageView.setImageURI(null); // Force stickerImageView to reload data
                            stickerImageView.setImageURI(Uri.fromFile(image));
                        }
                    }
                });
            }
        });
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // The previous sticker's resized file must not be shared for this one.
        stickerImage = null;
        // The preview and the layout capture size are independent. The preview only sets the
        // image, not the view's size.
        previewBitmap = BitmapFactory.decodeFile(imagePath);
        stickerImageView.setImageBitmap(previewBitmap);

        String extension = FileUtils.getExtension(imagePath);

        if (sizeSeekBar != null) {
            // GIFs are not resized here, so their slider is hidden. The extension test ignores
            // case.
            if (extension.equalsIgnoreCase("gif")) {
                sizeSeekBar.setVisibility(View.GONE);
            } else {
                sizeSeekBar.setVisibility(View.VISIBLE);
            }
        }

        // The file name and the brand segment together key the stored size for this sticker.
        String name = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        float coefficient = new StickerStore(getContext()).getCoefficient(getBrandString(), name);
        if (coefficient > 0f){
            // Inverts the preview formula coefficient = 0.3 + 0.7 × progress / 100. For example,
            // 0.65 gives (0.35 × 1000) / 7, which is 50 before the int cast truncates.
            sizeSeekBar.setProgress((int)((coefficient - 0.3f) * 1000f / 7f));
        }
        else {
            sizeSeekBar.setProgress(AppPrefs.getStickerSize(getContext()));
        }
        // Resizes at the restored size right away, so a share can use a stickerImage without the
        // slider being touched.
        onStopTrackingTouch(sizeSeekBar);

        updateLabel();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detached only when the service that shows this view ends; its thread would outlive it.
        executor.shutdown();
    }
}

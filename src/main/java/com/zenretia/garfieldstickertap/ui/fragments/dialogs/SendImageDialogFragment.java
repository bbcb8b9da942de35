/*
 * Shows a dialog that previews one sticker image, lets the user pick its size on a seek bar and
 * shares it to an app chosen from an icon grid. setupViews decodes the file for a live preview,
 * restores the saved size and calls onStopTrackingTouch once, so a resized copy starts on the
 * dialog's single background thread before any tap. Dragging only rescales the preview view;
 * releasing the bar queues a new resize, and its result is stored in imageFile on the main thread.
 * sendImage shares that stored copy, or resizes through ImageResizeTask when no copy exists yet or
 * the target needs it.
 */
package com.zenretia.garfieldstickertap.ui.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.prefs.FreeImageCache;
import com.zenretia.garfieldstickertap.data.task.ImageResizeTask;
import com.zenretia.garfieldstickertap.data.task.ImageResizer;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.purchase.StickerStore;
import com.zenretia.garfieldstickertap.purchase.UsageHistory;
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

public class SendImageDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Full path of the sticker, read from the "imagePath" argument in onCreate; its last segment
     * is the file name, and the part below the pack directory gives the pack name.
     */
    private String imagePath = null;

    private ImageView previewView;

    /**
     * Full-size decode used only for the live preview while the seek bar moves.
     */
    private Bitmap bitmap;
    private UsageHistory favorites;
    /**
     * When true, each send first records the path in favorites; set from the "save_to_favs"
     * argument.
     */
    private boolean saveToFavs = true;

    private ExecutorService executor;

    /**
     * Latest successful resize result; null until the first resize finishes, and read or written
     * only on the main thread.
     */
    private ImageFile imageFile;

    /**
     * Size of the preview view at its first layout; -1 until then, which makes onProgressChanged
     * skip scaling.
     */
    private int originalHeight = -1;
    private int originalWidth = -1;

    private void setupViews(View view) {

        previewView = (ImageView) view.findViewById(R.id.share_sticker_image_view);

        // Records the view's laid-out size once, as the 100% reference for scaling; the listener
        // removes itself so later layouts, including those the scaling causes, can't overwrite it.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                previewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (originalHeight == -1 && originalWidth == -1) {
                    originalWidth = previewView.getWidth();
                    originalHeight = previewView.getHeight();
                }
            }
        });

        final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(this);

        bitmap = BitmapFactory.decodeFile(imagePath);

        String ext = FileUtils.getExtension(imagePath);
        // GIFs hide the size bar, and once a copy exists sendImage shares them without another
        // resize.
        if (ext.equalsIgnoreCase("gif")) {
            seekbar.setVisibility(View.GONE);
        } else {
            seekbar.setVisibility(View.VISIBLE);
        }

        previewView.setImageBitmap(bitmap);

        String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        // A positive per-sticker coefficient saved for this pack and file wins over the app-wide
        // default size.
        float coefficient = new StickerStore(getContext()).getCoefficient(getPackName(), fileName);

        if (coefficient > 0) {
            // Inverts the preview formula coef = 0.3 + 0.7 * progress / 100: a saved 0.65 gives
            // round(0.35 * 1000 / 7) = 50, and 1.0 gives 100.
            seekbar.setProgress(Math.round((coefficient - 0.3f) * 1000 / 7));
        } else {
            seekbar.setProgress(AppPrefs.getStickerSize(getContext()));
        }
        // Starts the first resize right away, so imageFile can be ready before an icon is tapped;
        // if it isn't, sendImage resizes from the path.
        onStopTrackingTouch(seekbar);

        final RecyclerView iconsRecyclerView = (RecyclerView) view.findViewById(R.id.app_icons_recycler_view);
        iconsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false));
        iconsRecyclerView.setHasFixedSize(true);
        AppIconAdapter adapter = new AppIconAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's tag is the string passed on as the target app's package name.
                String tag = (String) view.getTag();
                sendImage(tag);
            }
        });
        iconsRecyclerView.setAdapter(adapter);

        final TextView getMoreLabel = (TextView) view.findViewById(R.id.label_get_more);
        updateGetMoreLabel(getMoreLabel);
    }

    /**
     * Shows the label only when FreeImageCache knows this file name, filling the pack name into
     * the label's format string; every other case, including an empty path, hides it.
     */
    private void updateGetMoreLabel(TextView getMoreLabel) {
        FreeImage fi = null;
        if (!TextUtils.isEmpty(imagePath)) {
            String fileName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
            if (!TextUtils.isEmpty(fileName)) {
                fi = FreeImageCache.getImage(getActivity(), fileName);
                if (fi != null) {
                    String formatted = String.format(Locale.US, getString(R.string.label_get_more), fi.getPackName());
                    getMoreLabel.setText(formatted);
                }
            }
        }

        int visibility = fi == null ? View.GONE : View.VISIBLE;
        getMoreLabel.setVisibility(visibility);
    }

    /**
     * packName is the target app's package, not the sticker pack. A missing file only logs an
     * error and leaves the dialog open.
     */
    private void sendImage(final String packName) {

        final File f = new File(imagePath);
        if (f.exists()) {
            if (saveToFavs) {
                favorites.recordUse(imagePath);
            }

            // No resized copy yet, because the first resize is still running or has failed, so
            // this resizes straight from the path with the target package.
            if (imageFile == null) {
                ImageResizeTask irt = new ImageResizeTask(imagePath, packName,
                        new TaskCallback<ImageFile>() {

                            @Override
                            public void onError(LoadError error) {
                                // A dialog closed while the resize ran has nothing left to do.
                                if (!isAdded()) return;
                                dismiss();
                            }

                            @Override
                            public void onSuccess(@NonNull ImageFile imageFile) {
                                // Same guard as onError: a detached fragment has no activity to
                                // share from.
                                if (!isAdded()) return;
                                Logs.logSilently(SendImageDialogFragment.class, "app: " + packName);
                                Navigator.shareImage(getActivity(), imageFile, packName);
                                dismiss();
                            }
                        });
                irt.execute();
            } else {
                String ext = FileUtils.getExtension(imagePath);
                // Excluded targets and GIFs get the stored copy as is; for other targets it goes
                // through ImageResizeTask again before sharing.
                if (ShareTargets.isExcludedPackage(packName) || ext.equalsIgnoreCase("gif")) {
                    Navigator.shareImage(getActivity(), imageFile, packName);
                    dismiss();
                } else {
                    ImageResizeTask irt = new ImageResizeTask(imageFile,
                            new TaskCallback<ImageFile>() {

                                @Override
                                public void onError(LoadError error) {
                                    if (!isAdded()) return;
                                    dismiss();
                                }

                                @Override
                                public void onSuccess(@NonNull ImageFile imageFile) {
                                    if (!isAdded()) return;
                                    Logs.logSilently(SendImageDialogFragment.class, "app: " + packName);
                                    Navigator.shareImage(getActivity(), imageFile, packName);
                                    dismiss();
                                }
                            });
                    irt.execute();
                }
            }
        } else {
            Log.e("SendImageDialogFragment", "File does not exist!");
        }
    }

    /**
     * Strips the "<images dir>/imagePacks/" prefix and splits the rest on the separator, so
     * ".../imagePacks/cats/a.png" gives ["cats", "a.png"]. If the prefix isn't in the path, an
     * absolute path gives an empty first segment.
     */
    private String[] getPathSegments() {
        String dir = ImagePackManager.getImagesDir(GarfielStickerTapApplication.getInstance())
                + File.separator + "imagePacks" + File.separator;
        String relative = imagePath.replace(dir, "");
        return relative.split(File.separator);
    }

    private String getPackName() {
        String[] segments = getPathSegments();
        String result = null;
        // split drops trailing empty strings, so a rest made only of separators yields an empty
        // array, and the result then stays null.
        if (segments.length >= 1) {
            result = segments[0];
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing key gives a null path and false for
        // save_to_favs.
        imagePath = getArguments().getString("imagePath");
        saveToFavs = getArguments().getBoolean("save_to_favs");
        favorites = new UsageHistory(getActivity());

        // Each dialog instance gets its own pool. It runs one resize at a time, in the order asked,
        // since every resize rewrites the same cached file and saved size: the last one asked stays.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Its thread would otherwise outlive the dialog.
        executor.shutdown();
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom view is built and wired before create(); setupViews relies on imagePath and
        // favorites, which onCreate has already set.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_send_image_dialog, null);

        builder.setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SendImageDialogFragment.this.getDialog().dismiss();
                    }
                });

        setupViews(view);
        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Before the first layout the reference size is -1, so calls fired by setProgress in
        // setupViews change nothing. Example: a 400x300 view at progress 50 gets coef 0.65 and
        // becomes 260x195, centered.
        if (originalHeight > 0 || originalWidth > 0) {
            // Puts the full decode back, since onStopTrackingTouch may have replaced it with the
            // resized file's URI.
            previewView.setImageBitmap(bitmap);
            float coef = 0.3f + (0.7f * (progress / 100f));
            int h = (int) (originalHeight * coef);
            int w = (int) (originalWidth * coef);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.gravity = Gravity.CENTER;
            previewView.setLayoutParams(lp);

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Read here on the main thread; the background task only sees this copy, as progress / 100
        // for the scale, so 50 becomes 0.5.
        final int progress = seekBar.getProgress();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                ImageFile resized = null;
                try {
                    // A failed resize leaves resized null; the error is only printed.
                    resized = new ImageResizer(imagePath, progress / 100f, null).resize();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final ImageFile result = resized;

                // Views and imageFile are touched only on the main thread, so the result is handed
                // back through a main-looper Handler.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable updatePreview = new Runnable() {
                    @Override
                    public void run() {
                        // Set here, on the thread that reads it; on failure, imageFile keeps the
                        // previous result, or null.
                        if (result != null) {
                            imageFile = result;
                        }
                        if (imageFile != null) {
                            File imageFileFile = imageFile.getFile();

                            if (imageFileFile != null) {
                                // Undoes the seek-bar scaling and returns the view to its first
                                // layout size for the resized file.
                                previewView.getLayoutParams().height = originalHeight;
                                previewView.getLayoutParams().width = originalWidth;
                                previewView.requestLayout();
                                // Clearing first makes the view load the URI again; the resized
                                // file keeps the same path between resizes, and setting an equal
                                // URI directly could leave the old image shown.
                                previewView.setImageURI(null);
                                previewView.setImageURI(Uri.fromFile(imageFileFile));
                            }
                        }
                    }
                };

                handler.post(updatePreview);
            }
        };

        // execute the task
        executor.execute(task);
    }
}

/*
 * Runs in the background and draws three windows over other apps: a draggable logo button, a
 * full-screen sticker keyboard and a full-screen send view, all created hidden in onCreate. A
 * single tap on the logo opens the keyboard; choosing a sticker either resizes it and shares it
 * straight to the current target app or, with no target, shows the send view. TouchGestureHandler,
 * posted on the handler, reports the target app and drives the logo's visibility, and the
 * Foreground listener hides or shows the logo as the app comes and goes. onDestroy removes the
 * windows and unbinds the listener.
 */
package com.zenretia.garfieldstickertap.main.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.main.service.helpers.TouchGestureHandler;
import com.zenretia.garfieldstickertap.model.ImageFile;
import com.zenretia.garfieldstickertap.purchase.UsageHistory;
import com.zenretia.garfieldstickertap.ui.views.KeyboardView;
import com.zenretia.garfieldstickertap.ui.views.SendStickerView;
import com.zenretia.garfieldstickertap.util.AnalyticsTracker;
import com.zenretia.garfieldstickertap.util.Connectivity;
import com.zenretia.garfieldstickertap.util.DialogUtils;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.UpdateChecker;
import com.zenretia.garfieldstickertap.data.task.ImageResizeTask;
import com.zenretia.garfieldstickertap.data.task.LoadTask;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.foreground.Foreground;
import com.parse.ParseConfig;

import java.io.File;

public class EmojiService extends Service implements KeyboardView.KeyboardCallback,
Foreground.Listener {

    private WindowManager windowManager;
    /**
     * Bound to the thread that creates the service; TouchGestureHandler is posted on it and is
     * also given it.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector;
    private ImageView overlayImage;
    private KeyboardView keyboardView;
    private SendStickerView sendStickerView;
    /**
     * Set by onTargetChanged and cleared to null by onTargetCleared; when non-null, a chosen
     * sticker is shared directly instead of opening the send view.
     */
    private String currentTarget;
    private UsageHistory usageHistory;
    private Foreground.Binding foregroundBinding;

    private void setupOverlay() {
        overlayImage = new ImageView(this);
        overlayImage.setImageResource(R.drawable.logo);
        overlayImage.setVisibility(View.GONE);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 65 by 56 dp converted to pixels and truncated to int, e.g. 130 by 112 px at density 2.0.
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

        // TYPE_PHONE draws over other apps, and FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Starts 50 px from the top, horizontally centred; x and y are offsets that dragging
        // changes.
        params.y = 50;

        gestureDetector = new GestureDetector(this, new SingleTapListener());

        windowManager.addView(overlayImage, params);

        try {
            overlayImage.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean result = gestureDetector.onTouchEvent(event);
                    // Only events the gesture detector doesn't consume move the button; e.g. a
                    // down at raw (100, 200) with params at (0, 50), then a move to (130, 180),
                    // puts the window at (30, 30).
                    if (!result) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                windowManager.updateViewLayout(view, params);
                                break;
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupKeyboard() {
        // Flags 0 make this full-screen window focusable, unlike the logo button; it is added
        // hidden.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                0,
                PixelFormat.TRANSLUCENT);
        keyboardView = new KeyboardView(getApplicationContext());
        keyboardView.setKeyboardCallback(this);
        keyboardView.setVisibility(View.GONE);
        windowManager.addView(keyboardView, params);
    }

    private void setupSendSticker() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                0,
                PixelFormat.TRANSLUCENT);
        sendStickerView = new SendStickerView(EmojiService.this);
        sendStickerView.setVisibility(View.GONE);
        windowManager.addView(sendStickerView, params);
    }

    private void checkForUpdates() {
        // Fetches the Parse config; errors are ignored, and a toast with androidUpdateMessage
        // appears only when UpdateChecker reports that an update is required.
        new LoadTask(new TaskCallback<ParseConfig>() {
            @Override
            public void onError(LoadError error) {

            }

            @Override
            public void onSuccess(@NonNull ParseConfig data) {
                if (UpdateChecker.isUpdateRequired(getApplicationContext(), data)) {
                    DialogUtils.showToast(getApplicationContext(), data.getString("androidUpdateMessage"));
                }
            }
        }).execute();
    }

    @Override
    public void onBecameForeground() {
        // When the app comes to the foreground the logo is hidden, but only while connected;
        // offline the logo keeps its state.
        if (Connectivity.isConnected()) {
            overlayImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStickerSelected(String imageFile) {
        // With a target, an existing file is recorded in usage history, resized and shared to that
        // target; a missing file is only logged.
        if (this.currentTarget != null) {
            // Since we are in send mode already, lets send it directly
            if (new File(imageFile).exists()) {
                usageHistory.recordUse(imageFile);
                final String target = this.currentTarget;
                new ImageResizeTask(imageFile, new TaskCallback<ImageFile>() {
                    @Override
                    public void onError(LoadError error) {
                        Toast.makeText(EmojiService.this, getString(R.string.share_sticker_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(@NonNull ImageFile data) {
                        // The target at selection time, even if the app in front has changed since.
                        Navigator.shareImage(EmojiService.this, data, target);
                    }
                }).execute();
            } else {
                Log.e("", "File does not exist!");
            }
        } else if (Connectivity.isConnected()) {
            sendStickerView.setImagePath(imageFile);
            sendStickerView.setVisibility(View.VISIBLE);
        }

        // The keyboard is hidden after every selection, whichever branch ran.
        keyboardView.hideKeyboard();
    }

    @Override
    public void onBecameBackground() {
        // Shows the logo when the app leaves the foreground, again only while connected.
        if (Connectivity.isConnected()) {
            overlayImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKeyboardShown() {
        // The logo stays hidden while the keyboard is open, and every opening is tracked and
        // starts an update check.
        overlayImage.setVisibility(View.GONE);
        AnalyticsTracker.trackKeyboardOpened(getApplicationContext());
        checkForUpdates();
    }

    @Override
    public void onKeyboardHidden() {
        // Shows the logo whenever the keyboard closes, whatever the target or connectivity.
        overlayImage.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundBinding = Foreground.get(getApplication()).addListener(this);
        usageHistory = new UsageHistory(this);
        // setupOverlay must run first: it obtains the windowManager that setupKeyboard and
        // setupSendSticker add their windows to.
        setupOverlay();
        setupKeyboard();
        setupSendSticker();

        // Track the current target app and show or hide the overlay for it
        handler.post(new TouchGestureHandler(this, handler, new TouchGestureHandler.TouchListener() {
            @Override
            public void onTargetCleared() {
                // Losing the target hides both the logo and the keyboard and sends later sticker
                // choices down the send-view path.
                overlayImage.setVisibility(View.GONE);
                keyboardView.setVisibility(View.GONE);
                currentTarget = null;
            }

            @Override
            public void onTargetChanged(String target) {
                // An empty target with the app enabled hides the logo; any other case shows it,
                // and either way the keyboard is closed and the target stored.
                if (TextUtils.isEmpty(target) && GarfielStickerTapApplication.getInstance().getEnabled()) {
                    overlayImage.setVisibility(View.GONE);
                } else {
                    overlayImage.setVisibility(View.VISIBLE);
                }

                keyboardView.setVisibility(View.GONE);
                currentTarget = target;
            }
        }));
    }

    @Override
    public void onDestroy() {
        // All three windows added in onCreate are removed before the keyboard callback is cleared.
        windowManager.removeView(overlayImage);
        windowManager.removeView(keyboardView);
        windowManager.removeView(sendStickerView);
        if (keyboardView != null) {
            keyboardView.setKeyboardCallback(null);
        }
        super.onDestroy();
        foregroundBinding.unbind();
    }

    /**
     * Acts on a confirmed single tap, one not followed by a second tap, and opens the keyboard
     * only when it is hidden; returning true marks the tap handled.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (keyboardView != null && keyboardView.getVisibility() == View.GONE) {
                keyboardView.showKeyboard();
            }
            return true;
        }
    }
}

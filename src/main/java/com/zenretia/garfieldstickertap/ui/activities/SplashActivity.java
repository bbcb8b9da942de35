/*
 * Startup screen that waits for two independent signals before leaving: the remote config fetch
 * (success or failure) and an image-pack update callback (progress or cancel) from the base store
 * activity. Each signal sets its flag and calls proceedIfReady, which also runs on every resume.
 * Once both flags are set and the activity is not finishing, it either shows an update dialog or
 * opens the main screen and finishes. A progress view appears after a two-second delay.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.LoadError;
import com.zenretia.garfieldstickertap.flagtasks.ConfigFetchTask;
import com.zenretia.garfieldstickertap.ui.activities.abs.BaseStoreActivity;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.util.UpdateChecker;
import com.parse.ParseAnalytics;
import com.parse.ParseConfig;

public class SplashActivity extends BaseStoreActivity {

    /**
     * Both flags only move from false to true, so the order in which the two signals arrive does
     * not matter.
     */
    private boolean imagesReady = false;
    private boolean configReady = false;

    /**
     * Stays null when the fetch fails and is passed to UpdateChecker as it is.
     */
    private ParseConfig config;
    private View progressView;

    private void fetchConfig() {
        new ConfigFetchTask(new TaskCallback<ParseConfig>() {
            @Override
            public void onSuccess(@NonNull ParseConfig result) {
                config = result;
                onConfigReady();
            }

            @Override
            public void onError(LoadError error) {
                // A failed fetch still counts as ready, so the splash does not wait forever;
                // config keeps its previous value.
                onConfigReady();
            }
        }).execute();
    }

    private void proceedIfReady() {
        // Called after each signal and on resume, so coming back to this screen re-runs the same
        // update-or-continue decision.
        if (!isFinishing() && configReady && imagesReady) {
            if (UpdateChecker.shouldShowUpdate(getApplicationContext(), config)) {
                showUpdateDialogWithListener(config, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button opens the store listing and leaves the splash open;
                        // the positive button continues to main and finishes. Any click, including
                        // other buttons, stores the need-update flag as true.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Navigator.openPlayStoreListing(SplashActivity.this);
                        }
                        else if (which == DialogInterface.BUTTON_POSITIVE) {
                            Navigator.openMain(SplashActivity.this);
                            finish();
                        }

                        AppPrefs.setNeedUpdate(getApplicationContext(), true);
                    }
                });
            }
            else {
                Navigator.openMain(this);
                finish();
            }
        }
    }

    private void onConfigReady() {
        this.configReady = true;
        proceedIfReady();
    }

    private void onImagesReady() {
        this.imagesReady = true;
        proceedIfReady();
    }

    @Override
    public void onStoreReady() {
        super.onStoreReady();

        // Shows the progress text, warns if the pack repository reports updates, then asks billing
        // to update packs. The outcome comes back through onProgress or onCancel.
        showProgress("Updating images packs...");

        if (getHelper().getPackRepository().hasUpdates(this)) {
            showMessage(getString(R.string.message_updates_available));
        }

        billingHelper.updateImagePacks();
    }

    @Override
    public void onProgress(int percent) {
        super.onProgress(percent);

        // The first progress callback at any percentage (for example 10) already counts as images
        // ready; later calls just repeat the readiness check.
        onImagesReady();
    }

    @Override
    public void onCancel() {
        super.onCancel();

        onImagesReady();
    }

    @Override
    public void onFailed() {
        // Ignored
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 12345 goes straight to the main screen, whatever the
        // resultCode.
        if (requestCode == 12345) {
            Navigator.openMain(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        setContentView(R.layout.activity_splash);

        progressView = findViewById(R.id.progress);

        this.fetchConfig();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The progress view is shown only if the splash is still open after 2000 ms.
                if (!isFinishing()) {
                    progressView.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(this);
                }
            }
        }, 2000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        proceedIfReady();
    }
}

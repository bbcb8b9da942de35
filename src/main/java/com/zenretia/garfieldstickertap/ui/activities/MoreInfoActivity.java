/*
 * Shows one web page, whose URL comes from the launching intent, in a WebView with JavaScript on.
 * A cancellable progress dialog stays up until the first page finishes, and cancelling it closes
 * the screen. A boolean extra picks the navigation: either a custom bar with its own back button,
 * or the toolbar installed as the support action bar. When no network is reported, the web view is
 * hidden and a no-internet fragment fills the container, but the URL is still loaded.
 */
package com.zenretia.garfieldstickertap.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.abs.AbsActionBarActivity;
import com.zenretia.garfieldstickertap.ui.storepacks.StoreNoInternetFragment;
import com.zenretia.garfieldstickertap.util.NetworkUtils;

public class MoreInfoActivity extends AbsActionBarActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared to null after the first successful dismiss, so later
     * onPageFinished calls (for example from further in-page navigation) do nothing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_info);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_loading_more_info));
        progressDialog.setCancelable(true);
        // Cancelling by back key or outside touch closes the activity instead of leaving a
        // half-loaded page; the isFinishing check avoids calling finish twice.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        progressDialog.show();

        WebView webView = (WebView) findViewById(R.id.web_view);
        Toolbar topBar = (Toolbar) findViewById(R.id.top_bar);
        ImageView backButton = (ImageView) findViewById(R.id.more_info_back_button);
        RelativeLayout actionBarNav = (RelativeLayout) findViewById(R.id.more_info_actionbar);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.more_container_id);

        // Offline path only swaps the visible views; the code falls through, so the dialog is
        // shown and loadUrl still runs behind the hidden web view.
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            frameLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            addFragment(new StoreNoInternetFragment(), R.id.more_container_id);
        }

        Intent intent = getIntent();
        String moreInfoUrl = intent.getStringExtra("MORE_INFO_URL_EXTRA");
        // Defaults to false when the extra is absent, which selects the toolbar branch below.
        boolean hasActionBarNav = intent.getBooleanExtra("MORE_INFO_ACTIONBAR_EXTRA", false);

        // The listener is wired whichever bar is shown, but the button is only usable when the
        // custom bar is visible.
        backButton.setOnClickListener(this);

        // Exactly one of the two bars ends up visible: the custom bar with the toolbar gone, or
        // the toolbar as action bar with the custom bar gone.
        if (hasActionBarNav) {
            actionBarNav.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
        }
        else {
            actionBarNav.setVisibility(View.GONE);
            setSupportActionBar(topBar);

            ActionBar bar = getSupportActionBar();
            bar.setDisplayShowTitleEnabled(false);
        }

        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);

        // moreInfoUrl is null when the launching intent has no MORE_INFO_URL_EXTRA.
        webView.loadUrl(moreInfoUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any exception from dismiss is caught and printed. In that case progressDialog
                // stays non-null, so the next finished page tries again.
                if (!isFinishing()) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button id is handled, routed through onBackPressed so it behaves like the
        // system back key; other views are ignored.
        switch (v.getId()) {
            case R.id.more_info_back_button:
                onBackPressed();
                break;
        }
    }
}

/*
 * A WebView that turns a quick tap, with down and up less than 200 ms apart, into performClick.
 * Every touch event is consumed and never passed to WebView's own handling.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Calendar;

/**
 * WebView that is able to handle touches.
 */
public class ClickableWebView extends WebView {

    private long lastTouchDownTime;

    public ClickableWebView(Context context) {
        super(context);
    }

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only down and up matter here. Move and cancel events are ignored, so a long drag
                // ending under 200 ms still counts as a click.
                lastTouchDownTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_UP:
                if (Calendar.getInstance().getTimeInMillis() - lastTouchDownTime < 200) {
                    super.performClick();
                }
        }
        // Returning true without calling super keeps scrolling and link taps inside the page from
        // running.
        return true;
    }

}

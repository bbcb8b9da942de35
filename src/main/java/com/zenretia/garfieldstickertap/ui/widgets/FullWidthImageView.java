/*
 * An ImageView that takes the full offered width and sets its height so the drawable's aspect
 * ratio is kept.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FullWidthImageView extends ImageView {
    public FullWidthImageView(Context context) {
        super(context);
    }

    public FullWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a drawable of known size there is no ratio to follow, so ImageView measures.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0 || getDrawable().getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // For example, a width of 1080 with a 200×100 drawable gives 1080 × 100 / 200 = 540. The
        // size part of the spec is used whatever its mode.
        setMeasuredDimension(width, (width*getDrawable().getIntrinsicHeight())/getDrawable().getIntrinsicWidth());
    }
}

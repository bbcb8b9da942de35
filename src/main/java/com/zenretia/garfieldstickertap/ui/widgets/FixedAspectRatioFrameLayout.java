/*
 * Measures its children into a box of aspectRatioWidth:aspectRatioHeight. The box either fits the
 * given width or, when that would be too tall, fits the given height, and matchHeight always fits
 * the height. The view's own scaleX and scaleY multiply the result outside the layout editor. With
 * either ratio part at 0 or below, it measures as a plain FrameLayout.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zenretia.garfieldstickertap.R;

/**
 * Whatever is inside this will respect the aspect ratio requested
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
	/**
	 * Both ratio parts must be above zero for the ratio to apply. They come from XML attributes or
	 * the setters.
	 */
	protected int aspectRatioWidth;
	protected int aspectRatioHeight;
	/**
	 * When true, the height always follows the parent's height and the width is derived from it.
	 */
	protected boolean matchHeight;
	
	/**
	 * @see android.widget.FrameLayout#FrameLayout(android.content.Context)
	 */
	public FixedAspectRatioFrameLayout(final Context context) {
		super(context);
	}
	
	/**
	 * @see android.widget.FrameLayout#FrameLayout(android.content.Context, android.util.AttributeSet)
	 */
	public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}
	
	/**
	 * @see android.widget.FrameLayout#FrameLayout(android.content.Context, android.util.AttributeSet, int)
	 */
	public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}
	
	private void readAttributes(final Context context, final AttributeSet attrs) {
		// Missing values give 0 or false, which leaves measuring unchanged.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);		
		
    	aspectRatioWidth = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 0);
    	aspectRatioHeight = attributes.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 0);
    	matchHeight = attributes.getBoolean(R.styleable.FixedAspectRatioFrameLayout_matchHeight, false);
		
		attributes.recycle();		
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Example for 16:9 with no matchHeight. With 320×400 offered, the height would be 9 × 320
		// / 16 = 180, which fits, so the result is 320×180. With 320×100 offered, 180 is too tall,
		// so the result is 16 × 100 / 9 = 177 wide by 100 high. Integer division truncates.
		if ((aspectRatioHeight > 0) && (aspectRatioWidth > 0)) {
			int size_width = (MeasureSpec.getSize(widthMeasureSpec));
			int size_height = (MeasureSpec.getSize(heightMeasureSpec));
			
			// Try fitting to width
			int computedHeight = (aspectRatioHeight * (size_width)) / aspectRatioWidth;
			
			// Well, not if we want to fit the height instead
			if (matchHeight) {
				computedHeight = size_height;
			}

			// Try fitting to height
			int computedWidth = (aspectRatioWidth * (size_height)) / aspectRatioHeight;
			// Matching the height, the width follows it by the same ratio
			if (matchHeight) {
				computedWidth = (aspectRatioWidth * (size_height)) / aspectRatioHeight;
			}

			// Apply scaling
			float scaleX = 1;
			float scaleY = 1;
			
			// The layout editor gets a scale of 1.
			if (!isInEditMode()) {
				scaleX = getScaleX();
				scaleY = getScaleY();
			}

			// Apply to height
			if (((computedHeight > size_height) && (size_height > 0)) || matchHeight) {
				computedHeight = (int) (size_height * scaleY);
				computedWidth = (int) (computedWidth * scaleX);
			} else {
				computedWidth = (int) (size_width * scaleX);
				computedHeight = (int) (computedHeight * scaleY);
			}
			
			// EXACTLY hands the computed box to the children as a fixed size.
			super.onMeasure(MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

    public void setAspectRatioHeight(int aspectRatioHeight){
        this.aspectRatioHeight = aspectRatioHeight;
    }

    public void setAspectRatioWidth(int aspectRatioWidth){
        this.aspectRatioWidth = aspectRatioWidth;
    }
}

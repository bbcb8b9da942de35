/*
 * Loads an image through Picasso from a path string. Strings that UrlUtils treats as file paths
 * are loaded as File objects, and all other strings are handed to Picasso as a URI string. The
 * square-size constructor gives the view fixed, equal layout dimensions.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenretia.garfieldstickertap.model.IImageView;
import com.zenretia.garfieldstickertap.util.UrlUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Image view that loads images from file paths or other URIs
 */
public class NetworkImageView extends ImageView implements IImageView {

    public NetworkImageView(Context context) {
        super(context);
    }

    /**
     * Sets plain ViewGroup.LayoutParams of size × size, which a parent can replace when the view
     * is added.
     */
    public NetworkImageView(Context context, int squareSize){
        super(context);
        setSquareSize(squareSize);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setSquareSize(int size){
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
    }

    @Override
    public void setImagePath(String path){
        if (UrlUtils.isFilePath(path)) {
            // Each load targets this view, so Picasso replaces any earlier pending load for it.
            Picasso.with(getContext()).load(new File(path)).into(this);
        } else {
            Picasso.with(getContext()).load(path).into(this);
        }
    }
}

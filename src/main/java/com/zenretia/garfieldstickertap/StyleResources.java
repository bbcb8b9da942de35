package com.zenretia.garfieldstickertap;

/**
 * Attribute sets the project's widgets read with obtainStyledAttributes (see res/values/attrs.xml).
 */
public class StyleResources {

    public static class Styleable {
        /**
         * Index 0 aspectRatioWidth, 1 aspectRatioHeight, 2 matchHeight.
         */
        public static final int[] FixedAspectRatioFrameLayout = {
                R.attr.aspectRatioWidth, R.attr.aspectRatioHeight, R.attr.matchHeight
        };
    }
}

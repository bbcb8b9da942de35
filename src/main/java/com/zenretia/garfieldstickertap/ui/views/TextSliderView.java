/*
 * A slider page that inflates its own layout, binds the image through the slider library, and
 * hides the description row.
 */
package com.zenretia.garfieldstickertap.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenretia.garfieldstickertap.R;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

public class TextSliderView extends BaseSliderView {
    private Context context = null;

    /**
     * Static, so one value is shared by every slide. Each slide applies it to its description
     * text.
     */
    private static Typeface typeface = null;

    public TextSliderView(final Context context) {
        super(context);

        this.context = context;
    }

    @Override
    public View getView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);

        final ImageView target = (ImageView) view.findViewById(R.id.daimajia_slider_image);

        final TextView description = (TextView) view.findViewById(R.id.description);
        final LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.description_layout);
        // The description text and typeface are still set, though their layout is hidden just
        // after.
        description.setText(getDescription());
        description.setTypeface(typeface);
        descriptionLayout.setVisibility(View.GONE);

        // Lets the slider library load the image into target and wire up its events.
        bindEventAndShow(view, target);
        return view;
    }
}

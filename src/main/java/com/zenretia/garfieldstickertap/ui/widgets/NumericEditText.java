/*
 * Sets the numeric input type from every constructor, so the view behaves the same whether built
 * in code or inflated from XML.
 */
package com.zenretia.garfieldstickertap.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditText that takes digits only.
 */
public class NumericEditText extends AppCompatEditText {

    public NumericEditText(Context context) {
        super(context);
        init();
    }

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumericEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs after the super constructor has read any XML attributes, so it replaces an
        // inputType given there.
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}

package com.zenretia.garfieldstickertap.ui.activities;

import android.os.Bundle;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.ui.activities.abs.BaseActivity;
import com.zenretia.garfieldstickertap.ui.fragments.tutorial.TutorialDialog;

/**
 * Only shows the tutorial dialog and exists for that.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // The dialog finishes this activity when it is closed, so the activity never stays in the
        // back stack.
        new TutorialDialog().show(getSupportFragmentManager(), "TUTORIAL_DIALOG_TAG");
    }
}

/*
 * Adds the main options menu to the shared base activity and routes each menu choice to the
 * tutorial, the rating dialog, three web pages, settings or back navigation. It also clears and
 * sets the application's enabled flag on pause and resume, as BaseActivity already does in the
 * super calls, so the flag is written twice per transition.
 */
package com.zenretia.garfieldstickertap.ui.activities.abs;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.util.DialogUtils;
import com.zenretia.garfieldstickertap.util.Navigator;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;

public class AbsActionBarActivity extends BaseActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so every matched item reports handled; only unmatched items defer to the
        // superclass for the result.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.action_tutorial:
                Navigator.showTutorial(this);
                break;
            case R.id.action_rate_us:
                DialogUtils.showRatingDialog(this);
                break;
            case R.id.action_faq:
                Navigator.openMoreInfo(this, "http://stickers.example/faq/");
                break;
            case R.id.action_privacy_policy:
                Navigator.openMoreInfo(this, "http://stickers.example/privacy-policy/");
                break;
            case R.id.action_contact_us:
                Navigator.openMoreInfo(this, "http://stickers.example/contact-us/");
                break;
            case R.id.action_settings:
                Navigator.openSettings(this);
                break;
            case android.R.id.home:
                // The home (up) button acts as a back press.
                onBackPressed();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause here and set after super.onResume below, matching the order
        // BaseActivity uses.
        GarfielStickerTapApplication.getInstance().enabled = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        GarfielStickerTapApplication.getInstance().enabled = true;
    }
}

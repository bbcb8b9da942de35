/*
 * Fills a SliderLayout with banner slides for featured store packs and opens the matching pack
 * pager when a slide is tapped. refreshBanners looks up each pack's current object in
 * PurchaseManager by "productIDGoogle", keeps those flagged "featured" that have a
 * "featuredBanner" file, and adds one slide per pack name. Each slide's bundle holds the product
 * ID, which onSliderClick reads back to find the pack's position in the packs list. bannersVisible
 * records whether the last refresh showed any slide. Navigation casts the context to BaseActivity.
 */
package com.zenretia.garfieldstickertap.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.purchase.PurchaseManager;
import com.zenretia.garfieldstickertap.ui.activities.abs.BaseActivity;
import com.zenretia.garfieldstickertap.ui.storepacks.PackPagerFragment;
import com.zenretia.garfieldstickertap.ui.views.TextSliderView;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeaturedBannerSlider implements ViewPagerEx.OnPageChangeListener, BaseSliderView.OnSliderClickListener {

    /**
     * Set on each refreshBanners call: true when at least one slide was added, false when the
     * slider was hidden.
     */
    private boolean bannersVisible;
    private final Context context;
    private final SliderLayout slider;
    private final PurchaseManager purchaseManager;
    /**
     * Its order sets the index passed to PackPagerFragment when a banner is tapped.
     */
    private final List<ParseObject> packs;

    public FeaturedBannerSlider(Context context, SliderLayout slider, PurchaseManager purchaseManager, List<ParseObject> packs) {
        this.context = context;
        this.slider = slider;
        this.purchaseManager = purchaseManager;
        this.packs = packs;
    }

    private TextSliderView createBannerSlide(String bannerImageUrl, String packID) {
        TextSliderView textSliderView = new TextSliderView(context);
        textSliderView.image(bannerImageUrl).setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(this);
        textSliderView.bundle(new Bundle());
        textSliderView.getBundle().putString("extra", packID);
        return textSliderView;
    }

    public void refreshBanners() {
        // Clears earlier slides so a repeated refresh starts from an empty slider.
        slider.removeAllSliders();
        // Keyed by pack name, so two featured packs with the same name produce a single slide, the
        // later one winning; the value holds the banner URL at 0 and the product ID at 1. HashMap
        // order decides slide order, not the packs list.
        HashMap<String, List<String>> banners = new HashMap<>();
        for (ParseObject pack : packs) {
            final ParseObject parseObject = purchaseManager.getPack(pack.getString("productIDGoogle"));
            ParseFile banner = (ParseFile) parseObject.get("featuredBanner");
            if (parseObject.getBoolean("featured") && banner != null) {
                banners.put((String) parseObject.get("packName"), Arrays.asList(banner.getUrl(),
                        (String) parseObject.get("productIDGoogle")));
            }
        }

        if (banners.size() > 0) {
            bannersVisible = true;
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            // Each slide lasts 5000 ms, and auto-cycling starts after a further 5000 ms delay
            // posted to the calling thread's looper.
            slider.setDuration(5000);
            for (String name : banners.keySet()) {
                TextSliderView textSliderView = createBannerSlide(banners.get(name).get(0), banners.get(name).get(1));
                slider.addSlider(textSliderView);
            }
            slider.setVisibility(View.VISIBLE);
            slider.addOnPageChangeListener(this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    slider.startAutoCycle();
                }
            }, 5000);
        } else {
            bannersVisible = false;
            // No featured banners means the slider takes no layout space.
            slider.setVisibility(View.GONE);
        }
    }

    /**
     * Page-change callbacks need no handling here.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Finds the pack by the stored product ID, then by indexOf in packs; the object
     * PurchaseManager returns must equal an element of packs or the fragment gets -1.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        final String extra = (String) slider.getBundle().get("extra");
        if (!TextUtils.isEmpty(extra)) {
            final ParseObject pack = purchaseManager.getPack(extra);
            if (pack != null) {
                if (this.packs != null && packs.size() > 0) {
                    ((BaseActivity)context).replaceFragmentWithBackStack(PackPagerFragment.newInstance(packs.indexOf(pack)), R.id.container);
                }
            }
        }
    }

    public boolean areBannersVisible() {
        return bannersVisible;
    }

    public SliderLayout getSlider() {
        return slider;
    }
}

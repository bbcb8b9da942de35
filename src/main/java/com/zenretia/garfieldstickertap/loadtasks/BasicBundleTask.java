/*
 * Builds a ParseBundle that pairs the cached download list with a filtered, name-sorted copy of
 * the cached packs. buildBundle pins the full pack list to the local datastore before filtering,
 * so excluded packs are pinned too.
 */
package com.zenretia.garfieldstickertap.loadtasks;

import android.text.TextUtils;

import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.country.CountryRequest;
import com.zenretia.garfieldstickertap.model.ParseBundle;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicBundleTask extends TaskBase {

    public BasicBundleTask(TaskCallback callback) {
        super(callback);
    }

    // keeps only packs that are not limited-time, new, featured, free or in production
    private List<ParseObject> filterProducts(final List<ParseObject> products) throws Exception {
        List<ParseObject> simpleFiltered = new ArrayList<>();
        List<ParseObject> regionFiltered = new ArrayList<>();
        // The country is fetched once per call, before the loop, and shared by every isRestricted
        // check.
        String userLocation = new CountryRequest(null).fetch();
        for (ParseObject product : products) {
            if (TextUtils.isEmpty(product.getString("productIDGoogle"))) {
                continue;
            }
            if (isRestricted(product, userLocation)) {
                continue;
            }
            // The enabledForSale flag is not consulted here, so packs not for sale can still pass.
            if (!PackUtils.isLimitedTime(product) && !PackUtils.isNew(product)
                    && !PackUtils.isFeatured(product)
                    && !PackUtils.isFreePack(product.getString("productIDGoogle"))
                    && !product.getBoolean("inProduction")) {
                simpleFiltered.add(product);
            }
        }

        Collections.sort(simpleFiltered, PackUtils.nameComparator());

        regionFiltered.addAll(simpleFiltered);
        return regionFiltered;
    }

    /**
     * An unknown country blocks any pack with a non-empty restriction list; a known one blocks
     * only packs that list it. Restrictions [DE] hide a pack for DE and for an empty country, but
     * not for FR.
     */
    private boolean isRestricted(final ParseObject product, String userCountry) {
        boolean restricted;
        List<String> restrictions = product.getList("restrictions");
        if (TextUtils.isEmpty(userCountry)) {
            restricted = restrictions != null && restrictions.size() > 0;
        } else {
            restricted = restrictions != null && restrictions.size() != 0
                    && restrictions.contains(userCountry);
        }
        return restricted;
    }

    public ParseBundle buildBundle() throws Exception {
        List<ParseObject> packs = ParseConfigCache.getInstance().getPacks();
        // pinAllInBackground returns without waiting, so pinning may still be running while
        // filtering proceeds.
        ParseObject.pinAllInBackground(packs);
        packs = filterProducts(packs);

        List<ParseObject> downloadPacks = ParseConfigCache.getInstance().getDownloads();
        return new ParseBundle(downloadPacks, packs);
    }

    @Override
    public Object call() throws Exception {
        return buildBundle();
    }
}

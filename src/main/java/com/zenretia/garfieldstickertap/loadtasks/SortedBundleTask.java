/*
 * Builds a ParseBundle that pairs the cached download list with the cached packs eligible for
 * sale. The packs are grouped into limited-time, new, featured and other, then arranged by the
 * config's packsOrder. sortBundles filters, buckets and name-sorts each group, then concatenates
 * the groups; isRestricted applies the same country rule as BasicBundleTask.
 */
package com.zenretia.garfieldstickertap.loadtasks;

import android.text.TextUtils;

import com.zenretia.garfieldstickertap.AppConfig;
import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.country.CountryRequest;
import com.zenretia.garfieldstickertap.model.ParseBundle;
import com.zenretia.garfieldstickertap.util.PackUtils;
import com.parse.ParseConfig;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortedBundleTask extends TaskBase {

    public SortedBundleTask(TaskCallback callback) {
        super(callback);
    }

    private List<ParseObject> sortBundles(final List<ParseObject> products) throws Exception {
        // The config is read once up front; if it is null, the default group order is used.
        ParseConfig config = ParseConfigCache.getInstance().getConfig();
        List<ParseObject> sorted = new ArrayList<>();
        List<ParseObject> featured = new ArrayList<>();
        List<ParseObject> limited = new ArrayList<>();
        List<ParseObject> newpacks = new ArrayList<>();
        List<ParseObject> otherpacks = new ArrayList<>();
        String userLocation = new CountryRequest(null).fetch();
        for (ParseObject product : products) {
            if (TextUtils.isEmpty(product.getString("productIDGoogle"))) {
                continue;
            }
            if (isRestricted(product, userLocation)) {
                continue;
            }
            // In debug mode, packs not yet in production are kept; otherwise inProduction must be
            // true.
            if (!AppConfig.debugMode) {
                if (!product.getBoolean("inProduction")) {
                    continue;
                }
            }
            if (!product.getBoolean("enabledForSale")) {
                continue;
            }
            // A pack matching several categories lands only in the first match, in the order
            // limited-time, new, featured; for example, a pack that is both new and featured goes
            // to new.
            if (PackUtils.isLimitedTime(product)) {
                limited.add(product);
            } else if (PackUtils.isNew(product)) {
                newpacks.add(product);
            } else if (PackUtils.isFeatured(product)) {
                featured.add(product);
            } else {
                otherpacks.add(product);
            }
        }

        Collections.sort(limited, PackUtils.nameComparator());
        Collections.sort(newpacks, PackUtils.nameComparator());
        Collections.sort(featured, PackUtils.nameComparator());
        Collections.sort(otherpacks, PackUtils.nameComparator());

        List<String> order = null;
        if (config != null) order = config.getList("packsOrder");

        // Groups are emitted in the listed order. Unknown names are ignored, a group missing from
        // the list is left out entirely, and a name listed twice adds its packs twice; for
        // packsOrder [new, other], limited and featured packs never appear.
        if (order != null) {
            for (String group : order) {
                switch (group) {
                    case "limitedtime":
                        sorted.addAll(limited);
                        break;
                    case "new":
                        sorted.addAll(newpacks);
                        break;
                    case "featured":
                        sorted.addAll(featured);
                        break;
                    case "other":
                        sorted.addAll(otherpacks);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // With no order list, limited-time comes first, then new, featured and other.
            sorted.addAll(limited);
            sorted.addAll(newpacks);
            sorted.addAll(featured);
            sorted.addAll(otherpacks);
        }

        return sorted;
    }

    private boolean isRestricted(final ParseObject product, String userCountry) {
        boolean restricted;
        List<String> restrictions = product.getList("restrictions");
        // An empty country hides any pack with restrictions; otherwise only a matching entry hides
        // it.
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
        packs = sortBundles(packs);

        List<ParseObject> dlpacks = ParseConfigCache.getInstance().getDownloads();
        return new ParseBundle(dlpacks, packs);
    }

    @Override
    public Object call() throws Exception {
        return buildBundle();
    }
}

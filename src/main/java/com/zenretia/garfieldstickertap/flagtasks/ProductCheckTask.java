/*
 * Reports whether a user country is available. It returns true at once when CountryResolver has
 * one cached; otherwise it returns the result of a fresh CountryRequest, which is false only when
 * that fetch returns null or an empty string. Exceptions from the fetch propagate out of call.
 */
package com.zenretia.garfieldstickertap.flagtasks;

import android.text.TextUtils;

import com.zenretia.garfieldstickertap.data.task.country.CountryRequest;
import com.zenretia.garfieldstickertap.data.task.country.CountryResolver;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;

public class ProductCheckTask extends BooleanTask {

    public Boolean checkFreeFlag() throws Exception {
        boolean result = true;
        String cached = CountryResolver.getCachedCountry(GarfielStickerTapApplication.getInstance());
        if (cached == null) {
            CountryRequest request = new CountryRequest(null);
            String country = request.fetch();
            if (TextUtils.isEmpty(country)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public Boolean call() throws Exception {
        return checkFreeFlag();
    }
}

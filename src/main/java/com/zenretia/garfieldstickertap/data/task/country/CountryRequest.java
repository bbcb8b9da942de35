/*
 * Runs as an HttpTask. getSource gives the server URL from resources, call() fetches it, and parse
 * reads the text and stores it through CountryResolver before returning it.
 */
package com.zenretia.garfieldstickertap.data.task.country;

import android.content.Context;

import com.zenretia.garfieldstickertap.R;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.http.HttpTask;
import com.zenretia.garfieldstickertap.data.task.base.network.response.Response;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.util.StreamUtils;

import java.io.IOException;

/**
 * Asks the country server (R.string.country_server_url) for the caller's two-letter country code,
 * answered as plain text (empty when unknown), and caches the answer in CountryResolver.
 */
public class CountryRequest extends HttpTask<String> {

    public CountryRequest(TaskCallback<String> callback) {
        super(callback);
    }

    /**
     * Looks the country up on the calling thread: the code, "" when the server does not know it,
     * or null when the lookup failed (the failure goes to onError).
     */
    public String fetch() {
        return call();
    }

    @Override
    protected String getSource() {
        return getContext().getString(R.string.country_server_url);
    }

    @Override
    protected String parse(Response response) throws IOException {
        // A non-2xx answer becomes an IOException, which HttpTask passes to onError; the cached
        // country stays as it was.
        if (!response.isSuccessful()) {
            throw new IOException("Country lookup failed");
        }
        // trim drops surrounding whitespace, so a body of "FR\n" becomes "FR". An empty body is
        // still cached as "", which makes getCachedCountry non-null from then on.
        String country = StreamUtils.readText(response.getStream()).trim();
        CountryResolver.cacheCountry(getContext(), country);
        return country;
    }

    private Context getContext() {
        // The application instance serves as Context, so the task needs no Activity.
        return GarfielStickerTapApplication.getInstance();
    }
}

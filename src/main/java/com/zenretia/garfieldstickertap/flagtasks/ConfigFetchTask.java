/*
 * Fetches the app's remote config. When a network is connected it first runs ProductCheckTask and
 * ServiceInitTask in parallel and blocks until both finish, then resyncs free images if the cached
 * config is stale. The staleness check and the final getConfig both read ParseConfigCache only
 * after the two tasks have run. With no network it reports an OfflineException through onError and
 * returns null instead of throwing.
 */
package com.zenretia.garfieldstickertap.flagtasks;

import com.zenretia.garfieldstickertap.purchase.ParseConfigCache;
import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.error.OfflineException;
import com.zenretia.garfieldstickertap.main.GarfielStickerTapApplication;
import com.zenretia.garfieldstickertap.model.ParseConfigFile;
import com.zenretia.garfieldstickertap.util.NetworkUtils;
import com.parse.ParseConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConfigFetchTask extends TaskBase {

    public ConfigFetchTask(TaskCallback callback) {
        super(callback);
    }

    public ParseConfig fetchConfig() throws Exception {
        ParseConfig config = null;
        GarfielStickerTapApplication app = GarfielStickerTapApplication.getInstance();

        if (NetworkUtils.isAnyNetworkConnected(app)) {
            Collection tasks = new ArrayList<>();
            tasks.add(new ProductCheckTask());
            tasks.add(new ServiceInitTask());

            // wait for two futures, this still doesn't handle any errors.
            ExecutorService pool = Executors.newFixedThreadPool(tasks.size());
            try {
                pool.invokeAll(tasks);
            } finally {
                pool.shutdown();
            }

            // free images are synced again once the cached config is older than four hours
            ParseConfigFile originalConfig = ParseConfigCache.getInstance().getCachedConfig();
            // 14400000 ms is 4 × 60 × 60 × 1000; with no cached config at all, the image sync is
            // skipped.
            if (originalConfig != null && Calendar.getInstance().getTimeInMillis() - originalConfig.getLastUpdate() > 14400000) {
                new FreeImageSyncTask(app, null).syncAllImages();
            }

            config = ParseConfigCache.getInstance().getConfig();
        } else {
            Exception error = new OfflineException("No Internet");
            onError(error);
        }
        return config;
    }

    @Override
    public Object call() throws Exception {
        return fetchConfig();
    }
}

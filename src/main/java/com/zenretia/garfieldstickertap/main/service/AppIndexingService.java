/*
 * Answers Firebase App Indexing update requests on the IntentService worker thread. For each such
 * request it either loads the packs through ImagePackManager, with this service as listener, or,
 * if the skip flag is set, only clears that flag so the next request loads.
 */
package com.zenretia.garfieldstickertap.main.service;

import android.app.IntentService;
import android.content.Intent;

import com.zenretia.garfieldstickertap.model.ImagePack;
import com.zenretia.garfieldstickertap.purchase.ImagePackManager;
import com.zenretia.garfieldstickertap.util.AppIndexer;
import com.zenretia.garfieldstickertap.util.AppPrefs;
import com.google.firebase.appindexing.FirebaseAppIndex;

import java.util.List;

/**
 * Service to handle update requests from Firebase App Indexing. Loads the packs and
 * pushes them to the index once they are ready.
 */
public class AppIndexingService extends IntentService implements ImagePackManager.PacksReadyListener {
    /**
     * Assigned before loadPacks is called, so it is set by the time onPacksReady reads it.
     */
    private ImagePackManager packManager;

    public AppIndexingService() {
        super("AppIndexingService");
    }

    @Override
    public void onPacksReady() {
        // Indexing runs on a new thread, not on the thread that delivered the ready callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ImagePack> packs = packManager.getPacksInOrder();
                // A null or empty pack list indexes nothing and leaves the indexed flag unset.
                if (packs != null && packs.size() > 0) {
                    AppIndexer.indexPacks(getApplicationContext(), FirebaseAppIndex.getInstance(), packs);
                    AppPrefs.setIndexStickers(getApplicationContext(), true);
                }
            }
        }).start();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction().equals("com.google.firebase.appindexing.UPDATE_INDEX")) {
            if (!AppPrefs.isUpdateIndexStickers(this)) {
                // load the packs, they are indexed once ready
                packManager = new ImagePackManager(this);
                packManager.setListener(this);
                packManager.loadPacks();
            } else {
                AppPrefs.setUpdateIndexStickers(this, false);
            }
        }
    }
}

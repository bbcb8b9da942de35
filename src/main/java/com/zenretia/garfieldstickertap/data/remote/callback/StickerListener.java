/*
 * Receives sticker store events: store readiness, progress, pack selection with its installed
 * state, cancel, ready and failure.
 */
package com.zenretia.garfieldstickertap.data.remote.callback;

public interface StickerListener {
        void onStoreReady();

        void onProgress(int progress);

        void onPackSelected(String groupingID, boolean installed);

        void onCancel();

        void onReady();

        void onFailed();
    }

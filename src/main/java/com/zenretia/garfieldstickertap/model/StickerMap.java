/*
 * Wraps one map from pack to the stickers' chosen sizes; the map is kept and returned by
 * reference, not copied.
 */
package com.zenretia.garfieldstickertap.model;

import java.util.HashMap;
import java.util.List;

/**
 * What StickerStore writes as JSON: the chosen sticker sizes grouped by pack.
 */
public class StickerMap {

    private HashMap<String, List<StickerWithSize>> stickers;

    public StickerMap(HashMap<String, List<StickerWithSize>> stickers) {
        this.stickers = stickers;
    }

    public HashMap<String, List<StickerWithSize>> getStickers() {
        return stickers;
    }
}

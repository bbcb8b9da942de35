/*
 * Fields start null and hold whatever the setters are given; the tags list is kept by reference,
 * not copied.
 */
package com.zenretia.garfieldstickertap.model;

import java.util.List;

/**
 * One line of assets/index.csv: pack name, sticker file name, then its search tags.
 */
public class CSVIndexRow {

    private String packName;
    private String stickerName;
    private List<String> tags;

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}

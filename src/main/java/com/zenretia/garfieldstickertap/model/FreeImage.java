/*
 * Stores the date as a long, so the Date object passed in is not kept.
 */
package com.zenretia.garfieldstickertap.model;

import java.util.Date;

/**
 * A free image (a FreeImage row, or an entry of assets/FreeImages.json): its file name, the pack
 * it advertises and when it was last updated, in epoch milliseconds (0 when unknown).
 */
public class FreeImage {

    private String fileName;
    private String packName;
    private long lastUpdatedDate;

    public FreeImage(String fileName, String packName, Date lastUpdatedDate) {
        this.fileName = fileName;
        this.packName = packName;
        // A null date becomes 0; otherwise a Date 1000 ms after the epoch, for example, is stored
        // as 1000.
        this.lastUpdatedDate = lastUpdatedDate == null ? 0 : lastUpdatedDate.getTime();
    }

    public String getFileName() {
        return fileName;
    }

    public String getPackName() {
        return packName;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }
}

/*
 * An immutable triple passed along when a sticker is shared or tracked; all three references are
 * fixed at construction and returned unchanged.
 */
package com.zenretia.garfieldstickertap.model;

import java.io.File;

/**
 * A sticker file ready to share, with the pack it came from: brand is the grouping ID and packId
 * the pack's version folder under imagePacks (both null or empty for free images).
 */
public class ImageFile {

    /**
     * A null brand and packId mark an image from no pack, as for an edited photo.
     */
    private final String brand;
    private final String packId;
    private final File file;

    public ImageFile(String brand, String packId, File file) {
        this.brand = brand;
        this.packId = packId;
        this.file = file;
    }

    public String getBrand() {
        return brand;
    }

    public String getPackId() {
        return packId;
    }

    public File getFile() {
        return file;
    }
}

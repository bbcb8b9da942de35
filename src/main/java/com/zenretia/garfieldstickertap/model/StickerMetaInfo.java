/*
 * Read-only once filled, since there are no setters. Tags stay one comma-separated string, so
 * callers do the splitting; missing link fields are null.
 */
package com.zenretia.garfieldstickertap.model;

/**
 * One sticker's entry in a pack's stickers_metadata.json: comma-separated search tags and an
 * optional link (with its message) added to the shared sticker.
 */
public class StickerMetaInfo {

    private String tags;
    private String linkUrl;
    private String linkMessage;

    public String getTags() {
        return tags;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkMessage() {
        return linkMessage;
    }
}

/*
 * A mutable bean: every field starts null and is set through its setter. The getters return the
 * stored objects themselves, so a caller that changes the list or map changes the pack.
 */
package com.zenretia.garfieldstickertap.model;

import java.util.List;
import java.util.Map;

/**
 * A pack found on disk under imagePacks/<groupingID>: its image paths, keyboard icons and the
 * meta info of its stickers keyed by file name.
 */
public class ImagePack {

    private String groupingID;
    private List<String> imageFilePaths;
    private String previewImagePath;
    /**
     * A second icon path beside previewImagePath; both are file paths kept as given.
     */
    private String selectedPreviewImagePath;
    /**
     * Keyed by sticker file name; a sticker without an entry gets null from the map.
     */
    private Map<String, StickerMetaInfo> stickerMetaInfoMap;

    public String getGroupingID() {
        return groupingID;
    }

    public void setGroupingID(String groupingID) {
        this.groupingID = groupingID;
    }

    public List<String> getImageFilePaths() {
        return imageFilePaths;
    }

    public void setImageFilePaths(List<String> imageFilePaths) {
        this.imageFilePaths = imageFilePaths;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public String getSelectedPreviewImagePath() {
        return selectedPreviewImagePath;
    }

    public void setSelectedPreviewImagePath(String selectedPreviewImagePath) {
        this.selectedPreviewImagePath = selectedPreviewImagePath;
    }

    public Map<String, StickerMetaInfo> getStickerMetaInfoMap() {
        return stickerMetaInfoMap;
    }

    public void setStickerMetaInfoMap(Map<String, StickerMetaInfo> stickerMetaInfoMap) {
        this.stickerMetaInfoMap = stickerMetaInfoMap;
    }
}

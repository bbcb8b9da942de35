/*
 * Keeps the two Parse object lists as given, neither checked nor copied; nothing here ties an
 * entry in one list to an entry in the other by position.
 */
package com.zenretia.garfieldstickertap.model;

import com.parse.ParseObject;

import java.util.List;

/**
 * The packs a bundle task chose, with the DownloadPackAndroid rows they are fetched from.
 */
public class ParseBundle {

    private final List<ParseObject> downloadsList;
    private final List<ParseObject> packsList;

    public ParseBundle(List<ParseObject> downloadsList, List<ParseObject> packsList) {
        this.downloadsList = downloadsList;
        this.packsList = packsList;
    }

    public List<ParseObject> getDownloadsList() {
        return downloadsList;
    }

    public List<ParseObject> getPacksList() {
        return packsList;
    }
}

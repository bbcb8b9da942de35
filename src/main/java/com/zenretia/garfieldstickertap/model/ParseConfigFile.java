/*
 * Both values are fixed at construction and there are no setters, so a newer config means a new
 * ParseConfigFile.
 */
package com.zenretia.garfieldstickertap.model;

import com.parse.ParseConfig;

/**
 * A fetched ParseConfig with its fetch time in epoch milliseconds, as ParseConfigCache keeps it
 * on disk through Gson.
 */
public class ParseConfigFile {

    private ParseConfig config;
    private long lastUpdate;

    public ParseConfigFile(ParseConfig config, long lastUpdate) {
        this.config = config;
        this.lastUpdate = lastUpdate;
    }

    public ParseConfig getConfig() {
        return config;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}

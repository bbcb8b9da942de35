/*
 * A checked exception carrying only a message, for a task that found no data.
 */
package com.zenretia.garfieldstickertap.data.task.base.error;

/**
 * A task could not get its data, e.g. with no network.
 */
public class OfflineException extends Exception {

    public OfflineException(String message) {
        super(message);
    }
}

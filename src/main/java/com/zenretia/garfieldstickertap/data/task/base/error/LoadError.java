/*
 * An immutable error holder: the message is set once and only read afterwards.
 */
package com.zenretia.garfieldstickertap.data.task.base.error;

/**
 * What a task hands to TaskCallback.onError.
 */
public class LoadError {

    private final String message;

    public LoadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

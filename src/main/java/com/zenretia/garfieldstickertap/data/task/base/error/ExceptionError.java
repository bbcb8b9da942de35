/*
 * Turns an exception into a LoadError; the message is null when the exception has none.
 */
package com.zenretia.garfieldstickertap.data.task.base.error;

/**
 * A LoadError for an exception; its message is the exception's.
 */
public class ExceptionError extends LoadError {

    public ExceptionError(Exception exception) {
        super(exception.getMessage());
    }
}

package com.zenretia.garfieldstickertap.data.task.base.error;

/**
 * A LoadError carrying the exception that caused it; its message is the exception's.
 */
public class ExceptionError extends LoadError {

    private final Exception exception;

    public ExceptionError(Exception exception) {
        super(exception.getMessage());
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}

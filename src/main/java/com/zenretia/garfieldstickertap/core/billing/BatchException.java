/*
 * Carries only a message; BillingHelper throws it for a non-OK inventory response or unparsable
 * JSON.
 */
package com.zenretia.garfieldstickertap.core.billing;

/**
 * Thrown when the billing service refuses or garbles one inventory query.
 */
public class BatchException extends Exception {

    public BatchException(String message) {
        super(message);
    }
}

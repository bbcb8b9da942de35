/*
 * Wraps a response code and its text. Success is decided only by comparing the code with 0, so any
 * nonzero code, a cancel included, counts as failure.
 */
package com.zenretia.garfieldstickertap.core.billing;

/**
 * A billing service response code with its message; code 0 is success.
 */
public class BillingResult {

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

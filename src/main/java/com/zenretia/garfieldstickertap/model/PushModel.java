/*
 * The fields have no setters and are filled only by deserializing a payload.
 */
package com.zenretia.garfieldstickertap.model;

/**
 * A push payload, e.g. {"alert": "New pack!", "action": "NEW_PACK", "productIdGoogle": "pack1"}.
 * An action that is missing or unknown reads as null.
 */
public class PushModel {

    /**
     * The payload's action string must match a constant name exactly, as in "NEW_PACK".
     */
    public enum Action {
        OPEN_STORE,
        NEW_PACK
    }

    private String alert;
    private Action action;
    private String productIdGoogle;

    public String getAlert() {
        return alert;
    }

    public Action getAction() {
        return action;
    }

    public String getProductIdGoogle() {
        return productIdGoogle;
    }
}

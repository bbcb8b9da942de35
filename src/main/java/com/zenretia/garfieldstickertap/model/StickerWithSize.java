/*
 * Pairs a sticker name with its size factor. The name is fixed, while setCoefficient lets a saved
 * entry be updated in place when the size changes again.
 */
package com.zenretia.garfieldstickertap.model;

/**
 * The size coefficient last chosen for one sticker.
 */
public class StickerWithSize {

    private String stickerName;
    private float coefficient;

    public StickerWithSize(String stickerName, float coefficient) {
        this.stickerName = stickerName;
        this.coefficient = coefficient;
    }

    public String getStickerName() {
        return stickerName;
    }

    public float getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(float coefficient) {
        this.coefficient = coefficient;
    }
}

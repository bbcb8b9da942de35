/*
 * One method: implementers show whatever path or URL they are given.
 */
package com.zenretia.garfieldstickertap.model;

/**
 * A view that shows the image at a file path or URL.
 */
public interface IImageView {
    void setImagePath(String path);
}

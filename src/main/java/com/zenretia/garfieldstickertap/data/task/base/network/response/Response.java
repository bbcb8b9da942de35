/*
 * Pairs a status code with a body stream; the caller that receives it reads the stream.
 */
package com.zenretia.garfieldstickertap.data.task.base.network.response;

import java.io.InputStream;

/**
 * An HTTP answer: its status code and body stream (the error body when not successful).
 */
public class Response {

    private final int code;
    private final InputStream stream;

    public Response(int code, InputStream stream) {
        this.code = code;
        this.stream = stream;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        // Example: 204 is successful; 304 and 404 are not.
        return code >= 200 && code < 300;
    }

    public InputStream getStream() {
        return stream;
    }
}

/*
 * Subclasses supply the URL and the parser. call() opens the connection, picks the body stream by
 * status code and hands both to parse.
 */
package com.zenretia.garfieldstickertap.data.task.base.http;

import com.zenretia.garfieldstickertap.data.task.base.TaskBase;
import com.zenretia.garfieldstickertap.data.task.base.TaskCallback;
import com.zenretia.garfieldstickertap.data.task.base.network.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A task that GETs getSource() and turns the answer into its result with parse(). A failed
 * request goes to onError and gives null, which run() delivers to no callback.
 */
public abstract class HttpTask<T> extends TaskBase<T> {

    /**
     * Used for both the connect timeout and the read timeout, so each stage may wait up to 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    public HttpTask(TaskCallback<T> callback) {
        super(callback);
    }

    protected abstract String getSource();

    protected abstract T parse(Response response) throws IOException;

    @Override
    public T call() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getSource()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request. A status of 400 or above carries its body on the
            // error stream, which can be null.
            int code = connection.getResponseCode();
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // parse must read everything it needs before returning, because the finally block
            // disconnects the connection and the stream goes with it.
            return parse(new Response(code, stream));
        } catch (Exception e) {
            // Every failure ends here, including one thrown by parse.
            onError(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

/*
 * Reads whole streams into memory and closes streams without throwing; the read methods leave
 * closing to the caller.
 */
package com.zenretia.garfieldstickertap.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        // Copies 1 KB at a time until read returns -1, so the whole content is held in memory at
        // once.
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static String readText(InputStream inputStream) throws IOException {
        StringBuilder outputBuilder = new StringBuilder();
        // No charset is given, so bytes are decoded with the platform default charset.
        InputStreamReader reader = new InputStreamReader(inputStream);
        char[] buf = new char[1024];

        int readChars = 0;
        while ((readChars = reader.read(buf)) != -1) {
            // Appends only the chars actually read, so a short final read adds no stale buffer
            // content.
            outputBuilder.append(buf, 0, readChars);
        }

        return outputBuilder.toString();
    }

    /**
     * Closes the stream when there is one; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

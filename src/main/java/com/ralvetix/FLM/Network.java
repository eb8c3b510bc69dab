/*
 * Runs each engine HTTP request on a new thread. The thread opens a connection, sets the method
 * and headers, writes the optional body, reads the response or error body, and reports status and
 * bytes once through requestFinished. readAll drains and closes a stream and is also used by
 * ILScriptReadTask.
 */
package com.ralvetix.FLM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The engine's HTTP requests: each runs on a thread of its own and its answer goes back to the
 * engine through requestFinished.
 */
public class Network {
    /** Status -1 and a null body mean the request could not be made. */
    public static native void requestFinished(long request, int status, byte[] body);

    /**
     * request is the engine's handle for the call and is passed back untouched. A null writeBuffer
     * sends no body, and a null headers map fails the request with status -1 through the
     * RuntimeException catch.
     */
    public static void request(final long request, final String method, final String url,
            final Map<String, String> headers, final byte[] writeBuffer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                byte[] body = null;
                try {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (writeBuffer != null) {
                        // Output must be enabled before getOutputStream, and closing the stream
                        // finishes the body before the response is read.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(writeBuffer);
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // From 400 up the body comes from the error stream, so the engine still gets
                    // the server's error text.
                    InputStream in = code < 400
                            ? connection.getInputStream() : connection.getErrorStream();
                    // A null error stream becomes an empty array, so a null body always means the
                    // request failed.
                    body = in == null ? new byte[0] : readAll(in);
                    // Set only after the body is read, so a failure while reading still reports
                    // -1.
                    status = code;
                } catch (IOException | RuntimeException e) {
                    // Handed back as a failure: status -1, no body.
                }
                // Called on this worker thread, not the caller's.
                requestFinished(request, status, body);
            }
        }).start();
    }

    /** Reads a stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read signals the end; e.g. 20000 bytes take reads of
            // 8192, 8192 and 3616.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closed even when a read throws.
            in.close();
        }
    }
}

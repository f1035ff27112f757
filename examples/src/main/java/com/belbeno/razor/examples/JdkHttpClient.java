/*
 * Implements the HTTP verbs that ChallengeResponseHttpClient leaves to its subclass by sending
 * each request over a fresh HttpURLConnection to the server URL plus the given path. get, post,
 * put and delete all go through send. send writes a non-null message as a JSON body, reads the
 * status and the body, disconnects, and wraps the bytes in a JsonResponse that parses them with
 * JsonUtils. The challenge path and fingerprint go to the superclass unchanged.
 */
package com.belbeno.razor.examples;

import com.belbeno.razor.collector.api.ChallengeResponseHttpClient;
import com.belbeno.razor.collector.api.CloudCommunicationException;
import com.belbeno.razor.collector.api.util.JsonUtils;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The host's part of the challenge client: a JSON transport over the JDK's HttpURLConnection, for
 * paths relative to the server URL.
 */
public class JdkHttpClient extends ChallengeResponseHttpClient {

    /**
     * Joined to each path by plain concatenation, so a trailing slash here plus a leading slash on
     * the path gives a double slash.
     */
    private final String serverUrl;

    public JdkHttpClient(String serverUrl, String challengePath, String fingerprint) {
        super(challengePath, fingerprint);
        this.serverUrl = serverUrl;
    }

    @Override
    public <T> Response<T> get(String path, Class<T> responseClass) throws CloudCommunicationException {
        return send("GET", path, responseClass, null);
    }

    @Override
    public <T> Response<T> post(String path, Class<T> responseClass, Object message) throws CloudCommunicationException {
        return send("POST", path, responseClass, message);
    }

    @Override
    public <T> Response<T> put(String path, Class<T> responseClass, Object message) throws CloudCommunicationException {
        return send("PUT", path, responseClass, message);
    }

    @Override
    public int delete(String path) throws CloudCommunicationException {
        // Only the status code is returned; Object.class just fills send's type parameter.
        return send("DELETE", path, Object.class, null).getStatusCode();
    }

    @Override
    public void close() {
        // every request closes its own connection
    }

    private <T> Response<T> send(String method, String path, Class<T> responseClass, Object message)
            throws CloudCommunicationException {
        try {
            // MalformedURLException is an IOException, so a bad server URL or path also ends up as
            // a CloudCommunicationException.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            try {
                connection.setRequestMethod(method);
                // GET and DELETE pass null, so they send no body and no Content-Type header; a
                // POST or PUT with a null message does the same.
                if (message != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(JsonUtils.toJson(message).getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request if it has not gone out yet, and waits for the
                // status line.
                int status = connection.getResponseCode();
                // From status 400 up, getInputStream would throw, so the error stream is read
                // instead; it is null when the server sent no body, which becomes an empty array.
                InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] bytes = body == null ? new byte[0] : body.readAllBytes();
                return new JsonResponse<>(status, ByteSource.wrap(bytes), responseClass);
            } finally {
                // This runs only after the body has been read into bytes, so the response keeps
                // its own copy and does not need the connection.
                connection.disconnect();
            }
        } catch (IOException e) {
            // The message names the path, not the full URL.
            throw new CloudCommunicationException("request to " + path + " failed", e);
        }
    }

    private static final class JsonResponse<T> extends Response<T> {
        JsonResponse(int statusCode, ByteSource body, Class<T> responseClass) {
            super(statusCode, body, responseClass);
        }

        @Override
        protected T parse(Reader reader, Class<T> responseClass) {
            try {
                return JsonUtils.fromJson(reader, responseClass);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

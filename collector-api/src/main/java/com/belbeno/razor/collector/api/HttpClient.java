package com.belbeno.razor.collector.api;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * An abstract class which forms the basis of all HTTP-based communications in the Collector.
 * Implementing classes should provide HTTP communication with the cloud server by implementing
 * the GET, POST, PUT and DELETE methods and providing a means to wrap the returned responses
 * as a {@link Response}.
 *
 * Subclasses of {@link Response} provide type-specific parsing logic in the
 * {@link Response#parse(java.io.Reader, Class)} implementation.
 *
 **/
public abstract class HttpClient implements AutoCloseable {

    /**
     * Protected so only subclasses construct it; they supply the transport for get, post, put and
     * delete.
     */
    protected HttpClient() {
        // do nothing -- use this constructor in implementations
    }

    /**
     * The common superclass of all HTTP responses made in the Collector API. Keeps track
     * of the HTTP status code and response body, provides simple methods to check the status
     * code for potential errors, and handles the actual decomposition of the response
     * according to the properties of the class specified in the response body (see
     * {@link #parse(Reader, Class)}.
     */
    public static abstract class Response<T> implements AutoCloseable {

        /**
         * Source of the raw body; it is read only when getBody is called and the status is 200.
         */
        private final ByteSource bodySupplier;
        private final int statusCode;
        private final Class<T> responseClass;
        private final Charset encoding;

        /**
         * Parsed body cache; null means not parsed yet.
         */
        private T body;

        /**
         * Instantiates a new {@link Response} with the provided parameters, using a default
         * encoding of UTF-8; see {@link #Response(int, ByteSource, Class, Charset)}
         */
        protected Response(int statusCode, ByteSource bodySupplier, Class<T> responseClass) {
            // UTF-8 applies whenever a subclass does not pass a charset.
            this(statusCode, bodySupplier, responseClass, Charsets.UTF_8);
        }

        /**
         * Instantiates a new {@link Response} which parses the response body into an
         * instance of {@code <T>} using the specified {@code encoding}. The object returned
         * will correspond to the response status code provided.
         */
        protected Response(int statusCode, ByteSource bodySupplier, Class<T> responseClass, Charset encoding) {
            this.statusCode = Preconditions.checkNotNull(statusCode, "statusCode");
            this.bodySupplier = Preconditions.checkNotNull(bodySupplier, "bodySupplier");
            this.encoding = Preconditions.checkNotNull(encoding, "encoding");
            // May be null, as for status-only post and put; getBody then fails the precondition in
            // getResponseBody.
            this.responseClass = responseClass;
            this.body = null;
        }

        /**
         * Does nothing here; a subclass holding a connection has to override it. Because it
         * declares no checked exception, the status-only helpers need no catch around their try
         * blocks.
         */
        @Override
        public void close() {
            // do nothing
        }

        /**
         * Parses the provided {@link Reader} and returns the parsed response object
         * obtained from the specified protocol {@link Class}.
         *
         * @param reader
         *      the reader from which the parsed response should be obtained
         * @param responseClass
         *      the protocol class corresponding to the response
         * @return an instance of {@code responseClass} parsed from the reader
         */
        protected abstract T parse(Reader reader, Class<T> responseClass);

        /**
         * Returns the status code of the HTTP response.
         *
         * @return an {@code int} indicating the HTTP status code from this response
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Convenience method to ensure that the status code of the response matches the
         * {@code expectedCode} provided; otherwise, an {@link IOException} is thrown.
         *
         * @param expectedCode
         *      the expected HTTP status code; exception is thrown if this does not match the
         *      actual status code
         * @throws IOException
         *      if the status code does not match
         */
        public void assertStatusCode(int expectedCode) throws IOException {
            int actualCode = getStatusCode();
            // Any mismatch fails, including other success codes such as 201 or 204.
            if (actualCode != expectedCode)
                throw new IOException("bad HTTP response code returned from server: " + actualCode + " (expected " + expectedCode + ")");
        }

        /**
         * Returns the response body parsed into the response class, caching it after the first call.
         *
         * @return the parsed response body
         * @throws IOException
         *      if the status code is not 200 or the body cannot be read
         */
        public T getBody() throws IOException {
            // The status is checked on every call, before the cache, so a non-200 response never
            // returns a body.
            assertStatusCode(200);
            if (body == null)
                body = getResponseBody(bodySupplier, responseClass, encoding);
            return body;
        }

        /**
         * Reads the entire contents of the response using the specified encoding and parses it
         * into an instance of the response class.
         *
         * @param content
         *      the content to read
         * @param responseClass
         *      the protocol class to parse the response into
         * @param encoding
         *      the character set to use to decode the response
         *
         * @throws IOException
         *      if there's an error retrieving the response from {@link ByteSource}
         */
        private T getResponseBody(ByteSource content, Class<T> responseClass, Charset encoding) throws IOException {
            // Fails with IllegalArgumentException, not IOException, so the IOException catches in
            // the release helpers do not wrap it.
            Preconditions.checkArgument(responseClass != null, "must specify response class to retrieve response body");
            // Stream and reader are closed here once parsing ends, even if parse throws; this is
            // separate from the response's close.
            try (InputStream stream = content.openStream();
                 Reader reader = new InputStreamReader(stream, encoding)) {
                return parse(reader, responseClass);
            }
        }

    }

    /**
     * Convenience method to make a GET request using the specified {@code client} connected to the cloud server and
     * return the object corresponding to response code. The response is then closed prior to returning.
     *
     *
     * @param client
     *      the {@link HttpClient} to use
     * @param path
     *      the path to request in terms of the server
     * @param protocolClass
     *      the protocol class corresponding to the response body
     * @return the instance (of {@code protocolClass}) corresponding to the 200 OK response
     * @throws CloudCommunicationException
     *      if there's a problem making the request or the response is non-200
     */
    public static <T> T getAndRelease(HttpClient client, String path, Class<T> protocolClass) throws CloudCommunicationException {
        // Non-200 status and read errors both surface as IOException from getBody and are wrapped
        // here.
        try (Response<T> response = client.get(path, protocolClass)) {
            return response.getBody();
        } catch (IOException ioe) {
            throw new CloudCommunicationException("unable to perform request", ioe);
        }
    }

    /**
     * Issues a GET request to the {@code path} requested and returns the {@link Response} holding
     * the reply from the cloud server. This response must be closed by the caller.
     *
     * @param path
     *      the path to request in terms of the server
     * @param responseClass
     *      the response class expected for the response body
     * @return a new {@link Response} object via which the response body can be accessed
     * @throws CloudCommunicationException
     *      if the request cannot be made
     */
    public abstract <T> Response<T> get(String path, Class<T> responseClass) throws CloudCommunicationException;

    /**
     * Sends a POST request to the server at {@code path}, returning a {@link Response} via which
     * the result of the POST can be accessed.
     *
     * @param path
     *      the path to request in terms of the server
     * @param responseClass
     *      the protocol class corresponding to the response body; if null, the caller should
     *      use the status code <code>(response.getStatusCode())</code> of the returned {@link Response}
     *      to extract the resulting information.
     * @param message
     *      an object that can be encoded as a JSON message
     * @return a new {@link Response} providing access to the server's reply to the post
     * @throws CloudCommunicationException
     *      if there's an exception while posting
     */
    public abstract <T> Response<T> post(String path, Class<T> responseClass, Object message) throws CloudCommunicationException;

    /**
     * Convenience method to make a POST request using the specified {@code client} connected to the cloud server and
     * return the parsed response body. The response is then closed prior to returning.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #post(String, Class, Object)}
     * @param path
     *      the path to request in terms of the server
     * @param responseClass
     *      the protocol class corresponding to the response body; see {@link #post(String, Class, Object)}
     * @param message
     *      an object that can be encoded as a JSON message; see {@link #post(String, Class, Object)}
     * @return an instance of {@code protocolClass} as returned by the server
     * @throws CloudCommunicationException
     *      if the response cannot be posted or parsed into {@code responseClass}
     */
    public static <T> T postAndRelease(HttpClient client, String path, Class<T> responseClass, Object message) throws CloudCommunicationException {
        // Checked before any request is sent; status-only posts use the three-argument overload
        // instead.
        Preconditions.checkArgument(responseClass != null, "protocol class must not be null");
        try (Response<T> response = client.post(path, responseClass, message)) {
            return response.getBody();
        } catch (IOException ioe) {
            throw new CloudCommunicationException("unable to perform request", ioe);
        }
    }

    /**
     * Convenience method to make a POST request using the specified {@code client} to the server and
     * return the status code resulting. The response is then closed prior to returning.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #post(String, Class, Object)}
     * @param path
     *      the path to request in terms of the server
     * @param message
     *      an object that can be encoded as a JSON message; see {@link #post(String, Class, Object)}
     * @return an integer representing the status code returned from the server's response
     * @throws CloudCommunicationException
     *      if there's an error posting
     */
    public static int postAndRelease(HttpClient client, String path, Object message) throws CloudCommunicationException {
        // Passes a null response class, so the body is never parsed and any status, error codes
        // included, is returned rather than thrown.
        try (Response<?> response = client.post(path, null, message)) {
            return response.getStatusCode();
        }
    }

    /**
     * Sends a PUT request to the server at {@code path}, returning a {@link Response} via which
     * the result of the PUT can be accessed.
     *
     * @param path
     *      the path to request in terms of the server
     * @param responseClass
     *      the protocol class corresponding to the response body; if null, the caller should
     *      use the status code <code>(response.getStatusCode())</code> of the returned {@link Response}
     *      to extract the resulting information.
     * @param message
     *      an object that can be encoded as a JSON message
     * @return a new {@link Response} providing access to the server's reply to the PUT
     * @throws CloudCommunicationException
     *      if there's an exception while sending the request
     */
    public abstract <T> Response<T> put(String path, Class<T> responseClass, Object message) throws CloudCommunicationException;


    /**
     * Convenience method to make a PUT request using the specified {@code client} connected to the cloud server and
     * return the parsed response body. The response is then closed prior to returning.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #put(String, Class, Object)} for more detail
     * @param path
     *      the path to request in terms of the server
     * @param responseClass
     *      the protocol class corresponding to the response body; see {@link #put(String, Class, Object)}
     * @param message
     *      an object that can be encoded as a JSON message; see {@link #put(String, Class, Object)}
     * @return an instance of {@code protocolClass} as returned by the server
     * @throws CloudCommunicationException
     *      if the request cannot be sent or the response parsed into {@code responseClass}
     */
    public static <T> T putAndRelease(HttpClient client, String path, Class<T> responseClass, Object message) throws CloudCommunicationException {
        // Same up-front null check as postAndRelease, before any request is sent.
        Preconditions.checkArgument(responseClass != null, "protocol class must not be null");
        try (Response<T> response = client.put(path, responseClass, message)) {
            return response.getBody();
        } catch (IOException ioe) {
            throw new CloudCommunicationException("unable to perform request", ioe);
        }
    }

    /**
     * Convenience method to make a PUT request using the specified {@code client} to the server and
     * return the status code resulting. The response is then closed prior to returning.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #put(String, Class, Object)}
     * @param path
     *      the path to request in terms of the server
     * @param message
     *      an object that can be encoded as a JSON message; see {@link #put(String, Class, Object)}
     * @return an integer representing the status code returned from the server's response
     * @throws CloudCommunicationException
     *      if there's an error sending the request
     */
    public static int putAndRelease(HttpClient client, String path, Object message) throws CloudCommunicationException {
        // Like the status-only postAndRelease: no body parsing and no status check.
        try (Response<?> response = client.put(path, null, message)) {
            return response.getStatusCode();
        }
    }

    /**
     * Issues a DELETE request on the server pointing to the 'path' specified and returns the status code
     * of the server's reply.
     *
     * @param path
     *      the path to request in terms of the server
     * @throws CloudCommunicationException
     *      if there's a problem performing the DELETE request
     */
    public abstract int delete(String path) throws CloudCommunicationException;

    /**
     * Redeclared abstract without exceptions, so subclasses must implement it and
     * try-with-resources on a client needs no catch for close.
     */
    @Override
    public abstract void close();

}

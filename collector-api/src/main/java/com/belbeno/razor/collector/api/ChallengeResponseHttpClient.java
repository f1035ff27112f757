package com.belbeno.razor.collector.api;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.belbeno.razor.collector.protocol.ChallengeResponse;
import com.belbeno.razor.collector.protocol.util.ChallengeUtil;
import com.belbeno.razor.collector.protocol.util.EncodingUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Extends {@link HttpClient} with <code>get</code> and <code>post</code> variants which first
 * fetch and respond to a {@link ChallengeResponse} before performing the desired request and
 * use the computed hash to sign the request.
 **/
public abstract class ChallengeResponseHttpClient extends HttpClient {

    /**
     * Parses an existing query string into a map. Guava throws IllegalArgumentException on a
     * repeated key or an entry without '=', e.g. "a=1&a=2" or "flag".
     */
    private static final Splitter.MapSplitter QUERY_SPLITTER = Splitter.on("&").withKeyValueSeparator("=");
    /**
     * Rejoins the map. HashMap order means parameters may come out in a different order than they
     * went in.
     */
    private static final Joiner.MapJoiner QUERY_JOINER = Joiner.on("&").withKeyValueSeparator("=");

    private final String fingerprint;
    private final String challengePath;

    /**
     * Cached challenge, null until first use; only read and replaced inside the synchronized
     * request methods.
     */
    private Challenge challenge;

    protected ChallengeResponseHttpClient(String challengePath, String fingerprint) {
        this.challengePath = Preconditions.checkNotNull(challengePath, "challengePath");
        this.fingerprint = Preconditions.checkNotNull(fingerprint, "fingerprint");
        this.challenge = null;
    }

    /**
     * Fetches the current challenge response, performing the HTTP request to the server to do so if
     * no challenge has been obtained yet or the previous challenge has expired.
     *
     * @return a valid, unexpired {@link Challenge}
     */
    private Challenge getChallenge() throws CloudCommunicationException {
        // Refetch when none is cached or the cached one is more than 5 seconds old.
        if ((challenge == null) || challenge.isExpired())
            challenge = newChallengeResponse();
        return challenge;
    }

    /**
     * Retrieves a new challenge from the server and computes the appropriate response.
     *
     * @return a {@link Challenge} containing the challenge response
     */
    private Challenge newChallengeResponse() throws CloudCommunicationException {
        // The challenge request goes through plain get, so it carries no hash. getBody also
        // requires a 200 status here.
        try (Response<ChallengeResponse> response = get(challengePath, ChallengeResponse.class)) {
            ChallengeResponse challengeBody = response.getBody();
            // now compute the appropriate response to the challenge given the specified fingerprint
            String challengeResponse = ChallengeUtil.compute(challengeBody.getChallenge(), fingerprint);
            return new Challenge(challengeResponse);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            // Hash setup errors become unchecked, so callers see IllegalArgumentException rather
            // than CloudCommunicationException.
            throw new IllegalArgumentException("unable to calculate challenge response: " + ex.getMessage(), ex);
        } catch (IOException ioe) {
            // Covers a non-200 challenge reply as well as read or parse failures from getBody.
            throw new CloudCommunicationException("unable to perform challenge request", ioe);
        }
    }

    /**
     * Creates a new GET request that first issues a {@link ChallengeResponse} and then performs
     * the GET request to {@code path} using the hash returned as the argument to the "hash" parameter.
     *
     * This function is safe to call from multiple threads but the requests will be serialized while
     * the pending challenge is fetched. The challenge response will be cached for up to 5 seconds from
     * the time of receipt.
     *
     * @param path
     *      the path to request in terms of the server
     * @param protocolClass
     *      the response class expected for the response body; see {@link #get(String, Class)}
     * @return a new {@link Response} providing access to the reply of this request
     * @throws CloudCommunicationException
     *      if the request cannot be made successfully or there's an error fetching the challenge.
     */
    public synchronized <T> Response<T> getWithChallenge(String path, Class<T> protocolClass) throws CloudCommunicationException {
        // The lock is held for the whole request, not only the challenge fetch, so concurrent
        // callers wait for each other's full request.
        return get(appendChallengeResponse(path, getChallenge()), protocolClass);
    }

    /**
     * Creates a new POST request that first issues a {@link ChallengeResponse} and then performs
     * the POST request to {@code path} using the hash returned as the argument to the "hash" parameter.
     *
     * This function is safe to call from multiple threads but the requests will be serialized while
     * the pending challenge is fetched. The challenge response will be cached for up to 5 seconds from
     * the time of receipt.
     *
     * @param path
     *      the path to request in terms of the server
     * @param protocolClass
     *      the protocol class the response body will belong to; see {@link #post(String, Class, Object)}
     * @param message
     *      an object that can be encoded as a JSON message; see {@link #post(String, Class, Object)}
     * @return a new {@link Response} providing access to the reply of this request
     * @throws CloudCommunicationException
     *      if the request cannot be made successfully or there's an error fetching the challenge.
     */
    public synchronized <T> Response<T> postWithChallenge(String path, Class<T> protocolClass, Object message) throws CloudCommunicationException {
        // Same locking and hash as getWithChallenge; the message body does not affect the hash.
        return post(appendChallengeResponse(path, getChallenge()), protocolClass, message);
    }

    /**
     * Immediately makes a GET request using the specified {@code client} and returns its parsed body once it has
     * completed, closing the response before it returns.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #getAndRelease(HttpClient, String, Class)}
     * @param path
     *      the path to request in terms of the server
     * @param protocolClass
     *      the response class expected for the response body; see {@link #get(String, Class)}
     * @return an instance of {@code protocolClass} as returned by the server
     * @throws CloudCommunicationException
     *      if the request cannot be made successfully or there's an error parsing the response.
     */
    public static <T> T getAndReleaseWithChallenge(ChallengeResponseHttpClient client, String path, Class<T> protocolClass) throws CloudCommunicationException {
        // Response.close declares no exception, so only getBody's IOException needs wrapping.
        try (Response<T> response = client.getWithChallenge(path, protocolClass)) {
            return response.getBody();
        } catch (IOException ioe) {
            throw new CloudCommunicationException("unable to perform request", ioe);
        }
    }

    /**
     * Immediately makes a POST request using the specified {@code client} to send the object as JSON to the {@code path}
     * requested, returning its response as an instance of the {@code protocolClass} indicated prior to closing the
     * response body.
     *
     * @param client
     *      the {@link HttpClient} to use; see {@link #postAndRelease(HttpClient, String, Class, Object)}
     * @param path
     *      the path to request in terms of the server
     * @param protocolClass
     *      the response class expected for the response body; see {@link #post(String, Class, Object)}
     * @return an instance of {@code protocolClass} as returned by the server
     * @throws CloudCommunicationException
     *      if the request cannot be made successfully or there's an error parsing the response.
     */
    public static <T> T postAndReleaseWithChallenge(ChallengeResponseHttpClient client, String path, Class<T> protocolClass, Object message) throws CloudCommunicationException {
        try (Response<T> response = client.postWithChallenge(path, protocolClass, message)) {
            return response.getBody();
        } catch (IOException ioe) {
            throw new CloudCommunicationException("unable to perform request", ioe);
        }
    }

    /**
     * "Overwrites" the value of the parameter specified by {@code param} to the string value indicated by {@code value}
     * in the URI specified by {@code uri} and returns the result.
     *
     * @param uri
     *      the URI whose query parameters should be modified
     * @param param
     *      the name of the parameter to modify
     * @param value
     *      the value of the parameter to set just as it should be displayed (i.e. not escaped)
     * @return the string representation of the URI with the provided changes applied
     */
    public static String setQueryParam(String uri, String param, String value) {
        Map<String, String> query = new HashMap<>();
        String modifiedUri = uri;

        // If there is already a query string in the URI, remove it from the URI
        // and add it to the request parameters
        if (modifiedUri.contains("?")) {
            // Splits at the first '?': "/a?x=1&y=2" gives path "/a" and query "x=1&y=2".
            int queryIndex = modifiedUri.indexOf("?");
            String queryString = modifiedUri.substring(queryIndex + 1);
            modifiedUri = modifiedUri.substring(0, queryIndex);
            // Existing values are kept exactly as they appear, neither decoded nor re-encoded;
            // only the new value is encoded.
            query.putAll(QUERY_SPLITTER.split(queryString));
        }

        // Add the encoded parameter and then reconstruct the URI with query
        query.put(param, EncodingUtil.urlEncode(value));
        // The map holds one value per key, so an existing parameter of the same name is replaced,
        // not duplicated. The result always has a '?' query, even when the input had none.
        StringBuilder sb = new StringBuilder(modifiedUri).append("?");
        QUERY_JOINER.appendTo(sb, query);
        return sb.toString();
    }

    /**
     * Takes the specified {@link Challenge} and adds it to the query string of {@code path} and returns
     * the modified path.
     *
     * @param path
     *      the path to which the response should be added as a query string paramter
     * @param challenge
     *      the challenge to provide
     * @return a string representation of {@code path} with the {@code challenge} appended as a request
     *          parameter to the URL request.
     */
    private static String appendChallengeResponse(String path, Challenge challenge) {
        // Any hash parameter already in path is overwritten by the new response.
        return setQueryParam(path, "hash", challenge.getResponse());
    }

    /**
     * Used internally to track the computation and validity of a challenge. Once expired, a new challenge
     * should be calculated before performing authenticated API calls.
     *
     */
    private static final class Challenge {

        /**
         * Lifetime of a cached response, the 5 seconds both request methods' docs cite.
         */
        private static final int CHALLENGE_DURATION_SECS = 5;

        private final long timestamp;
        private final String response;

        public Challenge(String response) {
            // Age counts from when the response was computed, after the challenge request
            // returned.
            this.timestamp = System.currentTimeMillis();
            this.response = Preconditions.checkNotNull(response, "response");
        }

        public boolean isExpired() {
            // Strictly greater: a challenge exactly 5000 ms old is still used.
            return ((System.currentTimeMillis() - timestamp) > TimeUnit.SECONDS.toMillis(CHALLENGE_DURATION_SECS));
        }

        public String getResponse() {
            return this.response;
        }

    }

}

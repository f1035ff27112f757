/*
 * Checks the challenge-response client over JdkHttpClient against a CollectorServer with a
 * temporary repository. Before each test it registers the way ProtocolExample does, to get an
 * agent key and a fingerprint. Heartbeats with the right fingerprint return 200 and fetch the
 * challenge only once across several requests. A wrong fingerprint, or a plain get with no hash,
 * gets 401.
 */
package com.belbeno.razor.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.razor.collector.api.CloudCommunicationException;
import com.belbeno.razor.collector.api.HttpClient;
import com.belbeno.razor.collector.protocol.HeartbeatResponse;
import com.belbeno.razor.collector.server.CollectorServer;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ChallengeResponseHttpClient, over the host's JDK transport, against the stand-in server.
 */
class ChallengeClientTest {

    private CollectorServer server;
    private String agentKey;
    private String fingerprint;

    @BeforeEach
    void start(@TempDir Path repository) throws Exception {
        // The server is given port 0 and its address comes from getUrl, so no port is hard-coded.
        server = new CollectorServer(0, repository.toFile());
        server.start();
        // Runs before every test, so each test gets a fresh agent key and fingerprint.
        Properties registration = ProtocolExample.register(server.getUrl());
        agentKey = registration.getProperty("collector.key");
        fingerprint = registration.getProperty("collector.self");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static int heartbeat(JdkHttpClient client, String agentKey) throws CloudCommunicationException {
        // the path has a parameter of its own, which the added hash must keep
        try (HttpClient.Response<HeartbeatResponse> response =
                 client.getWithChallenge(ProtocolExample.HEARTBEAT_PATH + agentKey, HeartbeatResponse.class)) {
            // Only the status code leaves the method; the try block closes the response.
            return response.getStatusCode();
        }
    }

    @Test
    void requestWithTheComputedHashIsAcceptedAndTheChallengeReused() throws Exception {
        AtomicInteger challenges = new AtomicInteger();
        // Counts GETs to the challenge path, since getWithChallenge makes its challenge fetch
        // through get.
        JdkHttpClient client = new JdkHttpClient(server.getUrl(), ProtocolExample.CHALLENGE_PATH + agentKey, fingerprint) {
            @Override
            public <T> Response<T> get(String path, Class<T> responseClass) throws CloudCommunicationException {
                if (path.startsWith("/api/1/collector/challenge")) {
                    challenges.incrementAndGet();
                }
                return super.get(path, responseClass);
            }
        };
        assertEquals(200, heartbeat(client, agentKey));
        assertEquals(200, heartbeat(client, agentKey));
        // Two heartbeats and one challenge fetch: the client kept the first challenge and reused
        // it.
        assertEquals(1, challenges.get());
        try (HttpClient.Response<HeartbeatResponse> response =
                 client.getWithChallenge(ProtocolExample.HEARTBEAT_PATH + agentKey, HeartbeatResponse.class)) {
            // A third request on the reused challenge still parses to a body with status OK.
            assertEquals(HeartbeatResponse.HeartbeatStatus.OK, response.getBody().getStatus());
        }
    }

    @Test
    void requestWithAWrongOrMissingHashIsRefused() throws Exception {
        // A wrong fingerprint gives the wrong hash, so the server answers 401.
        assertEquals(401, heartbeat(new JdkHttpClient(server.getUrl(), ProtocolExample.CHALLENGE_PATH + agentKey, "wrong"), agentKey));
        JdkHttpClient client = new JdkHttpClient(server.getUrl(), ProtocolExample.CHALLENGE_PATH + agentKey, fingerprint);
        try (HttpClient.Response<HeartbeatResponse> response =
                 client.get(ProtocolExample.HEARTBEAT_PATH + agentKey, HeartbeatResponse.class)) {
            // A plain get carries no hash at all and is refused the same way.
            assertEquals(401, response.getStatusCode());
        }
    }
}

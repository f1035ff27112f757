package com.belbeno.razor.examples;

import com.belbeno.razor.collector.api.HttpClient;
import com.belbeno.razor.collector.protocol.HeartbeatResponse;
import com.belbeno.razor.collector.protocol.util.RsaCryptoUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Properties;

/**
 * Generates a collector key pair, encrypts a secret to it and decrypts it; then registers with the
 * (stand-in) collector server and asks it for a heartbeat through the challenge client.
 * Usage: ProtocolExample [SERVER_URL]
 */
public final class ProtocolExample {
    static final String CHALLENGE_PATH = "/api/1/collector/challenge?key=";
    static final String HEARTBEAT_PATH = "/api/1/collector/heartbeat?key=";

    public static void main(String[] args) throws Exception {
        String serverUrl = args.length > 0 ? args[0] : "http://localhost:8445";

        KeyPair keys = RsaCryptoUtil.generateKeys(3072);
        byte[] encrypted = RsaCryptoUtil.encrypt("the collector's secret".getBytes(StandardCharsets.UTF_8), keys.getPublic(), "example");
        System.out.println("encrypted " + encrypted.length + " bytes, decrypted: "
            + new String(RsaCryptoUtil.decrypt(encrypted, keys.getPrivate()), StandardCharsets.UTF_8));

        Properties registration = register(serverUrl);
        String agentKey = registration.getProperty("collector.key");
        try (JdkHttpClient client = new JdkHttpClient(serverUrl, CHALLENGE_PATH + agentKey, registration.getProperty("collector.self"))) {
            // getWithChallenge fetches the server's challenge and adds the hash of it to the request
            HeartbeatResponse heartbeat;
            try (HttpClient.Response<HeartbeatResponse> response =
                     client.getWithChallenge(HEARTBEAT_PATH + agentKey, HeartbeatResponse.class)) {
                heartbeat = response.getBody();
            }
            System.out.println("heartbeat answer: " + heartbeat.getStatus() + " (message " + heartbeat.getMessageId() + ")");
        }
    }

    /**
     * Registers as the bootstrap does: Properties text in, the agent key and fingerprint out.
     */
    static Properties register(String serverUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/api/1/collector/register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("collector.purpose=EXAMPLE\n".getBytes(StandardCharsets.UTF_8));
        }
        Properties answer = new Properties();
        try (InputStream in = connection.getInputStream()) {
            answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return answer;
    }
}

/*
 * Stand-in: the collector server commands other machines and can't be had. This small server on
 * localhost takes registrations, serves an OBR repository made from a folder of bundle jars, and
 * answers challenge-authenticated heartbeats.
 */
package com.belbeno.razor.collector.server;

import com.belbeno.razor.collector.protocol.ChallengeResponse;
import com.belbeno.razor.collector.protocol.HeartbeatResponse;
import com.belbeno.razor.collector.protocol.util.ChallengeUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import org.apache.felix.bundlerepository.Resource;
import org.apache.felix.bundlerepository.impl.DataModelHelperImpl;
import org.apache.felix.bundlerepository.impl.ResourceImpl;

/**
 * Usage: CollectorServer [PORT [BUNDLE_FOLDER]] (defaults 8445 and the working folder).
 */
public final class CollectorServer
{
    static final String REGISTER_PATH = "/api/1/collector/register";
    static final String CHALLENGE_PATH = "/api/1/collector/challenge";
    static final String HEARTBEAT_PATH = "/api/1/collector/heartbeat";
    static final String REPOSITORY_PATH = "/obr/";
    static final String REPOSITORY_FILE = "repository.xml";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final File bundleFolder;
    /** agent key to fingerprint */
    private final Map<String, String> fingerprints = new ConcurrentHashMap<>();
    /** agent key to the last challenge it was given */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final List<Properties> registrations = new ArrayList<>();
    private int registrationsToRefuse;

    public CollectorServer(int port, File bundleFolder) throws IOException
    {
        this.bundleFolder = bundleFolder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REGISTER_PATH, this::register);
        server.createContext(CHALLENGE_PATH, this::challenge);
        server.createContext(HEARTBEAT_PATH, this::heartbeat);
        server.createContext(REPOSITORY_PATH, this::repository);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8445;
        File folder = new File(args.length > 1 ? args[1] : ".");
        CollectorServer server = new CollectorServer(port, folder);
        server.start();
        System.out.println("Collector server on " + server.getUrl() + ", repository of " + folder.getAbsolutePath());
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * @return the registrations taken so far, each as the properties the collector sent
     */
    public synchronized List<Properties> getRegistrations()
    {
        return new ArrayList<>(registrations);
    }

    /**
     * Makes the next registrations fail with 503, as a server that is not ready would.
     */
    public synchronized void refuseRegistrations(int count)
    {
        registrationsToRefuse = count;
    }

    /**
     * @return the fingerprint issued with the agent key, or null
     */
    public String getFingerprint(String agentKey)
    {
        return fingerprints.get(agentKey);
    }

    private void register(HttpExchange exchange) throws IOException
    {
        Properties request = new Properties();
        try (InputStream in = exchange.getRequestBody())
        {
            request.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        synchronized (this)
        {
            if (!"POST".equals(exchange.getRequestMethod()) || registrationsToRefuse > 0)
            {
                registrationsToRefuse = Math.max(0, registrationsToRefuse - 1);
                send(exchange, 503, "text/plain", "not accepting registrations");
                return;
            }
            registrations.add(request);
        }
        String agentKey = UUID.randomUUID().toString();
        byte[] secret = new byte[20];
        RANDOM.nextBytes(secret);
        String fingerprint = HexFormat.of().formatHex(secret);
        fingerprints.put(agentKey, fingerprint);

        Properties answer = new Properties();
        answer.setProperty("collector.key", agentKey);
        answer.setProperty("collector.self", fingerprint);
        answer.setProperty("bootstrap.repo.url", getUrl() + REPOSITORY_PATH + REPOSITORY_FILE);
        StringWriter body = new StringWriter();
        answer.store(body, null);
        send(exchange, 200, "text/plain; charset=UTF-8", body.toString());
    }

    private void challenge(HttpExchange exchange) throws IOException
    {
        String agentKey = query(exchange).get("key");
        if (agentKey == null || !fingerprints.containsKey(agentKey))
        {
            send(exchange, 404, "text/plain", "unknown collector");
            return;
        }
        ChallengeResponse response = new ChallengeResponse();
        response.setMessageId(UUID.randomUUID().toString());
        response.setChallenge(UUID.randomUUID().toString());
        challenges.put(agentKey, response.getChallenge());
        send(exchange, 200, "application/json", MAPPER.writeValueAsString(response));
    }

    private void heartbeat(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = query(exchange);
        String agentKey = query.get("key");
        String challenge = agentKey == null ? null : challenges.get(agentKey);
        String hash = query.get("hash");
        try
        {
            if (challenge == null || hash == null || !hash.equals(ChallengeUtil.compute(challenge, fingerprints.get(agentKey))))
            {
                send(exchange, 401, "text/plain", "challenge response refused");
                return;
            }
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException(e);
        }
        HeartbeatResponse response = new HeartbeatResponse();
        response.setMessageId(UUID.randomUUID().toString());
        response.setStatus(HeartbeatResponse.HeartbeatStatus.OK);
        send(exchange, 200, "application/json", MAPPER.writeValueAsString(response));
    }

    /**
     * repository.xml lists every bundle jar of the folder, each by its file name relative to it.
     */
    private void repository(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring(REPOSITORY_PATH.length());
        if (REPOSITORY_FILE.equals(name))
        {
            DataModelHelperImpl helper = new DataModelHelperImpl();
            List<Resource> resources = new ArrayList<>();
            File[] jars = bundleFolder.listFiles((dir, file) -> file.endsWith(".jar"));
            for (File jar : jars == null ? new File[0] : jars)
            {
                try (JarFile jarFile = new JarFile(jar))
                {
                    ResourceImpl resource = (ResourceImpl) helper.createResource(jarFile.getManifest().getMainAttributes());
                    if (resource != null)
                    {
                        resource.put(Resource.URI, jar.getName());
                        resources.add(resource);
                    }
                }
            }
            StringWriter xml = new StringWriter();
            helper.writeRepository(helper.repository(resources.toArray(new Resource[0])), xml);
            send(exchange, 200, "application/xml", xml.toString());
            return;
        }
        File jar = new File(bundleFolder, name);
        if (name.contains("/") || !name.endsWith(".jar") || !jar.isFile())
        {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        exchange.sendResponseHeaders(200, jar.length());
        try (OutputStream out = exchange.getResponseBody())
        {
            Files.copy(jar.toPath(), out);
        }
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}

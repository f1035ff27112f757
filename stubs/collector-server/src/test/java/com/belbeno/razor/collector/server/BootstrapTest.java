package com.belbeno.razor.collector.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The bootstrap bundle in a real Felix framework with Configuration Admin and the OBR repository
 * admin, against the stand-in server.
 */
class BootstrapTest
{
    private static final String PID = "com.belbeno.razor.collector.bootstrap";
    private static final String ENGINE = "com.belbeno.razor.collector.engine";
    private static final Pattern ENGINE_LINE = Pattern.compile(
        "Collector engine (\\S+) started: server URL (\\S+), agent key (\\S+), fingerprint (\\S+)");
    private static final Path BUNDLES = Paths.get(System.getProperty("bundles.dir"));

    private static final String BOOTSTRAP = "com.belbeno.razor.collector.bootstrap";
    private static final List<String> engineLines = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> bootstrapLines = Collections.synchronizedList(new ArrayList<>());
    private static final Logger engineLogger = Logger.getLogger(ENGINE);
    private static final Logger bootstrapLogger = Logger.getLogger(BOOTSTRAP);
    private static final Handler engineHandler = new Handler()
    {
        @Override
        public void publish(LogRecord record)
        {
            (record.getLoggerName().startsWith(BOOTSTRAP) ? bootstrapLines : engineLines).add(record.getMessage());
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    };

    private static CollectorServer server;
    private static Path repository;

    @TempDir
    Path storage;
    private Framework framework;

    @BeforeAll
    static void startServer(@TempDir Path repo) throws IOException
    {
        repository = repo;
        Files.copy(BUNDLES.resolve("collector-engine.jar"), repository.resolve("engine-1.0.0.jar"));
        server = new CollectorServer(0, repository.toFile());
        server.start();
        engineLogger.addHandler(engineHandler);
        bootstrapLogger.addHandler(engineHandler);

        // The bootstrap reads conf/config.properties from the working folder; a value given with -D wins
        Files.createDirectories(Paths.get("conf"));
        Files.writeString(Paths.get("conf", "config.properties"), "collector.url=" + server.getUrl() + "\n"
            + "collector.purpose=FROM_FILE\n"
            + "https.proxyUser=proxy\nhttps.proxyUserDomain=CORP\nhttps.proxyPassword=secret\n");
        System.setProperty("collector.purpose", "FROM_COMMAND_LINE");
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
        engineLogger.removeHandler(engineHandler);
        bootstrapLogger.removeHandler(engineHandler);
        System.clearProperty("collector.purpose");
    }

    @BeforeEach
    void clearLines()
    {
        engineLines.clear();
        bootstrapLines.clear();
    }

    @AfterEach
    void stopFramework() throws Exception
    {
        if (framework != null)
        {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    @Test
    void newCollectorRegistersInstallsAndStartsTheEngineAndRegistersOnlyOnce() throws Exception
    {
        int registrations = server.getRegistrations().size();
        // a legacy bundle that declares no symbolic name stays out of the engine's deploy
        startFramework(context -> {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            new JarOutputStream(jar, manifest).close();
            context.installBundle("legacy", new ByteArrayInputStream(jar.toByteArray()));
        });

        Matcher line = awaitEngine("1.0.0");
        assertEquals(server.getUrl(), line.group(2));
        assertEquals(server.getFingerprint(line.group(3)), line.group(4));
        List<Properties> taken = server.getRegistrations();
        assertEquals(registrations + 1, taken.size());
        assertEquals("FROM_COMMAND_LINE", taken.get(taken.size() - 1).getProperty("collector.purpose"));
        assertEquals(server.getUrl() + "/obr/repository.xml", getConfiguration().get("bootstrap.repo.url"));
        assertEquals(Boolean.TRUE, getConfiguration().get("collector.registeredFlag"));

        PasswordAuthentication proxy = Authenticator.requestPasswordAuthentication("proxy.example.com", null, 3128,
            "https", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("CORP\\proxy", proxy.getUserName());
        assertEquals("secret", new String(proxy.getPassword()));

        // a restart finds the collector registered and the engine installed
        stopFramework();
        engineLines.clear();
        startFramework(null);
        assertEquals(line.group(3), awaitEngine("1.0.0").group(3));
        assertEquals(registrations + 1, server.getRegistrations().size());
    }

    @Test
    void refusedRegistrationIsTriedAgain() throws Exception
    {
        int registrations = server.getRegistrations().size();
        server.refuseRegistrations(2);
        startFramework(context -> {
            Dictionary<String, Object> properties = new Hashtable<>();
            properties.put("collector.url", server.getUrl());
            properties.put("collector.purpose", "GENERAL");
            properties.put("server.registerPath", "api/1/collector/register");
            properties.put("collector.registeredFlag", false);
            properties.put("registration.frequency", 200L);
            properties.put("bootstrap.engine.symbolicname", ENGINE);
            invokeConfiguration(context, "update", properties);
        });

        awaitEngine("1.0.0");
        assertEquals(registrations + 1, server.getRegistrations().size());
    }

    @Test
    void updateEngineInstallsThatVersionAndUpdateRepositoryUrlStoresTheUrl() throws Exception
    {
        startFramework(null);
        awaitEngine("1.0.0");
        writeBundleVersion(BUNDLES.resolve("collector-engine.jar"), "engine-", "1.1.0");

        Object callback = getBootstrapCallback();
        callback.getClass().getMethod("updateEngine", String.class, Version.class)
            .invoke(callback, ENGINE, new Version("1.1.0"));
        awaitEngine("1.1.0");
        assertEquals(new Version("1.1.0"), findBundle(ENGINE).getVersion());

        // a deploy that would stop and refresh the bootstrap itself is refused
        Path self = writeBundleVersion(BUNDLES.resolve("collector-bootstrap.jar"), "bootstrap-", "9.9.9");
        callback.getClass().getMethod("updateEngine", String.class, Version.class)
            .invoke(callback, BOOTSTRAP, new Version("9.9.9"));
        awaitLine(bootstrapLines, "Failed to deploy collector engine", 30);
        Files.delete(self);
        assertFalse(bootstrapLines.contains("Collector Bootstrap Bundle Stopped"));
        assertEquals(new Version("1.0.0"), findBundle(BOOTSTRAP).getVersion());

        callback.getClass().getMethod("updateRepositoryUrl", String.class).invoke(callback, "http://localhost:1/repo.xml");
        assertEquals("http://localhost:1/repo.xml", getConfiguration().get("bootstrap.repo.url"));
    }

    private interface ContextHook
    {
        void before(BundleContext context) throws Exception;
    }

    private void startFramework(ContextHook beforeBootstrap) throws Exception
    {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.resolve("felix-cache").toString());
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        for (String name : new String[] {"org.apache.felix.configadmin.jar", "org.apache.felix.bundlerepository.jar"})
        {
            context.installBundle(BUNDLES.resolve(name).toUri().toString()).start();
        }
        if (beforeBootstrap != null)
        {
            beforeBootstrap.before(context);
        }
        context.installBundle(BUNDLES.resolve("collector-bootstrap.jar").toUri().toString()).start();
    }

    private static Matcher awaitEngine(String version) throws InterruptedException
    {
        for (int i = 0; i < 600; i++)
        {
            synchronized (engineLines)
            {
                for (String line : engineLines)
                {
                    Matcher matcher = ENGINE_LINE.matcher(line);
                    if (matcher.matches() && matcher.group(1).equals(version))
                    {
                        return matcher;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("engine " + version + " did not start: " + engineLines);
    }

    private Bundle findBundle(String symbolicName)
    {
        for (Bundle bundle : framework.getBundleContext().getBundles())
        {
            if (symbolicName.equals(bundle.getSymbolicName()))
            {
                return bundle;
            }
        }
        return null;
    }

    private Object getBootstrapCallback() throws Exception
    {
        BundleContext context = framework.getBundleContext();
        // all references, since the test's own copies of these classes are not the bundles'
        ServiceReference<?> reference = context.getAllServiceReferences("com.belbeno.razor.collector.bootstrap.ICollectorEngine", null)[0];
        Object engine = context.getService(reference);
        return engine.getClass().getMethod("getBootstrapCallback").invoke(engine);
    }

    @SuppressWarnings("unchecked")
    private Dictionary<String, Object> getConfiguration() throws Exception
    {
        return (Dictionary<String, Object>) invokeConfiguration(framework.getBundleContext(), "getProperties", null);
    }

    /**
     * Calls a method of the bootstrap's Configuration through the classes of the Configuration Admin bundle.
     */
    private static Object invokeConfiguration(BundleContext context, String method, Dictionary<String, Object> argument) throws Exception
    {
        ServiceReference<?> reference = context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
        Object admin = context.getService(reference);
        Class<?> adminClass = reference.getBundle().loadClass("org.osgi.service.cm.ConfigurationAdmin");
        Class<?> configurationClass = reference.getBundle().loadClass("org.osgi.service.cm.Configuration");
        Object configuration = adminClass.getMethod("getConfiguration", String.class, String.class).invoke(admin, PID, null);
        return argument == null ? configurationClass.getMethod(method).invoke(configuration)
            : configurationClass.getMethod(method, Dictionary.class).invoke(configuration, argument);
    }

    private static void awaitLine(List<String> lines, String expected, int seconds) throws InterruptedException
    {
        for (int i = 0; i < seconds * 10 && !lines.contains(expected); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(lines.contains(expected), expected + " not in " + lines);
    }

    /**
     * Puts a copy of a bundle with another Bundle-Version in the repository folder.
     */
    private static Path writeBundleVersion(Path bundle, String prefix, String version) throws IOException
    {
        Path written = repository.resolve(prefix + version + ".jar");
        try (InputStream in = Files.newInputStream(bundle);
             JarInputStream jar = new JarInputStream(in))
        {
            Manifest manifest = jar.getManifest();
            manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, version);
            try (OutputStream out = Files.newOutputStream(written);
                 JarOutputStream copy = new JarOutputStream(out, manifest))
            {
                for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry())
                {
                    copy.putNextEntry(new JarEntry(entry.getName()));
                    jar.transferTo(copy);
                }
            }
        }
        return written;
    }
}

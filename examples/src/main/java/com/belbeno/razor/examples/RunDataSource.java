/*
 * Runs one data source plugin from the command line in place of the collector engine. main builds
 * a credential map from trailing argument triples and creates the plugin by type name. It gives
 * the plugin a framework callback rooted in the data folder and a callback that prints what it
 * emits, then calls updated with the id and JSON, then start. It prints the status it gets back
 * and blocks the main thread; a shutdown hook calls stop when the JVM exits.
 */
package com.belbeno.razor.examples;

import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.Blob;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.IFrameworkCallback;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.datasource.dirwatcher.impl.DirectoryWatcherDataSourceImpl;
import com.belbeno.razor.collector.datasource.portwatcher.impl.PortWatcherDataSourceImpl;
import com.belbeno.razor.collector.protocol.Credential;
import com.belbeno.razor.collector.protocol.EncryptedCredential;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for a data source plugin, which the collector engine plays in a collector:
 * creates the plugin, hands it a data folder and a callback that prints what it puts, calls
 * updated(id, json) and start(), and stop() on exit.
 * Usage: RunDataSource DirectoryWatcherDataSource|PortWatcherDataSource ID JSON [DATA_FOLDER] [CREDENTIAL_ID LOGIN PASSWORD]...
 */
public final class RunDataSource {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RunDataSource DirectoryWatcherDataSource|PortWatcherDataSource ID JSON"
                + " [DATA_FOLDER] [CREDENTIAL_ID LOGIN PASSWORD]...");
            System.exit(2);
        }
        // A relative path, so the default "data" folder sits in the working directory.
        File dataFolder = new File(args.length > 3 ? args[3] : "data");
        Map<String, Credential> credentials = new HashMap<>();
        // Credentials start at argument 4 in groups of three, and the loop runs only while a whole
        // group remains: with 9 arguments, i=4 reads 4 to 6, then i=7 fails 9 < 9, so arguments 7
        // and 8 are ignored.
        for (int i = 4; i + 2 < args.length; i += 3) {
            // A repeated credential id keeps its last group.
            credentials.put(args[i], password(args[i], args[i + 1], args[i + 2]));
        }
        AbstractDataSource<?> plugin = create(args[0]);
        // Both callbacks are set before updated and start, so they are in place when those calls
        // run.
        plugin.setFrameworkCallback(dataFolder(dataFolder));
        plugin.setCallback(printing(credentials));
        // For the port watcher, a bad configuration makes updated throw a ConfigurationException,
        // so main ends before start.
        plugin.updated(args[1], args[2]);
        plugin.start();
        // This is the status right after start; in the port watcher's tests that is RUNNING, and a
        // port already in use later turns it into FATAL_ERROR.
        System.err.println(args[0] + " " + args[1] + " " + plugin.getStatus());
        Runtime.getRuntime().addShutdownHook(new Thread(plugin::stop));
        // Joining its own thread never returns, so main stays blocked until the process is stopped
        // or the thread is interrupted.
        Thread.currentThread().join();
    }

    static AbstractDataSource<?> create(String pluginType) {
        switch (pluginType) {
            // The first argument must equal one of the PLUGIN_TYPE constants; any other name
            // throws IllegalArgumentException.
            case DirectoryWatcherDataSourceImpl.PLUGIN_TYPE:
                return new DirectoryWatcherDataSourceImpl();
            case PortWatcherDataSourceImpl.PLUGIN_TYPE:
                return new PortWatcherDataSourceImpl();
            default:
                throw new IllegalArgumentException("unknown plugin type " + pluginType);
        }
    }

    static Credential password(String id, String login, String password) {
        // The credential id is passed as both of EncryptedCredential's first two arguments.
        return new Credential(new EncryptedCredential(id, id, login, EncryptedCredential.CredentialType.PASSWORD), password);
    }

    /**
     * getDataFile resolves in the data folder.
     */
    static IFrameworkCallback dataFolder(File folder) {
        // Creates the folder and any parents up front; the boolean result is ignored, so an
        // existing folder passes silently.
        folder.mkdirs();
        return new IFrameworkCallback() {
            @Override
            public File getDataFile(String fileName) {
                return new File(folder, fileName);
            }

            @Override
            public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
                // No resources are offered, so every lookup gets an empty enumeration.
                return Collections.emptyEnumeration();
            }
        };
    }

    /**
     * Prints each event to stdout and each error to stderr, and answers credential look-ups.
     */
    static IDataSourceCallback printing(Map<String, Credential> credentials) {
        return new IDataSourceCallback() {
            @Override
            public void put(Event record) {
                System.out.println(record.getDataSourceId() + " " + record.getPayload());
            }

            @Override
            public void put(BinaryEvent record) {
                // Binary payloads print as Base64 followed by a trimmed UTF-8 reading, e.g. the
                // bytes "hi\n" print as aGkK (hi).
                System.out.println(record.getDataSourceId() + " binary " + Base64.getEncoder().encodeToString(record.getPayload())
                    + " (" + new String(record.getPayload(), StandardCharsets.UTF_8).trim() + ")");
            }

            @Override
            public void put(Blob blob) {
                System.out.println(blob.getDataSourceId() + " blob of " + blob.getPayload().length + " bytes");
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            // Runs are not counted or shown here.
            @Override
            public void reportRun() {
            }

            @Override
            public Credential lookupCredential(String credentialId) {
                // An id not given on the command line gives null.
                return credentials.get(credentialId);
            }

            @Override
            public void reportError(String msg) {
                System.err.println("error: " + msg);
            }

            @Override
            public void reportError(String msg, Throwable cause) {
                System.err.println("error: " + msg + (cause == null ? "" : " (" + cause + ")"));
            }

            @Override
            public String getAgentKey() {
                // This host never registers, so there is no agent key or fingerprint to give, and
                // both methods return null.
                return null;
            }

            @Override
            public String getFingerprint() {
                return null;
            }

            @Override
            public String decryptConfigurationValue(String value) {
                // Values come back unchanged, so the JSON on the command line must hold them in
                // plain form.
                return value;
            }
        };
    }
}

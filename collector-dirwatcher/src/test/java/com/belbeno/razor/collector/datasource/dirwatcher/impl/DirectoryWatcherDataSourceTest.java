/*
 * Runs the directory watcher end to end through the calls a host makes. Each test gets its plugin
 * from plugin(json), which sets the recording callback, supplies a framework callback whose files
 * all sit in one data folder, applies the configuration and registers the plugin so the after-each
 * hook stops it. Tests then write files, wait for scans, and read line events and error reports
 * from the callback's blocking queues through await and assertNoMoreLines. Timing rests on the
 * one-second scan interval that config sets, and the SMB test also starts a local smbd on a free
 * port.
 */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.IFrameworkCallback;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.common.RecordingDataSourceCallback;
import com.belbeno.razor.collector.protocol.Credential;
import com.belbeno.razor.collector.protocol.EncryptedCredential;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The directory watcher as the host drives it: updated, setCallback, setFrameworkCallback, start, stop.
 */
class DirectoryWatcherDataSourceTest {

    /**
     * JUnit makes a fresh temporary directory for each test, and both the watched folders and the
     * plugin's data folder live under it, so stored positions never carry over from one test to
     * the next.
     */
    @TempDir
    Path folder;

    /** credential c1 is nobody/secret */
    private final RecordingDataSourceCallback callback = new RecordingDataSourceCallback(Map.of("c1",
        new Credential(new EncryptedCredential("c1", "share", "nobody", EncryptedCredential.CredentialType.PASSWORD), "secret")));
    /**
     * These queues are shared by every plugin a test creates; since all of them are configured as
     * dw1, each line arrives as "dw1:" plus its text, whichever plugin read it.
     */
    private final BlockingQueue<Object> lines = callback.events;
    private final BlockingQueue<String> errors = callback.errors;
    /**
     * Holds every plugin that plugin() set up, so stopPlugins reaches it even when an assertion
     * fails midway.
     */
    private final List<DirectoryWatcherDataSourceImpl> plugins = new ArrayList<>();

    @AfterEach
    void stopPlugins() {
        // Stops every plugin the test created, including ones a failed assertion left running.
        plugins.forEach(DirectoryWatcherDataSourceImpl::stop);
    }

    /**
     * The host's part: the recording callback and a data folder.
     */
    DirectoryWatcherDataSourceImpl plugin(String json) throws ConfigurationException {
        DirectoryWatcherDataSourceImpl plugin = new DirectoryWatcherDataSourceImpl();
        plugin.setCallback(callback);
        Path data = folder.resolve("data");
        // Only getDataFile matters here: it creates the data folder on every call before returning
        // a file inside it, and findEntries offers nothing.
        plugin.setFrameworkCallback(new IFrameworkCallback() {
            @Override
            public File getDataFile(String fileName) {
                data.toFile().mkdirs();
                return data.resolve(fileName).toFile();
            }

            @Override
            public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
                return Collections.emptyEnumeration();
            }
        });
        // dw1 is the instance id that prefixes every event; a bad configuration makes this throw
        // ConfigurationException, as configurationErrorsAreRefused checks.
        plugin.updated("dw1", json);
        // Added only after updated succeeds, so a plugin that refused its configuration is never
        // stopped by the hook.
        plugins.add(plugin);
        return plugin;
    }

    /**
     * The directory goes in as is, either a Path's text or an SMB URL, and it must hold no quote
     * or backslash because it is not escaped. The pattern *.log* matches app.log, a.log.gz and
     * b.log.zip but not other.txt. extra must start with a comma, for example
     * ",\"fileShareConfig\":{...}".
     */
    static String config(Object directory, String extra) {
        return "{\"directory\":\"" + directory + "\",\"filePattern\":\"*.log*\",\"scanIntervalSecs\":1" + extra + "}";
    }

    /**
     * Creates the file if needed and appends to it, so text without a trailing newline leaves a
     * partial line for a later call to finish.
     */
    static void append(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Collects exactly count line events and waits up to 20 s for each one. A timeout fails with
     * what did arrive and with the error queue, for example "got only [dw1:one]" after await(2).
     * Events are cast to String, so a binary event here would throw ClassCastException.
     */
    List<String> await(int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        while (got.size() < count) {
            String line = (String) lines.poll(20, TimeUnit.SECONDS);
            if (line == null) {
                throw new AssertionError("got only " + got + ", errors " + errors);
            }
            got.add(line);
        }
        return got;
    }

    /**
     * Passes only if nothing arrives within 3 s, which spans several one-second scans.
     */
    void assertNoMoreLines() throws InterruptedException {
        assertNull(lines.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void newCompleteLinesOfMatchingFilesBecomeEvents() throws Exception {
        Path logs = Files.createDirectory(folder.resolve("logs"));
        Path app = logs.resolve("app.log");
        // Written before start: this line must never be emitted, since the first lines awaited are
        // "one" and "two".
        append(app, "before start\n");
        DirectoryWatcherDataSourceImpl plugin = plugin(config(logs, ""));
        plugin.start();
        assertEquals(PluginStatus.RUNNING, plugin.getStatus());
        // 2.5 s covers at least two scans, so the watcher has already recorded app.log before it
        // grows.
        Thread.sleep(2500);

        // The text after the last newline, "part", is held back until a later append completes the
        // line, and other.txt must yield nothing.
        append(app, "one\ntwo\npart");
        append(logs.resolve("other.txt"), "not matching\n");
        assertEquals(List.of("dw1:one", "dw1:two"), await(2));
        append(app, "ial\n");
        // The held-back "part" joined with "ial\n" comes out as one line.
        assertEquals(List.of("dw1:partial"), await(1));

        // A file created after start is read from its beginning, unlike app.log, whose content at
        // start was skipped.
        append(logs.resolve("new.log"), "a new file\n");
        assertEquals(List.of("dw1:a new file"), await(1));

        // truncated: read again from the start
        Files.writeString(app, "after truncation\n");
        assertEquals(List.of("dw1:after truncation"), await(1));

        // positions are kept in the data folder across a stop and start
        plugin.stop();
        assertEquals(PluginStatus.STOPPED, plugin.getStatus());
        plugin.start();
        Thread.sleep(2500);
        append(app, "after restart\n");
        // Only the line appended after the restart arrives, so nothing read before the stop is
        // emitted again.
        assertEquals(List.of("dw1:after restart"), await(1));

        // a file that leaves and comes back grown goes on from its stored position
        Thread.sleep(2500);
        Path away = folder.resolve("app.away");
        // Moved out of the watched folder, so app.log goes unseen for at least two scans.
        Files.move(app, away);
        Thread.sleep(2500);
        append(away, "while away\n");
        // Brought back with one extra line; only that line is expected, which shows the old
        // position was kept instead of the file being read again as new.
        Files.move(away, app);
        assertEquals(List.of("dw1:while away"), await(1));
        assertNoMoreLines();
        // The watcher keeps its state in a subfolder named after the instance id, inside the
        // folder that getDataFile hands out.
        assertTrue(Files.isDirectory(folder.resolve("data/dw1")));
    }

    @Test
    void linesOfAFolderOnAnSmbShareArrive() throws Exception {
        Path share = Files.createDirectories(folder.resolve("samba/share/logs"));
        // Nothing listens on this port until smbd starts, so the plugin's first attempt cannot
        // connect.
        int port = freePort();
        append(share.resolve("app.log"), "before start\n");
        // An SMB URL to the local server using credential c1, which the recording callback
        // resolves to the nobody account; the path names the logs folder inside share.
        String json = config("//127.0.0.1:" + port + "/share/logs/", ",\"fileShareConfig\":{\"credentialId\":\"c1\"}");
        DirectoryWatcherDataSourceImpl plugin = plugin(json);
        // the share is not up yet: the watcher reports it and starts on the share once it is
        plugin.start();
        assertTrue(errors.poll(20, TimeUnit.SECONDS) != null, "an unreachable share is reported");
        Process smbd = startSmbd(folder.resolve("samba"), port);
        try {
            // the first try waits out the retry delay of 10 s
            Thread.sleep(12000);
            // Errors from the failed attempts are dropped, so the check below sees only errors
            // from runs against the live server.
            errors.clear();
            append(share.resolve("app.log"), "over smb 1\nover smb 2\n");
            assertEquals(List.of("dw1:over smb 1", "dw1:over smb 2"), await(2));
            assertTrue(errors.isEmpty(), errors.toString());

            // A second plugin, also named dw1, for a folder that does not exist on the share; its
            // error lands in the same queue.
            plugin(config("//127.0.0.1:" + port + "/share/missing/", ",\"fileShareConfig\":{\"credentialId\":\"c1\"}")).start();
            assertTrue(errors.poll(20, TimeUnit.SECONDS) != null, "an unknown directory is reported");
        } finally {
            // The plugins are stopped before smbd goes down.
            plugins.forEach(DirectoryWatcherDataSourceImpl::stop);
            // smbd serves connections from child processes, so those are destroyed as well; the
            // parent is then destroyed and waited for up to 10 s.
            smbd.descendants().forEach(ProcessHandle::destroy);
            smbd.destroy();
            smbd.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void aWatcherWhoseFirstRunFailedOnItsDirectoryStops() throws Exception {
        // no credential c9: the first run fails on getDirectory, before a handler exists
        DirectoryWatcherDataSourceImpl plugin = plugin(config("//127.0.0.1:1/share/logs/", ",\"fileShareConfig\":{\"credentialId\":\"c9\"}"));
        plugin.start();
        // 1.5 s lets the first run fail and report; those errors are cleared so that only what
        // stop reports is left.
        Thread.sleep(1500);
        errors.clear();
        plugin.stop();
        assertTrue(errors.isEmpty(), "stop reports no error: " + errors);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port, which is released on close so that
        // the plugin or smbd can bind it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Debian's smbd on 127.0.0.1 with its own configuration and state in the folder: share "share"
     * is folder/share, user nobody with password secret; NT1 and NTLM for jcifs.
     */
    private static Process startSmbd(Path samba, int port) throws Exception {
        // smbd needs these lock, state, cache, private, pid and log folders to exist; all of them
        // sit under the test folder.
        for (String dir : new String[] {"lock", "state", "cache", "private", "run", "log"}) {
            Files.createDirectories(samba.resolve(dir));
        }
        Path conf = samba.resolve("smb.conf");
        // Binds smbd to the loopback interface on the chosen port only, points every path it
        // writes into the test folder, turns printing off, and exports share writable as root.
        Files.writeString(conf, String.join("\n",
            "[global]",
            "server role = standalone server", "server min protocol = NT1", "ntlm auth = yes",
            "smb ports = " + port, "interfaces = 127.0.0.1", "bind interfaces only = yes",
            "lock directory = " + samba.resolve("lock"), "state directory = " + samba.resolve("state"),
            "cache directory = " + samba.resolve("cache"), "private dir = " + samba.resolve("private"),
            "pid directory = " + samba.resolve("run"), "ncalrpc dir = " + samba.resolve("run/ncalrpc"),
            "binddns dir = " + samba.resolve("run/bind-dns"), "log file = " + samba.resolve("log/smbd.log"),
            "passdb backend = tdbsam:" + samba.resolve("private/passdb.tdb"),
            "load printers = no", "printing = bsd", "printcap name = /dev/null", "disable spoolss = yes",
            "[share]", "path = " + samba.resolve("share"), "read only = no", "force user = root", ""));
        // With -s, smbpasswd reads the password twice from standard input and adds the account to
        // the passdb named in this configuration; a non-zero exit fails the test and shows the
        // tool's output.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", "nobody")
            .redirectErrorStream(true).start();
        passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        // Closing standard input lets smbpasswd finish reading.
        passwd.getOutputStream().close();
        assertEquals(0, passwd.waitFor(), new String(passwd.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // Prefers the absolute path when that file exists and otherwise relies on PATH.
        String smbd = Files.exists(Paths.get("/usr/sbin/smbd")) ? "/usr/sbin/smbd" : "smbd";
        // --foreground keeps smbd a child of this process so that destroy can stop it; its output
        // goes to smbd.out, which the failure message below reads.
        Process process = new ProcessBuilder(smbd, "--foreground", "--configfile=" + conf)
            .redirectErrorStream(true).redirectOutput(samba.resolve("log/smbd.out").toFile()).start();
        // Tries to connect up to 100 times, 100 ms apart (about 10 s), and returns as soon as the
        // port accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new AssertionError("smbd did not start: " + Files.readString(samba.resolve("log/smbd.out")));
    }

    @Test
    void compressedFilesAreReadAndAGrownGzipAgain() throws Exception {
        Path logs = Files.createDirectory(folder.resolve("logs"));
        plugin(config(logs, "")).start();
        Thread.sleep(2500);

        // Both compressed files match *.log*: the gzip is decompressed and the zip's b.log entry
        // is read.
        writeGzip(logs.resolve("a.log.gz"), "g1\ng2\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(logs.resolve("b.log.zip")))) {
            zip.putNextEntry(new ZipEntry("b.log"));
            zip.write("z1\nz2\n".getBytes(StandardCharsets.UTF_8));
        }
        List<String> got = await(4);
        // The two files may be scanned in either order, so the lines are sorted before they are
        // compared.
        Collections.sort(got);
        assertEquals(List.of("dw1:g1", "dw1:g2", "dw1:z1", "dw1:z2"), got);
        Thread.sleep(2500);

        // The gzip is rewritten whole with two more lines, and only the new lines are expected, so
        // the lines already read are skipped; the extra text also makes the compressed file larger
        // than before.
        writeGzip(logs.resolve("a.log.gz"), "g1\ng2\ng3 is new\nwith more text to make it longer\n");
        assertEquals(List.of("dw1:g3 is new", "dw1:with more text to make it longer"), await(2));

        // emptied, then written anew: read from its start
        Files.write(logs.resolve("a.log.gz"), new byte[0]);
        // The empty file stays for at least two scans, so the watcher sees it shrink before new
        // content appears; g4 must then be read from the start.
        Thread.sleep(2500);
        writeGzip(logs.resolve("a.log.gz"), "g4\n");
        assertEquals(List.of("dw1:g4"), await(1));
        assertNoMoreLines();
    }

    private static void writeGzip(Path file, String text) throws IOException {
        // Closing the GZIPOutputStream writes the gzip trailer, so the file is complete only once
        // the try block ends.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void configurationErrorsAreRefused() throws Exception {
        // Each JSON lacks one required piece: the directory, the scan interval, or the
        // credentialId inside fileShareConfig.
        for (String json : new String[] {
            "{\"filePattern\":\"*.log\",\"scanIntervalSecs\":1}",
            "{\"directory\":\"/tmp\",\"filePattern\":\"*.log\"}",
            "{\"directory\":\"/tmp\",\"scanIntervalSecs\":1,\"fileShareConfig\":{}}"}) {
            // These plugins get no callbacks and are never started, so refusal must come from
            // updated alone.
            DirectoryWatcherDataSourceImpl plugin = new DirectoryWatcherDataSourceImpl();
            assertThrows(ConfigurationException.class, () -> plugin.updated("dw1", json), json);
            assertEquals(PluginStatus.FATAL_ERROR, plugin.getStatus());
        }
    }
}

/*
 * Tests the common helpers: XmlStreamReader splitting a stream into elements, ExtractorService
 * copying a plugin's /bin/ entries into its data folder and deleting paths there, the login
 * splitting helpers, and the SMB error messages. The extractor test fakes a bundle: findEntries
 * hands out "bundle:" URLs whose handler reads files from a temp folder.
 */
package com.belbeno.razor.collector.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.razor.collector.api.IFrameworkCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilitiesTest {

    @TempDir
    Path folder;

    @Test
    void xmlStreamReaderSplitsAStreamIntoElements() {
        List<String> elements = new ArrayList<>();
        // Two top-level elements, one self-closing, separated by a newline.
        String xml = "<event id=\"1\"><a>x</a></event>\n<event id=\"2\"/>";
        try (XmlStreamReader reader = new XmlStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            reader.forEachRemaining(elements::add);
        }
        assertEquals(2, elements.size());
        // The first element comes back exactly as written, with its attribute.
        assertEquals("<event id=\"1\"><a>x</a></event>", elements.get(0));

        // a declaration first, and an element that holds one of its own name
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<event><event>inner</event><b/></event><event/>";
        elements.clear();
        try (XmlStreamReader reader = new XmlStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            reader.forEachRemaining(elements::add);
        }
        // The declaration is dropped, and the nested same-name <event> does not end the outer
        // element early. Self-closing tags come back as a start and end pair, as <b></b> and
        // <event></event> show.
        assertEquals(List.of("<event><event>inner</event><b></b></event>", "<event></event>"), elements);
    }

    @Test
    void extractorCopiesThePluginsBinEntriesAndDeletesPaths() throws IOException {
        // the plugin's own entries, as its bundle would list them under /bin/
        Path bundle = Files.createDirectories(folder.resolve("bundle/bin/tool"));
        Files.writeString(bundle.resolve("run.sh"), "echo hi");
        Path data = Files.createDirectories(folder.resolve("data"));
        // entry URLs as a bundle hands them out, /bin/... read from the bundle's folder
        URLStreamHandler entries = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // An entry URL with path /bin/tool/run.sh is read from
                // folder/bundle/bin/tool/run.sh.
                return folder.resolve("bundle" + url.getPath()).toUri().toURL().openConnection();
            }
        };
        IFrameworkCallback framework = new IFrameworkCallback() {
            @Override
            public File getDataFile(String fileName) {
                return data.resolve(fileName).toFile();
            }

            @Override
            public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
                try {
                    // One directory entry and one file entry, both in the custom "bundle" scheme
                    // so that reading them goes through the handler above.
                    return Collections.enumeration(List.of(new URL("bundle", "1", -1, "/bin/tool/", entries),
                        new URL("bundle", "1", -1, "/bin/tool/run.sh", entries)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        ExtractorService extractor = new ExtractorService();
        extractor.extractApplication(framework);
        // The /bin/ prefix is stripped: the entry /bin/tool/run.sh lands at data/tool/run.sh.
        assertEquals("echo hi", Files.readString(data.resolve("tool/run.sh")));

        extractor.deletePath(framework, "tool");
        assertFalse(Files.exists(data.resolve("tool")));
        // Only the named path is removed, with its contents; the data folder itself stays.
        assertTrue(Files.exists(data));

        // without a data folder nothing is resolved against the working folder
        IFrameworkCallback noFileSystem = new IFrameworkCallback() {
            @Override
            public File getDataFile(String fileName) {
                return null;
            }

            @Override
            public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
                return Collections.emptyEnumeration();
            }
        };
        assertThrows(NullPointerException.class, () -> extractor.deletePath(noFileSystem, "no-such-path"));
    }

    @Test
    void loginAndSmbMessages() throws Exception {
        // The domain is the part before the backslash; with no backslash the given default is
        // returned.
        assertEquals("CORP", LoginUtils.extractDomainFromLogin("CORP\\bob", "DEFAULT"));
        assertEquals("DEFAULT", LoginUtils.extractDomainFromLogin("bob", "DEFAULT"));
        // The user name is the part after the backslash.
        assertEquals("bob", LoginUtils.getUserName("CORP\\bob"));

        // nothing listens on port 1, so jcifs fails to connect
        SmbException thrown = assertThrows(SmbException.class, () -> new SmbFile("smb://127.0.0.1:1/share/").exists());
        // A connection failure maps to a fixed message.
        assertEquals("Error connecting to remote file share", SmbUtils.getSmbExceptionMessage(thrown));
        // A non-SMB exception keeps its own message.
        assertEquals("other", SmbUtils.getSmbExceptionMessage(new IOException("other")));
    }
}

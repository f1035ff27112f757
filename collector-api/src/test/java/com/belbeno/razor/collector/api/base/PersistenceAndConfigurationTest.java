/*
 * Tests plugin persistence against a temporary data folder, and the ConfigurationUtils range
 * checks at their boundaries. Each PluginPersistenceService is built over a framework callback
 * that resolves data files inside the JUnit temp folder. Several services are then opened on the
 * same plugin id, to show that values pass between instances only through the file.
 */
package com.belbeno.razor.collector.api.base;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.IFrameworkCallback;
import com.belbeno.razor.collector.api.base.impl.PluginPersistenceService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceAndConfigurationTest {

    @TempDir
    Path dataFolder;

    /**
     * Data files resolve under the temp folder, and no bundle entries are listed, so persistence
     * only touches files created by the test.
     */
    private final IFrameworkCallback framework = new IFrameworkCallback() {
        @Override
        public File getDataFile(String fileName) {
            return dataFolder.resolve(fileName).toFile();
        }

        @Override
        public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
            return Collections.emptyEnumeration();
        }
    };

    @Test
    void valuesOutliveTheInstanceThatPutThem() {
        PluginPersistenceService first = new PluginPersistenceService("plugin-1", framework);
        assertNull(first.put("a", "1"));
        first.put("b", "2");
        assertEquals("1", first.remove("a"));
        // After put and remove, the test expects the values under
        // persistence/<pluginId>.properties in the data folder.
        assertTrue(dataFolder.resolve("persistence/plugin-1.properties").toFile().isFile());

        // A fresh instance on the same id must see only "b": the removed "a" stays gone once it is
        // reloaded from disk.
        PluginPersistenceService second = new PluginPersistenceService("plugin-1", framework);
        assertEquals(Set.of("b"), second.keySet());
        assertEquals("2", second.get("b"));
        assertEquals("none", second.get("a", "none"));
        second.clear();
        // clear() must persist as well, and "plugin-2" reads its own empty file rather than
        // plugin-1's entries.
        assertEquals(Set.of(), new PluginPersistenceService("plugin-1", framework).keySet());
        assertEquals(Set.of(), new PluginPersistenceService("plugin-2", framework).keySet());
    }

    @Test
    void aFileThatFailsToLoadIsNotOverwritten() throws Exception {
        Path file = Files.createDirectories(dataFolder.resolve("persistence")).resolve("plugin-3.properties");
        Files.writeString(file, "bad=\\uZZZZ\nkept=1\n");
        PluginPersistenceService service = new PluginPersistenceService("plugin-3", framework);
        // Reads and writes both fail with the load error rather than starting from an empty map.
        assertThrows(IllegalArgumentException.class, () -> service.get("kept"));
        assertThrows(IllegalArgumentException.class, () -> service.put("new", "2"));
        // The unreadable file is left untouched, so "kept=1" survives the failed put.
        assertTrue(Files.readString(file).contains("kept=1"));
    }

    @Test
    void configurationChecks() {
        // The boundaries checked: 0 passes verifyNonNegative but fails verifyPositive, 5 is not
        // greater than 5 but is greater than or equal to it, and 4.5 fails a minimum of 5.
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.verifyNonNull("port", null));
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.verifyNonNegative("n", -1));
        assertDoesNotThrow(() -> ConfigurationUtils.verifyNonNegative("n", 0));
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.verifyPositive("n", 0));
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.verifyGreaterThan("n", 5, 5));
        assertDoesNotThrow(() -> ConfigurationUtils.verifyGreaterThanOrEqual("n", 5, 5));
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.verifyGreaterThanOrEqual("n", 4.5, 5));
    }
}

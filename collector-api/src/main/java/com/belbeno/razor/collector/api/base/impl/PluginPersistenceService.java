/*
 * Stores a plugin's string key/value pairs in a properties file resolved through the framework
 * callback, keeping them cached in memory after the first read. Every access goes through
 * getProperties, which loads the file lazily or creates an empty one with its parent directories.
 * put and remove rewrite the whole file only when the stored content actually changes. clear drops
 * the cache and deletes the file, so the next access starts from an empty, newly written file.
 * Read and write failures surface as IllegalStateException.
 */
package com.belbeno.razor.collector.api.base.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.belbeno.razor.collector.api.IFrameworkCallback;
import com.belbeno.razor.collector.api.IPluginPersistenceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * File-based default implementation of the persistence API.  Stores values in a Java properties file.
 */
public class PluginPersistenceService implements IPluginPersistenceService {
	/**
	 * The plugin ID fills the placeholder, so plugin "abc" maps to persistence/abc.properties
	 * before getDataFile resolves it.
	 */
	private static final String PROPERTIES_FILE_LOCATION = "persistence/%s.properties";
	private final File propertiesFile;
	/**
	 * Null until first access and again after clear.
	 */
	private Properties properties;

	public PluginPersistenceService(String pluginId, IFrameworkCallback frameworkCallback) {
		this.propertiesFile = locatePropertiesFile(pluginId, frameworkCallback);
	}
	
	@Override
	public String get(String key) {
		// A missing key yields null.
		return get(key, null);
	}

	@Override
	public String get(String key, String defaultValue) {
        Preconditions.checkNotNull(key, "key");
        return getProperties().getProperty(key, defaultValue);
	}
	
	@Override
	public synchronized String put(String key, String value) {
        Preconditions.checkNotNull(key, "key");
		Preconditions.checkNotNull(value, "value");

		// setProperty returns the prior value or null, so a new key always causes a write, while
		// putting the same value again skips it.
		String previousValue = (String) getProperties().setProperty(key, value);
		if (!value.equals(previousValue)) {
	        flushProperties();
		}

		return previousValue;
	}
	
	@Override
	public synchronized String remove(String key) {
        Preconditions.checkNotNull(key, "key");

        // An absent key returns null, and nothing is written.
        String removed = (String) getProperties().remove(key);
        if (removed != null) {
            flushProperties();
        }

		return removed;
	}

	@Override
	public ImmutableSet<String> keySet() {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        // Keys are copied into an immutable snapshot, so later puts or removes do not change the
        // returned set.
        for (Object key : getProperties().keySet()) {
            builder.add(String.valueOf(key));
        }

        return builder.build();
	}
	
	@Override
	public synchronized void clear() {
		// With the cache reset and the file gone, the next access takes the missing-file path and
		// writes a fresh empty file.
		properties = null;
		//noinspection ResultOfMethodCallIgnored
		if (propertiesFile.exists()) propertiesFile.delete();
	}
	
    /** Figure out what file we should read properties from and write properties to on writes */
    private File locatePropertiesFile(String pluginId, IFrameworkCallback frameworkCallback) {
        return frameworkCallback.getDataFile(String.format(PROPERTIES_FILE_LOCATION, pluginId));
    }

    private synchronized Properties getProperties() {
        if (properties == null) {
            properties = loadProperties();
        }

        return properties;
    }

    private synchronized Properties loadProperties() {
        // A missing file gives empty properties rather than an error.
        if (!propertiesFile.exists()) return initProperties();

        try (FileInputStream input = new FileInputStream(propertiesFile)) {
            // a load that fails partway leaves nothing cached, so no later put overwrites the file
            Properties loaded = new Properties();
            loaded.load(input);
            properties = loaded;

            return properties;
        } catch (IOException ioe) {
            throw new IllegalStateException("Error loading persistent properties from " + propertiesFile, ioe);
        }
    }

    private synchronized Properties initProperties() {
        try {
            // The parent directories must exist before the first flush can open the file.
            Files.createParentDirs(propertiesFile);
        } catch (IOException ioe) {
            throw new IllegalStateException("Error writing persistent properties to " + propertiesFile, ioe);
        }

        properties = new Properties();
        // An empty file is written at once, so it exists after first access even if nothing is
        // ever put.
        flushProperties();

        return properties;
    }

    private synchronized void flushProperties() {
        // Each flush rewrites the entire file from the cache with a header comment.
        try (FileOutputStream output = new FileOutputStream(propertiesFile)) {
            properties.store(output, PluginPersistenceService.class.getSimpleName() + " properties");
        } catch (IOException ioe) {
            throw new IllegalStateException("Error writing persistent properties to " + propertiesFile, ioe);
        }
    }
}

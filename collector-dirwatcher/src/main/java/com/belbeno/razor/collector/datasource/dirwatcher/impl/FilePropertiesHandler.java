/*
 * Records the last known length of each watched file in its own properties file under the plugin
 * directory, so callers can tell whether a file has changed. The length is kept under the
 * "file.size" key in "<pluginDirectory>/<name>.properties". Every public method rebuilds that path
 * from the file's name and reads it from disk, with no caching. The stored value is the larger of
 * the file's current length and the caller's reader position.
 */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.belbeno.razor.collector.common.AbstractFileWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FilePropertiesHandler {

	private final String pluginDirectory;
	private static final String FILE_SIZE = "file.size";

	public FilePropertiesHandler(String pluginDirectory) {
		this.pluginDirectory = pluginDirectory;
	}

	/**
	 * When no record exists, this hands off to createPropertiesFile. Otherwise it adds or replaces
	 * the size and rewrites the file, even when the size is unchanged.
	 */
	public void updateOrCreateProperties(AbstractFileWrapper file, long previousReaderPosition) throws IOException {
		String fileName = getPropertiesFile(file);
		Properties properties = getProperties(fileName);
		if (properties == null) {
			createPropertiesFile(file, previousReaderPosition);
			return;
		}
		if (!properties.containsKey(FILE_SIZE)) {
			properties.setProperty(FILE_SIZE, String.valueOf(getLengthFromFile(file, previousReaderPosition)));
		} else {
			long size = Long.parseLong(properties.getProperty(FILE_SIZE));
			long fileLength = getLengthFromFile(file, previousReaderPosition);
			if (fileLength != size) {
				properties.put(FILE_SIZE, String.valueOf(fileLength));
			}
		}
		storeProperties(properties, fileName);
	}

	/**
	 * Returns null, not an empty Properties, when the file is absent; callers rely on this to tell
	 * "no record" apart from "record without a size".
	 */
	private Properties getProperties(String file) throws IOException {
		File propFile = new File(file);
		if (!propFile.exists()) {
			return null;
		}
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Returns true when there is no record, no size key, or a stored size that differs from the
	 * raw current length. For example, stored 100 and current 120 gives true.
	 */
	public boolean isNewFile(AbstractFileWrapper file) throws IOException {
		String filePath = getPropertiesFile(file);
		Properties properties = getProperties(filePath);

		if (properties != null && properties.containsKey(FILE_SIZE)) {
			long size = Long.parseLong(properties.getProperty(FILE_SIZE));
			if (file.getLength() == size) {
				return false;
			}
		}
		return true;
	}

	public void createPropertiesFile(AbstractFileWrapper file, long previousReaderPosition) throws IOException {
		String propFileName = getPropertiesFile(file);
		File propFile = new File(propFileName);

		// An existing record is left as it is, so its size is not refreshed here.
		if (propFile.exists()) {
			return;
		}
		propFile.createNewFile();

		// The file was just created empty, so this returns an empty Properties, never null.
		Properties properties = getProperties(propFileName);
		properties.setProperty(FILE_SIZE, String.valueOf(getLengthFromFile(file, previousReaderPosition)));
		storeProperties(properties, propFileName);
	}

	public long getFileLength(AbstractFileWrapper file) throws IOException {
		String fileName = getPropertiesFile(file);
		Properties properties = getProperties(fileName);
		if (properties == null) {
			return -1;
		}
		if (!properties.containsKey(FILE_SIZE)) {
			return -1;
		}
		return Long.parseLong(properties.getProperty(FILE_SIZE));
	}

	private void storeProperties(Properties properties, String propFileName) throws IOException {
		try (FileOutputStream out = new FileOutputStream(propFileName)) {
			properties.store(out, "");
		}
	}

	private String getPropertiesFile(AbstractFileWrapper file) {
		return String.format("%s/%s.properties", pluginDirectory, file.getName());
	}

	/**
	 * Length 80 with position 100 gives 100; length 120 with position 100 gives 120.
	 */
	private long getLengthFromFile(AbstractFileWrapper file, long previousReaderPosition) throws IOException {
		long fileLength = file.getLength();
		return fileLength >= previousReaderPosition? fileLength: previousReaderPosition;
	}
}

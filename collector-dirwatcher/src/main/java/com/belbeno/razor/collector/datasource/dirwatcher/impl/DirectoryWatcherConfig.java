/*
 * Holds the directory watcher settings that Jackson builds from JSON through the annotated
 * constructor, and gives value equality over all four fields. Nothing is checked here, so any
 * field may be null; the data source's verifyConfiguration rejects bad values later.
 */
package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.belbeno.razor.collector.api.base.AbstractPluginConfiguration;
import com.belbeno.razor.collector.common.FileShareConfig;

/**
 * Directory watcher configuration.
 */
public class DirectoryWatcherConfig extends AbstractPluginConfiguration {

    /**
     * Seconds between scans, kept as an Integer so that a missing JSON value stays null.
     */
    private final Integer scanIntervalSecs;
    private final FileShareConfig fileShareConfig;
    private final String directory;
    private final String filePattern;

    /**
     * Jackson passes each named JSON property to the matching argument, and an absent property
     * arrives as null.
     */
    @JsonCreator
    public DirectoryWatcherConfig(
        @JsonProperty("scanIntervalSecs") Integer scanIntervalSecs,
        @JsonProperty("directory") String directory,
        @JsonProperty("filePattern") String filePattern,
        @JsonProperty("fileShareConfig") FileShareConfig fileShareConfig
    ) {
        this.scanIntervalSecs = scanIntervalSecs;
        this.directory = directory;
        this.filePattern = filePattern;
        this.fileShareConfig = fileShareConfig;
    }

    public Integer getScanIntervalSecs() {
        return scanIntervalSecs;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public FileShareConfig getFileShareConfig() {
        return fileShareConfig;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal configs hash alike;
        // Objects.hashCode accepts nulls.
        return Objects.hashCode(scanIntervalSecs, directory, fileShareConfig, filePattern);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof DirectoryWatcherConfig) {
            DirectoryWatcherConfig other = (DirectoryWatcherConfig)obj;
            // Objects.equal treats two nulls as equal, so configs that lack the same optional
            // settings compare equal.
            return Objects.equal(scanIntervalSecs, other.scanIntervalSecs) &&
                Objects.equal(directory, other.directory) &&
                Objects.equal(fileShareConfig, other.fileShareConfig) &&
                Objects.equal(filePattern, other.filePattern);
        }
        return false;
    }

}

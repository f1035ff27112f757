package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.api.base.ConfigurationUtils;
import com.belbeno.razor.collector.common.AbstractFileWrapper;
import com.belbeno.razor.collector.common.FileInfo;
import com.belbeno.razor.collector.common.FileProcessorDelegator;
import com.belbeno.razor.collector.common.FileShareConfig;
import com.belbeno.razor.collector.common.FileWrapperFactory;
import com.belbeno.razor.collector.common.IFileTailerCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source which watches a directory for new/updated log files.
 * Logging levels at the plugin level:
 *   DEBUG - Lists of tracked files, qualifying files, and deleted files + more
 *   INFO - Run and plugin lifecycle events
 *   WARN - N/A
 *   ERROR - Plugin configuration, directory, and watch creation errors
 */
public class DirectoryWatcherDataSourceImpl extends AbstractDataSource<DirectoryWatcherConfig> {

    public static final String PLUGIN_TYPE = "DirectoryWatcherDataSource";

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryWatcherDataSourceImpl.class);
    /**
     * Size of the file-processing pool created for each watcher.
     */
    private static final int THREAD_POOL_SIZE = 10;
    /**
     * Subtracted from the scan interval to get the tail threshold. Example: 30 s gives 30000 -
     * 1000 = 29000 ms.
     */
    private static final long WAIT_TIME_MILLIS = 1000L;
    private static final int RETRY_DELAY_AFTER_ERROR_MILLIS = 10000;

    private ScheduledExecutorService scheduler;
    private File pluginDir;

    // Keep an internal reference to the watch service and the future task
    private DirectoryWatcher dirWatcher;
    private ScheduledFuture<?> dirWatcherFuture = null;

    public DirectoryWatcherDataSourceImpl() {
        super(PLUGIN_TYPE, DirectoryWatcherConfig.class);
    }

    /**
     * Check if the configuration properties that has been set to the plugin are valid
     * Throws ConfigurationException if any property is invalid.
     * @param newConfiguration - Configuration Information.
     * @throws ConfigurationException if configuration object is invalid
     */
    @Override
    protected void verifyConfiguration(DirectoryWatcherConfig newConfiguration) throws ConfigurationException {

        Integer newScanIntervalSecs = newConfiguration.getScanIntervalSecs();
        FileShareConfig shareConfig = newConfiguration.getFileShareConfig();

        if (newScanIntervalSecs == null) { // Check for null and invalid polling interval
            throw new ConfigurationException("scanIntervalSecs", "Value is null");
        }
        if (newScanIntervalSecs <= 0) {
            throw new ConfigurationException("scanIntervalSecs",
                                             "Invalid scan interval value: " + newScanIntervalSecs);
        }
        // A credential is required only when a file share is configured.
        if (shareConfig != null) { // Verify non-null credential only if shareConfig is non-null
            ConfigurationUtils.verifyNonNull("credentialId", shareConfig.getCredentialId());
        }
        ConfigurationUtils.verifyNonNull("directory", newConfiguration.getDirectory());

        // Verify regular expression is valid
        String pattern = convertFilePattern(newConfiguration);
        verifyFilePattern(pattern);
    }

    /**
     * Helper method to verify the file pattern is a valid regex.
     *
     * @param filePattern non-null filePattern string
     * @throws ConfigurationException when specified pattern is malformed
     */
    private void verifyFilePattern(String filePattern) throws ConfigurationException {
        try {
            Pattern.compile(filePattern);
        } catch (PatternSyntaxException e) {
            throw new ConfigurationException("filePattern",
                                             "Invalid file pattern");
        }
    }

    /**
     * Creates a plugin-specific directory.
     *
     * @throws IllegalStateException if this bundle does not support a file system.
     * @throws IllegalStateException if the data directory can not be created.
     */
    private void createPluginDirectory() {
        File cacheDir = getFrameworkCallback().getDataFile("");
        if (cacheDir == null) {
            throw new IllegalStateException("This bundle does not have file system support");
        }

        // One subdirectory per plugin id, reused if it already exists. mkdir does not create
        // parents, so cacheDir must already exist.
        pluginDir = new File(cacheDir.getAbsolutePath() + "/" + getId());
        if (!pluginDir.exists()) {
            if (!pluginDir.mkdir()) {
                throw new IllegalStateException(
                    "Unable to create directory" + pluginDir.getAbsolutePath());
            }
        }
    }

    /**
     * Starts the directory watcher based on set configuration.
     *
     * @throws IllegalStateException when a directory watcher is already running or configuration is not specified.
     */
    public void startImpl() {
        // A fresh scheduler is created on every start; stopImpl shuts it down.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        DirectoryWatcherConfig dirWatcherConfig = getConfiguration();
        Preconditions.checkState(dirWatcher == null, "A directory watcher is already running.");
        Preconditions.checkState(dirWatcherConfig != null, "Directory watcher configuration is not specified.");

        String regexPattern = convertFilePattern();
        // Must run before the first scheduled run, because DirectoryWatcher.start reads
        // getPluginDirectory().
        createPluginDirectory();

        String directoryPath = dirWatcherConfig.getDirectory();
        dirWatcher = generateDirectoryWatcher(
            directoryPath,
            regexPattern,
            TimeUnit.SECONDS.toMillis(dirWatcherConfig.getScanIntervalSecs()));
        LOGGER.info(formatPluginLogMessage("Starting executor service for directory " + directoryPath));
        // The first run starts immediately. Fixed-rate runs of one task never overlap, so a slow
        // scan only delays the next one.
        dirWatcherFuture = scheduler.scheduleAtFixedRate(dirWatcher,  0,
            dirWatcherConfig.getScanIntervalSecs(), TimeUnit.SECONDS);
    }

    /**
     * Stops the watch service and cancels other corresponding plugin functions.
     */
    public void stopImpl() {
        LOGGER.info(formatPluginLogMessage("Stopping executor service ..."));
        if (dirWatcherFuture != null) {
            // Cancelling first prevents further scheduled runs before file processing is stopped
            // below.
            dirWatcherFuture.cancel(true); // task may be interrupted depending on sleep state
            dirWatcherFuture = null;
        }
        if (dirWatcher != null) {
            dirWatcher.stop();
            dirWatcher = null;
        }
        scheduler.shutdownNow();
    }

    @VisibleForTesting
    String convertFilePattern() {
        return convertFilePattern(getConfiguration());
    }

    /**
     * Determines the regular expression command for identifying valid files.
     *
     * @param dirWatchConfig directory watcher configuration
     * @return filePattern regular expression converted to a computer readable form
     */
    @VisibleForTesting
    String convertFilePattern(DirectoryWatcherConfig dirWatchConfig) {
        StringBuilder regex = new StringBuilder();
        if (!Strings.isNullOrEmpty(dirWatchConfig.getFilePattern())) {
            // keep trailing empty tokens so that a trailing wildcard is not lost
            String tokens[] = dirWatchConfig.getFilePattern().split("\\*", -1);
            if (tokens.length > 1) {
                for (int i = 0; i < tokens.length - 1; i++) {
                    // Literal parts are quoted and each '*' becomes ".*". Example: "app*.log"
                    // becomes "\Qapp\E.*\Q.log\E".
                    regex.append(Pattern.quote(tokens[i]) + ".*");
                }
                regex.append(Pattern.quote(tokens[tokens.length - 1]));
            } else {
                // A pattern with no '*' is used as a raw regex.
                regex.append(dirWatchConfig.getFilePattern());
            }

            return regex.toString();
        }

        // A null or empty pattern matches every file name.
        regex.append(".*");
        return regex.toString();
    }

    /**
     * Returns the plugin-specific directory.
     */
    public String getPluginDirectory() {
        // pluginDir is set only by createPluginDirectory during startImpl.
        return pluginDir.getAbsolutePath();
    }

    /**
     * Gets the file representing the remote directory or a local directory depending on configuration.
     *
     * @param path target directory
     * @return AbstractFileWrapper instance of the target directory.
     * @throws IllegalStateException if configuration is not specified or the directory can not be connected to
     */
    AbstractFileWrapper getDirectory(String path) {
        DirectoryWatcherConfig dirWatcherConfig = getConfiguration();
        Preconditions.checkState(dirWatcherConfig != null, "Directory watcher configuration is not specified.");

        FileShareConfig shareConfig = dirWatcherConfig.getFileShareConfig();
        try {
            return FileWrapperFactory.createFile(path, shareConfig, getCallback());
        } catch (ConfigurationException e) {
            // Reported to the plugin, then rethrown unchecked to the caller.
            reportError("Unable to connect to remote network drive due to malformed Smb URL " + e.getReason());
            throw new IllegalStateException("Unable to connect to remote network drive.", e);
        }
    }

    /*
     * Callback method used by FileTailerCallback to propagate error reporting
     * up to plugin
     * @param message    error message
     * @param ex         optional exception that caused the error
     */
    private void reportErrorCallback(String message, Throwable ex) {
        super.reportError(message, ex);
    }

    /*
     * Callback method used by FileTailerCallback to propagate event reporting
     * up to plugin
     * @param event    event to report
     */
    private void putEventCallback(final Event event) {
        try {
            putEvent(event);
        } catch (InterruptedException e) {
            // On interrupt the event is dropped and an error is reported. The thread's interrupt
            // status is restored so it stops.
            super.reportError("Directory Watcher unable to report event - ", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Generates the directory watcher with given configuration items.
     *
     * @param directoryPath path to the directory
     * @param regexPattern regular expression describing valid files to track
     * @param tailThresholdMillis time threshold for tail tasks
     * @return fully constructed instance of DirectoryWatcher
     */
    private DirectoryWatcher generateDirectoryWatcher(
        String directoryPath, String regexPattern, long tailThresholdMillis) {
        // A new pool for each watcher. The threads are daemons, so they do not keep the JVM alive;
        // names look like "directory-watcher-file-processor-03".
        final ExecutorService executorService =
            Executors.newFixedThreadPool(THREAD_POOL_SIZE,
                                         new ThreadFactoryBuilder()
                                           .setNameFormat("directory-watcher-file-processor-%02d")
                                           .setDaemon(true)
                                           .build());
        final FileProcessorDelegator delegator = new FileProcessorDelegator(
            new FileTailerCallback(),
            WAIT_TIME_MILLIS,
            tailThresholdMillis - WAIT_TIME_MILLIS,
            executorService);

        // Used for the directory only as lock, read-in-progress flag and last-read time; the 0
        // length plays no part in scanning.
        final FileInfo directoryFileInfo = new FileInfo(0L);

        return new DirectoryWatcher(directoryPath, directoryFileInfo, regexPattern, RETRY_DELAY_AFTER_ERROR_MILLIS,
                                    getCallback(), this, delegator);
    }

    /*
     * Tailer callback - passes errors and events from file tailing up to the plugin.
     */
    private final class FileTailerCallback implements IFileTailerCallback {
        /**
         * Synchronised on this callback instance so reports from the pool threads are handled one
         * at a time.
         */
        public synchronized void reportErrorFromThread(String message, Throwable e) {
            reportErrorCallback(message, e);
        }

        public synchronized void reportEventFromThread(String payload, long time) {
            putEventCallback(new Event(getId(), time, payload));
        }

    }

}

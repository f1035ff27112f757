package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.common.AbstractFileWrapper;
import com.belbeno.razor.collector.common.FileInfo;
import com.belbeno.razor.collector.common.FileProcessorDelegator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to watch a tracked directory for file changes.
 */
public class DirectoryWatcher implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryWatcher.class);
    private static final String CONCURRENT_INITIALIZATION_ERROR =
        "Handler initialization failed for directory %s, read already in progress";
    private static final String CONCURRENT_SCAN_ERROR =
        "Directory watcher unable to scan directory %s, read already in progress";
    private static final char SLASH = '/';

    private final IDataSourceCallback callback;
    private final DirectoryWatcherDataSourceImpl plugin;
    private final FileInfo directoryFileInfo;                    // Tracked directory information
    private final FileProcessorDelegator delegator;             // Delegates file processing tasks
    private final String filePattern;
    private final long retryDelayMillis;
    private final String directoryPath;
    private DirectoryWatcherHandler handler;                    // Handles detailed directory watching work
    /**
     * Set only once initializeHandler has initialized the handler. A reported IO failure there, a
     * skipped initialisation or a thrown configuration or interrupt error leaves it false, so the
     * next run builds a fresh handler.
     */
    private boolean dwHandlerInitialized = false;
    private FilePropertiesHandler properties;                   // Handles directory watcher properties
    /**
     * Created on the first run and reused, so every handler built later shares the same properties
     * handler.
     */
    private boolean propHandlerInstantiated = false;            // Properties handler is created only once
    private Thread currentThread;                               // Current thread associated with directory watcher

    /**
     * DirectoryWatcher constructor.
     *
     * @param directoryPath     path to the tracked directory
     * @param directoryFileInfo default directory file information
     * @param filePattern       regular expression for filtering registered files
     * @param retryDelayMillis  retry delay after directory watcher error
     * @param delegator         target of file processing delegation task
     * @param callback          data source callback for reporting to plugin
     * @param plugin            directory watcher plugin
     */
    public DirectoryWatcher(
        String directoryPath,
        FileInfo directoryFileInfo,
        String filePattern,
        long retryDelayMillis,
        IDataSourceCallback callback,
        DirectoryWatcherDataSourceImpl plugin,
        FileProcessorDelegator delegator) {
        // Normalised once with a trailing slash. This form is used for getDirectory and for all
        // messages.
        this.directoryPath = formatDirectory(Preconditions.checkNotNull(directoryPath, "directoryPath"));
        this.directoryFileInfo = Preconditions.checkNotNull(directoryFileInfo, "directoryFileInfo");
        this.filePattern = Preconditions.checkNotNull(filePattern, "filePattern");
        this.retryDelayMillis = retryDelayMillis;
        this.callback = Preconditions.checkNotNull(callback, "callback");
        this.plugin = Preconditions.checkNotNull(plugin, "plugin");
        this.delegator = Preconditions.checkNotNull(delegator, "delegator");
    }

    /**
     * Run method for Runnable interface.
     */
    public void run() {
        // Recorded on every run so that stop() interrupts the thread doing the latest scan, and
        // initializeHandler checks that thread's interrupt flag.
        currentThread = Thread.currentThread();
        try {
            start();
        } catch (ConcurrentReadException e) {
            reportError("Failed to initialize Directory Watcher: " + e.getMessage(), e);
        } catch (InterruptedException ex) {
            LOGGER.debug(plugin.formatPluginLogMessage("Directory Watcher thread interrupted."));
        } catch (ConfigurationException e) {
            callback.reportError(e.getMessage(), e);
            plugin.setStatus(PluginStatus.FATAL_ERROR);
        }
    }

    /**
     * Conducts necessary directory watching based on directory watcher handler condition.
     *
     * @throws ConcurrentReadException if concurrent read is detected
     * @throws ConfigurationException if handler encounters error
     * @throws InterruptedException when processing interrupted
     */
    private void start() throws ConcurrentReadException, ConfigurationException, InterruptedException {
        if (!propHandlerInstantiated) {
            properties = new FilePropertiesHandler(plugin.getPluginDirectory());
            propHandlerInstantiated = true;
        }

        // The flag is checked and set under the same lock, so two runs can never both pass the
        // check. The lock is held for the whole scan, including any retry sleep.
        synchronized(directoryFileInfo) { // General synchronized block - inner blocks will be more granular
            if (directoryFileInfo.getReadInProgress()) {
                // Which message is used depends on whether the collision happened before or after
                // the first successful initialisation.
                String message =
                    (dwHandlerInitialized ? CONCURRENT_SCAN_ERROR : CONCURRENT_INITIALIZATION_ERROR);
                throw new ConcurrentReadException(String.format(message, directoryPath));
            }

            try {
                directoryFileInfo.setReadInProgress(true);
                // An IllegalStateException from here is not caught by run(). Under
                // scheduleAtFixedRate an escaping exception ends the periodic schedule.
                AbstractFileWrapper directory = plugin.getDirectory(directoryPath);
                if (!dwHandlerInitialized) {
                    handler = new DirectoryWatcherHandler(filePattern, properties, delegator, plugin);
                    initializeHandler(directory, directoryFileInfo);
                }

                if (dwHandlerInitialized) {
                    watchDirectory(directory, directoryFileInfo);
                }
            } finally {
                // Cleared in finally, so a failed scan or initialisation does not block the next
                // run.
                directoryFileInfo.setReadInProgress(false);
            }
        }
    }

    /**
     * Does nothing until run() has executed at least once. Interrupts the scan thread first, then
     * stops all file processing the handler has delegated.
     */
    public void stop() {
        if (currentThread != null) {
            currentThread.interrupt();
            try {
                if (handler != null) {
                    handler.stop(); //stops all file processing associated with directory watcher
                }
                LOGGER.info(plugin.formatPluginLogMessage("Directory Watcher stopped watching on " + directoryPath));
            } catch (InterruptedException e) {
                String message = "Failed to stop all associated threads. ";
                LOGGER.error(plugin.formatPluginLogMessage(message + e.toString()));
            }
        }
    }

    /**
     * Executes the directory watcher task, record run with data source callback and calls
     * directory handler to scan the directory.
     *
     * @param directory targeted directory to watch
     * @param directoryFileInfo watched directory information
     */
    private void watchDirectory(AbstractFileWrapper directory, FileInfo directoryFileInfo) {
        try {
            // The run is reported before scanning, so it is recorded even when the scan fails.
            callback.reportRun();
            handler.scanDirectory(directory, directoryFileInfo);
        } catch (IOException | ConfigurationException e) {
            handleError(e);
        } catch (InterruptedException e) {
            // stop() interrupted the scan: the flag is kept so the thread ends
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handles all exceptions thrown while watching directories and reports to data source callback.
     *
     * @param e exception to handle
     */
    private void handleError(Exception e) {
        LOGGER.error("{} during directory scan", e.getClass());
        reportError("Error when watching directory - " + e.getMessage(), e);
    }

    /**
     * Initialization method to prepare handler for directory watching. Checks for valid directory and
     * track existing files.
     *
     * @param directory directory to initialize
     * @param directoryFileInfo directory file information
     * @throws ConfigurationException when unable to resolve handler configuration
     * @throws InterruptedException when directory initialization is interrupted
     */
    private void initializeHandler(AbstractFileWrapper directory, FileInfo directoryFileInfo)
    throws ConfigurationException, InterruptedException {
        // Initialisation is skipped if the thread is already interrupted.
        if (!currentThread.isInterrupted()) {
            try {
                handler.initialize(directory, directoryFileInfo);
                dwHandlerInitialized = true;
            } catch (IOException e) {
                reportError("Error when initializing Directory Watcher - " + e.getMessage(), e);
                // Backs off while the read flag and directory lock are still held. An interrupt
                // during the sleep escapes through start() to run().
                Thread.sleep(retryDelayMillis);
            }
        }
    }

    /**
     * Reports the given error to the data source callback and logs it.
     *
     * @param message error message to report
     * @param ex          exception that caused the error
     */
    private void reportError(String message, Exception ex) {
        // Locking the callback keeps this report and its log line from interleaving with other
        // reports on the same callback.
        synchronized (callback) {
            callback.reportError(message, ex);
            LOGGER.error(plugin.formatPluginLogMessage(message +
                " (" + directoryPath + ") - retrying after " +
                retryDelayMillis + "ms.: " + ex.toString()));
        }
    }

    /**
     * Terminate full direct path with forward slash, if this is not already done.
     *
     * @param directoryPath directory path
     * @return String potentially with slash appended to directoryPath input.
     */
    private String formatDirectory(String directoryPath) {
        //only append forward slash if not present
        if (directoryPath.charAt(directoryPath.length() - 1) != SLASH) {
            // Example: "/data/logs" becomes "/data/logs/". An empty path throws
            // StringIndexOutOfBoundsException at the charAt above.
            return new StringBuilder(directoryPath).append(SLASH).toString();
        }

        return directoryPath;
    }


}

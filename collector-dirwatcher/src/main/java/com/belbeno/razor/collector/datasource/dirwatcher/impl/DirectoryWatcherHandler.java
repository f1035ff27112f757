package com.belbeno.razor.collector.datasource.dirwatcher.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.common.AbstractFileWrapper;
import com.belbeno.razor.collector.common.FileInfo;
import com.belbeno.razor.collector.common.FileProcessorDelegator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin logic to acknowledge newly discovered files and handle their translations into processing tasks.
 */
public class DirectoryWatcherHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryWatcherHandler.class);
    private static final String ON_DELETE = "FILE DELETED: ";
    private static final String PROP_LOAD_ERROR = "Unable to load file length property for file {}";
    private static final Joiner JOINER = Joiner.on(", ");
    private static final Comparator<AbstractFileWrapper> FILE_COMPARATOR = new FileWrapperComparator();

    /**
     * Plain HashMap. It is touched only from the watcher's scan and initialisation, which run
     * under the directory lock.
     */
    private final HashMap<String, FileInfo> trackedFiles;
    private final Pattern filePattern;
    private final FileProcessorDelegator delegator;
    private final FilePropertiesHandler propertiesHandler;
    private final DirectoryWatcherDataSourceImpl plugin;

    /**
     * Constructor for directory watcher handler.
     *
     * @param filePattern file pattern as a regular expression
     * @param properties properties handler
     * @param delegator directory watcher file tracker
     * @param plugin directory watcher plugin
     */
    public DirectoryWatcherHandler(
        String filePattern,
        FilePropertiesHandler properties,
        FileProcessorDelegator delegator,
        DirectoryWatcherDataSourceImpl plugin) {

        trackedFiles = new HashMap<String, FileInfo>();
        // Pattern.compile never returns null. An invalid regex throws PatternSyntaxException here
        // instead.
        this.filePattern = Preconditions.checkNotNull(Pattern.compile(filePattern), "filePattern");
        propertiesHandler = Preconditions.checkNotNull(properties, "propertiesHandler");
        this.delegator = Preconditions.checkNotNull(delegator, "delegator");
        this.plugin = Preconditions.checkNotNull(plugin, "plugin");
    }

    /**
     * Sets the watcher into an initialization state by checking the directory and tracking files before first scan.
     *
     * @param directory directory to check and prepare
     * @param directoryFileInfo directory file information
     * @throws IOException if unable to read directory files
     * @throws InterruptedException when initialization interrupted
     * @throws ConfigurationException when the directory is missing or start up file baseline fails
     */
    public void initialize(AbstractFileWrapper directory, FileInfo directoryFileInfo) throws IOException,
    InterruptedException, ConfigurationException {

        // A missing directory or a non-directory raises ConfigurationException, which
        // DirectoryWatcher.run turns into FATAL_ERROR.
        checkIsDirectory(directory);
        recordExistingFiles(directory);
        directoryFileInfo.setLastReadTime(System.currentTimeMillis());
    }

    /**
     * Scans the given directory, checks for anomalies and processes the current qualifying files.
     *
     * @param directory directory to scan
     * @param directoryFileInfo directory file information
     * @throws IOException - when directory unable to be read
     * @throws InterruptedException when scan interrupted
     * @throws ConfigurationException if a new file fails to be baselined
     */
    public void scanDirectory(AbstractFileWrapper directory, FileInfo directoryFileInfo)
    throws IOException, InterruptedException, ConfigurationException {
        LOGGER.debug(plugin.formatPluginLogMessage("scanning directory for file changes: " + directory.getPath()));
        LOGGER.debug(plugin.formatPluginLogMessage("tracked files: " + JOINER.join(trackedFiles.keySet())));

        List<AbstractFileWrapper> children = applyFilePattern(directory.getChildFiles());
        // Case-insensitive path order makes processing and new-file order stable across scans.
        Collections.sort(children, FILE_COMPARATOR);
        // Starts with every tracked path. Whatever is not seen this scan is treated as deleted,
        // including files that became directories.
        List<String> deletedFiles = new LinkedList<String>(trackedFiles.keySet());

        LOGGER.debug(plugin.formatPluginLogMessage(String.format(
            "%2d files found matching pattern: [%s]", children.size(), JOINER.join(children))));
        for (AbstractFileWrapper file : children) {
            if (file.isFile()) {                           // Skip nested directories
                String path = file.getPath();
                FileInfo fileInfo = trackedFiles.get(path);
                if (fileInfo != null) {

                    // The check and the hand-off share the file's lock. A file already being read
                    // is skipped this round but still counts as present.
                    synchronized (fileInfo) { // Synchronize blocks at "is read in progress" check
                        if (!fileInfo.getReadInProgress()) {
                            processFile(fileInfo, file);
                        } else {
                            LOGGER.debug(plugin.formatPluginLogMessage("Read already in progress - " + file.getPath()));
                        }
                    }

                    deletedFiles.remove(path); // File is known, so assume for now it hasn't been deleted
                } else {
                    // An exception from a new file aborts the scan. Later files, deletions and the
                    // last-read time then wait for the next run.
                    onCreate(path, file);
                }
            }
        }

        LOGGER.debug(plugin.formatPluginLogMessage(String.format(
            "%2d files deleted: [%s]",
                deletedFiles.size(), JOINER.join(deletedFiles))));

        for (String deletedFile : deletedFiles) {
            onDelete(deletedFile);
        }

        directoryFileInfo.setLastReadTime(System.currentTimeMillis());
    }

    /**
     * Filters given list of directory files by the established file pattern.
     *
     * @param children list of files to pare
     * @return list of files qualifying against file pattern
     */
    private List<AbstractFileWrapper> applyFilePattern(List<AbstractFileWrapper> children) {
        if (children == null) {
            // A null listing counts as empty, so every tracked file is treated as deleted in that
            // scan.
            return Collections.emptyList();
        }
        List<AbstractFileWrapper> fileList = new ArrayList<AbstractFileWrapper>(children.size());

        for (AbstractFileWrapper file : children) {
            // matches() needs the whole file name, not the path, to match. "app.*" does not match
            // "xapp1".
            if (filePattern.matcher(file.getName()).matches()) {
                fileList.add(file);
            }
        }

        return fileList;
    }

    /**
     * Stops directory watching by stopping all file processing.
     *
     * @throws InterruptedException when stopping is interrupted.
     */
    public void stop() throws InterruptedException {
        delegator.stopAllFileProcessing();
    }

    /*
     * Checks that the given file handle is indeed a directory.
     *
     */
    private static void checkIsDirectory(AbstractFileWrapper directory) throws ConfigurationException, IOException {
        if (!directory.exists()) {
            throw new ConfigurationException("directory",
                                             "Directory does not exist: " + directory.getPath());
        } else if (!directory.isDirectory()) {
            throw new ConfigurationException("directory",
                                             directory.getPath() + " is not a directory.");
        }
    }

    /*
     * Adds the initially existing qualifying files to map of baseline files.
     *
     * @param directory watched directory
     * @throws IOException, when directory can't be read
     * @throws InterruptedException, when processing interrupted
     * @throws ConfigurationException when start up file baseline fails
     */
    private void recordExistingFiles(AbstractFileWrapper directory)
    throws IOException, InterruptedException, ConfigurationException {
        List<AbstractFileWrapper> children = applyFilePattern(directory.getChildFiles());

        for (AbstractFileWrapper file : children) {
            if (file.isFile()) { // Skip nested directories
                initializeFile(file, true);
            }
        }
    }

    /*
     * Establishes file baseline and passes to delegator for creating tracked files.
     *
     * @param file target file
     * @param isStartUp boolean determining if this operation is run on start up or not
     * @throws IOException when file can't be read
     * @throws InterruptedException if processing is interrupted
     * @throws ConfigurationException when file baseline fails
     */
    private void initializeFile(AbstractFileWrapper file, boolean isStartUp) throws IOException,
    InterruptedException, ConfigurationException {
        long fileLength = file.getLength();
        FileInfo fileInfo = new FileInfo(fileLength);
        // Tracked before baselining. If baselining throws, the file is not treated as new again;
        // it is processed on the next scan.
        trackedFiles.put(file.getPath(), fileInfo);

        // Files found at start-up begin at their end, so existing content is not emitted.
        if (isStartUp) { // Existing files sent to end
            fileInfo.setReaderPosition(fileLength);
        } else { // Position restored from stored properties, if any
            setReaderPositionForNewFile(file, fileInfo);
        }

        LOGGER.info("Prepared file {} - [File Length: {}, Reader Position: {}]",
            file.getPath(), fileLength, fileInfo.getReaderPosition());

        // The position is persisted before the delegator baselines the file.
        propertiesHandler.updateOrCreateProperties(file, fileInfo.getReaderPosition());
        delegator.baselineFile(file, fileInfo, isStartUp);
    }

    /**
     * Sets the reader position of a newly found file to its stored length property, if the file is known.
     * @param file monitored file
     * @param fileInfo file info to update
     */
    private void setReaderPositionForNewFile(AbstractFileWrapper file, FileInfo fileInfo) {
        try {
            if (!propertiesHandler.isNewFile(file)) {
                long fileLength = propertiesHandler.getFileLength(file);
                // A negative stored length is clamped, so -1 becomes 0.
                fileLength = (fileLength >= 0) ? fileLength : 0;
                fileInfo.setReaderPosition(fileLength);
            }
        } catch (IOException e) {
            // The file keeps the default reader position from its FileInfo.
            LOGGER.error(PROP_LOAD_ERROR, file.getPath());
        }
    }

    /*
     * Handles deletion of tracked files transparently.
     *
     * @param path deleted file path
     */
    private void onDelete(String path) {
        // Only the in-memory entry is removed; stored properties are left as they are.
        trackedFiles.remove(path);
        LOGGER.info(plugin.formatPluginLogMessage(ON_DELETE + path));
    }


    /*
     * Handles new qualifying files and initializes them for tracking.
     *
     * @param path new file path
     * @param file file being tracked
     * @throws IOException when file can't be read
     * @throws InterruptedException when processing interrupted
     * @throws ConfigurationException when file fails validation on initialization
     */
    private void onCreate(String path, AbstractFileWrapper file)
    throws IOException, InterruptedException, ConfigurationException {
        LOGGER.debug(plugin.formatPluginLogMessage("new file found: " + file.getPath()));
        initializeFile(file, false); // Not a start-up file
    }

    /*
     * Updates stored properties for the file and passes it to the delegator.
     *
     * @param fileInfo determines read position
     * @param file to process
     * @throws IOException, if task encounters error
     */
    private void processFile(FileInfo fileInfo, AbstractFileWrapper file) throws IOException {
        LOGGER.debug(plugin.formatPluginLogMessage("processing file: " + file.getPath()
                + " [pos = " + fileInfo.getReaderPosition() + "]"));
        propertiesHandler.updateOrCreateProperties(file, fileInfo.getReaderPosition());
        delegator.startFileProcessing(file, fileInfo);
    }

    /**
     * Specifically used for testing and returns size of tracked files
     *
     * @return number of tracked files
     */
    @VisibleForTesting
    int getSizeOfTrackedFiles() {
        return trackedFiles.size();
    }

    /*
     * Compares files based on path
     */
    private static final class FileWrapperComparator implements Comparator<AbstractFileWrapper> {
        @Override
        public int compare(AbstractFileWrapper file1, AbstractFileWrapper file2) {
            // Case-insensitive, so "a.log" sorts before "B.log".
            return file1.getPath().compareToIgnoreCase(file2.getPath());
        }
    }

}

package com.belbeno.razor.collector.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates multiple {@link FileProcessor}s in a single file source through a HashMap
 */
public class FileProcessorDelegator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileProcessorDelegator.class);
    /**
     * Upper bound on waiting for executor threads to end after shutdownNow in
     * stopAllFileProcessing.
     */
    private static final Long STOP_TIMEOUT_SECS = 30L;

    private final ExecutorService safeReaderExecutor;

    private final IFileTailerCallback callback;
    private final long waitTimeMillis;
    private final long tailThreshold;

    /**
     * Keyed by the wrapper's getPath(). Only synchronized methods touch it.
     */
    private final Map<String, FileProcessor> processorMap;

    public FileProcessorDelegator(IFileTailerCallback callback, long waitTimeMillis, long tailThreshold, ExecutorService executorService) {
        this.callback = callback;
        this.waitTimeMillis = waitTimeMillis;
        this.tailThreshold = tailThreshold;
        this.safeReaderExecutor = executorService;
        this.processorMap = new HashMap<>();
    }

    /**
     * Starts processing for the given file by submitting its processor to the executor.
     * An existing processor for the same path is reused.
     *
     * @param file to process
     * @param fileInfo describing the processing required
     *
     */
    public void startFileProcessing(AbstractFileWrapper file, FileInfo fileInfo) {
        // Each call submits the processor again, even when it is the cached one for this path.
        safeReaderExecutor.submit(getFileProcessor(file, fileInfo));
    }

    /**
     * This  method provides the ability to manually baseline a file.
     *
     * @param file to baseline
     * @param fileInfo describing the processing required
     * @param isInitialFile true to prepare the file as an initial file, false to prepare it as a new file
     */
    public void baselineFile(AbstractFileWrapper file, FileInfo fileInfo, boolean isInitialFile) throws IOException, InterruptedException {
        // The processor is registered in the map but not submitted, so a later startFileProcessing
        // runs this same prepared instance.
        FileProcessor processor = getFileProcessor(file, fileInfo);
        if (isInitialFile) {
            processor.prepareInitialFile();
        } else {
            processor.prepareNewFile();
        }
    }

    /**
     * Clean file processors for files no longer being processed
     */
    public synchronized void cleanProcessorMap(Set<String> activeFilePaths) {
        // Keys are gathered first because removing from a HashMap while iterating its keySet
        // throws ConcurrentModificationException.
        List<String> processorsToDelete= new ArrayList<>();
        for (String key : processorMap.keySet()) {
            if (!activeFilePaths.contains(key)) processorsToDelete.add(key);
        }
        for (String key : processorsToDelete) {
            LOGGER.info("Deleting file processor for file - {}", key);
            FileProcessor processor =  processorMap.remove(key);
            if (processor != null) processor.cancel();
        }
    }

    /**
     * Stops all running file processors
     */
    public void stopAllFileProcessing() throws InterruptedException {
        // Interrupts running tasks and rejects new submissions before the map is cleared, so no
        // processor can be submitted afterwards.
        safeReaderExecutor.shutdownNow();
        cancelAndClearProcessors();
        // A timeout is only logged; the method still returns normally.
        if (!safeReaderExecutor.awaitTermination(STOP_TIMEOUT_SECS, TimeUnit.SECONDS)) {
            LOGGER.error("Unable to stop file processors, exiting!");
        }
    }

    /**
     * Cancels and clears all file processors
     */
    private synchronized void cancelAndClearProcessors() {
        for (FileProcessor processor : processorMap.values()) {
            processor.cancel();
        }
        processorMap.clear();
    }

    /**
     * Synchronized so one path never gets two processors. A cached processor is returned as it is,
     * and the fileInfo passed now is ignored.
     */
    private synchronized FileProcessor getFileProcessor(AbstractFileWrapper file, FileInfo fileInfo) {
        if (processorMap.containsKey(file.getPath())) {
            return processorMap.get(file.getPath());
        }
        LOGGER.info("Creating file processor for file - {}", file.getPath());
        FileProcessor processor =  new FileProcessor(file, fileInfo, waitTimeMillis, tailThreshold, callback);
        processorMap.put(file.getPath(), processor);
        return processor;
    }
}

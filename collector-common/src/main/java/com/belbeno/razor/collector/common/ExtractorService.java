package com.belbeno.razor.collector.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.belbeno.razor.collector.api.IFrameworkCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for extracting platform-independent applications from an OSGi bundle.
 *
 */
public class ExtractorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractorService.class);

    /** Directory containing the main entry point for each application */
    private static final String BUNDLE_APPLICATION_DIRECTORY = "/bin/";

    /** Path separator used in OSGi bundles */
    private static final String OSGI_PATH_SEPARATOR = "/";

    /**
     * Deletes the application and all its dependencies.
     *
     * @param frameworkCallback callback specifying the location to delete the applications
     * @param path application path to delete
     * @throws IOException
     */
    public void deletePath(IFrameworkCallback frameworkCallback, String path) throws IOException {

        // The path is resolved relative to the data directory. A path that does not exist is a
        // no-op.
        File pathToDelete = new File(Preconditions.checkNotNull(
                frameworkCallback.getDataFile(""), "platform does not have file system support"), path);
        // make sure the path exists.  If it does, then delete it.
        if (pathToDelete.exists()) {
            deleteRecursively(pathToDelete);
        }
    }

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. Delete results are ignored, so leftovers never cause an exception.
     */
    private void deleteRecursively(File path) throws IOException {
        // recursively delete all files and directories
        File[] files = path.listFiles();
        // listFiles returns null for a plain file or on an I/O error. In that case the path itself
        // is deleted directly.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    LOGGER.info("Deleting {}", file.getAbsolutePath());
                    file.delete();
                }
            }
        }
        LOGGER.info("Deleting {}", path.getAbsolutePath());
        path.delete();
    }

    /**
     * Extracts application binaries from the configuration bundle to the data directory.
     *
     * @param frameworkCallback callback specifying the source bundle and destination data directory
     * @throws IOException if extraction failed
     */
    public void extractApplication(IFrameworkCallback frameworkCallback) throws IOException {

        Enumeration<URL> urls = frameworkCallback.findEntries(BUNDLE_APPLICATION_DIRECTORY, "*", true);

        while(urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Directory entries are skipped. extractTo creates the directories through mkdirs on
            // each file's parent.
            if (!isDirectory(url)) {
                String destinationPath = getDestinationPath(frameworkCallback, url);
                LOGGER.info("Extracting " + destinationPath + "...");
                extractTo(url, destinationPath);
            }
        }
    }

    private boolean isDirectory(URL url) {
        // directory entries end with a slash
        return url.getPath().endsWith(OSGI_PATH_SEPARATOR);
    }

    @VisibleForTesting
    String getDestinationPath(IFrameworkCallback frameworkCallback, URL url) {
        // input path looks like /bin/foo/bar and we want dataFileEnv/foo/bar
        String path = url.getPath();
        // Every entry must lie under /bin/, or an IllegalArgumentException is thrown. The prefix
        // is cut off, so /bin/foo/bar maps to <data dir>/foo/bar.
        Preconditions.checkArgument(path.startsWith(BUNDLE_APPLICATION_DIRECTORY),
                "Invalid application path " + path);

        // A null data directory becomes a NullPointerException carrying this message.
        String destinationPath = Preconditions.checkNotNull(
                frameworkCallback.getDataFile(""), "platform does not have file system support").getAbsolutePath();
        return destinationPath + OSGI_PATH_SEPARATOR + path.substring(BUNDLE_APPLICATION_DIRECTORY.length());
    }

    @VisibleForTesting
    void extractTo(URL url, String destinationPath) throws IOException {
        File destinationFile = new File(destinationPath);
        // The result of mkdirs is ignored. If the directory is still missing, the FileOutputStream
        // below fails with FileNotFoundException.
        destinationFile.getParentFile().mkdirs();

        // An existing file is overwritten. Both streams are closed even when the copy fails, which
        // can leave a partial file.
        try (InputStream inputStream = url.openStream();
             OutputStream fileStream = new FileOutputStream(destinationFile)) {
            ByteStreams.copy(inputStream, fileStream);
        }
    }
}

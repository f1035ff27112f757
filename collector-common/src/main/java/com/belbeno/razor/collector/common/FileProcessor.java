/*
 * Tails one file and reports each text line as an event through IFileTailerCallback, keeping its
 * progress in a FileInfo that other threads also lock and read. prepareInitialFile and
 * prepareNewFile set the starting baseline, and run, which may be called again and again, waits
 * for a new file to settle, decides whether to read, and dispatches on the extension. Paths ending
 * in zip or gz are decompressed and read as lines, with the saved reader position counting lines;
 * other files are read from a saved byte offset through a random access reader. The readInProgress
 * flag in FileInfo keeps two runs from reading the same file at once, and afterFileRead clears it
 * while storing the new length and position. cancel and thread interruption stop every read loop
 * between lines or buffers.
 */
package com.belbeno.razor.collector.common;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileProcessor.class);

    private static final String ON_APPEND_NORMAL = "FILE READ: {} [{} -> {}, Bytes Read: {}]";
    private static final String ON_APPEND_COMPRESSED = "FILE LONGER: {}";
    private static final String ON_ROTATE = "FILE ROTATED: {} [{} -> {}, Bytes Read: {}]";
    private static final String ON_CREATE = "FILE CREATED: {}";
    private static final String ON_REDISCOVERY = "FILE REDISCOVERED: {} [File Length: {}]";

    /**
     * Both thresholds are in milliseconds: stabilityThreshold is how long the file must stay
     * unmodified, and tailThreshold caps the total wait in waitUntilStable.
     */
    private final long stabilityThreshold;
    private final long tailThreshold;
    private final AbstractFileWrapper file;
    private final String filePath;
    /**
     * Volatile because cancel may be called from another thread while the read loops poll
     * isCancelled.
     */
    private volatile boolean cancelled;

    private FileInfo fileInfo;
    private IFileTailerCallback callback;
    /**
     * Lines seen in the current run; for compressed files this count is what gets stored as the
     * reader position.
     */
    private long currentLine = 0;

    // Read buffer size in bytes.
    private static final int BUFFER_SIZE = 4096;

    /**
     * The path is captured once here and used for every extension check and log message.
     */
    public FileProcessor(AbstractFileWrapper file, FileInfo info, long stabilityThreshold, long tailThreshold, IFileTailerCallback callback) {
        this.file = Preconditions.checkNotNull(file, "file");
        this.filePath = Preconditions.checkNotNull(file.getPath(), "filePath");
        this.fileInfo = info;
        this.callback = Preconditions.checkNotNull(callback, "plugin");
        this.stabilityThreshold = Preconditions.checkNotNull(stabilityThreshold, "stabilityThreshold");
        this.tailThreshold = Preconditions.checkNotNull(tailThreshold, "tailThreshold");
        this.cancelled = false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void run() {
        LOGGER.debug(formatLogMessage("Processing File - {}"), this.filePath);
        // Reset on each run so compressed streams, which are always reread from their start, count
        // lines from zero.
        currentLine = 0;
        try {
            // Only wait for the file to become stable when nothing has been read yet.
            if (fileInfo.getPreviousFileLength() == 0) {
                waitUntilStable();
            }
            processFile();
        } catch (IOException e) {
            // The error goes to the callback with a message built by SmbUtils, not thrown to the
            // executor.
            reportError(SmbUtils.getSmbExceptionMessage(e), e);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while reading file {}", file.getName(), e);
        } finally {
            // update LastReadTime once processing is done
            synchronized (fileInfo) {
                // Refreshed even after a failure, so AbstractFileWrapper.isRemoteTimedOut counts
                // its 120 second window from the end of this run.
                setLastReadTime();
            }
        }
    }

    /**
     * Baselines at the current length, so for a plain file only bytes appended later are read; for
     * a compressed file the current length is stored and shouldRead reads only once that length
     * changes.
     */
    public void prepareInitialFile() throws IOException, InterruptedException {
        LOGGER.info(formatLogMessage("Preparing file prior to processing - " + this.filePath));
        synchronized (fileInfo) {
            this.fileInfo.setReadInProgress(true);
        }
        setFileBaselines(this.file.getLength());
        synchronized (fileInfo) {
            setLastReadTime();
        }
    }

    /**
     * Reuses the saved reader position when the file still reaches that offset, otherwise starts
     * from 0 and logs the file as created.
     */
    public void prepareNewFile() throws IOException, InterruptedException {
        LOGGER.info(formatLogMessage("Preparing file prior to processing - " + this.filePath));
        long startReaderPosition = fileInfo.getReaderPosition();
        synchronized (fileInfo) {
            this.fileInfo.setReadInProgress(true);
            if (startReaderPosition > 0) {
                if (isRediscovered(startReaderPosition)) {
                    LOGGER.info(ON_REDISCOVERY, this.filePath, startReaderPosition);
                } else {
                    startReaderPosition = 0;
                    LOGGER.info(ON_CREATE, this.filePath);
                }
            } else {
                LOGGER.info(ON_CREATE, this.filePath);
            }
        }
        setFileBaselines(startReaderPosition);
        synchronized (fileInfo) {
            setLastReadTime();
        }
    }

    /**
     * Polls getLastModified and restarts the stable period whenever it changes. With
     * stabilityThreshold 5000 and tailThreshold 20000, an untouched file sleeps 5000 ms and then
     * leaves; a file changed at every check leaves once more than 20000 ms have passed. A
     * threshold of 0 returns at once.
     */
    private void waitUntilStable() throws InterruptedException, IOException {
        Thread currentThread = Thread.currentThread();
        long startTime = System.currentTimeMillis();
        long checkTime = startTime;
        long lastModified = file.getLastModified();

        while (!currentThread.isInterrupted() && !isCancelled()) {
            if (lastModified != file.getLastModified()) {
                lastModified = file.getLastModified();
                checkTime = System.currentTimeMillis();
            }
            long fileStableFor = System.currentTimeMillis() - checkTime;
            long timeForTailing = System.currentTimeMillis() - startTime;

            if (fileStableFor >= stabilityThreshold || timeForTailing > tailThreshold) {
                break;
            }
            long sleepFor = stabilityThreshold - fileStableFor;
            Thread.sleep(sleepFor);
        }
    }

    private void setLastReadTime() {
        // update last read time to now, so we know we're still reading this file
        fileInfo.setLastReadTime(System.currentTimeMillis());
    }

    /**
     * Missing files and directories fail here, before any position is stored.
     */
    private void setFileBaselines(long startReaderPosition) throws IOException, InterruptedException {
        if (!this.file.exists()) {
            throw new FileNotFoundException(String.format("File %s not found", file.getPath()));
        }
        if (!this.file.isFile()) {
            throw new IOException(String.format("%s is not a file", file.getPath()));
        }
        // Compressed files store a line count, not the given offset, because their bytes cannot be
        // sought into.
        if (this.filePath.toLowerCase().endsWith("zip") || this.filePath.toLowerCase().endsWith("gz")) {
            afterFileRead(currentLine);
            if (startReaderPosition == 0) {
                // a new compressed file has not been read: shouldRead sees it longer and reads it whole
                synchronized (fileInfo) {
                    this.fileInfo.setPreviousFileLength(0);
                }
            }
        } else {
            afterFileRead(startReaderPosition);
        }
    }

    /**
     * The flag is tested and set under one lock, so a second concurrent run returns without
     * reading. Each path that continues clears the flag again, either through afterFileRead or
     * explicitly.
     */
    private void processFile() throws IOException, InterruptedException {
        synchronized (fileInfo) {
            if (this.fileInfo.getReadInProgress()) {
                LOGGER.debug("Unable to process, file read already in progress");
                return;
            } else {
                this.fileInfo.setReadInProgress(true);
            }
        }
        boolean shouldRead;
        try {
            shouldRead = shouldRead();
        } catch (IOException e) {
            // the file is tried again on the next run
            synchronized (fileInfo) {
                this.fileInfo.setReadInProgress(false);
            }
            throw e;
        }
        if (shouldRead) {
            if (this.filePath.toLowerCase().endsWith("zip")) {
                processZipFile(file);
            } else if (this.filePath.toLowerCase().endsWith("gz")) {
                // An empty gzip stream has no header, and GZIPInputStream fails with an
                // EOFException on one, so it is skipped.
                if (file.getLength() == 0) {
                    LOGGER.debug("File empty, skip reading");
                    synchronized (fileInfo) {
                        this.fileInfo.setReadInProgress(false);
                    }
                    return;
                }
                processGzipFile(file);
            } else {
                processNormalFile(file);
            }
        } else {
            // an unchanged compressed file is not read, so nothing else clears the flag
            synchronized (fileInfo) {
                this.fileInfo.setReadInProgress(false);
            }
        }
    }

    /**
     * Plain files always go on to processNormalFile, which finds changes by offset. A compressed
     * file is read only when its length differs from the stored one; a shorter file resets
     * position and length to 0 first.
     */
    private boolean shouldRead() throws IOException {
        if (this.filePath.toLowerCase().endsWith("zip") ||
                this.filePath.toLowerCase().endsWith("gz")) {

            synchronized (fileInfo) {
                if (this.file.isLonger(this.fileInfo)) {
                    LOGGER.debug(ON_APPEND_COMPRESSED, this.filePath);
                    return true;
                } else if (this.file.isRotated(this.fileInfo)) {
                    LOGGER.debug(ON_ROTATE, this.filePath);
                    this.fileInfo.reset();
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lines are neither counted nor skipped here, so every line of every entry is reported on each
     * read.
     */
    private void readZipEntry(BufferedReader br) throws IOException, InterruptedException {
        Thread currentThread = Thread.currentThread();

        while (!currentThread.isInterrupted() && !isCancelled()) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            reportEvent(line);
        }
    }

    /**
     * Reads a file line-by-line, and calls plugin API to report each line as an event.
     *
     * @param br Buffered reader for given file
     * @throws IOException
     * @throws InterruptedException
     */
    private void processFileByLine(BufferedReader br) throws IOException, InterruptedException {
        Thread currentThread = Thread.currentThread();

        while (!currentThread.isInterrupted() && !isCancelled()) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            // For new files, readerPosition is zero, so everything is read.
            // For rotated or changed files, skip the lines already read.
            if (currentLine >= fileInfo.getReaderPosition()) {
                reportEvent(line);
            }
            currentLine++;
        }
    }

    private void processZipFile(AbstractFileWrapper file) throws IOException, InterruptedException {
        LOGGER.trace("Processing zip file ...");
        // Both readers are closed by try-with-resources, and the finally block still runs if
        // opening the stream fails.
        try (ZipInputStream zis = new ZipInputStream(file.getInputStream());
             BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"))) {
            ZipEntry entry;

            // iterate through each entry and read the contents
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    readZipEntry(br);
                }
                // Closing each entry before getNextEntry moves the stream on to the next entry's
                // data.
                zis.closeEntry();
            }
        } finally {
            afterFileRead(currentLine);
        }
    }

    private void processGzipFile(AbstractFileWrapper file) throws IOException, InterruptedException {
        LOGGER.trace("Processing gzip file ...");
        try (GZIPInputStream zis = new GZIPInputStream(file.getInputStream());
             BufferedReader br = new BufferedReader(new InputStreamReader(zis, "UTF-8"))) {
            processFileByLine(br);

        } finally {
            long newPosition = currentLine > fileInfo.getReaderPosition() ? currentLine : fileInfo.getReaderPosition();
            afterFileRead(newPosition);
        }
    }

    private void processNormalFile(AbstractFileWrapper file) throws IOException, InterruptedException {
        long previousReaderPosition = fileInfo.getReaderPosition();
        // Starts at the saved offset so that, if the reader cannot be opened, the finally block
        // stores the position unchanged.
        long rePos = previousReaderPosition;
        boolean rotated = false;
        long seekPosition = previousReaderPosition;

        try (IRandomAccessFileWrapper reader = file.getRandomAccessFile()) {
            if (previousReaderPosition == 0) {
                reader.seek(0);
            } else {
                // step back one byte to check that the previous position still exists
                reader.seek(previousReaderPosition - 1);
                if (rotated(reader, previousReaderPosition)) {
                    synchronized (fileInfo) {
                        // reset sets the position to 0, so a rotated file is read again from its
                        // first byte.
                        fileInfo.reset();
                        seekPosition = fileInfo.getReaderPosition();
                    }
                    reader.seek(seekPosition);
                    rotated = true;
                }
            }
            rePos = seekPosition;
            // readLines returns the offset just past the last complete line, so an unterminated
            // trailing line is read again next time.
            rePos = readLines(reader);
            if (rotated) {
                LOGGER.info(ON_ROTATE, filePath, seekPosition, rePos, rePos - seekPosition);
            } else if (rePos > seekPosition) {
                LOGGER.info(ON_APPEND_NORMAL, filePath, seekPosition, rePos, rePos - seekPosition);
            } else {
                LOGGER.debug("No change for file {} [Reader Position: {}]", filePath, rePos);
            }
        } catch (FileNotFoundException e) {
            // file may not exist for remote files (such as SMB)
            reportError(e.getMessage(), e);
        } catch (MalformedURLException e) {
            // error in file URL
            reportError("Unable to resolve SMB URL for file during RandomAccessFile creation", e);
        } catch (UnknownHostException e) {
            // error in URL host
            reportError("Unable to resolve SMB host during RandomAccessFile creation", e);
        } finally {
            // Runs on success and on every handled or thrown error, clearing the flag and storing
            // the offset.
            afterFileRead(rePos);
        }
    }

    /**
     * Reads one byte at the current pointer. If the wrapper leaves the pointer unmoved when no
     * byte is read, a saved offset of 100 on a 40-byte file leaves the pointer at 99, not 100,
     * which counts as rotated.
     */
    private boolean rotated(IRandomAccessFileWrapper reader, long previousReaderPosition) throws IOException {
        byte[] charBuffer = new byte[1];
        reader.read(charBuffer, 0, charBuffer.length);
        long filePointer = reader.getFilePointer();
        return filePointer != previousReaderPosition;
    }

    /**
     * This reads 2 bytes from offset previousReaderPosition - 1, so the pointer reaches
     * previousReaderPosition only when the file still holds that offset. For a saved offset of
     * 100, a 100-byte file gives true, a 150-byte file moves the pointer to 101, also true, and a
     * 50-byte file gives false.
     */
    private boolean isRediscovered(long previousReaderPosition) throws IOException {

        // An offset of 0 has nothing to confirm, and this also avoids seeking to -1.
        if (previousReaderPosition < 1) {
            return false;
        }
        try (IRandomAccessFileWrapper reader = file.getRandomAccessFile();) {
            reader.seek(previousReaderPosition - 1);
            byte[] charBuffer = new byte[2];
            reader.read(charBuffer, 0, charBuffer.length);
            long filePointer = reader.getFilePointer();
            return filePointer >= previousReaderPosition;
        }
    }

    /**
     * Splits raw bytes into lines ending in LF, CRLF or a lone CR, appending each byte as one
     * char. rePos only moves past complete lines: for bytes "ab\ncd" at offset 0, "ab" is reported
     * and 3 is returned, leaving "cd" for the next read.
     */
    private long readLines(IRandomAccessFileWrapper reader) throws IOException, InterruptedException {
        Thread currentThread = Thread.currentThread();
        StringBuilder sb = new StringBuilder();
        byte[] inbuf = new byte[BUFFER_SIZE];
        long pos, rePos;
        int i = 0;
        boolean lineLimitReached = false;
        boolean seenCR = false;

        pos = rePos = reader.getFilePointer();

        while (!currentThread.isInterrupted() && !isCancelled()) {
            int num = reader.read(inbuf, 0, inbuf.length);

            if (num == -1) {
                // no more data to be read
                break;
            }

            for (i = 0; i < num; i++) {
                byte ch = inbuf[i];

                // A CR is held in seenCR until the next byte shows whether it starts a CRLF pair
                // or ends the line on its own.
                switch (ch) {
                    case '\n':
                        seenCR = false;
                        if (!lineLimitReached) {
                            // report event
                            reportEvent(sb.toString());
                        }
                        lineLimitReached = false;
                        sb.setLength(0);
                        rePos = pos + i + 1;
                        break;

                    case '\r':
                        // a CR after a CR ends the line at the first one
                        if (seenCR) {
                            if (!lineLimitReached) {
                                reportEvent(sb.toString());
                            }
                            lineLimitReached = false;
                            sb.setLength(0);
                            // The second CR is not consumed: the line ends at it, and it starts
                            // the next line ending.
                            rePos = pos + i;
                        }
                        seenCR = true;
                        break;

                    default:
                        if (seenCR) {
                            seenCR = false;
                            if (!lineLimitReached) {
                                // report event
                                reportEvent(sb.toString());
                            }
                            lineLimitReached = false;
                            sb.setLength(0);
                            rePos = pos + i;
                        }
                        // just no... way too long of a line
                        if (sb.length() > 2000) {
                            if (!lineLimitReached) {
                                LOGGER.debug("Line limit reached while reading {}, ignoring line!", this.filePath);
                            }
                            lineLimitReached = true;
                        }
                        if (!lineLimitReached) {
                            sb.append((char) ch); // add character, not its ascii value
                        }
                }
            }
            // pos tracks the absolute offset of the next buffer, so rePos stays a file offset
            // across buffers.
            pos = reader.getFilePointer();
            inbuf = new byte[BUFFER_SIZE];
        }
        // A CR as the very last byte ends a line, and pos then equals the end of the data read.
        if (seenCR) {
            seenCR = false;
            if (!lineLimitReached) {
                // report event
                reportEvent(sb.toString());
            }
            lineLimitReached = false;
            sb.setLength(0);
            rePos = pos;
        }
        return rePos;
    }

    /**
     * Flag, length and position change under one lock so other threads never see them half
     * updated; the length is read fresh from the file here.
     */
    private void afterFileRead(long readerPosition) throws IOException {
        synchronized (fileInfo) {
            this.fileInfo.setReadInProgress(false);
            this.fileInfo.setPreviousFileLength(this.file.getLength());
            this.fileInfo.setReaderPosition(readerPosition);
        }
    }

    private void reportEvent(String payload) {
        // The timestamp is when the line is reported, not when it was written.
        callback.reportEventFromThread(payload, System.currentTimeMillis());
    }

    private void reportError(String message, Exception e) {
        LOGGER.error("Error during file processing for file at path: {}", file.getPath());
        callback.reportErrorFromThread(formatLogMessage(message), e);
    }

    private String formatLogMessage(String message) {
        // Messages carry the file name, while reportError logs the full path as well.
        return String.format("[File: %s] -- %s", file.getName(), message);
    }
}

/*
 * Implements the file abstraction for local files by delegating each operation to java.io.File and
 * java.nio. isRemote is always false, and getChildFiles wraps each listed entry in a new
 * FileWrapper.
 */
package com.belbeno.razor.collector.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Local-file version over java.io.File.
 */
class FileWrapper extends AbstractFileWrapper {

    private final File file;

    public FileWrapper(String path) {
        this(new File(path));
    }

    private FileWrapper(File file) {
        this.file = file;
    }

    @Override
    public void createNewFile() throws IOException {
        // The boolean result is ignored, so an already existing file is not an error.
        file.createNewFile();
    }

    @Override
    public void delete() throws IOException {
        // A missing file is not an error, but a non-empty directory makes Files.deleteIfExists
        // throw.
        Files.deleteIfExists(file.toPath());
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // FileOutputStream truncates an existing file rather than appending to it.
        return new FileOutputStream(file);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public IRandomAccessFileWrapper getRandomAccessFile() throws FileNotFoundException {
        return new RandomAccessFileWrapper(file);
    }

    @Override
    public long getLastModified() {
        // java.io.File returns 0 for a file that does not exist or cannot be read.
        return file.lastModified();
    }

    @Override
    public long getLength() {
        // Also 0 when the file does not exist.
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public List<AbstractFileWrapper> getChildFiles() throws IOException {
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is turned into an IOException.
        if (files == null) {
            throw new IOException("Cannot list files of " + file.getPath());
        }
        List<AbstractFileWrapper> children = new ArrayList<>();
        for (File child : files) {
            children.add(new FileWrapper(child));
        }
        return children;
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public boolean isRemote() {
        return false;
    }
}

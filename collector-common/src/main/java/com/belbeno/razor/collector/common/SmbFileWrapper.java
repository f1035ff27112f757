/*
 * Implements AbstractFileWrapper over a jcifs SmbFile, passing file queries and streams to it. It
 * keeps the smb: path string and the NTLM authentication, so child entries and random-access
 * readers use the same credentials. Paths given with backslashes are turned into smb: URLs once,
 * when the wrapper is built.
 */
package com.belbeno.razor.collector.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

class SmbFileWrapper extends AbstractFileWrapper {

    private final String sharePath;
    private final SmbFile file;
    private final NtlmPasswordAuthentication auth;

    public SmbFileWrapper(String sharePath, NtlmPasswordAuthentication auth) throws MalformedURLException {
        // The path is formatted twice, once for the SmbFile and once for the stored sharePath, so
        // getPath returns the same smb: form that jcifs was given.
        this(new SmbFile(formatSmbDrive(sharePath), auth), formatSmbDrive(sharePath), auth);
    }

    // for SmbFileWrapper to SmbFileWrapper
    public SmbFileWrapper(SmbFile file, String sharePath, NtlmPasswordAuthentication auth) {
        this.file = file;
        this.sharePath = sharePath;
        this.auth = auth;
    }

    @Override
    public void createNewFile() throws IOException {
        file.createNewFile();
    }

    @Override
    public void delete() throws IOException {
        file.delete();
    }

    @Override
    public boolean exists() throws SmbException {
        return file.exists();
    }

    @Override
    public long getLastModified() throws SmbException {
        return file.lastModified();
    }

    @Override
    public long getLength() throws SmbException {
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isDirectory() throws SmbException {
        return file.isDirectory();
    }

    @Override
    public boolean isFile() throws SmbException {
        return file.isFile();
    }

    @Override
    public List<AbstractFileWrapper> getChildFiles() throws SmbException {
        List<AbstractFileWrapper> children = new ArrayList<>();
        // Each child gets this wrapper's authentication and takes its jcifs path as its own path;
        // an SmbException from listFiles is passed on to the caller.
        for (SmbFile child : file.listFiles()) {
            children.add(new SmbFileWrapper(child, child.getPath(), auth));
        }
        return children;
    }

    @Override
    public String getPath() {
        return sharePath;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return file.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return file.getOutputStream();
    }

    @Override
    public IRandomAccessFileWrapper getRandomAccessFile() throws SmbException, MalformedURLException, UnknownHostException, FileNotFoundException {
        // Each call opens a new reader over the same SmbFile, and the caller is responsible for
        // closing it.
        return new SmbRandomAccessFileWrapper(file);
    }

    public static String formatSmbDrive(String sharePath) {
        String urlPath = sharePath.replace('\\', '/');
        return String.format("smb:%s", urlPath);
    }

    @Override
    public boolean isRemote() {
        // Always true, so callers can tell share-backed files apart from local ones.
        return true;
    }
}

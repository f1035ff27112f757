/*
 * Test double for the host's data source callback, recording what a plugin hands over so tests can
 * read it back. Events go into a blocking queue, errors into another, and reportRun calls are
 * counted. Credential look-ups come from the map given at construction. Blobs and flushes are
 * ignored, the agent key and fingerprint are null, and configuration values pass through as-is.
 */
package com.belbeno.razor.collector.common;

import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.Blob;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.protocol.Credential;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of a data source test: records what the plugin puts and reports, and answers
 * credential look-ups from a map. Shared with the data source modules as a test jar.
 */
public class RecordingDataSourceCallback implements IDataSourceCallback {

    /** "dataSourceId:payload" for each Event, the BinaryEvent itself for each binary one */
    public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Only error messages are kept; the cause given to reportError is dropped.
     */
    public final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    public final AtomicInteger runs = new AtomicInteger();
    /**
     * Looked up by id; an unknown id yields null.
     */
    private final Map<String, Credential> credentials;

    public RecordingDataSourceCallback(Map<String, Credential> credentials) {
        this.credentials = credentials;
    }

    @Override
    public void put(Event record) {
        // For example, data source "ds1" with payload "x" is recorded as "ds1:x".
        events.add(record.getDataSourceId() + ":" + record.getPayload());
    }

    @Override
    public void put(BinaryEvent record) {
        events.add(record);
    }

    /**
     * Blobs are not recorded.
     */
    @Override
    public void put(Blob blob) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void reportRun() {
        runs.incrementAndGet();
    }

    @Override
    public Credential lookupCredential(String credentialId) {
        return credentials.get(credentialId);
    }

    @Override
    public void reportError(String msg) {
        errors.add(msg);
    }

    @Override
    public void reportError(String msg, Throwable cause) {
        errors.add(msg);
    }

    @Override
    public String getAgentKey() {
        // No agent key or fingerprint is available in tests.
        return null;
    }

    @Override
    public String getFingerprint() {
        return null;
    }

    @Override
    public String decryptConfigurationValue(String value) {
        // Values come back unchanged; nothing is decrypted.
        return value;
    }
}

package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.protocol.Credential;

/**
 * Mirrors IAggregator's three put overloads and flush, and adds reportRun and lookupCredential.
 */
public interface IDataSourceCallback extends ICollectorPluginCallback {

    /**
     * Adds an event to the aggregator.
     *
     * @param record the record
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void put(Event record) throws InterruptedException;

    /**
     * Adds a byte array event to the aggregator.
     *
     * @param record the record
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void put(BinaryEvent record) throws InterruptedException;

    /**
     * Adds a blob event to the aggregator.
     *
     * @param blob the blob
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void put(Blob blob) throws InterruptedException;

    /**
     * Request that any internal old buffers get flushed
     */
    void flush();

    public void reportRun();

    /**
     * Same signature as ITaskExecutorCallback.lookupCredential: a Credential by id.
     */
    public Credential lookupCredential(String credentialId);

}

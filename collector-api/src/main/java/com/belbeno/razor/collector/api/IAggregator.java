package com.belbeno.razor.collector.api;

/**
 * Data source plugins will push all data to an instance of IAggregator. The Aggregator is responsible for
 * storing the data in a memory buffer or on disk depending on the amount of data and network connectivity
 * between the agent and the managed system.
 *
 */
public interface IAggregator extends ICollectorPlugin {

    /**
     * Sets the callback for this plugin.
     *
     * @param callback
     */
    void setCallback(IAggregatorCallback callback);

    /**
     * Adds a string event to the aggregator.
     *
     * @throws InterruptedException if the calling thread is interrupted
     */
    void put(Event record) throws InterruptedException;

    /**
     * Adds a byte-array event to the aggregator.
     *
     * @throws InterruptedException if the calling thread is interrupted
     */
    void put(BinaryEvent record) throws InterruptedException;

    /**
     * Adds a blob event to the aggregator.
     *
     * @throws InterruptedException if the calling thread is interrupted
     */
    void put(Blob blob) throws InterruptedException;

    /**
     * Causes the call to block until all internally buffered data is flushed to disk
     */
    void flush();

}

package com.belbeno.razor.collector.common.portwatcher;

/**
 * Implementations run on their own thread through run(), and stop() ends that loop from another
 * thread.
 */
public interface PortWatcher extends Runnable {

    /**
     * Stop watching the configured port.
     * <em>The stop() function <b>must</b> be thread-safe relative to run().</em>
     * That is, stop() must be able to be called with interruption to another thread calling run().
     */
    public abstract void stop();
}

package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.api.IDataSourceCallback;

/**
 * Abstraction used when reading bytes from a port and sending to an central collection point.
 */
public interface TextEventHandler {

    // TODO: Define where a unique identifier for the source comes from, and how it gets past to the handler
    void handle(String dataSourceId, IDataSourceCallback callback, String event) throws InterruptedException;

}

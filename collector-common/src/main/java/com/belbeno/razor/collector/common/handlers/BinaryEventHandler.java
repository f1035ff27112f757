package com.belbeno.razor.collector.common.handlers;

import com.belbeno.razor.collector.api.IDataSourceCallback;

/**
 * Abstraction used when reading bytes from a port and sending to an central collection point.
 */
public interface BinaryEventHandler {

    // TODO: Define where a unique identifier of this source comes from and how it gets passed to the handler
    void handle(String dataSourceId, IDataSourceCallback callback, byte[] bytes) throws InterruptedException;

}

/*
 * Wraps the bytes in a BinaryEvent stamped with the data source id and the current wall-clock
 * milliseconds, then puts it on the callback.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.belbeno.razor.collector.api.BinaryEvent;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.BinaryEventHandler;

/**
 * Constructs and places {@link com.belbeno.razor.collector.api.BinaryEvent BinaryEvent}s on the canonical data queue.
 * 
 */
public class DefaultBinaryEventHandler implements BinaryEventHandler {

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, byte[] data) throws InterruptedException {
        // The timestamp is taken here, after the whole stream was read, not when the first byte
        // arrived.
        callback.put(new BinaryEvent(dataSourceId, System.currentTimeMillis(), data));
    }

}

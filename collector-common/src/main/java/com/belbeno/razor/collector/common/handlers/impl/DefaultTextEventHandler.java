/*
 * Wraps each string in an Event with the data source id and the current time in milliseconds, and
 * hands it to the callback.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.TextEventHandler;

/**
 * Constructs and places {@link com.belbeno.razor.collector.api.Event Event} objects on the canonical data queue.
 * 
 */
public class DefaultTextEventHandler implements TextEventHandler {

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, String event) throws InterruptedException{
        // The string is not checked, so a null is wrapped as is.
        callback.put(new Event(dataSourceId, System.currentTimeMillis(), event));
    }
}

package com.belbeno.razor.collector.api;

/**
 * Manages all data export on the end point - handles requests, validation, scheduling and returns status updates
 *
 **/
public interface IDataExportManager extends ICollectorPlugin{

    /**
     * Sets the callback for this service
     *
     * @param callback
     */
    public void setCallback(IDataExportManagerCallback callback);
}

package com.belbeno.razor.collector.api;

/**
 * A data source gets its output channel only through the callback set here.
 */
public interface IDataSource extends ICollectorPlugin {

    /**
     * Sets the callback for this plugin.
     *
     * @param callback the callback
     */
    public void setCallback(IDataSourceCallback callback);

}

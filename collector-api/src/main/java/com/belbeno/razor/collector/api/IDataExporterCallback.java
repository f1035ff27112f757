package com.belbeno.razor.collector.api;

/**
 * Adds nothing; exporters get only the shared ICollectorPluginCallback methods.
 */
public interface IDataExporterCallback extends ICollectorPluginCallback {

    // no methods needed (yet)

}

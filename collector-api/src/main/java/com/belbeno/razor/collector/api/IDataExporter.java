package com.belbeno.razor.collector.api;

/**
 * Plugin implementations should handle the export of the data - there could be several technology exporters (Splunk,
 * Log4j etc)
 *
 **/
public interface IDataExporter extends ICollectorPlugin {

    /**
     * Exports the given content under the given export identifier.
     *
     * @param exportId
     * @param content
     * @throws com.belbeno.razor.collector.api.DataExportException
     */
    public void exportData(String exportId, String content) throws DataExportException;

    /**
     * Sets the callback for this plugin
     *
     * @param callback
     */
    public void setCallback(IDataExporterCallback callback);
}

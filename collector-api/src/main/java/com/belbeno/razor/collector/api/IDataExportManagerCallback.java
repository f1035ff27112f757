package com.belbeno.razor.collector.api;

/**
 * exportDataViaExporter declares the same DataExportException as IDataExporter.exportData and adds
 * an exporterId to choose the exporter.
 */
public interface IDataExportManagerCallback extends ICollectorPluginCallback {

    /**
     * Return a pre-configured http client that logs into the cloud service.
     * @return A working HTTP client
     */
    public ChallengeResponseHttpClient getHttpClient();

    /**
     * Exports the data as requested by via the plugin found by exporterId
     *
     * @param exporterId
     * @param exportId
     * @param content
     */
    public void exportDataViaExporter(String exporterId, String exportId, String content) throws DataExportException;
}

package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ChallengeResponseHttpClient;
import com.belbeno.razor.collector.api.DataExportException;
import com.belbeno.razor.collector.api.IDataExportManagerCallback;

/**
 * The target can be replaced through setDelegate while holders of this wrapper keep the same
 * reference. The volatile field makes each call use the latest target.
 */
public class DataExportManagerCallbackWrapper extends CollectorPluginCallbackWrapper implements IDataExportManagerCallback {
	private volatile IDataExportManagerCallback delegate;
	
	public void setDelegate(IDataExportManagerCallback delegate) {
		this.delegate = delegate;
	}

	@Override
	public IDataExportManagerCallback delegate() {
		return delegate;
	}
	
    /**
     * Get the HTTP client singleton of the core for accessing the safe-harbor.
     * @return HTTP client, never null
     */
	@Override
	public ChallengeResponseHttpClient getHttpClient() {
		return delegate().getHttpClient();
	}

    /**
     * Function to allow a data export manager to export data from the queues through a specified
     * {@link IDataExporter} and to directly handle data translation task results.This function must not be used for 
     * scenario other than above.
     * @param dataExporterId Id of the plugin which will be used for export.
     * @param dataTypeName name for the type of data being exported
     * @param exportData data itself in serialized form
     *
     * @throws DataExportException if the export fails.
     */
	@Override
	public void exportDataViaExporter(String exporterId, String exportId, String content) throws DataExportException {
		// DataExportException from the delegate propagates unchanged. With no delegate set this
		// throws NullPointerException instead.
		delegate().exportDataViaExporter(exporterId, exportId, content);
	}
}

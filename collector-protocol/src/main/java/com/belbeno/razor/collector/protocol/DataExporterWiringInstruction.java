package com.belbeno.razor.collector.protocol;

/**
 * Wiring instruction to set up a DataExporter for a DataExportManager.
 * 
 *
 */
public class DataExporterWiringInstruction {
	/**
	 * Set through JSON binding; stays null when the instruction names no exporter.
	 */
	private String dataExporterId;

	public String getDataExporterId() {
		return dataExporterId;
	}

	public void setDataExporterId(String dataExporterId) {
		this.dataExporterId = dataExporterId;
	}
}

package com.belbeno.razor.collector.protocol;

/**
 * describes the wiring instructions for an event source
 *
 */
public class EventSourceWiringInstruction {
	/**
	 * Plain JSON bean with no checks: each ID is stored as given and stays null when the JSON
	 * omits it. Deciding which components an event source needs is left to the code that applies
	 * the wiring.
	 */
	private String dataSourceId;
	private String eventFilterId;
	private String aggregatorId;
	private String spilloverHandlerId;
	private String transmitterId;
	private String credentialsStoreId;

	/**
	 * @return The ID of the data source being wired
	 */
	public String getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	
	/**
	 * @return the Id of the filter to apply
	 */
	public String getEventFilterId() {
		return eventFilterId;
	}
	public void setEventFilterId(String eventFilterId) {
		this.eventFilterId = eventFilterId;
	}
	
	/**
	 * @return the Id of the aggregator to use
	 */
	public String getAggregatorId() {
		return aggregatorId;
	}
	public void setAggregatorId(String aggregatorId) {
		this.aggregatorId = aggregatorId;
	}
	
	/**
	 * @return the Id of the spillover handler to use
	 */
	public String getSpilloverHandlerId() {
		return spilloverHandlerId;
	}
	public void setSpilloverHandlerId(String spilloverHandlerId) {
		this.spilloverHandlerId = spilloverHandlerId;
	}
	
	/**
	 * @return the ID of the transmitter instance to use
	 */
	public String getTransmitterId() {
		return transmitterId;
	}
	public void setTransmitterId(String transmitterId) {
		this.transmitterId = transmitterId;
	}
	
	/**
	 * @return the ID of the credential store to use
	 */
	public String getCredentialsStoreId() {
		return credentialsStoreId;
	}
	public void setCredentialsStoreId(String credentialsStoreId) {
		this.credentialsStoreId = credentialsStoreId;
	}
}

package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Describes the shared components used to set up the system.
 *
 */
public class SingletonsWiringInstruction {
	/**
	 * Only the credentials store is required; the data export manager and task manager IDs may be
	 * null.
	 */
	private final String credentialsStoreId;
	private final String dataExportManagerId;
	private final String taskManagerId;
	
	@JsonCreator
	public SingletonsWiringInstruction(
		@JsonProperty("credentialsStoreId") String credentialsStoreId,
		@JsonProperty("dataExportManagerId") String dataExportManagerId,
		@JsonProperty("taskManagerId") String taskManagerId
	) {
		this.credentialsStoreId = checkNotNull(credentialsStoreId, "credentialsStoreId");
		// Unlike credentialsStoreId, these two are not checked, so their getters can return null.
		this.dataExportManagerId = dataExportManagerId;
		this.taskManagerId = taskManagerId;
	}
	
	/**
	 * @return The ID of the component to be used to provide access to credentials
	 */
	public String getCredentialsStoreId() {
		return credentialsStoreId;
	}
	
	/**
	 * @return The ID of the data export manager component
	 */
	public String getDataExportManagerId() {
		return dataExportManagerId;
	}
	
	/**
	 * @return The ID of the task manager component
	 */
	public String getTaskManagerId() {
		return taskManagerId;
	}
}

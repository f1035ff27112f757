/*
 * JSON response holding a list of ExportDataWrapper entries, each naming an export, a data
 * exporter, a data type and the data itself as a JSON string. Jackson builds both types through
 * annotated constructors that reject null values, and both compare by value.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

/*
 * the Exportdata that has to be uploaded to the device
 */

public class ExportDataResponse {

	private List<ExportDataWrapper> exportDataWrappers;

	@JsonCreator
	public ExportDataResponse(
			@JsonProperty("exportDataWrappers") List<ExportDataWrapper> exportDataWrappers) {
		// The list is kept as passed, not copied, so edits the caller makes after construction
		// change this response and its hashCode.
		this.exportDataWrappers = checkNotNull(exportDataWrappers, "exportDataWrappers");
	}

	public List<ExportDataWrapper> getExportDataWrappers() {
		return exportDataWrappers;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(exportDataWrappers);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof ExportDataResponse) {
			ExportDataResponse other = (ExportDataResponse) obj;
			// List equality compares element by element in order, so the same wrappers in a
			// different order make two responses unequal.
			return Objects.equal(exportDataWrappers, other.exportDataWrappers);
		}
		return false;
	}

	public static class ExportDataWrapper {
		private String exportId;
		private String dataExporterId;
		private String exportDataJson;
		private String exportDataType;

		/**
		 * The parameter order puts exportDataType before exportDataJson, unlike the field order.
		 * Jackson matches by property name, but Java callers must pass the type third and the JSON
		 * fourth.
		 */
		@JsonCreator
		public ExportDataWrapper(
				@JsonProperty("exportId") String exportId,
				@JsonProperty("dataExporterId") String dataExporterId,
				@JsonProperty("exportDataType") String exportDataType,
				@JsonProperty("exportDataJson") String exportDataJson) {
			this.exportId = checkNotNull(exportId, "exportId");
			this.dataExporterId = checkNotNull(dataExporterId, "dataExporterId");
			this.exportDataType = checkNotNull(exportDataType, "exportdataType");
			this.exportDataJson = checkNotNull(exportDataJson, "exportDataJson");
		}

		public String getExportId() {
			return exportId;
		}

		public String getDataExporterId() {
			return dataExporterId;
		}

		public String getExportDataType() {
			return exportDataType;
		}

		public String getExportDataJson() {
			return exportDataJson;
		}

		@Override
		public int hashCode() {
			return Objects
					.hashCode(exportId, dataExporterId, exportDataType, exportDataJson);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ExportDataWrapper) {
				ExportDataWrapper other = (ExportDataWrapper) obj;
				// All four fields must match, so two wrappers for the same export with different
				// JSON text are unequal.
				return Objects.equal(exportId, other.exportId)
						&& Objects.equal(dataExporterId, other.dataExporterId)
						&& Objects.equal(this.exportDataType, other.exportDataType)
						&& Objects.equal(exportDataJson, other.exportDataJson);
			}
			return false;
		}
	}
}

/*
 * Stand-in: part of a small working replacement for the maker's CEF formatter library, which
 * can't be had. Holds the members that the parsing library calls.
 */
package com.belbeno.cef.formatter;

import java.util.Collections;
import java.util.Map;

/**
 * One CEF line: its optional syslog header, the seven prefix fields and the extension.
 */
public final class CefMessage {

	private final Header header;
	private final int version;
	private final String deviceVendor;
	private final String deviceProduct;
	private final String deviceVersion;
	private final String signatureId;
	private final String name;
	private final String severity;
	private final Extension extension;

	CefMessage(Header header, int version, String deviceVendor, String deviceProduct, String deviceVersion,
			String signatureId, String name, String severity, Extension extension) {
		this.header = header;
		this.version = version;
		this.deviceVendor = deviceVendor;
		this.deviceProduct = deviceProduct;
		this.deviceVersion = deviceVersion;
		this.signatureId = signatureId;
		this.name = name;
		this.severity = severity;
		this.extension = extension;
	}

	/**
	 * @return the syslog header, or null when the line has none
	 */
	public Header getHeader() {
		return header;
	}

	public int getVersion() {
		return version;
	}

	public String getDeviceVendor() {
		return deviceVendor;
	}

	public String getDeviceProduct() {
		return deviceProduct;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public String getName() {
		return name;
	}

	public String getSeverity() {
		return severity;
	}

	public Extension getExtension() {
		return extension;
	}

	/**
	 * The syslog header before "CEF:": a timestamp and the host that sent the line.
	 */
	public static final class Header {
		private final String timestamp;
		private final String cefHost;

		Header(String timestamp, String cefHost) {
			this.timestamp = timestamp;
			this.cefHost = cefHost;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public String getCefHost() {
			return cefHost;
		}
	}

	/**
	 * The key=value pairs after the prefix, with their values unescaped.
	 */
	public static final class Extension {
		private final Map<String, String> fieldMap;

		Extension(Map<String, String> fieldMap) {
			this.fieldMap = Collections.unmodifiableMap(fieldMap);
		}

		public Map<String, String> getFieldMap() {
			return fieldMap;
		}
	}
}

/*
 * Immutable bundle identity made of a symbolic name, a version and an engine flag. Both strings
 * are required, and equals, hashCode and toString use only the name and version.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

public class BundleInfo {
	private final String symbolicName;
	private final String version;
	private final boolean isEngine;

	/**
	 * Convenience form for a non-engine bundle; the flag defaults to false, the same value the
	 * JSON constructor gets when "engine" is absent.
	 */
	public BundleInfo(String symbolicName, String version) {
		this(symbolicName, version, false);
	}

	@JsonCreator
	public BundleInfo(
		@JsonProperty("symbolicName") String symbolicName,
		@JsonProperty("version") String version,
		@JsonProperty("engine") boolean isEngine
	) {
		this.symbolicName = checkNotNull(symbolicName, "symbolicName");
		this.version = checkNotNull(version, "version");
		this.isEngine = checkNotNull(isEngine, "isEngine");
	}
	
	public String getSymbolicName() {
		return symbolicName;
	}
	
	public String getVersion() {
		return version;
	}

	public boolean isEngine() {
		return isEngine;
	}
	
	@Override
	public int hashCode() {
		// Leaves out isEngine to match equals, so two entries that differ only in that flag hash
		// and compare equal, and a set keeps just one of them.
		return Objects.hashCode(symbolicName, version);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof BundleInfo) {
			BundleInfo other = (BundleInfo)obj;
			return Objects.equal(symbolicName, other.symbolicName) && Objects.equal(version, other.version);
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Joins name and version with a dash, e.g. name "core" and version "1.2.0" give
		// "core-1.2.0".
		return new StringBuilder(symbolicName).append("-").append(version).toString();
	}
}

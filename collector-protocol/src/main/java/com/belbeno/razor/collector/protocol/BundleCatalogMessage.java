/*
 * Immutable JSON message that pairs a repository URL with a list of BundleInfo entries. Jackson
 * builds it through the annotated constructor, which rejects a null URL or a null list.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.copyOf;

public class BundleCatalogMessage {
	private final String obrRepositoryUrl;
	private final List<BundleInfo> bundleCatalog;
	
	@JsonCreator
	public BundleCatalogMessage (
		@JsonProperty("obrRepositoryUrl") String obrRepositoryUrl,
		@JsonProperty("bundleCatalog") List<BundleInfo> bundleCatalog) {
		this.obrRepositoryUrl = checkNotNull(obrRepositoryUrl, "obrRepositoryUrl");
		// Guava's copyOf makes an immutable copy, so later changes to the passed list don't show
		// here, and a null element fails with NullPointerException.
		this.bundleCatalog = copyOf(checkNotNull(bundleCatalog, "bundleCatalog"));
	}
	
	public String getObrRepositoryUrl() {
		return obrRepositoryUrl;
	}
	
	public List<BundleInfo> getBundleCatalog() {
		return bundleCatalog;
	}
}

package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * A URL or host flagged by a threat provider. The url, provider and type are required;
 * additionalInfoUrl may be null. With no equals or hashCode, instances compare by identity.
 */
public final class MaliciousUrlValue {

  /**
   * A malicious URL pattern or threat type.
   */
  public enum Type {

    /**
     * A phishing website.
     */
    PHISHING,

    /**
     * A website containing malware.
     */
    MALWARE,

    /**
     * A website containing both phishing and malware or an unknown type of malicious activity.
     */
    MALICIOUS
  }

  /**
   * A provider for malicious URL and host lists.
   */
  public enum ThreatProvider {

    /**
     * Endpoint malicious URL list not specific to a provider.
     */
    WATCHED_URLS,

    /**
     * Endpoint malicious host list not specific to a provider.
     */
    WATCHED_HOSTS,

    /**
     * Google phishing list.
     */
    GSB_PHISHING,

    /**
     * Google malware list.
     */
    GSB_MALWARE
  }

  @JsonProperty
  private final String url;

  @JsonProperty
  private final ThreatProvider provider;

  @JsonProperty
  private final Type type;

  @JsonProperty
  private final String additionalInfoUrl;

  @JsonCreator
  public MaliciousUrlValue(
      @JsonProperty("url") String url,
      @JsonProperty("provider") ThreatProvider provider,
      @JsonProperty("type") Type type,
      @JsonProperty("additionalInfoUrl") String additionalInfoUrl) {
    // The null checks also apply when building from JSON, so a missing field fails
    // deserialization.
    this.url = Preconditions.checkNotNull(url, "url");
    this.provider = Preconditions.checkNotNull(provider, "provider");
    this.type = Preconditions.checkNotNull(type, "type");
    this.additionalInfoUrl = additionalInfoUrl;
  }

  /**
   * The malicious URL or host name.
   *
   * @return The malicious URL or host name
   */
  public String getUrl() {
    return url;
  }

  /**
   * The provider.
   *
   * @return The provider
   */
  public ThreatProvider getProvider() {
    return provider;
  }

  /**
   * The type.
   *
   * @return The type
   */
  public Type getType() {
    return type;
  }

  /**
   * The additional info URL if available.
   *
   * @return An additional info URL if available
   */
  public String getAdditionalInfoUrl() {
    return additionalInfoUrl;
  }
}

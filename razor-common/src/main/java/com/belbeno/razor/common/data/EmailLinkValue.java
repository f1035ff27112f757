package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

/**
 * A value representing an HTML link included in an email message.
 * 
 * Immutable, thread-safe.
 *
 */
public class EmailLinkValue {
  
  @JsonProperty
  private final String url;
  
  @JsonProperty
  private final String label;
  
  private static final Set<String> ALLOWED_PROTOCOLS = new ImmutableSet.Builder<String>()
      .add("http")
      .add("https")
      .add("ftp")
      .build();
  
  @JsonCreator
  public EmailLinkValue(@JsonProperty("url") String url,
                        @JsonProperty("label") String label) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(url), "url must be provided");
    
    // Try to normalize the URL by prepending "http://" if it isn't a well-formed URL as given
    String normalizedUrl = normalizeUrl(url);
    
    Preconditions.checkArgument(isValidUrl(normalizedUrl), "Invalid URL: " + normalizedUrl);
    this.url = normalizedUrl;
    this.label = label;
  }
  
  public static boolean isValidUrl(String urlString) {
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      return false;
    }
    
    if (!ALLOWED_PROTOCOLS.contains(url.getProtocol())) {
      return false;
    }
    
    return isValidHost(url.getHost());
  }
  
  /**
   * Validates a host as being either a valid IP address or host name.
   * 
   * @param host an IP address or host name
   * @return <code>true</code> if the host is valid, <code>false</code> otherwise
   */
  public static boolean isValidHost(String host) {
    /*
     * First, check for a valid IP address as it may appear in a URI (IPv6 addresses in brackets).
     */
    if (host == null) {
      return false;
    }
    // This accepts IPv4 literals and bracketed IPv6 as URL.getHost() returns them. Unlike
    // IpAddressValue, loopback literals are not rejected here.
    if (InetAddresses.isUriInetAddress(host)) {
      return true;
    }
    
    /*
     * Next, parse the host as a domain name and require that it has a public suffix, as per
     * InternetDomainName.hasPublicSuffix(). Hosts that cannot be parsed are invalid.
     */
    try {
    InternetDomainName internetDomainName = InternetDomainName.from(host);
    // A single label such as "intranet" has no public suffix and is rejected, while "example.com"
    // passes.
    return internetDomainName.hasPublicSuffix();
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
  
  /**
   * Try to normalize a URL by prepending "http://" if it is not a well-formed
   * URL as given. If this also does not result in a validly formed URL,
   * return <code>null</code>.
   * 
   * @param url A string containing a URL to normalize.
   * @return Either the original URL, the URL prefixed by "http://", or
   * <code>null</code>, depending on whether we were able to normalize the URL.
   * In the third case, the URL provided was definitively not a valid URL, even
   * with "http://" prepended.
   */
  private String normalizeUrl(String url) {
    try {
        // Only well-formedness is tested here. Protocol and host are checked afterwards by
        // isValidUrl.
        new URL(url);
        return url;
    } catch (MalformedURLException e) {
        try {
            String normalizedUrl = "http://" + url;
            new URL(normalizedUrl);
            return normalizedUrl;
        } catch (MalformedURLException e2) {
            return null;
        }
    }
  }
  
  /**
   * @return The URL that this link value links to
   */
  public String getUrl() {
    return url;
  }
  
  /**
   * @return The label for this link
   */
  public String getLabel() {
    return label;
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(url, label);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof EmailLinkValue) {
      EmailLinkValue link = (EmailLinkValue) obj;
      // The url is never null after construction, so a direct equals call is enough. The label may
      // be null.
      return url.equals(link.url) && Objects.equals(label, link.label);
    } else {
      return false;
    }
  }
  
  @Override
  public String toString() {
    // A null label is left out of the output.
    return MoreObjects.toStringHelper(this).omitNullValues().add("url", url).add("label", label).toString();
  }

}

package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.util.Locale;

/**
 * A host name representing a remote resource e.g., a server, possibly distributed across multiple load-balanced IP addresses or located
 * behind a NAT gateway.
 *
 * Immutable, thread-safe.
 *
 */
public final class HostNameValue {

  @JsonProperty
  private final String value;

  /**
   * Construct a host name value from a string, which must be valid as per {@link #isValid(String)}.
   *
   * @param hostNameString a valid host name.
   */
  @JsonCreator
  public HostNameValue(@JsonProperty("value") String hostNameString) {
    Preconditions.checkArgument(isValid(hostNameString), "Invalid host name: " + hostNameString);
    this.value = canonicalize(hostNameString);
  }

  /**
   * Canonicalize a host name.
   *
   * @param hostNameString a valid host name
   * @return canonical representation of the host name
   */
  private static String canonicalize(String hostNameString) {
    return InternetDomainName.from(hostNameString).toString();
  }

  /**
   * Determines whether the specified string value is a valid host name. Let's be a bit careful with 'null' and whitespace strings.
   *
   * @param hostNameString a string value to validate
   * @return <code>true</code> if a string value is a valid host name, <code>false</code> otherwise
   */
  public static boolean isValid(String hostNameString) {
    // Null and whitespace-only strings are rejected before any parsing.
    if (hostNameString == null || hostNameString.trim().length() == 0) {
      return false;
    }
    // The comparison is case-insensitive, so "LocalHost" is rejected too.
    if ("localhost".equals(hostNameString.toLowerCase(Locale.US))) {
      // localhost is not accepted as a remote host name
      return false;
    }
    // IP literals are rejected so that host names and IpAddressValue stay disjoint, which
    // AddressValue relies on to classify a string.
    if (InetAddresses.isInetAddress(hostNameString)) {
      return false;
    }


    return InternetDomainName.isValid(hostNameString);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The class is final, so this check matches an instanceof test.
    if (getClass() != obj.getClass()) {
      return false;
    }
    HostNameValue other = (HostNameValue) obj;
    return value.equals(other.value);
  }

  @Override
  public String toString() {
    return value;
  }
}

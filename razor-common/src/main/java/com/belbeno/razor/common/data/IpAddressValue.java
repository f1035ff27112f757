package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * An IP address value representing an IPv4 or IPv6 address.
 *<p>
 * Immutable, thread-safe.
 *
 */
public final class IpAddressValue {

  @JsonProperty
  private final String value;

  /**
   * Construct an IP address value from a string, which must be valid as per {@link #isValid(String)}.
   *
   * @param ipString a valid IP address.
   */
  @JsonCreator
  public IpAddressValue(@JsonProperty("value") String ipString) {
    Preconditions.checkArgument(isValid(ipString), "Invalid IP address: " + ipString);
    // The address is stored in canonical text, so "2001:db8:0:0:0:0:0:1" is kept as "2001:db8::1".
    // Equal addresses written differently therefore compare equal.
    this.value = canonicalize(ipString);
  }

  /**
   * Construct an IP address value from a {@link java.net.InetAddress}.
   *
   * @param inetAddress a non-null {@link java.net.InetAddress}.
   */
  public IpAddressValue(InetAddress inetAddress) {
    Preconditions.checkArgument(isValid(inetAddress), "Invalid InetAddress: " + inetAddress);
    this.value = canonicalize(inetAddress);
  }

  /**
   * Canonicalize an IP address string by parsing it and formatting it back to its address string form.
   *
   * @param ipString a valid IP address
   * @return canonical representation of the IP address
   */
  private static String canonicalize(String ipString) {
    return canonicalize(InetAddresses.forString(ipString));
  }

  /**
   * Canonicalize an IP address into its standard address string form.
   *
   * @param inetAddress a valid IP address
   * @return canonical representation of the IP address
   */
  private static String canonicalize(InetAddress inetAddress) {
    return InetAddresses.toAddrString(inetAddress);
  }

  /**
   * Determines whether the specified string value is a valid IP address.
   *
   * @param ipString a string value to validate
   * @return <code>true</code> if a string value is a valid IP address, <code>false</code> otherwise
   */
  public static boolean isValid(String ipString) {
    // Whitespace-only strings are rejected. Anything else goes to InetAddresses, which parses
    // literals only and never does a DNS lookup.
    if (ipString == null || ipString.trim().length() == 0) {
      return false;
    }
    if (!InetAddresses.isInetAddress(ipString)) {
      return false;
    }
    return isValid(InetAddresses.forString(ipString));
  }

  /**
   * Determines whether the specified {@link java.net.InetAddress} object is a valid IP address (any address representation whose loopback property is
   * <code>false</code>).
   *
   * @param inetAddress an {@link java.net.InetAddress} object to validate
   * @return <code>true</code> if an {@link java.net.InetAddress} is a valid IP address, <code>false</code> otherwise
   */
  public static boolean isValid(InetAddress inetAddress) {
    // Only loopback is excluded. Wildcard, link-local and multicast addresses are accepted.
    if (inetAddress == null || inetAddress.isLoopbackAddress()) {
      return false;
    }
    return true;
  }

  /**
   * Returns a {@link java.net.InetAddress} representation of this IP address value.
   *
   * @return a {@link java.net.InetAddress} representation of this IP address value
   */
  public InetAddress toInetAddress() {
    // The stored value is re-parsed on every call. It is always a literal, so no lookup happens.
    return InetAddresses.forString(value);
  }

  /**
   * Tests whether this IP address is a site-local (private) address.
   * @return true if this IP address is site-local, false otherwise.
   */
  @JsonIgnore
  public boolean isInternal() {
    // For IPv4 this covers 10/8, 172.16/12 and 192.168/16. For IPv6 it covers only fec0::/10, not
    // fc00::/7.
    return toInetAddress().isSiteLocalAddress();
  }

  /**
   * Tests whether this IP address value is an IPv4 address e.g., not IPv6.
   *
   * @return <code>true</code> if this IP address value is an IPv4 address, <code>false</code> otherwise
   */
  @JsonIgnore
  public boolean isIpV4Address() {
    return toInetAddress() instanceof Inet4Address;
  }

  /**
   * Tests whether this IP address value is an IPv6 address e.g., not IPv4.
   *
   * @return <code>true</code> if this IP address value is an IPv6 address, <code>false</code> otherwise
   */
  @JsonIgnore
  public boolean isIpV6Address() {
    return toInetAddress() instanceof Inet6Address;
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
    if (obj instanceof IpAddressValue) {
      IpAddressValue other = (IpAddressValue) obj;
      // This compares canonical strings, so "2001:DB8::1" and "2001:db8:0::1" are equal.
      return value.equals(other.value);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return value;
  }
}

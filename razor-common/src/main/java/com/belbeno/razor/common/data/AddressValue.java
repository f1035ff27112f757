package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An IP address or a host name representing a remote resource e.g., a server, possibly distributed across multiple load-balanced IP addresses or located
 * behind a NAT gateway.
 *
 * Immutable, thread-safe.
 *
 */
public final class AddressValue {

  private final IpAddressValue ipAddress;
  private final HostNameValue hostName;

  /**
   * Construct an address value from a string, which must be valid as per {@link #isValid(String)}.
   * Use this constructor if you don't know how to classify an address value as IP or host name. 
   *
   * @param addressString a valid host name or IP address.
   */
  @JsonCreator
  public AddressValue(@JsonProperty("value") String addressString) {
    if (IpAddressValue.isValid(addressString)) {
      this.ipAddress = new IpAddressValue(addressString);
      this.hostName = null;
    } else if (HostNameValue.isValid(addressString)) {
      this.hostName = new HostNameValue(addressString);
      this.ipAddress = null;
    } else {
      throw new IllegalArgumentException("Invalid address value: " + addressString);
    }
  }

  /**
   * Construct an address value from an IP address value. Use this constructor if you know that the address value
   * is an IP address.
   *
   * @param ipAddress an IP address
   */
  public AddressValue(IpAddressValue ipAddress) {
    this.ipAddress = ipAddress;
    this.hostName = null;
  }

  /**
   * Construct an address value from a host name value. Use this constructor if you know that the address value
   * is a host name.
   *
   * @param hostName a valid host name
   */
  public AddressValue(HostNameValue hostName) {
    this.hostName = hostName;
    this.ipAddress = null;
  }

  /**
   * Determines whether the specified string value is a valid address value.
   *
   * @param addressString a string value to validate as a host name or IP address
   * @return <code>true</code> if a string value is a valid host name or IP address, <code>false</code> otherwise
   * @see {@link IpAddressValue#isValid(String)}
   * @see {@link HostNameValue#isValid(String)}
   */
  public static boolean isValid(String addressString) {
    // This runs the same two tests as the string constructor, so true here means that constructor
    // will not throw.
    return IpAddressValue.isValid(addressString) || HostNameValue.isValid(addressString);
  }

 /**
   * Determines whether the specified address value is an IP address.
   *
   * @return <code>true</code> if the specified address value is an IP address, <code>false</code> otherwise
   */
  @JsonIgnore
  public boolean isIpAddress() {
    // For a value built from valid input, exactly one of isIpAddress() and isHostName() is true.
    return ipAddress != null;
  }

  /**
   * Determines whether the specified address value is a host name.
   *
   * @return <code>true</code> if the specified address value is a host name, <code>false</code> otherwise
   */
  @JsonIgnore
  public boolean isHostName() {
    return hostName != null;
  }

  /**
   * Returns an IP address value corresponding to this address value.
   *
   * @return an IP address value corresponding to this address value, or <code>null</code> if it is not an IP address
   */
  @JsonIgnore
  public IpAddressValue getIpAddress() {
    return ipAddress;
  }

  /**
   * Returns a host name value corresponding to this address value.
   *
   * @return a host name value corresponding to this address value, or <code>null</code> if it is not a host name
   */
  @JsonIgnore
  public HostNameValue getHostName() {
    return hostName;
  }

  /**
   * Returns this address value as a string which is needed for JSON serialization.
   *
   * @return address value as a string
   */
  @JsonProperty("value")
  protected String getValue() {
    // Jackson writes this under "value". The @JsonCreator constructor reads it back and classifies
    // it again as IP or host name.
    return toString();
  }

  @Override
  public int hashCode() {
    // Both fields are hashed, and one of them is null. This stays consistent with equals, which
    // also compares both fields.
    return Objects.hash(hostName, ipAddress);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof AddressValue) {
      AddressValue other = (AddressValue) obj;
      return Objects.equals(hostName, other.hostName) && Objects.equals(ipAddress, other.ipAddress);
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    // This relies on exactly one field being non-null. When no IP is set, the host name is
    // assumed.
    return isIpAddress() ? ipAddress.toString() : hostName.toString();
  }
}

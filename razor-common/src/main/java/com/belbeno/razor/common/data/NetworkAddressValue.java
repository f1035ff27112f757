package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An immutable value object representing a hostname-IP address pair to
 * correlate the endpoint related address information.
 */
public final class NetworkAddressValue {

  /**
   * At least one of hostName and ip is non-null; the main constructor enforces this.
   */
  private final HostNameValue hostName;

  private final IpAddressValue ip;

  public NetworkAddressValue(AddressValue address) {
    // Checked twice because this(...) must come first; an address with neither part still fails in
    // the main constructor.
    this(Preconditions.checkNotNull(address, "address").getHostName(),
      Preconditions.checkNotNull(address, "address").getIpAddress());
  }

  /**
   * Creates an endpoint address using just a hostname value.
   * @param hostName The hostname value.
   */
  public NetworkAddressValue(HostNameValue hostName) {
    // Null is rejected here with a named message, not left to the both-null state check.
    this(Preconditions.checkNotNull(hostName, "hostName"), null);
  }

  /**
   * Creates an endpoint address using just an IP address value.
   * @param ip The IP address value.
   */
  public NetworkAddressValue(IpAddressValue ip) {
    this(null, Preconditions.checkNotNull(ip, "ip"));
  }

  /**
   * Creates an endpoint address using the hostname and IP address
   * values specified.
   * @param hostName The optional hostname value.
   * @param ip The optional IP address value.
   */
  @JsonCreator
  public NetworkAddressValue(@JsonProperty("hostName") HostNameValue hostName,
      @JsonProperty("ipAddress") IpAddressValue ip) {
    this.hostName = hostName;
    this.ip = ip;
    // Throws IllegalStateException rather than IllegalArgumentException when both parts are null.
    Preconditions.checkState(hostName != null || ip != null,
        "hostname and ip cannot both be null");
  }

  /**
   * Returns whether this endpoint address contains a hostname.
   * @return True if a hostname exists in this instance; false
   * otherwise.
   */
  @JsonIgnore
  public boolean hasHostName() {
    return hostName != null;
  }

  /**
   * Returns whether this endpoint address contains an IP address.
   * @return True if an IP address exists in this instance; false
   * otherwise.
   */
  @JsonIgnore
  public boolean hasIpAddress() {
    return ip != null;
  }

  /**
   * Retrieves the hostname.
   * @return The hostname; null if it does not exist.
   */
  public HostNameValue getHostName() {
    return hostName;
  }

  /**
   * Retrieves the IP address.
   * @return The IP address; null if it does not exist.
   */
  public IpAddressValue getIpAddress() {
    return ip;
  }

  /**
   * Determines whether a specified address value matches this
   * instance.
   * @param address The address to check.
   * @see #matches(HostNameValue)
   * @see #matches(IpAddressValue)
   */
  public boolean matches(AddressValue address) {
    // A null address never matches. A hostname address is compared only with the hostname,
    // otherwise only the IP is compared.
    if (address == null) return false;
    if (address.isHostName()) {
      return matches(address.getHostName());
    }
    else {
      return matches(address.getIpAddress());
    }
  }

  /**
   * Determines whether a specified IP address value matches this
   * instance.
   * @param ip The IP address to check.
   * @return True if it matches; false otherwise.
   */
  public boolean matches(IpAddressValue ip) {
    // False when this instance has no IP address.
    return ip == null ? false : ip.equals(this.ip);
  }

  /**
   * Determines whether a specified hostname value matches this
   * instance.
   * @param hostName The hostname to check.
   * @return True if it matches; false otherwise.
   */
  public boolean matches(HostNameValue hostName) {
    return hostName == null ? false : hostName.equals(this.hostName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(hostName, ip);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof NetworkAddressValue) {
      NetworkAddressValue other = (NetworkAddressValue) obj;
      return Objects.equals(hostName, other.hostName)
          && Objects.equals(ip, other.ip);
    }
    return false;
  }

  /**
   * Returns the hostname if one exists; otherwise the IP address.
   */
  @Override
  public String toString() {
    // When there is no hostname, the constructor guarantees ip is non-null.
    return hasHostName()
        ? hostName.toString()
        : ip.toString();
  }
}

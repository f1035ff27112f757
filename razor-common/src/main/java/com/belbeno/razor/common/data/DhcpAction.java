package com.belbeno.razor.common.data;

/**
 * DHCP action for a client.
 */
public enum DhcpAction {
  /** Obtain a new or renewed DHCP lease. */
  OBTAIN,

  /** Release a DHCP lease. */
  RELEASE
}

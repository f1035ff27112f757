package com.belbeno.razor.common.data;

/**
 * Disposition of a firewall connection e.g., was it accepted or denied by the device.
 */
public enum FirewallConnectionStatus {
  ACCEPT,
  DENY
}

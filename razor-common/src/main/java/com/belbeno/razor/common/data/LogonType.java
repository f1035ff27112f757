package com.belbeno.razor.common.data;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Known network login types.
 */
public enum LogonType {

  /** A user physically logged into the console directly. */
  INTERACTIVE,

  /** An account used to connect over the network (via Samba, IIS, etc.). */
  NETWORK,

  /** An un-lock of a locked console. */
  UNLOCK,

  /** A user attempted to access a machine via Remote Desktop. */
  REMOTE,

  /** A user logged in with cached credentials. */
  CACHED,

  /** Unknown type. */
  UNKNOWN;

  /** All logon types we associate with interactive logons. */
  public static final Set<LogonType> INTERACTIVE_TYPES =
      Sets.immutableEnumSet(INTERACTIVE, UNLOCK, REMOTE, CACHED);

  /** All logon types we associate with network only logons. */
  public static final Set<LogonType> NETWORK_TYPES =
      Sets.immutableEnumSet(NETWORK, REMOTE);
}

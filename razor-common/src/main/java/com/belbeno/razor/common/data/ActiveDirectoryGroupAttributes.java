package com.belbeno.razor.common.data;

/**
 * Attributes of an Active Directory group.
 *
 */
public final class ActiveDirectoryGroupAttributes  {

  /**
   * The scope of a group.
   */
  public static enum Scope {

    /** Security-enabled universal group. */
    SECURITY_ENABLED_UNIVERSAL_GROUP,

    /** Security-enabled global group. */
    SECURITY_ENABLED_GLOBAL_GROUP,

    /** Security-enabled domain-local group. */
    SECURITY_ENABLED_DOMAIN_LOCAL_GROUP
  }
}

/*
 * Holds only the Status enum of three account states.
 */
package com.belbeno.razor.parsing.data.types;

/**
 * Attributes of a user account.
 *
 */
public final class AccountAttributes {
  public static enum Status {
    ENABLED, DISABLED, ENABLED_LOCKEDOUT
  }
}

package com.belbeno.razor.common.data;

/**
 * A change made to an account. E.g., enabled, disabled, created, privilege escalation.
 */
public enum AccountModification {

  /**
   * Reordering these constants changes their ordinal() values and natural sort order.
   */
  ENABLED,
  DISABLED,
  CREATED,
  COMPUTER_ACCOUNT_CREATED,
  PRIVILEGE_ESCALATION,
  MEMBER_ADDED_TO_SECURITY_GROUP,
  PASSWORD_RESET,
  PASSWORD_CHANGED
}

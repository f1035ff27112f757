package com.belbeno.razor.common.data;

/**
 * The result of an attempt to authenticate a user.
 */
public enum AuthenticationResult {
  /**
   * Reordering these constants changes their ordinal() values and natural sort order.
   */
  SUCCESS,
  FAILED_BAD_LOGIN,
  FAILED_BAD_PASSWORD,
  FAILED_ACCOUNT_LOCKED,
  FAILED_ACCOUNT_DISABLED,
  FAILED_OTHER,
  UNKNOWN
}

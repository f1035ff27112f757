/*
 * Names four stages of a phishing run, in declaration order.
 */
package com.belbeno.razor.common.data;

public enum MetasploitPhishingStage {
  EMAIL_SENT,
  EMAIL_OPENED,
  LINK_VISITED,
  PHISHED,
}

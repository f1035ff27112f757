/*
 * Holds only three nested enums: the modified thing's type, the action, and its result.
 */
package com.belbeno.razor.parsing.data.types;

/**
 * A modification made on an endpoint, such as a program installed.
 *
 */
public final class EndpointModification {
  public static enum Type {
    PROCESS, DAEMON
  }

  public static enum Action {
    INSTALL, UNINSTALL
  }

  public static enum Result {
    SUCCESS, FAILURE
  }
}

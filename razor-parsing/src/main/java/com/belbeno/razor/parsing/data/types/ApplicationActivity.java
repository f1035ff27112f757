/*
 * Holds only three nested enums: an activity's action, what it acts on, and its result.
 */
package com.belbeno.razor.parsing.data.types;

/**
 * Activity seen in an application, such as a database server's audit events.
 *
 */
public final class ApplicationActivity {
  public static enum Action {
    ADD, CHANGE_GROUP, DENY, DROP, GRANT, RESET_PASSWORD, REVOKE, START_AUDITING, STOP_AUDITING
  }

  public static enum Target {
    DATABASE_OBJECT, LOGIN
  }

  public static enum Result {
    SUCCESS, FAILED
  }
}

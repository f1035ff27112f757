/*
 * Holds one raw log payload with the ids of the organization and event source it came from, fixed
 * at construction and read back through getters, so none of the three is ever null.
 */
package com.belbeno.razor.parsing.data;

import com.google.common.base.Preconditions;

public class LogEvent {

  private final String orgId;

  private final String eventSourceId;

  private final String payload;

  public LogEvent(final String orgId, final String eventSourceId, String payload) {
    // Each string passed to checkNotNull becomes the NullPointerException message, so a failed
    // construction names which argument was null.
    this.orgId = Preconditions.checkNotNull(orgId, "organization id");
    this.eventSourceId = Preconditions.checkNotNull(eventSourceId, "event source id");
    this.payload = Preconditions.checkNotNull(payload, "raw log payload");
  }

  public String getOrganizationId() { return orgId; }

  public String getEventSourceId() { return eventSourceId; }

  public String getPayload() { return payload; }

}

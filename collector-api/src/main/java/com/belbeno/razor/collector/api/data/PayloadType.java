package com.belbeno.razor.collector.api.data;

/**
 * Provides the common set of payload types for spillover.
 * <ul>
 *   <li>Raw Event</li>
 *   <li>Raw Binary Event</li>
 *   <li>Raw Binary Blob</li>
 * </ul>
 */
public enum PayloadType
{
  RAW_EVENT("e"),

  RAW_BINARY_EVENT("d"),

  RAW_BLOB("b");

  /**
   * Single-letter code used to tag spillover payloads; keep these distinct.
   */
  private final String spilloverIdentifier;

  private PayloadType(String spilloverIdentifier)
  {
    this.spilloverIdentifier = spilloverIdentifier;
  }

  public String getSpilloverIdentifier()
  {
    return spilloverIdentifier;
  }

  /**
   * Resolve the payload type given an identifier from a spillover use case.
   */
  public static PayloadType parseSpilloverIdentifier(String spilloverIdentifier)
  {
    for (PayloadType curType : values())
    {
      // Case is ignored, so "E" and "e" both resolve to RAW_EVENT.
      if (curType.getSpilloverIdentifier().equalsIgnoreCase(spilloverIdentifier))
      {
        return curType;
      }
    }

    // A null identifier never matches and also ends here.
    throw new IllegalArgumentException("Unknown spillover identifier: " + spilloverIdentifier);
  }
}

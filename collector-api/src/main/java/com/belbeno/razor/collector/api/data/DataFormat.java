/*
 * Enumerates three data formats, each written to JSON as its wire name, such as "logRhythm", by
 * getName and read back from JSON by forName.
 */
package com.belbeno.razor.collector.api.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DataFormat
{
  BINARY("binary"),

  TEXT("text"),

  LOG_RHYTHM("logRhythm");

  private final String name;

  private DataFormat(String name)
  {
    this.name = name;
  }

  @JsonValue
  public String getName()
  {
    return name;
  }

  @JsonCreator
  public static DataFormat forName(String name)
  {
    for (DataFormat p : values())
    {
      // The match is exact and case-sensitive, so "Binary" or a null name matches nothing and
      // falls through to the exception.
      if (p.getName().equals(name))
        return p;
    }
    throw new IllegalArgumentException("Invalid data format - " + name);
  }
}

/*
 * Maps the TCP and UDP protocols to and from their JSON names "tcp" and "udp".
 */
package com.belbeno.razor.collector.api.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IpProtocol
{
  TCP("tcp"),

  UDP("udp");

  private final String name;

  private IpProtocol(String name)
  {
    this.name = name;
  }

  @JsonValue
  public String getName()
  {
    return name;
  }

  @JsonCreator
  public static IpProtocol forName(String name)
  {
    for (IpProtocol p : values())
    {
      // The lookup is exact and case-sensitive, so "TCP" or null reaches the
      // IllegalArgumentException instead of a match.
      if (p.getName().equals(name))
        return p;
    }
    throw new IllegalArgumentException("Invalid protocol - " + name);
  }
}

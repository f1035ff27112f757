/*
 * Describes a task read from or written to JSON as an id, a type and its instructions as raw JSON
 * text, all three required and fixed once built. Equality and hashing rest on id and type only, so
 * two definitions that differ only in instructionsJson count as the same task.
 */
package com.belbeno.razor.collector.api.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class TaskDefinition
{
  private final String id;

  private final String type;

  private final String instructionsJson;

  @JsonCreator
  public TaskDefinition(@JsonProperty("id") String id, @JsonProperty("type") String type,
      @JsonProperty("instructionsJson") String instructionsJson)
  {
    // A null value for any of the three properties fails construction with an exception naming
    // that field, so no instance ever holds a null.
    this.id = Preconditions.checkNotNull(id, "id");
    this.type = Preconditions.checkNotNull(type, "type");
    this.instructionsJson = Preconditions.checkNotNull(instructionsJson, "instructionsJson");
  }

  public String getId()
  {
    return id;
  }

  public String getType()
  {
    return type;
  }

  public String getInstructionsJson()
  {
    return instructionsJson;
  }

  @Override
  public int hashCode()
  {
    // instructionsJson is left out here just as in equals, which keeps equal definitions hashing
    // alike.
    return Objects.hash(id, type);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Comparing exact classes means an instance of a subclass is never equal to a plain
    // TaskDefinition.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    TaskDefinition other = (TaskDefinition) obj;
    return (Objects.equals(id, other.id) && Objects.equals(type, other.type));
  }
}

/*
 * Pairs a task definition with the JSON text of its results, both required and fixed once built,
 * and can be read from JSON through the annotated constructor.
 */
package com.belbeno.razor.collector.api.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

/**
 * Simple wrapper for a task definition and its result.
 */
public class TaskResults
{
  private final TaskDefinition definition;

  private final String resultsJson;

  @JsonCreator
  public TaskResults(@JsonProperty("definition") TaskDefinition definition,
      @JsonProperty("resultsJson") String resultsJson)
  {
    // A null definition or resultsJson fails here, so both getters never return null.
    this.definition = Preconditions.checkNotNull(definition, "definition");
    this.resultsJson = Preconditions.checkNotNull(resultsJson, "resultsJson");
  }

  public TaskDefinition getDefinition()
  {
    return definition;
  }

  public String getResultsJson()
  {
    return resultsJson;
  }
}

/*
 * Groups the wiring instructions decoded from JSON: one required singletons instruction plus lists
 * for event sources, data exporters and task executors. The constructor resolves every
 * absent-input case, so the getters never return null and every list they return is unmodifiable.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class WiringMessage {

    private final SingletonsWiringInstruction singletonsInstruction;
    private final List<EventSourceWiringInstruction> eventSourceInstructions;
    private final List<DataExporterWiringInstruction> dataExporterInstructions;
    private final List<TaskExecutorWiringInstruction> taskExecutorInstructions;

    @JsonCreator
    public WiringMessage(
            @JsonProperty("singletonsInstruction") SingletonsWiringInstruction singletonsInstruction,
            @JsonProperty("eventSourceInstructions") List<EventSourceWiringInstruction> eventSourceInstructions,
            @JsonProperty("dataExporterInstructions") List<DataExporterWiringInstruction> dataExporterInstructions,
            @JsonProperty("taskExecutorInstructions") List<TaskExecutorWiringInstruction> taskExecutorInstructions,
            @JsonProperty("instructions") List<EventSourceWiringInstruction> eventSourceInstructionsLegacy
    ) {
        // A missing singletons instruction fails construction with a NullPointerException.
        this.singletonsInstruction = Preconditions.checkNotNull(singletonsInstruction, "singletonInstruction");
        // The event-source list is read from "eventSourceInstructions" and, only when that is
        // null, from the legacy "instructions" property. If both are present the new property
        // wins. If both are absent, construction fails with a NullPointerException naming
        // "eventSourceInstructions".
        this.eventSourceInstructions = ImmutableList.copyOf(Preconditions.checkNotNull(eventSourceInstructions == null ? eventSourceInstructionsLegacy : eventSourceInstructions, "eventSourceInstructions"));
        // Unlike event sources, the exporter and executor lists are optional, and a missing
        // property becomes an empty list. For example, JSON with only singletons and instructions
        // yields zero exporters and zero executors.
        this.dataExporterInstructions = dataExporterInstructions == null ? Collections.emptyList() : ImmutableList.copyOf(dataExporterInstructions);
        this.taskExecutorInstructions = taskExecutorInstructions == null ? Collections.emptyList() : ImmutableList.copyOf(taskExecutorInstructions);
    }

    public SingletonsWiringInstruction getSingletonsInstruction() {
        return singletonsInstruction;
    }

    public List<EventSourceWiringInstruction> getEventSourceInstructions() {
        return eventSourceInstructions;
    }

    public List<DataExporterWiringInstruction> getDataExporterInstructions() {
        return dataExporterInstructions;
    }

    public List<TaskExecutorWiringInstruction> getTaskExecutorInstructions() {
        return taskExecutorInstructions;
    }

}

/*
 * Carries a list of tasks decoded from JSON by Jackson's annotated constructors. Each Task holds
 * an id, an executor id, a type and its instructions as a raw JSON string. Both types are value
 * objects: every field is required at construction, the list is copied into an immutable list, and
 * equals and hashCode compare all fields, so two responses decoded from the same JSON are equal.
 */
package com.belbeno.razor.collector.protocol;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

public class TaskDefinitionResponse {

    private List<Task> tasks;

    @JsonCreator
    public TaskDefinitionResponse(@JsonProperty("tasks") List<Task> tasks) {
        // A null or missing "tasks" property fails here with a NullPointerException naming
        // "tasks", and ImmutableList.copyOf also rejects null elements. The copy keeps later
        // changes to the caller's list from reaching this object. An empty list is accepted.
        this.tasks = ImmutableList.copyOf(Preconditions.checkNotNull(tasks, "tasks"));
    }

    public List<Task> getTasks() {
        // The returned list is immutable, so callers cannot add or remove tasks through it.
        return tasks;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tasks);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TaskDefinitionResponse) {
            TaskDefinitionResponse other = (TaskDefinitionResponse) obj;
            return Objects.equals(tasks, other.tasks);
        }
        return false;
    }

    /**
     * If any of the four properties is missing from the JSON, construction fails with a
     * NullPointerException naming that property. instructionsJson is kept as text and is not
     * parsed here.
     */
    public static class Task {

        private String id;
        private String executorId;
        private String type;
        private String instructionsJson;

        @JsonCreator
        public Task(
                @JsonProperty("id") String id,
                @JsonProperty("executorId") String executorId,
                @JsonProperty("type") String type,
                @JsonProperty("instructionsJson") String instructionsJson) {
            this.id = Preconditions.checkNotNull(id, "id");
            this.executorId = Preconditions.checkNotNull(executorId, "executorId");
            this.type = Preconditions.checkNotNull(type, "type");
            this.instructionsJson = Preconditions.checkNotNull(instructionsJson, "instructionsJson");
        }

        public String getId() {
            return id;
        }

        public String getExecutorId() {
            return executorId;
        }

        public String getType() {
            return type;
        }

        public String getInstructionsJson() {
            return instructionsJson;
        }

        @Override
        public int hashCode() {
            // The hash uses the same four fields that equals compares, keeping the two consistent
            // for sets and map keys.
            return Objects.hash(id, executorId, type, instructionsJson);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Task) {
                Task other = (Task) obj;
                return
                        Objects.equals(id, other.id) &&
                        Objects.equals(executorId, other.executorId) &&
                        Objects.equals(type, other.type) &&
                        Objects.equals(instructionsJson, other.instructionsJson);
            }
            return false;
        }
    }
}

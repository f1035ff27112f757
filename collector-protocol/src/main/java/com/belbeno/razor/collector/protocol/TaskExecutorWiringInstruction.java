/*
 * Mutable bean naming one task executor by id, filled through its no-argument constructor and
 * setter; the id stays null until it is set.
 */
package com.belbeno.razor.collector.protocol;

public class TaskExecutorWiringInstruction {

    private String taskExecutorId;

    public TaskExecutorWiringInstruction() {
    }

    public String getTaskExecutorId() {
        return taskExecutorId;
    }

    public void setTaskExecutorId(String taskExecutorId) {
        this.taskExecutorId = taskExecutorId;
    }
}

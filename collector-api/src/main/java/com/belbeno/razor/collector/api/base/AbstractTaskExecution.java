package com.belbeno.razor.collector.api.base;

import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.ITaskExecution;
import com.belbeno.razor.collector.api.data.TaskDefinition;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for <code>ITaskExecution</code> implementations.
 */
public abstract class AbstractTaskExecution implements ITaskExecution {
  private final TaskDefinition definition;
  /**
   * An AtomicBoolean makes the flag set by cancel visible to other threads without locking.
   */
  private final AtomicBoolean cancelled;

  /**
   * Construct an abstract task execution.
   *
   * @param definition The task definition.
   *
   * @pre <code>definition != null</code>
   */
  protected AbstractTaskExecution(TaskDefinition definition) {
    this.definition = Preconditions.checkNotNull(definition, "definition");
    this.cancelled = new AtomicBoolean(false);
  }

  /**
   * Performs the cancellation logic necessary for this task execution.
   */
  protected abstract void doCancel();

  @Override
  public TaskDefinition getTaskDefinition() {
    return definition;
  }

  @Override
  public final void cancel() {
    // The flag is set before doCancel runs, so isCancelled reports true even if doCancel throws.
    // Each call to cancel runs doCancel again.
    cancelled.set(true);
    doCancel();
  }

  @Override
  public boolean isCancelled() {
    return cancelled.get();
  }
}

package com.belbeno.razor.collector.api.base;

import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.data.TaskDefinition;

import java.util.concurrent.Future;

/**
 * Wrapper around a {@link Future} that can represent an {@link ITaskExecution}.
 */
public class FutureTaskExecution extends AbstractTaskExecution {
  private final Future<?> future;

  /**
   * Construct a future execution using the definition and future.
   *
   * @param definition The task definition.
   * @param future The future associated with this definition.
   *
   * @pre <code>definition != null</code>
   * @pre <code>future != null</code>
   */
  public FutureTaskExecution(TaskDefinition definition, Future<?> future) {
    super(definition);
    this.future = Preconditions.checkNotNull(future, "future");
  }

  @Override
  protected void doCancel() {
    // Passing true interrupts the worker thread if the task is already running.
    future.cancel(true);
  }

  @Override
  public boolean isCancelled() {
    // Reports the future's state, not the base flag. If the future had already completed,
    // isCancelled returns false even after cancel.
    return future.isCancelled();
  }
}

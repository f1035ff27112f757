/*
 * Wraps a delegate ExecutorService so that each task handed in through execute, submit, invokeAll
 * or invokeAny is wrapped in MdcPreservingRunnable or MdcPreservingCallable before the delegate
 * sees it. Lifecycle calls such as shutdown and awaitTermination are not overridden and pass
 * through ForwardingExecutorService to the delegate unchanged.
 */
package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link ExecutorService} that runs every task it is given inside a
 * {@link MdcPreservingRunnable} or {@link MdcPreservingCallable}, so the
 * submitter's MDC is in place while the task runs.
 *
 */
public class MdcPreservingExecutorService extends ForwardingExecutorService {
	private final ExecutorService delegate;

	public MdcPreservingExecutorService(final ExecutorService delegate) {
		// A null delegate fails here with a NullPointerException naming "delegate", not at the
		// first task.
		this.delegate = Preconditions.checkNotNull(delegate, "delegate");
	}

	@Override
	protected ExecutorService delegate() {
		return delegate;
	}

	@Override
	public void execute(final Runnable command) {
		// The wrapper is built on the submitting thread, before the delegate hands the task to a
		// worker.
		delegate.execute(new MdcPreservingRunnable(command));
	}

	@Override
	public Future<?> submit(final Runnable task) {
		return delegate.submit(new MdcPreservingRunnable(task));
	}

	@Override
	public <T> Future<T> submit(final Runnable task, final T result) {
		// The result is passed through as given, and the returned future yields it when the
		// wrapped task completes.
		return delegate.submit(new MdcPreservingRunnable(task), result);
	}

	@Override
	public <T> Future<T> submit(final Callable<T> task) {
		return delegate.submit(new MdcPreservingCallable<T>(task));
	}

	@Override
	public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks)
			throws InterruptedException {
		// The futures come back in the same order as the tasks, because wrap keeps that order.
		return delegate.invokeAll(wrap(tasks));
	}

	@Override
	public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks,
			final long timeout, final TimeUnit unit) throws InterruptedException {
		return delegate.invokeAll(wrap(tasks), timeout, unit);
	}

	@Override
	public <T> T invokeAny(final Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		// Whichever wrapped task the delegate completes first supplies the result.
		return delegate.invokeAny(wrap(tasks));
	}

	@Override
	public <T> T invokeAny(final Collection<? extends Callable<T>> tasks,
			final long timeout, final TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.invokeAny(wrap(tasks), timeout, unit);
	}

	private static <T> List<Callable<T>> wrap(final Collection<? extends Callable<T>> tasks) {
		// Builds a new list of the same size and order; an empty collection gives an empty list,
		// and the delegate decides what happens then.
		List<Callable<T>> wrapped = new ArrayList<Callable<T>>(tasks.size());
		for (Callable<T> task : tasks) {
			wrapped.add(new MdcPreservingCallable<T>(task));
		}
		return wrapped;
	}
}

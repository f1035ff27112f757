/*
 * Extends the MDC-preserving wrapper to scheduled work: schedule, scheduleAtFixedRate and
 * scheduleWithFixedDelay wrap the task the same way before handing it to the delegate. execute,
 * submit, invokeAll, invokeAny and the lifecycle calls come from the superclass.
 */
package com.belbeno.razor.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledExecutorService} that preserves the submitter's MDC
 * for every task, scheduled ones included.
 *
 */
public class MdcPreservingScheduledExecutorService extends MdcPreservingExecutorService
		implements ScheduledExecutorService {
	/**
	 * A second reference to the same object, typed as ScheduledExecutorService, because the
	 * superclass field is private and typed only as ExecutorService.
	 */
	private final ScheduledExecutorService delegate;

	public MdcPreservingScheduledExecutorService(final ScheduledExecutorService delegate) {
		super(delegate);
		this.delegate = delegate;
	}

	@Override
	public ScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
		return delegate.schedule(new MdcPreservingRunnable(command), delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(final Callable<V> callable, final long delay, final TimeUnit unit) {
		return delegate.schedule(new MdcPreservingCallable<V>(callable), delay, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command, final long initialDelay,
			final long period, final TimeUnit unit) {
		// A periodic task is wrapped once, so every run goes through the same wrapper instance.
		return delegate.scheduleAtFixedRate(new MdcPreservingRunnable(command), initialDelay, period, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable command, final long initialDelay,
			final long delay, final TimeUnit unit) {
		return delegate.scheduleWithFixedDelay(new MdcPreservingRunnable(command), initialDelay, delay, unit);
	}
}

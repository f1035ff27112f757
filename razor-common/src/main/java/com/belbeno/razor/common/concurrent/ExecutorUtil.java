package com.belbeno.razor.common.concurrent;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utility functions for dealing with {@link ExecutorService}s and friends.
 * 
 */
public final class ExecutorUtil {
	/**
	 * Ends with a dot, so what is left after stripping this prefix is a fully qualified name.
	 */
	private static final String SHADED_PACKAGE = "com.belbeno.razor.common.shaded.";

	/**
	 * Both Guava wrapper types are resolved in relocated and unrelocated form, so getCause unwraps
	 * either kind; see the five-class list below.
	 */
	private static final Class<?> EXECUTION_ERROR_CLASS = 
			unshade(ExecutionError.class);
	private static final Class<?> UNCHECKED_EXECUTION_EXCEPTION_CLASS =
			unshade(UncheckedExecutionException.class);

	private ExecutorUtil() {}

	// HACK: unshade aware code
	private static Class<?> unshade(final Class<?> clazz) {
		// Returns the class with SHADED_PACKAGE stripped from its canonical name when the name
		// starts with it and the stripped name loads. Otherwise it returns the given class,
		// including for a class with no canonical name, such as an anonymous or local class.
		if (clazz == null) {
			return null;
		}

		String name = clazz.getCanonicalName();
		if (name != null && name.startsWith(SHADED_PACKAGE)) {
			name = name.substring(
					SHADED_PACKAGE.length(), name.length());
			try {
				// Loaded through this class's loader. If the unrelocated class is absent, the
				// given class is kept, so a non-null input never yields null.
				return ExecutorUtil.class.getClassLoader().loadClass(name);
			} catch (ClassNotFoundException ex) {
				// Ignore.
				return clazz;
			}
		} else {
			return clazz;
		}
	}

	/**
	 * Ensure that the current value of {@link MDC}
	 * is preserved for any {@link Runnable} or {@link Callable}
	 * submitted to the given {@link ExecutorService}.
	 *
	 * @param  executor  An {@link ExecutorService}.
	 * @return  A wrapped {@link ExecutorService}
	 *   that ensures the MDC is preserved.
	 */
	public static ExecutorService asMdcPreserving(
			final ExecutorService executor) {
		return new MdcPreservingExecutorService(executor);
	}

	/**
	 * Ensure that the current value of {@link MDC}
	 * is preserved for any {@link Runnable} or {@link Callable}
	 * submitted to the given {@link ScheduledExecutorService}.
	 *
	 * @param  executor  A {@link ScheduledExecutorService}.
	 * @return  A wrapped {@link ScheduledExecutorService}
	 *   that ensures the MDC is preserved.
	 */
	public static ScheduledExecutorService asScheduledMdcPreserving(
			final ScheduledExecutorService executor) {
		return new MdcPreservingScheduledExecutorService(executor);
	}

	/**
	 * Get the cause of a {@link Throwable} thrown by an {@link Executor}.
	 * 
	 * @param   thrown  A {@link Throwable}.
	 * @return  The cause, or the throwable if it did not have a cause.
	 */
	public static Throwable getCause(final Throwable thrown) {
		// Unwraps ExecutionException, UncheckedExecutionException and ExecutionError in both
		// forms, so callers see the task's own exception.
		return getCause(
				thrown, 
				ExecutionException.class, 
				UNCHECKED_EXECUTION_EXCEPTION_CLASS, 
				UncheckedExecutionException.class,
				EXECUTION_ERROR_CLASS,
				ExecutionError.class);
	}

	/**
	 * Check if the current thread has been marked for interruption, throwing
	 * an {@link InterruptedException} if so.
	 * <p>
	 * This is similar to the more lenient
	 * {@link  Thread#currentThread() Thread.currentThread()}.{@link Thread#isInterrupted() isInterrupted()}.
	 * 
	 * @throws  InterruptedException  If this thread has been marked for interruption.
	 */
	public static void checkInterrupted() throws InterruptedException {
		// Thread.interrupted() clears the flag, so afterwards the interrupt is carried only by the
		// thrown exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Get the cause of a {@link Throwable} thrown by an {@link Executor}.
	 * 
	 * @param   thrown  A {@link Throwable}.
	 * @param   ignorable one or more classes that should be ignored.
	 * @return  The cause, or the throwable if it did not have a cause.
	 */
	public static Throwable getCause(
			final Throwable thrown,
			final Class<?>...  ignorable) {
		// Walks down the cause chain while each link is one of the ignorable types. If the chain
		// ends in a wrapper with no cause, the original throwable is returned instead of null.
		// Example: ExecutionException(IOException) yields the IOException, a bare
		// ExecutionException yields itself, and a null thrown yields null.
		Throwable cause = thrown;
		while (cause != null && isInstanceOfAny(cause, ignorable)) {
			cause = cause.getCause();
		}
		return cause == null ? thrown : cause;
	}

	/**
	 * Get the cause of a {@link Throwable} thrown by an {@link Executor}.
	 * Create a {@link RuntimeException} for it and return that.
	 *
	 * @param   thrown  A {@link Throwable}.
	 * @param   defaultMessage  Exception message if the cause
	 *   is not a {@link RuntimeException}.
	 * @return  A {@link RuntimeException}.
	 */
	public static RuntimeException asRuntimeException(
		final Throwable thrown,
		final String defaultMessage) {
		// A runtime cause is returned as it is, so its type and stack trace survive. Anything
		// else, checked exceptions and Errors alike, is wrapped with defaultMessage.
		final Throwable cause = getCause(thrown);
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		} else {
			return new RuntimeException(defaultMessage, cause);
		}
	}

	/**
	 * Get the cause of a {@link Throwable} thrown by an {@link Executor}.
	 * Create a {@link RuntimeException} for it and return that.
	 *
	 * @param   thrown  A {@link Throwable}.
	 * @param   defaultMessage  Exception message if the cause
	 *   is not a {@link RuntimeException}.
	 * @param   ignorable one or more classes that should be ignored.
	 * @return  A {@link RuntimeException}.
	 */
	public static RuntimeException asRuntimeException(
		final Throwable thrown,
		final String defaultMessage,
		final Class<?>... ignorable) {
		final Throwable cause = getCause(thrown, ignorable);
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		} else {
			return new RuntimeException(defaultMessage, cause);
		}
	}

	/**
	 * Create a {@link ThreadFactory} with the given name format.
	 * 
	 * @param   format  A name format for threads.
	 * @return  A new {@link ThreadFactory} that produces daemonized threads.
	 */
	public static ThreadFactory createThreadFactory(final String format) {
		// Daemon threads do not keep the JVM alive, so the process can exit while these pools
		// still exist.
		return new ThreadFactoryBuilder()
				.setNameFormat(format)
				.setDaemon(true)
				.build();
	}

	/**
	 * Get the result from a {@link Future}, converting any checked exceptions
	 * into a {@link RuntimeException}--an {@link IllegalStateException}
	 * if the cause is a checked exception.
	 * 
	 * @param  task  A {@link Future}.
	 * @return  The result computed by the given {@link Future}.
	 * @throws  InterruptedException  If the current thread was
	 *   interrupted while waiting.
	 * @throws  RuntimeException  If the calculation threw a runtime exception.
	 * @throws  IllegalStateException  If the calculation threw a checked exception.
	 */
	public static <T> T getUnchecked(
			final Future<? extends T> task) throws InterruptedException {
		try {
			return task.get();
		} catch (ExecutionException ex) {
			// Errors also reach the IllegalStateException branch, since they are not
			// RuntimeExceptions. InterruptedException and CancellationException are not caught and
			// propagate unchanged.
			Throwable cause = getCause(ex);
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else {
				throw new IllegalStateException(
						cause.getMessage(), cause);
			}
		}
	}

	/**
	 * Get the result from a {@link Future}, converting any checked exceptions
	 * into a {@link RuntimeException}--an {@link IllegalStateException}
	 * if the cause is a checked exception.  Waits a predetermined time
	 * for the computation to complete.
	 * 
	 * @param  task  A {@link Future}.
	 * @param  timeout  The maximum time to wait for the {@link Future} to 
	 *   complete.
	 * @param  unit  A {@link TimeUnit}.
	 * @return  A result.
	 * 
	 * @throws  InterruptedException  If the current thread was
	 *   interrupted while waiting.
	 * @throws  TimeoutException  If the wait timed out.
	 * @throws  RuntimeException  If the calculation threw a runtime exception.
	 * @throws  IllegalStateException  If the calculation threw a checked exception.
	 */
	public static <T> T getUnchecked(
			final Future<? extends T> task, 
			final long timeout, 
			final TimeUnit unit) throws InterruptedException, TimeoutException {
		try {
			return task.get(timeout, unit);
		} catch (ExecutionException ex) {
			// Same unwrapping as above. A TimeoutException from the wait passes through, and the
			// task is left running.
			Throwable cause = getCause(ex);
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else {
				throw new IllegalStateException(
						cause.getMessage(), cause);
			}
		}
	}

	/**
	 * Drain a {@link BlockingQueue}, discarding its elements.
	 * 
	 * @param  queue    A {@link BlockingQueue} to read from.
	 * @return  The number of items drained from the {@link BlockingQueue}.
	 */
	public static <E> int drain(final BlockingQueue<E> queue) {
		if (queue != null) {
			// drainTo feeds a collection that only counts, so elements are discarded without
			// building a list. A null queue counts as 0.
			CountingCollection<E> counter = new CountingCollection<E>();
			queue.drainTo(counter);
			return counter.size();
		} else {
			return 0;
		}
	}

	/**
	 * Drain a {@link BlockingQueue} to a {@link List}.
	 * 
	 * @param   queue  A {@link BlockingQueue}.
	 * @return  A {@link List} containing all elements from the queue.
	 */
	public static <E> List<E> drainToList(final BlockingQueue<E> queue) {
		// A null queue gives an immutable empty list, while a non-null queue always gives a new
		// mutable ArrayList.
		if (queue != null) {
			List<E> elems = new ArrayList<E>();
			queue.drainTo(elems);
			return elems;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Cancel a {@link Future} using {@link Future#cancel(boolean)} with
	 * a <code>true</code> parameter.
	 * This is a no-op if the input {@link Future} is <code>null</code>.
	 * <p>
	 * This should only be used to clean up resources in the case
	 * of an error that has already occurred.
	 * 
	 * @param  future  A {@link Future} to cancel, or <code>null</code>.
	 */
	public static void cancel(final Future<?> future) {
		cancel(future, true);
	}

	/**
	 * Cancel a {@link Future} using {@link Future#cancel(boolean)}.
	 * This is a no-op if the input {@link Future} is <code>null</code>.
	 * <p>
	 * This should only be used to clean up resources in the case
	 * of an error that has already occurred.
	 * 
	 * @param  future  A {@link Future} to cancel, or <code>null</code>.
	 * @param  interruptIfRunning  Whether the task should be interrupted if running, or
	 *   must be allowed to complete.
	 */
	public static void cancel(
			final Future<?> future, 
			final boolean interruptIfRunning) {
		if (future != null) {
			future.cancel(interruptIfRunning); 
		}
	}

	/**
	 * Cancel several {@link Future}s using {@link Future#cancel(boolean)} with
	 * a <code>true</code> parameter.
	 * <p>
	 * This should only be used to clean up resources in the case
	 * of an error that has already occurred.
	 * 
	 * @param  futures  Some {@link Future}s.
	 * @see  #cancel(Future)
	 */
	public static void cancel(final Iterable<? extends Future<?>> futures) {
		cancel(futures, true);
	}

	/**
	 * Cancel several {@link Future}s using {@link Future#cancel(boolean)}.
	 * <p>
	 * This should only be used to clean up resources in the case
	 * of an error that has already occurred.
	 * 
	 * @param  futures  Some {@link Future}s.
	 * @param  interruptIfRunning  Whether the task should be interrupted if running, or
	 *   must be allowed to complete.
	 * @see  #cancel(Future, boolean)
	 */
	public static void cancel(
			final Iterable<? extends Future<?>> futures, 
			final boolean interruptIfRunning) {
		// futures itself must be non-null. Null elements are skipped by the single-future
		// overload.
		for (Future<?> future : futures) {
			cancel(future, interruptIfRunning); 
		}
	}

	/**
	 * Shutdown a shared resource executor.
	 *
	 * @param executor  The executor, or <code>null</code>
	 * @param timeoutSecs  The timeout in seconds
	 * @return True, if the shutdown is clean
	 */
	public static boolean shutdownExecutor(
		final ExecutorService executor,
		final long timeoutSecs) {
		// The singleton list lets a null executor through, and the collection overload skips null
		// entries.
		return shutdownExecutors(Collections.singletonList(executor), timeoutSecs, TimeUnit.SECONDS);
	}

	/**
	 * Shutdown a shared resource executor.
	 *
	 * @param executor  The executor, or <code>null</code>
	 * @param timeout  The timeout
	 * @param unit  The unit of the timeout
	 * @return True, if the shutdown is clean
	 */
	public static boolean shutdownExecutor(
		final ExecutorService executor,
		final long timeout,
		final TimeUnit unit) {
		return shutdownExecutors(Collections.singletonList(executor), timeout, unit);
	}

	/**
	 * Calls shutdownNow on each executor and returns without waiting for termination.
	 */
	public static void shutdownExecutorsNow(final Iterable<ExecutorService> executors) {
		for (ExecutorService executor : executors) {
			executor.shutdownNow();
		}
	}

	/**
	 * Shutdown shared resource executors.
	 *
	 * @param executors  The executors, which may contain <code>null</code> entries
	 * @param timeoutSecs  The timeout in seconds
	 * @return True, if the shutdown is clean
	 */
	public static boolean shutdownExecutors(
		final Collection<? extends ExecutorService> executors,
		final long timeoutSecs) {
		return shutdownExecutors(executors, timeoutSecs, TimeUnit.SECONDS);
	}

	/**
	 * Shutdown shared resource executors.
	 *
	 * @param executors  The executors, which may contain <code>null</code> entries
	 * @param timeout  The timeout
	 * @param unit  The unit of the timeout
	 * @return True, if the shutdown is clean
	 */
	public static boolean shutdownExecutors(
		final Collection<? extends ExecutorService> executors,
		final long timeout,
		final TimeUnit unit) {
		// First, shutdown all executors
		for (ExecutorService executor : executors) {
			// Every executor is told to shut down before any wait, so they wind down in parallel
			// rather than one after another.
			if (executor != null) {
				executor.shutdown();
			}
		}

		// we wait half the available timeout for each shutdown phase
		final long timeoutPerShutdown = unit.toMillis(timeout) / 2L;

		// Example: 10 seconds gives 5000 ms for the graceful wait and up to 5000 ms more after
		// shutdownNow. Under 2 ms total rounds to a zero wait per phase.
		try {
			if (awaitTermination(executors, timeoutPerShutdown)) {
				return true;
			} else {
				// If the pool doesn't die out mercifully, shoot it in the head
				for (ExecutorService executor : executors) {
					if (executor != null) {
						executor.shutdownNow();
					}
				}
				// This second result is final: any executor still running makes the method return
				// false, with no further action.
				return awaitTermination(executors, timeoutPerShutdown);
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag for the caller. False here means shutdown may be
			// incomplete.
			Thread.currentThread().interrupt();
			return false;
		}

	}
	
	private static boolean isInstanceOfAny(
		final Object obj,
		final Class<?>[] classes) {
		// A null object matches nothing. Every class in the array must be non-null, because
		// isInstance is called on each one.
		if (obj == null) {
			return false;
		}
		
		for (Class<?> clazz : classes) {
			if (clazz.isInstance(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper method which waits until all specified executors are terminated or the specified timeout is over.
	 * The timeout for each executor is the total timeout minus the time already spent waiting.
	 *
	 * @param executors          executors to wait for
	 * @param totalTimeoutMillis total timeout available in millis
	 *
	 * @return <code>true</code> if all executors are terminated,
	 * <code>false</code> if the timeout elapsed before termination
	 */
	private static boolean awaitTermination(final Collection<? extends ExecutorService> executors,
											final long totalTimeoutMillis) throws InterruptedException {
		// The budget is shared across the list, not given per executor. Example: with 5000 ms, a
		// first executor taking 3000 ms leaves the second at most 2000 ms, and later ones get 0
		// once it is spent.
		long start = System.currentTimeMillis();
		for (ExecutorService executor : executors) {
			// Calculate how much time we have left
			long timeSoFarMillis = System.currentTimeMillis() - start;
			long timeoutMillis = Math.max(0, totalTimeoutMillis - timeSoFarMillis);
			if (executor != null) {
				executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
			}
		}
		// The return of awaitTermination above is ignored; the outcome rests only on this
		// isTerminated pass.
		for (ExecutorService executor : executors) {
			if (executor != null && !executor.isTerminated()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Discards elements and keeps only the count. size() reports that count even though iteration
	 * always yields nothing.
	 */
	private static final class CountingCollection<E> 
		extends AbstractCollection<E> {
		private int added;

		public CountingCollection() {
			super();
		}

		@Override public boolean add(E elem) {
			added++;
			return true;
		}

		/**
		 * Counts by the argument's size without iterating over it.
		 */
		@Override public boolean addAll(Collection<? extends E> elems) {
			added += elems.size();
			return true;
		}

		@Override public Iterator<E> iterator() {
			return Collections.<E>emptyList().iterator();
		}

		@Override public int size() {
			return added;
		}
	}
}

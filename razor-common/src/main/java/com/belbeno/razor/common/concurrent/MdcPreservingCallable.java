package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * A {@link Callable} that propagates the MDC.
 * 
 */
public final class MdcPreservingCallable<T> implements 
	Callable<T> {
	private final Callable<T> callable;
	private final Map<String, String> callingContext;

	/**
	 * Construct a {@link Callable} that propagates the MDC.
	 * 
	 * @param  callable  A {@link Callable} upon which to operate.
	 */
	public MdcPreservingCallable(final Callable<T> callable) {
		this.callable = Preconditions.checkNotNull(callable, "callable");
		// Captured here, on the constructing thread, not when call runs, so construct it on the
		// submitting side.
		this.callingContext = getMdcContext();
	}

	@Override
	public T call() throws Exception {
		Map<String, String> executionContext = getMdcContext();
		// Installs the captured map for the call, then restores the executing thread's own map, so
		// a pooled thread never keeps the caller's MDC.
		MDC.setContextMap(callingContext);
		try {
			return callable.call();
		} finally {
			MDC.setContextMap(executionContext);
		}
	}

	// The MDC copy may be null; use an empty map instead.
	private static Map<String, String> getMdcContext() {
		Map<String, String> context = MDC.getCopyOfContextMap();
		if (context == null) {
			context = Collections.emptyMap();
		}
		return context;
	}
}

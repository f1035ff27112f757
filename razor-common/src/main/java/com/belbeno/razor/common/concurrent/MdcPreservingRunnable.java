package com.belbeno.razor.common.concurrent;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import org.slf4j.MDC;

/**
 *  A {@link Runnable} that propagates the MDC.
 * 
 */
public final class MdcPreservingRunnable implements 
	Runnable {
	private final Runnable runnable;
	private final Map<String, String> callingContext;

	/**
	 * Construct a {@link Runnable} that propagates the MDC.
	 * 
	 * @param  runnable  A {@link Runnable} upon which to operate.
	 */
	public MdcPreservingRunnable(final Runnable runnable) {
		this.runnable = Preconditions.checkNotNull(runnable, "runnable");
		// Captured at construction on the creating thread, not when run executes.
		this.callingContext = getMdcContext();
	}

	@Override
	public void run() {
		Map<String, String> executionContext = getMdcContext();
		// The finally restores the executing thread's own map, so a reused thread never keeps the
		// caller's MDC.
		MDC.setContextMap(callingContext);
		try {
			runnable.run();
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

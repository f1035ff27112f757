package com.belbeno.razor.common.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size thread pool whose {@link #execute(Runnable)} waits for room
 * while poolSize tasks run and queueSize more wait, instead of rejecting them.
 *
 */
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
	private static final long WAIT_MILLIS = 100L;

	private final Semaphore room;

	public BlockingThreadPoolExecutor(final int poolSize, final int queueSize) {
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				ExecutorUtil.createThreadFactory("blocking-pool-%d"));
		this.room = new Semaphore(poolSize + queueSize);
	}

	/**
	 * @return true when the next {@link #execute(Runnable)} has to wait for room
	 */
	public boolean isFull() {
		return room.availablePermits() == 0;
	}

	/**
	 * Runs the command once there is room, waiting while the pool is full.
	 *
	 * @throws RejectedExecutionException if the pool is shut down or the caller is interrupted while waiting
	 */
	@Override
	public void execute(final Runnable command) {
		try {
			while (!room.tryAcquire(WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
				if (isShutdown()) {
					throw new RejectedExecutionException("executor has been shut down");
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("interrupted while waiting for room", e);
		}
		try {
			super.execute(command);
		} catch (RejectedExecutionException e) {
			room.release();
			throw e;
		}
	}

	@Override
	protected void afterExecute(final Runnable r, final Throwable t) {
		super.afterExecute(r, t);
		room.release();
	}
}

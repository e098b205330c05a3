package com.obrara.mhm.utils.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide FIFO of background jobs served by a small pool of worker threads.
 */
public class WorkQueue {
	private static final int THREAD_COUNT = 2;
	private static WorkQueue sInstance;

	/**
	 * Two fixed threads take jobs from an unbounded queue, so execute never turns a job away. Two
	 * jobs can run at once, so they may finish out of order.
	 */
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "WorkQueue");
					// Daemon threads don't keep the process's JVM alive.
					thread.setDaemon(true);
					return thread;
				}
			});

	public static synchronized WorkQueue getInstance() {
		if (sInstance == null) {
			sInstance = new WorkQueue();
		}
		return sInstance;
	}

	public void execute(Runnable r) {
		mExecutor.execute(r);
	}

	/**
	 * Drops the jobs that have not started; running jobs finish.
	 */
	public void removeAll() {
		// Running jobs are not interrupted.
		mExecutor.getQueue().clear();
	}
}

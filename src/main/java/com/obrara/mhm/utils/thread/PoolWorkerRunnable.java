package com.obrara.mhm.utils.thread;

/**
 * A job for WorkQueue; the key names the job (an image id, or null).
 */
public abstract class PoolWorkerRunnable implements Runnable {
	/**
	 * The key is fixed when the job is made and may be null.
	 */
	protected final Object mKey;

	public PoolWorkerRunnable(Object key) {
		mKey = key;
	}
}

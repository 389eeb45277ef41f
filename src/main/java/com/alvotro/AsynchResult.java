package com.alvotro;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A result that the native side delivers later, through set. A caller either waits for it with
 * get, or is told about it through an observer.
 */
public class AsynchResult<T> {
	private final CountDownLatch arrived = new CountDownLatch(1);
	private volatile Result<T> result;
	private AsynchResultObserver<T> observer;

	/**
	 * Waits at most ms milliseconds and returns the result, or null when it has not come by then.
	 * An interrupt ends the wait early and is kept on the thread.
	 */
	public Result<T> get(long ms) {
		try {
			arrived.await(ms, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}

	/**
	 * The observer's update runs once the result is there: at once, on this thread, if it already
	 * is; otherwise later, on the thread that calls set.
	 */
	public void setObserver(AsynchResultObserver<T> observer) {
		Result<T> r;
		synchronized (this) {
			this.observer = observer;
			r = result;
		}
		if (r != null) {
			observer.update(r);
		}
	}

	/**
	 * Called by the native side when the answer has come: wakes every get and tells the observer.
	 */
	public void set(Result<T> result) {
		AsynchResultObserver<T> o;
		synchronized (this) {
			this.result = result;
			o = observer;
			arrived.countDown();
		}
		if (o != null) {
			o.update(result);
		}
	}
}

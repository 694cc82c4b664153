/*
 * A single shared instance, created lazily, keeps two lists: requests waiting in mQueue and
 * requests handed to the thread pool in mActive. push queues a request and starts one if a slot is
 * free. didComplete frees a slot and starts the next waiting request. Both methods are
 * synchronized on the instance, so the two lists change under one lock.
 */
package com.mivovik.communication.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the pushed requests off the calling thread, at most MAX_CONNECTIONS at a time; the others
 * wait in order until a running one reports didComplete. The same request may be pushed again
 * later (periodic requests reuse one object).
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager sInstance = null;

	private final List<WopataHttpRequest> mActive = new ArrayList<WopataHttpRequest>();
	private final List<WopataHttpRequest> mQueue = new ArrayList<WopataHttpRequest>();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ConnectionManager");
			// The workers must not keep the process alive on their own.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static synchronized ConnectionManager getInstance() {
		if (sInstance == null) {
			sInstance = new ConnectionManager();
		}
		return sInstance;
	}

	public synchronized void push(WopataHttpRequest request) {
		mQueue.add(request);
		if (mActive.size() < MAX_CONNECTIONS) {
			// Worked: with 5 requests running, a sixth push only queues. It starts when one of the
			// five calls didComplete.
			startNext();
		}
	}

	/**
	 * Called by the request itself when it has finished, with or without errors.
	 */
	public synchronized void didComplete(WopataHttpRequest request) {
		mActive.remove(request);
		startNext();
	}

	private void startNext() {
		if (!mQueue.isEmpty()) {
			WopataHttpRequest next = mQueue.remove(0);
			mActive.add(next);
			// Runs the request on a pool thread. The pool is cached, so idle workers are reused.
			mExecutor.execute(next);
		}
	}
}

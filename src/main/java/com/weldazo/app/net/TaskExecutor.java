/*
 * Wraps a single-thread scheduled executor so submitted tasks run one at a time in submission
 * order; after shutdown, the next submit starts a new executor.
 */
package com.weldazo.app.net;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class TaskExecutor {

	public void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	private ScheduledExecutorService executor;

	public TaskExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
	}

	public <T> Future<T> submit(Callable<T> task) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		return executor.submit(task);
	}

}

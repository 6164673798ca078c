/*
 * Wraps doInBackground in a FutureTask that runs on one shared, cached pool of daemon threads
 * named "AsyncTask #1", "#2" and so on. Idle threads are reused, and none keeps the process alive.
 * postResult carries the outcome to the main thread, picks onPostExecute or onCancelled by the
 * cancelled flag, and only then marks the task FINISHED.
 */
package com.selletra.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's AsyncTask: onPreExecute runs on the thread that calls execute, doInBackground on a
 * pooled worker thread (tasks run side by side), and onPostExecute or, after cancel, onCancelled
 * on the main thread, whichever thread called execute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask #" + count.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	});

	private volatile Status status = Status.PENDING;
	private volatile Params[] params;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean taskInvoked = new AtomicBoolean();
	private final FutureTask<Result> future;

	public AsyncTask() {
		future = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				// Marking the start lets done() tell a task cancelled before it ran, which still
				// has to post, from one that posts its own result here.
				taskInvoked.set(true);
				Result result = doInBackground(params);
				postResult(result);
				return result;
			}
		}) {
			@Override
			protected void done() {
				try {
					get();
				} catch (ExecutionException e) {
					// as Android's: a failure of doInBackground is thrown on its worker thread
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				} catch (Exception e) {
					// cancelled before doInBackground started: still end on the main thread
					if (!taskInvoked.get()) {
						postResult(null);
					}
				}
			}
		};
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final Status getStatus() {
		return status;
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled, so a result posted at the same moment
		// already sees it and goes to onCancelled.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		// A task runs at most once: a second execute throws, even after the first run finished.
		if (status != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is " + status);
		}
		status = Status.RUNNING;
		// onPreExecute runs before the work is queued, so it ends before doInBackground can start.
		onPreExecute();
		this.params = params;
		EXECUTOR.execute(future);
		return this;
	}

	private void postResult(final Result result) {
		// A new Handler on the main looper is made for each post, so execute may be called from
		// any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) {
					onCancelled();
				} else {
					onPostExecute(result);
				}
				status = Status.FINISHED;
			}
		});
	}
}

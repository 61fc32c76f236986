/*
 * executeOnExecutor runs onPreExecute synchronously, wraps doInBackground in a FutureTask for the
 * executor, and posts the result to the main handler from ApplicationContainer. The cancelled flag
 * is checked when the posted runnable runs, so a cancel that lands after the background work but
 * before delivery still suppresses onPostExecute.
 */
package com.cyvevo.bookland.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The store's own AsyncTask: onPreExecute runs on the calling thread, doInBackground on the given
 * executor and onPostExecute on the main thread, unless the task was cancelled first.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private volatile boolean cancelled;

	private volatile Future<?> future;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		onPreExecute();
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, the FutureTask keeps the exception and nothing is
				// posted, so onPostExecute never runs.
				final Result result = doInBackground(params);
				ApplicationContainer.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		}, null);
		future = task;
		executor.execute(task);
		return this;
	}

	/**
	 * Keeps onPostExecute from running; mayInterruptIfRunning interrupts a running doInBackground.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Returns true only on the first call. Cancelling before executeOnExecutor leaves future
		// null, so doInBackground still runs later but its result is dropped.
		boolean wasCancelled = cancelled;
		cancelled = true;
		if (future != null) {
			future.cancel(mayInterruptIfRunning);
		}
		return !wasCancelled;
	}
}

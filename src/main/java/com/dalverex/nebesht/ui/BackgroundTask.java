package com.dalverex.nebesht.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and the other steps on the main thread, in the way of
 * AsyncTask: onPreExecute in execute, then onProgressUpdate for each publishProgress, then
 * onPostExecute, or onCancelled once cancel was called.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	/**
	 * A cached pool gives each concurrent task its own thread and reuses idle ones, so tasks run
	 * in parallel, not one after another. Daemon threads do not keep the process alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "BackgroundTask");
		t.setDaemon(true);
		return t;
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;
	private Thread worker;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {
	}

	// Called from the main thread.
	@SafeVarargs
	public final void execute(Params... params) {
		onPreExecute();
		EXECUTOR.execute(() -> {
			// Set under the lock, so cancel sees either null or the thread that is running now.
			synchronized (this) {
				worker = Thread.currentThread();
			}
			Result result = null;
			try {
				// If cancel came before the start, doInBackground is skipped and onCancelled gets
				// null.
				if (!cancelled) result = doInBackground(params);
			} finally {
				synchronized (this) {
					worker = null;
					// Clears a late interrupt from cancel before the pooled thread takes its next
					// task. This happens under the same lock as worker = null, so no interrupt can
					// arrive after the clear.
					Thread.interrupted();
				}
			}
			final Result r = result;
			mainHandler.post(() -> {
				// cancelled is checked on the main thread at delivery, so a cancel at any time
				// before this still leads to onCancelled.
				if (cancelled) onCancelled(r);
				else onPostExecute(r);
			});
		});
	}

	// Public, so a listener outside the task (IntCallbackAdapter) can report progress through it.
	@SafeVarargs
	public final void publishProgress(Progress... values) {
		// Progress posted before a cancel can still reach onProgressUpdate afterwards.
		if (!cancelled) mainHandler.post(() -> onProgressUpdate(values));
	}

	/** onPostExecute will not run; with mayInterruptIfRunning a running doInBackground is interrupted. */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		synchronized (this) {
			if (mayInterruptIfRunning && worker != null) worker.interrupt();
		}
		// Always true, even when the task has already finished.
		return true;
	}

	public final boolean isCancelled() {
		return cancelled;
	}
}

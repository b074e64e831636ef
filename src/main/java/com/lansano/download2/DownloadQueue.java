/*
 * Holds one batch of queued downloads and the items of that batch to retry. loadQueue copies
 * either the downloads list or pendingRetries and resets the counters. It builds a queued request
 * for each item through owner.createRequest and schedules each on a thread pool, whose task hands
 * it to owner.execute. The manager's notifyResult updates completed, failed and pendingTotal under
 * its own lock and calls addPending for failed items. scheduleRetryCheck starts a 5 second timer
 * that reloads the queue from pendingRetries, guarded by retryScheduled.
 */
package com.lansano.download2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Download Queue:
 * Stores download data
 * Manages download requests
 **/

public class DownloadQueue
{
	public FinishListener manager = null;
	public int maxConcurrent = 5;
	/* Progress counters */
	public long completed = 0;
	/**
	 * The manager increments this for each queued result that has no error or was downloaded, and
	 * reports all done as OK when it equals pendingTotal.
	 */
	public long failed = 0;
	public long total = 0;
	/**
	 * Set only when loading from downloads, so it keeps the size of the whole batch across later
	 * reloads from pendingRetries.
	 */
	public long pendingTotal = 0;
	/* Download information */
	public ArrayList downloads;
	/** Items to retry */
	public ArrayList pendingRetries;
	DownloadManager owner = null;
	ScheduledExecutorService executor = null;
	/**
	 * Set by the first pending-retry timer that runs and cleared by scheduleRetryCheck, so only
	 * one timer reloads the queue per check.
	 */
	boolean retryScheduled = false;

	///////////////////////////////////////////////////////////////////////
	public static final int MODE_IMMEDIATE = 0;
	public static final int MODE_QUEUE = 1;

	///////////////////////////////////////////////////////////////////////
	public DownloadQueue(DownloadManager owner, int max)
	{
		this.owner = owner;
		this.maxConcurrent = max;
	}

	///////////////////////////////////////////////////////////////////////
	/* Start stored requests */
	public boolean loadQueue(boolean fromPending)
	{
		// Each load replaces the pool; shutdown stops the old pool from taking new tasks.
		if (executor != null)
			executor.shutdown();
		// The pool size limits how many requests run at once: 2 from this constructor, 5 once the
		// manager sets maxConcurrent.
		executor = Executors.newScheduledThreadPool(maxConcurrent);
		ArrayList array = null;

		if (!fromPending) {
			array = this.downloads;

			if (array == null)
				return false;

			/* Work on a copy of the list */
			array = new ArrayList(downloads);

			failed = 0;
			completed = 0;
			pendingTotal = array.size();
		} else {
			array = this.pendingRetries;

			if (array == null)
				return false;

			// Clearing the list after copying it lets failures from this round be added as new
			// pending items while the copy is iterated.
			array = new ArrayList(pendingRetries);
			pendingRetries.clear();

			// Only completed is reset here; failed and pendingTotal keep counting over the whole
			// batch.
			this.completed = 0;
		}

		this.total = array.size();

		if (this.manager != null)
			this.manager.onFinished(fromPending);

		if (this.downloads.size() > 0) {
			if (this.manager != null)
				this.manager.onFinished(fromPending);

			int i = 0;
			while (downloads != null && i < array.size()) {
				Hashtable item = (Hashtable) array.get(i);
				String url = (String) item.get("fileName");
				String timestamp = (String) item.get("timestamp");
				Hashtable user = (Hashtable) item.get("userInfo");

				// Items without a fileName are skipped. queue=true gives MODE_QUEUE, and null save
				// path and folder place the file under cacheDir.
				if (url != null) {
					DownloadRequest request = owner.createRequest(url,
					                                              timestamp,
					                                              user,
					                                              null,
					                                              null,
					                                              true,
					                                              false,
					                                              false);

					// createRequest returns null when the cached file is used; the manager has
					// already reported that result.
					if (request != null)
					{
						DownloadQueue.RequestTask ref = new DownloadQueue.RequestTask(request);
						// Zero delay: tasks start at once, up to the pool size at a time.
						executor.schedule(ref, 0, TimeUnit.SECONDS);
					}
				}

				i += 1;
			}
		} else {
			return false;
		}

		return true;
	}

	///////////////////////////////////////////////////////////////////////
	/* Run the pending retries after a delay */
	public void scheduleRetryCheck(boolean initial)
	{
		synchronized (this) {
			retryScheduled = false;
		}

		/* Ignore while cancelling requests */
		if (!owner.cancelled) {
			// Not started after the owner is cancelled, so no further pending reloads happen.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
						@Override
						public void run()
						{
							runPendingRetries();
						}
					}, 5000);
		}
	}

	void markRetryScheduled()
	{
		synchronized (this) {
			retryScheduled = true;
		}
	}

	void runPendingRetries()
	{
		/* This method may be called by multiple delayed threads */
		boolean isScheduled = retryScheduled;
		if (!isScheduled) {
			markRetryScheduled();

			if (pendingRetries != null && pendingRetries.size() > 0) {
				loadQueue(true);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	public void addPending(String item, String timestamp, Hashtable user)
	{
		// The keys match those loadQueue reads: fileName, timestamp and userInfo.
		Hashtable dict = new Hashtable();
		dict.put("fileName", item);

		dict.put("timestamp", timestamp);
		if (user != null)
			dict.put("userInfo", user);

		if (pendingRetries == null)
			pendingRetries = new ArrayList();
		pendingRetries.add(dict);
	}

	///////////////////////////////////////////////////////////////////////
	class RequestTask implements Runnable
	{
		public DownloadRequest request = null;

		public RequestTask(DownloadRequest r)
		{
			request = r;
		}

		@Override
		public void run()
		{
			// Runs on a pool thread, so owner.execute checks the network and starts the request
			// there.
			if (RequestTask.this.request != null)
				owner.execute(RequestTask.this.request);
		}
	};

	///////////////////////////////////////////////////////////////////////
	public void setPayload(Object obj) {}

	public interface FinishListener
	{
		public void onFinished(boolean retry);
	}
///////////////////////////////////////////////////////////////////////
}

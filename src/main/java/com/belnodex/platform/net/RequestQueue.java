/*
 * Process-wide singleton that runs GET, POST and file download tasks on a fixed pool sized to the
 * processor count. Tasks that must wait are held in a priority queue ordered by getPriority,
 * highest first, so waiting tasks need to implement Prioritized or the comparator's cast throws.
 * Each submit method builds a FileDownloader from a URL, an optional ETag and last-modified value,
 * a callback and an optional progress listener, then hands it to the pool.
 */
package com.belnodex.platform.net;

import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.belnodex.platform.net.download.FileDownloader;
import com.belnodex.platform.net.request.GetRequest;
import com.belnodex.platform.net.request.PostRequest;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class RequestQueue {

	private static RequestQueue instance;

	protected static final CookieStore cookieStore = new BasicCookieStore();

	private ExecutorService threadPool;
	protected PriorityBlockingQueue<Runnable> queue;
	private ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
	
	private RequestQueue() {
		initialize();
	}

	private void initialize() {
		// create priority queue for requests
		queue = new PriorityBlockingQueue<Runnable>(5, new Comparator<Runnable>() {
			@Override 
			public int compare(Runnable lhs, Runnable rhs) {
				Prioritized lhsPriority = (Prioritized)lhs;
				Prioritized rhsPriority = (Prioritized)rhs;
				// The reversed subtraction puts higher priority first. For example, with lhs
				// priority 5 and rhs priority 2, the result is 2 - 5 = -3, so lhs sorts ahead.
				return rhsPriority.getPriority() - lhsPriority.getPriority();
			}
		});
		
		// Core and maximum sizes are equal, so the pool keeps exactly this many threads, and the
		// keep-alive of 0 does not apply to core threads by default.
		int coreThreadPoolSize = Runtime.getRuntime().availableProcessors();
		// The executor only queues tasks when every core thread is busy, so priority decides the
		// order among waiting tasks and not among tasks that start at once.
		threadPool = new ThreadPoolExecutor(coreThreadPoolSize, coreThreadPoolSize, 0L, TimeUnit.MILLISECONDS, queue);
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static RequestQueue getInstance() {
		if (instance == null) {
			instance = new RequestQueue();
		}
		return instance;
	}

	/**
	 * Runs the request at once if a thread is idle; otherwise it waits in queue by priority.
	 */
	public void enqueue(GetRequest request) {
		threadPool.execute(request);
	}

	public void enqueueTask(PostRequest request) {
		threadPool.execute(request);
	}

	/**
	 * Passes null for the ETag, the last-modified value and the progress listener.
	 */
	public void submit(String url, RequestCallback callback) {
		FileDownloader downloader = new FileDownloader(url, null, null, callback, null);
		threadPool.execute(downloader);
	}

	public void submitWithListener(String url, RequestCallback callback, FileDownloader.ProgressListener listener) {
		FileDownloader downloader = new FileDownloader(url, null, null, callback, listener);
		threadPool.execute(downloader);
	}

	/**
	 * Passes the ETag and last-modified values through to FileDownloader, with no progress
	 * listener.
	 */
	public void submitWithBody(String url, String eTag, String lastModified, RequestCallback callback) {
		FileDownloader downloader = new FileDownloader(url, eTag, lastModified, callback, null);
		threadPool.execute(downloader);
	}

	/**
	 * The general form; the other three submit methods do the same thing with null for the
	 * arguments they lack.
	 */
	public void submitWithBodyAndListener(String url, String eTag, String lastModified, RequestCallback callback, FileDownloader.ProgressListener listener) {
		FileDownloader downloader = new FileDownloader(url, eTag, lastModified, callback, listener);
		threadPool.execute(downloader);
	}
}

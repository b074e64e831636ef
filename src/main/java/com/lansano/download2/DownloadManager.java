package com.lansano.download2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds download requests from a base url and a cache folder, uses a timestamp per local path to
 * decide whether a file must be fetched, and reports every outcome to the listener. Requests made
 * in queue mode also feed the batch counters in the queue.
 */
public class DownloadManager implements DownloadQueue.FinishListener, DownloadRequest.ResponseListener
{
	public Listener listener = null;
	Context context = null;

	/** Server to download from */
	public String baseUrl = null;
	public String cacheDir = null;

	/**
	 * Read only to seed an unused local in createRequest.
	 */
	boolean offline = false;
	/** Stops result notifications and retries when set */
	public boolean cancelled = false;
	boolean busy = false;

	/** Do not add timestamp query string to url */
	boolean noTimestamp = false;

	/** Timestamp per local file path */
	Hashtable timestamps = null;

	Hashtable pending = null;

	DownloadQueue queue = null;

	public Hashtable cookies = null;

	///////////////////////////////////////////////////////////////////////
	public DownloadManager(String base, String cache, Context ctx)
	{
		// A null argument leaves the field null. createRequest needs baseUrl for relative
		// addresses and cacheDir for every save path.
		if (base != null)
			baseUrl = base;
		if (cache != null)
			cacheDir = cache;
		context = ctx;

		offline = false;
		cancelled = false;

		timestamps = new Hashtable();
		pending = new Hashtable();
		// The queue calls back into this manager, both through owner and through manager.
		queue = new DownloadQueue(this, 2);
		queue.manager = this;
		queue.maxConcurrent = MAX_CONCURRENT_REQUESTS;
		queue.setPayload(this);

		busy = false;
		noTimestamp = false;

	}

	///////////////////////////////////////////////////////////////////////
	public final static int AUTO_OVERWRITE = -1;
	public final static int AUTO_DOWNLOAD = -2;
	public final static int DISABLE_REDOWNLOAD = -3;
	public final static int MAX_CONCURRENT_REQUESTS = 5;

	/// Timestamp query
	public static String timestampQuery()
	{
		String ts = (new Date()).getTime() + "";

		return "ts=" + ts;
	}

	/// Fetch / Get simple request (automatic mode)
	public void fetch(String url, String timestamp)
	{
		fetchWith(url, timestamp, null, true, null, null, false);
	}

	/// Fetch / Get request
	public void fetchWith(String url,
	                      String timestamp,
	                      Hashtable user,
	                      boolean force,
	                      String savePath,
	                      String rootFolder,
	                      boolean subfolders)
	{
		DownloadRequest r = createRequest(url, timestamp, user, savePath, rootFolder, false, subfolders, force);
		if (r != null)
			execute(r);
	}

	/// Default user info
	Hashtable buildUserInfo(Hashtable client)
	{
		Hashtable user = new Hashtable();
		Hashtable priv = new Hashtable();
		user.put("privateUserInfo", priv); // storage for misc. request info

		if (client != null) {
			/* User info to be used externally to identify this request */
			user.put("clientUserInfo", client);
		}

		return user;
	}

	///////////////////////////////////////////////////////////////////////
	/// Create new request
	DownloadRequest createRequest(String address,
	                              String timestamp,
	                              Hashtable user,
	                              String savePath,
	                              String rootFolder,
	                              boolean queue,
	                              boolean subfolders,
	                              boolean forceReload)
	{

		String fileName;
		String url;

		// A case-insensitive "http:" or "https:" prefix counts as a full url. Any other address
		// is appended to baseUrl.
		if (address.matches("((?i)^https?:).*")) {
			/* Use the provided url directly */
			url = address;
			fileName = PathUtil.getFileName(url);
		} else {
			/* Build the url from the base url */
			fileName = address;

			boolean needsBackslash = !baseUrl.endsWith("/");

			if (subfolders && rootFolder != null) {
				if (!rootFolder.startsWith("/") && needsBackslash) {
					baseUrl = baseUrl + "/";
				}

				url = baseUrl + rootFolder + "/" + fileName;
			} else {
				if (!fileName.startsWith("/") && needsBackslash)
					baseUrl = baseUrl + "/";

				url = baseUrl + fileName;
			}
		}

		/* Add to timestamp query string */
		if (!noTimestamp) {
			// Appending the current time in milliseconds makes every url unique. For example,
			// "a.png" becomes "a.png?ts=<now>" and "a.png?v=1" becomes "a.png?v=1&ts=<now>".
			String timestampQuery = timestampQuery();
			if (!url.contains("?")) {
				url += "?" + timestampQuery;
			} else {
				url += "&" + timestampQuery;
			}
		}

		// The third constructor argument selects the client type inside DownloadRequest. It does
		// not set r.forceReload.
		DownloadRequest r = new DownloadRequest(url, this.context, forceReload);
		r.queue = this;
		r.setPayload(this);
		r.mode = DownloadQueue.MODE_IMMEDIATE;
		if (queue)
			r.mode = DownloadQueue.MODE_QUEUE;

		/* Set default retries */
		r.setRetries(5);
		r.setTimeout(60);

		boolean retryDisabled = offline;

		if (cookies != null)
			r.buildCookie(cookies);

		/* Set the user info */
		r.userInfo = buildUserInfo(user);

		// Throws if cacheDir is null.
		String filePath = new String(cacheDir);

		/* Take the subfolder from the file name when no folder is given */
		if (rootFolder == null && savePath == null) {
			rootFolder = "/" + PathUtil.getParentPath(fileName);
			if (!rootFolder.equals("/")) {
				fileName = PathUtil.getFileName(fileName);
			} else {
				rootFolder = null;
			}
		}

		if (savePath != null) {
			filePath = new String(savePath);
		}

		if (rootFolder != null) {
			filePath = PathUtil.joinPaths(filePath, rootFolder);
		}

		// The folders are created before the file name is joined, so only directories are made
		// here.
		if (!PathUtil.exists(filePath))
			PathUtil.makeDirectories(filePath);
		filePath = PathUtil.joinPaths(filePath, fileName);
		r.setFilePath(filePath);

		/* Return the request only if the file has to be downloaded */
		if (checkCache(r, timestamp)) {
			return r;
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////
	/// Converts a time value in milliseconds to a Date object
	public static Date parseTimestamp(String timestamp)
	{
		if (timestamp != null) {
			// A string that is not numeric gives null. The negative mode constants parse to dates
			// just before the epoch.
			try {
				return new Date(Long.parseLong(timestamp));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return null;
	}

	/// Get file modification date
	public static Date fileTimestamp(String path)
	{
		File file = new File(path);
		if (file.exists()) {
			long modified = file.lastModified();
			Date d = new Date(modified);
			return d;
		}

		return null;
	}

	/// Set file modification date
	public static void setFileTimestamp(String path, Date timestamp)
	{
		File file = new File(path);
		if (file.exists()) {
			// Throws if timestamp is null.
			long modified = timestamp.getTime();
			file.setLastModified(modified);
		}
	}

	///////////////////////////////////////////////////////////////////////
	/// Returns true if the file has to be downloaded; otherwise the result is reported here
	boolean checkCache(DownloadRequest r, String timestamp)
	{
		/* Check whether timestamp is defined (default to auto download) */
		if (timestamp == null)
			timestamp = "-2";
		if (timestamp != null) {
			String path = r.filePath;
			Hashtable user = r.userInfo;
			String fileName = PathUtil.getFileName(path);

			boolean shouldDownload = false;
			boolean fileExists = PathUtil.exists(path);
			boolean autoDownload = timestamp.equals(AUTO_DOWNLOAD + "");
			boolean fileRedownload = timestamp.equals(DISABLE_REDOWNLOAD + "");
			boolean autoOverwrite = timestamp.equals(AUTO_OVERWRITE + "");

			// If the file is missing, AUTO_DOWNLOAD falls through to an ordinary download.
			if (autoDownload && !fileExists)
				autoDownload = false;

			if (fileExists || autoDownload || fileRedownload) {
				// The epoch date. A cached file stamped with it is always accepted.
				Date firstDate = parseTimestamp("0000000000");
				Date firstFile = fileTimestamp(path); // Modification date of the cached file
				Date firstDownload = parseTimestamp(timestamp); // Date given by the timestamp

				boolean firstTime = firstFile != null && firstDownload != null &&
				                    (firstFile.equals(firstDownload) || firstFile.equals(firstDate));

				if (!autoDownload && !fileRedownload &&
				    (autoOverwrite || firstFile == null || firstDownload == null)) {
					if (!autoOverwrite) {
						/* Notify onResult about invalid timestamp */
						Hashtable table = new Hashtable();
						table.put("statusCode", new Integer(0));
						table.put("statusMessage", "Timestamp trasformation error.");
						DataRecord error = new DataRecord("DownloadManager", ERROR_TIMESTAMP, table);
						notifyResult(fileName, path, true, false, user, r, error);
					} else
						shouldDownload = true; // Always overwrite
				} else if (autoDownload || fileRedownload || (!autoOverwrite && firstTime)) {
					/* Use the cached file: notify onResult */
					notifyResult(fileName, path, fileExists, fileRedownload, user, r, null);
				} else {
					shouldDownload = true; // Timestamp differs: download
				}
			} else {
				shouldDownload = true; // File does not exist: download
			}

			/* Store new timestamp only if file will be downloaded */
			if (shouldDownload) {
				// The stored value is later written as the file's modification time and reused
				// when a failed request is retried.
				timestamps.put(path, timestamp);
			}

			return shouldDownload;
		}

		return true;
	}

	///////////////////////////////////////////////////////////////////////
	static final int ERROR_TIMESTAMP = 1;
	static final int ERROR_OFFLINE = 2;
	static final int ERROR_SERVER = 0;

	boolean notifyResult(String fileName,
	                     String path,
	                     boolean downloaded,
	                     boolean fileExists,
	                     Hashtable user,
	                     DownloadRequest r,
	                     DataRecord error)
	{
		if (!cancelled) {
			/* Extract client user info */
			Hashtable clientUser = null;
			if (user != null) {
				clientUser = (Hashtable) user.get("clientUserInfo");
			}

			/* A 404 error is reported directly instead of being retried */
			boolean forceStart = true;
			if (error != null && error.table != null) {
				Integer status = (Integer) error.table.get("statusCode");
				if (status != null && status.intValue() == 404)
					forceStart = false;
			}

			String key = null;

			/* Call completion handler */
			if (listener != null) {
				// Failures other than 404 are retried only in immediate mode. In queue mode they
				// go to the pending list below instead.
				if (error == null || downloaded || !forceStart) {
					listener.onResult(fileName, path, downloaded, fileExists, clientUser, error);
				} else if (r.mode == DownloadQueue.MODE_IMMEDIATE) {
					/* Retry the failed download with the stored timestamp */
					// The retry runs the same request again, with its url, save path and the
					// timestamp stored under that path, 5 seconds later.
					scheduleRetry(5, r);
				}
			}

			/* Report progress & notify when all queued downloads are done */
			if (r != null && r.mode == DownloadQueue.MODE_QUEUE &&
			    queue != null) {
				float completedRatio;
				float failedRatio;
				// Completions arrive on executor and timer threads, so the counters are updated
				// under this lock.
				synchronized (this) {
					queue.completed += 1;

					/* Add this item to the pending queue if an error happened */
					if (error != null && !downloaded) {
						String name = new String(fileName);
						if (r.statusCode != 404) {
							if (listener != null) {
								key = listener.buildCacheKey(fileName, clientUser, r.statusCode);
								name = key;
							}
						} else {
							name = key;
						}
						if (name != null) {
							String timestamp = (String) timestamps.get(path);

							queue.addPending(name, timestamp, clientUser);
						}
					} else {
						queue.failed += 1;
					}

					// For example, 3 completed out of 4 gives 0.75. If pendingTotal is 0, float
					// division yields NaN or Infinity rather than throwing.
					completedRatio = (float) queue.completed / queue.total;
					failedRatio = (float) queue.failed / queue.pendingTotal;
				}

				listener.onBatchProgress(completedRatio, failedRatio, error);

				if (queue.completed == queue.total) {
					/* Retry the pending items after a delay */
					queue.scheduleRetryCheck(true);

					boolean allOk = queue.failed == queue.pendingTotal;
					listener.onAllDone(allOk);
				}
			}
		}

		// Always false.
		return false;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
		                         .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/* Execute the request after a delay in seconds */
	void scheduleRetry(long delay, final DownloadRequest request)
	{
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run()
			{
				execute(request);
			}
		}, delay * 1000);
	}

	/* Start the request, or report an error when there is no network */
	void execute(DownloadRequest r)
	{
		// Without a network the request is never started and is only reported as an offline error.
		if (isNetworkAvailable(context)) {
			r.start();
		} else {
			boolean notFound = r.forceReload;
			String path = r.filePath;
			Hashtable user = r.userInfo;
			String fileName = PathUtil.getFileName(path);
			Hashtable table = new Hashtable();
			table.put("statusCode", new Integer(0));
			table.put("statusMessage", "No internet connection.");
			DataRecord error = new DataRecord("DownloadManager", ERROR_OFFLINE, table);
			// urlToPath is called only to test whether the file path parses as a url. A plain file
			// path throws, and only then is the offline error reported.
			try {
				PathUtil.isFileUrl(new URL(path));
			} catch (MalformedURLException e) {
				/* The error is reported only when the path is not a valid url */
				notifyResult(fileName, path, notFound, false, user, r, error);
			}
		}
	}

	/* Invoked by the underlying request */
	@Override
	public void onProgress(DownloadRequest request, int read, int total, float percent)
	{
		if (listener != null) {
			listener.onItemProgress(read, request.url);
		}

	}

	@Override
	public void onError(DownloadRequest r)
	{
		// The listener receives this as its downloaded and notFound flag.
		boolean notFound = r.forceReload;
		String path = r.filePath;
		Hashtable user = r.userInfo;
		String fileName = PathUtil.getFileName(path);
		boolean received = true;
		DataRecord error = null;

		// With no Content-Length header, expectedLength is -1 and the length cannot be checked.
		if (r.expectedLength >= 0 && r.bytesDownloaded != r.expectedLength) {
			/* Incomplete download */
			Hashtable table = new Hashtable();
			table.put("statusCode", new Integer(r.statusCode));
			table.put("statusMessage", r.errorMessage);
			error = new DataRecord("DownloadManager", ERROR_SERVER, table);

			/* Remove the partial file */
			received = false;
			if (PathUtil.exists(path)) {
				PathUtil.deleteRecursively(path);
			}
		}

		/* HTTP error status */
		if (r.statusCode >= 400 && r.statusCode <= 599) {
			Hashtable table = new Hashtable();
			table.put("statusCode", new Integer(r.statusCode));
			table.put("statusMessage", r.errorMessage);
			error = new DataRecord("DownloadManager", ERROR_SERVER, table);

			/* 404 Errors: Remove the file */
			if (PathUtil.exists(path)) {
				if (r.statusCode == 404) {
					/* Clear data & error objects */
					PathUtil.deleteRecursively(path);
					error = null;
					received = false;
				} else {
					// Other HTTP errors keep the existing file and report it as present.
					notFound = true;
				}
			}
		}

		/* Apply timestamp to the downloaded file */
		String timestamp = (String) timestamps.get(path);
		// Negative mode constants are never written as modification times. A real time makes the
		// next checkCache match the file and use the cache. A timestamp that is not a number is
		// not written.
		Date stamp = parseTimestamp(timestamp);
		if (stamp != null && received == true && stamp.getTime() >= 0) {
			setFileTimestamp(path, stamp);
		}

		notifyResult(fileName, path, notFound, false, user, r, error);
	}

	/* Invoked when the request failed without an HTTP error status */
	@Override
	public void onComplete(DownloadRequest r)
	{
		boolean notFound = r.forceReload;
		String path = r.filePath;
		Hashtable user = r.userInfo;

		String fileName = PathUtil.getFileName(path);
		markRedirect(r);
		// The file counts as downloaded whenever it exists on disk, whatever the request outcome.
		notifyResult(fileName, path, PathUtil.exists(path) ? true : notFound, false, user, r, r.response);
	}

	@Override
	public void onFinished(boolean retry) {}

	void markRedirect(DownloadRequest r)
	{
		if (r.response != null && r.response.table != null) {
			DataRecord errorK = (DataRecord) r.response.table.get("NSUnderlyingErrorKey");
			// 302 and 306 are the status values the request stores in its underlying error record.
			if (errorK != null && (errorK.size == 306 || errorK.size == 302)) {
				/* Reset the request status after a redirection */
				if (r.userInfo != null) {
					Hashtable priv = (Hashtable) r.userInfo.get("privateUserInfo");
					if (priv != null)
						priv.put("requestDoneStatus", "0");
				}
			}
		}
	}

	public interface Listener
	{
		public void onItemProgress(int read, String name);
		public void onBatchProgress(float f1, float f2, DataRecord error);
		public void onResult(String name,
		                     String path,
		                     boolean notFound,
		                     boolean hasChanged,
		                     Hashtable userInfo,
		                     DataRecord record);
		public void onAllDone(boolean allOk);
		public String buildCacheKey(String key, Hashtable userInfo, int value);
	}
}

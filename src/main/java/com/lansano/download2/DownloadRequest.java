/*
 * Performs one HTTP GET into a file through the loopj client and stores its outcome. start builds
 * a handler whose callbacks go to onFailureResponse, onSuccessFile and updateProgress. These fill
 * statusCode, expectedLength, bytesDownloaded, errorMessage and response, then call the
 * ResponseListener held in queue. A successful download and a 4xx or 5xx failure both go to
 * onError; other failures go to onComplete. fetchBytes is a separate static helper that reads a
 * url into a byte array on the calling thread.
 */
package com.lansano.download2;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.ValueHolder;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Download Request:
 * Makes a GET request
 * Stores request data
 **/

public class DownloadRequest
{
	AsyncHttpClient client = null;
	Context context = null;

	public String url = null;
	public DataRecord response = null;
	/**
	 * Stays -1 until a handler callback stores the response status.
	 */
	public int statusCode = -1;
	/* Mode */
	public int mode = -1;
	/* User info */
	public Hashtable userInfo = null;
	public String filePath = null;
	public String errorMessage = null;
	public long bytesDownloaded = 0;
	/**
	 * Filled from Content-Length; -1 when the header is missing.
	 */
	public long expectedLength = 0;

	/**
	 * Receives every result and progress callback; while it is null, the callbacks store nothing
	 * and report nothing.
	 */
	public ResponseListener queue;
	public boolean forceReload = false;
	public boolean useAsyncClient = true;

	BasicClientCookie cookie = null;
	int lastProgress = 0;

	///////////////////////////////////////////////////////////////////////
	public DownloadRequest(String urlString, Context ctx, boolean sync)
	{
		url = urlString;
		context = ctx;
		// True selects AsyncHttpClient and false SyncHttpClient; the manager passes its
		// forceReload flag here.
		useAsyncClient = sync;
		lastProgress = 0;

		if (useAsyncClient)
			client = new AsyncHttpClient();
		else
			client = new SyncHttpClient();
	}

	public void setFilePath(String path)
	{
		filePath = path;
	}

	///////////////////////////////////////////////////////////////////////
	public void start()
	{
		/* The async client needs the main looper; use the sync client otherwise */
		if (useAsyncClient && Looper.myLooper() != Looper.getMainLooper()) {
			// The swap happens before the handler is built, so the handler's synchronous mode
			// below matches the client in use.
			client = new SyncHttpClient();
			useAsyncClient = false;
		}

		FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(this.context) {
			@Override
			public void setUseSynchronousMode(boolean retry)
			{
				// Whatever value is passed, synchronous mode follows the client choice: on for the
				// sync client, off for the async one.
				super.setUseSynchronousMode(!useAsyncClient);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable th, File file)
			{
				onFailureResponse(statusCode, headers, th, file);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file)
			{
				onSuccessFile(statusCode, headers, file);
			}

			@Override
			public void onProgress(int current, int total)
			{
				updateProgress(current, total);
			}
		};

		// The cookie made by buildCookie, or null when buildCookie was never called.
		setCookie(cookie);
		// An empty Accept-Encoding asks for an unencoded body, so the file size can be compared
		// with Content-Length in the manager.
		client.addHeader("Accept-Encoding", "");
		client.get(url, handler);
	}

	private void onFailureResponse(int statusCode,
	                               Header[] headers,
	                               Throwable e,
	                               java.io.File file)
	{
		if (queue != null) {
			this.statusCode = statusCode;
			errorMessage = "";
			// Zero bytes against a known length lets the manager's length check treat the download
			// as incomplete.
			expectedLength = contentLength(headers);
			bytesDownloaded = 0;

			Hashtable errorTable = new Hashtable();

			DataRecord errorDR = null;
			// Only the exact HttpResponseException class is matched. Its status code goes into a
			// record under NSUnderlyingErrorKey, the key the manager's markRedirect looks up.
			if ((e != null) && (e.getClass().equals(HttpResponseException.class))) {
				HttpResponseException httpError = (HttpResponseException) e;
				errorDR = new DataRecord("", httpError.getStatusCode(), null);
				errorMessage = httpError.getMessage();
			}

			if (errorDR != null)
				errorTable.put("NSUnderlyingErrorKey", errorDR);

			response = new DataRecord("HttpRequest", -1, errorTable);

			// 4xx and 5xx go to onError. Any other status, such as 0 when no response arrived,
			// goes to onComplete.
			if (this.statusCode >= 400 && this.statusCode <= 599) {
				queue.onError(this);
			} else {
				queue.onComplete(this);
			}
		}
	}

	private void onSuccessFile(int statusCode,
	                           Header[] headers,
	                           java.io.File file)
	{
		if (queue != null) {
			this.statusCode = statusCode;
			response = null;
			expectedLength = contentLength(headers);

			/* Move the downloaded file to its destination */
			File file2 = new File(filePath);
			file.renameTo(file2);

			errorMessage = "";
			file = new File(filePath);
			// Measured from the file at filePath after the move, for the manager's comparison with
			// expectedLength.
			bytesDownloaded = file.length();

			// Success is also reported through onError, where the manager checks the length,
			// applies the timestamp and notifies the result.
			queue.onError(this);
		}
	}

	///////////////////////////////////////////////////////////////////////
	private void updateProgress(int downloadSize, int totalSize)
	{
		if (queue != null) {
			float progressLevel = 0.0f;
			// For example, 250 of 1000 bytes gives 25.0. An unknown or zero total gives -1.
			if (totalSize > 0) {
				progressLevel = (float) (downloadSize * 1.0 / totalSize * 100);
			} else {
				progressLevel = -1;
			}

			// Progress is reported as the bytes added since the last callback: totals of 300 then
			// 700 report 300 then 400.
			int bytesIn = downloadSize - lastProgress;
			lastProgress = downloadSize;
			queue.onProgress(this, bytesIn, totalSize, progressLevel);
		}
	}

	public void setCookie(BasicClientCookie cookie)
	{
		BasicCookieStore cookieStore = new BasicCookieStore();
		cookieStore.addCookie(cookie);
		client.setCookieStore(cookieStore);
	}

	public BasicClientCookie buildCookie(Hashtable values)
	{
		cookie = null;
		if (values != null) {
			String name = (String) values.get("name");
			String value = (String) values.get("value");
			String domain = (String) values.get("domain");
			Boolean secure = (Boolean) values.get("secure");
			Integer version = (Integer) values.get("version");
			Long expiryDate = (Long) values.get("expired");
			String path = (String) values.get("path");

			cookie = new BasicClientCookie(name, value);
			if (domain != null)
				cookie.setDomain(domain);
			if (secure != null)
				cookie.setSecure(secure);
			if (version != null)
				cookie.setVersion(version);
			if (expiryDate != null)
				cookie.setExpiryDate(new Date(expiryDate));
			if (path != null)
				cookie.setPath(path);
		}

		return cookie;
	}

	String findHeader(Header headers[], String name)
	{
		for (int i = 0; headers != null && i < headers.length; i++) {
			Header header = headers[i];
			// The header name is matched without regard to case, and the first match wins.
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}

		return null;
	}

	long contentLength(Header headers[])
	{
		String contentLength = findHeader(headers, "Content-Length");
		if (contentLength != null) {
			// A value that is not numeric throws NumberFormatException out of this method.
			return Long.valueOf(contentLength).longValue();
		}

		return -1;
	}

	public static byte[] fetchBytes(String urlString, ValueHolder<DataRecord> requestError)
	{
		class BytesHandler extends AsyncHttpResponseHandler
		{
			public byte[] body = null;
			public DataRecord error = null;

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				body = responseBody;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error)
			{
				// The failure status becomes the record's number, and the throwable's message is
				// stored under "message".
				this.error = new DataRecord("com.lansano.downloadmanager.httprequest", statusCode, new Hashtable()
							{
					{
						this.put("message", error.getMessage());
					}
				});

				System.out.println(error.getMessage());
			}
		}

		BytesHandler bytesHandler = new BytesHandler();

		// The sync client runs the request on the calling thread, so body and error are set by the
		// time get returns.
		SyncHttpClient client = new SyncHttpClient();
		RequestParams params = new RequestParams();

		/* Split url into url and query */
		int search = urlString.indexOf("?");
		String url = urlString;

		// For example, "a/b?x=1&y" becomes url "a/b" with params x="1" and y="".
		if (search >= 0) {
			urlString = urlString.substring(search + 1);
			url = url.substring(0, search);
			String[] pieces = urlString.split("&");

			for (int i = 0; i < pieces.length; i++) {
				String[] values = pieces[i].split("=", 2);
				// A piece without "=" is sent with an empty value. Values are passed on
				// exactly as they appear in the string.
				params.put(values[0], values.length > 1 ? values[1] : "");
			}
		}

		client.get(url, params, bytesHandler);
		// On success no error is recorded, so the holder gets null; on failure body stays null.
		requestError.set(bytesHandler.error);
		return bytesHandler.body;
	}

	///////////////////////////////////////////////////////////////////////
	public void setRetries(int p) {}

	public void setTimeout(long p) {}

	public interface ResponseListener
	{
		public void onProgress(DownloadRequest r, int l, int t, float p);
		public void onError(DownloadRequest r);
		public void onComplete(DownloadRequest r);
	}

	public void setPayload(Object obj) {}
///////////////////////////////////////////////////////////////////////
}

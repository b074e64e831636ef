/*
 * Downloads the files index named in config.xml. The constructor decides whether the index is
 * compressed and, if it is, derives the archive name. download enqueues a background request for
 * the plain or compressed file when online and needed. onResponse unpacks a compressed download
 * into the folder it was saved to after a 200 response. The index content is not parsed here.
 */
package com.lansano.content;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.net.ZipUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

public class FilesIndexLoader implements ResponseListener {

	private Context context;
	private String baseUrl;
	private String indexName;
	private String remotePath;
	private String localFolder;
	private String compression;
	private FilesIndexLoader self;
	private boolean compressed;
	private long timestamp;
	private String zipFileName;

	/**
	 * A non-empty compression value makes the loader fetch the archive instead. Example:
	 * "idx/files.xml" with "zip" becomes "idx/files.zip". remotePath must be non-null in that
	 * case, or the replace throws.
	 */
	public FilesIndexLoader(Context context, String localFolder, String baseUrl, String indexName, String remotePath, String timestamp, String compression) {
		this.indexName = "";
		this.remotePath ="";
		this.compression = "";
		this.timestamp = 0;
		this.context = context;
		this.localFolder = localFolder;
		this.baseUrl = baseUrl;
		this.indexName = indexName;
		this.remotePath = remotePath;
		this.parseTimestamp(timestamp);
		this.self = this;
		this.compression = compression;
		if (this.compression != null && !this.compression.isEmpty()) {
			this.zipFileName = this.remotePath.replace(".xml", "." + this.compression);
			this.compressed = true;
		} else {
			this.compressed = false;
		}
	}

	/**
	 * Null or non-numeric input gives 0 instead of failing construction. Examples: "1700" gives
	 * 1700, and "abc" gives 0.
	 */
	private void parseTimestamp(String tStamp) {
		try {
			if (tStamp == null) {
				this.timestamp = 0;
			} else {
				this.timestamp = Long.parseLong(tStamp);
			}
		} catch (Throwable t) {
			this.timestamp = 0;
		}
	}

	/**
	 * baseUrl comes from getBaseFolderPath, which ends with "/", so the relative name is appended
	 * directly.
	 */
	private String buildUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(baseUrl);
		if (!compressed) {
			sb.append(remotePath);
		} else {
			sb.append(zipFileName);
		}
		return sb.toString();
	}

	/**
	 * When offline, or when needToLoad reports nothing to fetch, nothing is enqueued and no
	 * callback follows.
	 */
	public void download() {
		ConnectionProperties props = this.buildRequest();
		if (NetworkUtilities.isOnline(context)) {
			if (NetworkUtilities.needToLoad(props)) RemoteCallTask.backgroundInstanceManager.enqueueWithType(props, 1);
		}
	}

	/**
	 * fileName matches the name at the end of the URL, so the stored file carries the remote name.
	 * Unlike the config request, the timestamp is sent even when it is 0.
	 */
	private ConnectionProperties buildRequest() {
		ConnectionProperties props = new ConnectionProperties();
		String url = buildUrl();
		props.addProperty("mainURL", url);
		if (!compressed) {
			props.addProperty("fileName", remotePath);
		} else {
			props.addProperty("fileName", zipFileName);
		}
		props.addProperty("timeout", 15 * 1000);
		props.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		props.addProperty("localFolder", localFolder);
		props.addProperty("listener", this);
		props.addProperty("callParse", false);
		if (AppConfiguration.timeToLive != null) {
			props.addProperty("timeToLive", Integer.parseInt(AppConfiguration.timeToLive));
		}
		props.addProperty("timeStamp", timestamp);
		if (AppConfiguration.enabled) {
			props.clearCookies();
			props.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections),
					AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}
		return props;
	}

	@Override
	public void onResponse(ConnectionProperties params, HttpResult result) {
		// A plain index needs no further step; only compressed downloads are unpacked.
		if (result != null && result.statusCode == 200 && this.compressed) {
			// Joins the same pieces passed to buildRequest as absolute_local_folder, localFolder
			// and fileName.
			unpackZip(PublicationManager.getConfigUrl() + "/" + this.localFolder + "/" +  this.zipFileName);
		}
	}

	private void unpackZip(String fileNameP) {
		String fileName = fileNameP;
		try {
			// Removing the archive name leaves the folder with its trailing slash. Example:
			// "root/F/idx/files.zip" becomes "root/F/".
			String destFolder = fileName.replace(this.zipFileName, "");
			File zippedFile = new File(fileName);
			if (zippedFile.exists()) {
				// A failed unpack is only logged; nothing retries it.
				boolean res = ZipUtilities.unpackZip(destFolder, this.zipFileName);
				if (res) {
					DebugLog.logMessage("FilesIndexNativa-unpackZip: OK - " + fileName, 4, false);
				} else {
					DebugLog.logMessage("FilesIndexNativa-unpackZip: K0 - " + fileName, 4, false);
				}
			}
		} catch (Throwable t) {
			DebugLog.logError("FilesIndexNativa-unzipandfilesindex: " + fileName, 4, t);
		}
	}

	/**
	 * Streamed content is ignored; this loader acts only through onResponse.
	 */
	@Override
	public void onStream(InputStream stream, ConnectionProperties params, HttpResult result)  {
	}
}

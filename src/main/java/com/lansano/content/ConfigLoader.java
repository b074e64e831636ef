/*
 * Fetches and parses one publication folder's config.xml. start either enqueues a background
 * download, passing this object as the listener so that onResponse follows, or parses the stored
 * local copy on a worker thread. load does the same work on the calling thread. Parsing stores the
 * printpage folder timestamp on the edition and creates a FilesIndexLoader for the filesIndex
 * entry. startFilesIndexDownload therefore has an effect only after a parse. Local paths depend on
 * useAlternateRoot, which only load sets.
 */
package com.lansano.content;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

public class ConfigLoader implements ResponseListener {
	private Context context;
	private String folderName;
	private Edition folderInfo;
	/**
	 * Computed in the constructor while useAlternateRoot is still false, so it does not follow a
	 * later switch to the cache directory made by load.
	 */
	private String configPath;
	private FilesIndexLoader filesIndex;
	private String versionTag;
	/**
	 * When true, and an edition is present, getLocalFolder starts from the cache directory instead
	 * of the current directory.
	 */
	private boolean useAlternateRoot = false;

	private String baseUrl;
	/**
	 * Set after a successful local parse or a 200 response.
	 */
	private boolean configLoaded = false;

	public String getConfigPath() { return configPath; }

	public ConfigLoader(Context context, Edition folderInfo, String folderName, String versionTag, String baseUrl, long timestamp) {
		this.context = context;
		this.folderName = folderName;
		this.versionTag = versionTag;
		this.baseUrl = baseUrl;
		this.folderInfo = folderInfo;
		this.configLoaded = false;
		this.timestamp = timestamp;
		this.configPath = PublicationManager.getConfigUrl() + "/" + getLocalFolder() + "/config.xml";
		this.selfRef = this;
	}

	/**
	 * Remote folder path: the config directory, then the product name and "/" when an edition is
	 * present, then the folder name and a trailing "/". Example: "cfg/", "P", "F" gives
	 * "cfg/P/F/".
	 */
	public String getBaseFolderPath() {
		StringBuffer sb = new StringBuffer();
		sb.append(PublicationManager.getConfigDirectory());
		if (folderInfo != null) {
			sb.append(folderInfo.getProductName());
			sb.append("/");
		}
		sb.append(folderName);
		sb.append("/");
		return sb.toString();
	}

	private String buildMainUrl() {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseFolderPath());
		sb.append("config.xml");
		return sb.toString();
	}

	/**
	 * Relative folder under getConfigUrl where the file is stored. Example without an edition:
	 * "cur" and "F" give "cur/F". With product "P" they give "cur/P/F", or "cache/P/F" when
	 * useAlternateRoot is set.
	 */
	public String getLocalFolder() {
		StringBuffer sb = new StringBuffer();
		sb.append(PublicationManager.getCurrentDirectory());
		if (folderInfo != null) {
			if (useAlternateRoot) {
				sb.setLength(0);
				sb.append(PublicationManager.getCacheDirectory());
			}
			sb.append("/");
			sb.append(folderInfo.getProductName());
		}
		sb.append("/");
		sb.append(folderName);
		return sb.toString();
	}

	/**
	 * Request for the queued download, with this object as listener. The time-to-live and cookie
	 * values come from AppConfiguration; parseInt throws on non-numeric strings. The timestamp is
	 * added only when it is non-zero.
	 */
	private ConnectionProperties buildConfigRequest() {
		ConnectionProperties props = new ConnectionProperties();
		props.addProperty("mainURL", buildMainUrl());
		props.addProperty("fileName", "config.xml");
		props.addProperty("timeout", 15 * 1000);
		props.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		props.addProperty("localFolder", getLocalFolder());
		props.addProperty("listener", this);
		if (AppConfiguration.timeToLive != null) {
			props.addProperty("timeToLive", Integer.parseInt(AppConfiguration.timeToLive));
		}
		if (timestamp != 0) props.addProperty("timeStamp", timestamp);
		if (AppConfiguration.enabled) {
			props.clearCookies();
			props.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections),
					AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}
		return props;
	}

	/**
	 * Stores the listener before anything is enqueued or parsed, so callbacks from either path can
	 * reach it. When offline, or when needToLoad reports no download is needed, the local file is
	 * parsed instead.
	 */
	public void start(ConfigListener listener) {
		this.listener = listener;
		ConnectionProperties props = buildConfigRequest();
		if (NetworkUtilities.isOnline(context)) {
			if (NetworkUtilities.needToLoad(props)) {
				RemoteCallTask.backgroundInstanceManager.enqueueWithType(props, 1);
			} else {
				loadRemoteConfig(this.getLocalFolder() +  "/config.xml");
			}
		} else {
			loadRemoteConfig(this.getLocalFolder() + "/config.xml");
		}
	}

	/**
	 * Parses the file at path on a new thread, so the caller returns at once. The listener hears
	 * CONFIG only if the file existed and was read, and it is notified before configLoaded is set.
	 */
	private void loadRemoteConfig(final String path) {
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (ConfigLoader.this.loadLocalConfig(path)) {
					if (listener != null) listener.onResourceTypeLoaded(ResourceType.CONFIG);
					ConfigLoader.this.configLoaded = true;
				}
			}
		});
		loadThread.setPriority(Thread.NORM_PRIORITY);
		loadThread.start();
	}

	/**
	 * The path is relative to getConfigUrl. Returns false when the file is missing or opening it
	 * throws. Parse errors are caught inside onStream, so a malformed file still returns true.
	 */
	private boolean loadLocalConfig(String path) {
		try {
			String configfile = PublicationManager.getConfigUrl() + "/" + path;
			File configFile = new File(configfile);
			if (configFile.exists()) {
				InputStream stream = new FileInputStream(configFile);
				onStream(stream, null, null);
				stream.close();
				return true;
			}
		} catch (Throwable t) {
			DebugLog.logError("ConfigNative-NO!! loadLocalConfig file: " + path, 4, t);
		}
		return false;
	}

	/**
	 * Set by start; it stays null for callers that only use load.
	 */
	ConfigListener listener = null;
	private long timestamp = 0;
	private ConfigLoader selfRef;

	@Override
	public void onResponse(ConnectionProperties props, HttpResult result) {
		if (result != null && result.statusCode == 200) {
			configLoaded = true;
			if (listener != null) listener.onResourceTypeLoaded(ResourceType.CONFIG);
		} else {
			loadRemoteConfig(this.getLocalFolder() +  "/config.xml");
		}
	}

	@Override
	public void onStream(InputStream stream, ConnectionProperties props, HttpResult result) {
		if (stream != null) {
			try {
				parseConfig(stream);
			} catch (Exception ex) {
				DebugLog.logError("ConfigNative parse file: config.xml", 4, ex);
			}
		}
	}

	/**
	 * Locks on this so a worker-thread parse and load cannot write filesIndex or the edition at
	 * the same time. Only start tags named "folder" or "index" are acted on, compared
	 * case-insensitively.
	 */
	private void parseConfig(InputStream stream) {
		synchronized (this) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(stream, null);
				int xmlEventType = parser.getEventType();
				while (xmlEventType != XmlPullParser.END_DOCUMENT) {
					if (xmlEventType == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if (name.compareToIgnoreCase("folder") == 0) {
							String folderName = parser.getAttributeValue(null, "name");
							String folderPath = parser.getAttributeValue(null, "path");
							String dataUltimoAggiornamento = parser.getAttributeValue(null, "timestamp");
							// Only the printpage folder's timestamp is kept. A missing name
							// attribute, or a null edition here, throws; the outer catch then logs
							// the error and ends the parse.
							if (folderName.equalsIgnoreCase("printpage")) {
								folderInfo.setLastUpdate(dataUltimoAggiornamento);
							}
						}
						if (name.compareToIgnoreCase("index") == 0) {
							String indexName = parser.getAttributeValue(null, "name");
							String indexPath = parser.getAttributeValue(null, "path");
							String indexDate = parser.getAttributeValue(null, "timestamp");
							String compress = parser.getAttributeValue(null, "compress");
							// Each filesIndex tag replaces the previous loader, so the last one in
							// the file is kept.
							if (indexName.equalsIgnoreCase("filesIndex"))
								filesIndex = new FilesIndexLoader(this.context, this.getLocalFolder(), this.getBaseFolderPath(), indexName, indexPath, indexDate, compress);
						}
					}
					xmlEventType = parser.next();
				}
			} catch (Exception ex) {
				DebugLog.logError("parseConfigNative", 4, ex);
			}
		}
	}

	/**
	 * Does nothing until a parse has created filesIndex. Runs download on a lowest-priority
	 * thread, and download itself only enqueues the request.
	 */
	public void startFilesIndexDownload() {
		if (filesIndex != null) {
			Thread downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
					filesIndex.download();
				}
			});
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}

	/**
	 * Runs on the calling thread. useAlternateRoot is decided first because both the request and
	 * the local path below go through getLocalFolder. The file is downloaded only when online and
	 * needToLoad agrees, and the local copy is parsed afterwards.
	 */
	public void load() {
		useAlternateRoot = folderInfo != null && PublicationManager.isProductArchivedDone(folderInfo.getProductName(), this.folderName);
		HttpResult result = null;
		try {
			ConnectionProperties params = buildOfflineRequest();
			if (NetworkUtilities.isOnline(context) && NetworkUtilities.needToLoad(params)) {
				result = HttpResult.executeGet(params);
				// A failed download falls through to parsing any existing local copy.
				if (result != null && result.content != null) {
					// The body is written to disk only on a 200 with a fileName set; the stream is
					// closed in both cases.
					if (params.getProperty("fileName") != null && result.statusCode == 200) result.persistStream(params, result.content);
					result.closeStream();
				}
			}
			// parse the local copy, refreshed above when a download went through
			String configfile = PublicationManager.getConfigUrl() + "/" + this.getLocalFolder() + "/config.xml";
			File configFile = new File(configfile);
			if (configFile.exists()) {
				InputStream stream = new FileInputStream(configFile);
				this.onStream(stream, null, null);
				stream.close();
			}
		} catch (Throwable t) {
			// A failure at any step releases the response stream before the error is logged.
			if (result != null) result.closeStream();
			DebugLog.logError("parseConfigNative", 4, t);
		}
	}

	/**
	 * Same as buildConfigRequest, except there is no listener and callParse is false, because load
	 * writes and parses the file itself.
	 */
	private ConnectionProperties buildOfflineRequest() {
		ConnectionProperties props = new ConnectionProperties();
		props.addProperty("mainURL", buildMainUrl());
		props.addProperty("fileName", "config.xml");
		props.addProperty("timeout", 15 * 1000);
		props.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		props.addProperty("localFolder", getLocalFolder());
		props.addProperty("listener", null);
		props.addProperty("callParse", false);
		if (AppConfiguration.timeToLive != null) {
			props.addProperty("timeToLive", Integer.parseInt(AppConfiguration.timeToLive));
		}
		if (timestamp != 0) props.addProperty("timeStamp", timestamp);
		if (AppConfiguration.enabled) {
			props.clearCookies();
			props.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections),
					AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}
		return props;
	}
}

/*
 * Works out local file paths for a set of PNG icons that ship inside a zip archive, downloading
 * and unpacking that archive when needed. loadIcons builds the request properties and picks a
 * route: if the device is online and NetworkUtilities.needToLoad says so, it queues a remote
 * download that reports back through onResponse; otherwise it uses the stored copy in the current
 * directory. After a download, onResponse starts one thread that checks the archive exists, which
 * starts a second, low-priority thread that unpacks it and fills the icon fields through setPaths.
 * The PublicationManager.highDensity flag switches both the archive name and every icon name to
 * their @2x forms. Until setPaths runs, every getter returns null.
 */
package com.lansano.content;

import android.content.Context;
import android.os.Process;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.net.ZipUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.ResponseListener;
import com.lansano.remote.RemoteCallTask;

import java.io.File;
import java.io.InputStream;

public class IconsFile implements ResponseListener {

	private String scrollDxBig;
	private String scrollSxBig;
	private String video;
	private String imageGallery;
	private String web;
	private String html;
	private String htmlA;
	private String infografica;
	private String inVideo;
	private String advVideo;
	private String advImageGallery;
	private String advWeb;
	private String advHtml;
	private String advHtmlA;
	private String advPVideo;
	private String advPImageGallery;
	private String advPHtmlA;
	private String advPHtml;
	private String articleUpdate;
	private String laVicenda;
	private String publisherLogo;
	private String fileName;
	/**
	 * Holds 0 when the timestamp string was null or not a number; in that case createRequest sends
	 * no timeStamp property.
	 */
	private long timestamp;
	/**
	 * Set to true only in unzipAndParse, after a successful unpack; the local-folder route through
	 * loadFromFolder leaves it false.
	 */
	private boolean loaded = false;
	private String tag;
	/**
	 * Points at the most recently constructed object, since each constructor call overwrites it.
	 */
	private static IconsFile instance;
	private Context context;

	public IconsFile(Context _context, String _fileName, String _timestamp,
			String _tag) {
		context = _context;
		if (!PublicationManager.highDensity) {
			fileName = _fileName;
		} else {
			fileName = _fileName.replace(".zip", "@2x.zip");
		}
		timestamp = parseTimestamp(_timestamp);
		tag = _tag;
		loaded = false;
		instance = this;
	}

	public String getVideo() {
		return video;
	}

	public String getImageGallery() {
		return imageGallery;
	}

	public String getWeb() {
		return web;
	}

	public String getHtml() {
		return html;
	}

	public String getHtmlA() {
		return htmlA;
	}

	public String getInfografica() {
		return infografica;
	}

	public String getInVideo() {
		return inVideo;
	}

	public String getAdvVideo() {
		return advVideo;
	}

	public String getAdvImageGallery() {
		return advImageGallery;
	}

	public String getAdvWeb() {
		return advWeb;
	}

	public String getAdvHtml() {
		return advHtml;
	}

	public String getAdvHtmlA() {
		return advHtmlA;
	}

	public String getAdvPVideo() {
		return advPVideo;
	}

	public String getAdvPImageGallery() {
		return advPImageGallery;
	}

	public String getAdvPHtmlA() {
		return advPHtmlA;
	}

	public String getAdvPHtml() {
		return advPHtml;
	}

	public String getArticleUpdate() {
		return articleUpdate;
	}

	public String getLaVicenda() {
		return laVicenda;
	}

	/**
	 * Returns 0 for a null or unparsable string, swallowing the parse error, so a bad timestamp
	 * behaves the same as no timestamp.
	 */
	private long parseTimestamp(String _timestamp) {
		long ret = 0;
		if (_timestamp == null)
			return ret;
		try {
			ret = Long.parseLong(_timestamp);
		} catch (Throwable e) {
		}
		return ret;
	}

	private String buildRemoteUrl() {
		// No separator is inserted, so the result is exactly the config directory string followed
		// by the file name.
		return PublicationManager.getConfigDirectory()
				+ fileName;
	}

	public void loadIcons() {
		ConnectionProperties properties = createRequest();

		// Offline, or online but with no download needed, both fall through to the stored copy, so
		// both routes skip unpacking.
		if (NetworkUtilities.isOnline(context)) {
			if (NetworkUtilities.needToLoad(properties)) {
				DebugLog.logDebug("RCSIconsFile-loadIconsFile remote  file: "
						+ fileName, 4);
				// Thread.MAX_PRIORITY - 5 is 10 - 5 = 5, the same value as Thread.NORM_PRIORITY.
				RemoteCallTask.defaultManager.enqueueWithType(properties,
						Thread.MAX_PRIORITY - 5);
			} else {
				loadFromFolder(PublicationManager.getCurrentDirectory() + "/"
						+ fileName);
			}
		} else {
			loadFromFolder(PublicationManager.getCurrentDirectory() + "/"
					+ fileName);
		}
	}

	private void loadFromFolder(String _path) {
		// For example, config URL "/data/cfg", relative path "d1/icons.zip" and file name
		// "icons.zip" give path "/data/cfg/d1/icons.zip" and currentFilePath "/data/cfg/d1/".
		String path = PublicationManager.getConfigUrl() + "/" + _path;
		String currentFilePath = path.replace(fileName, "");
		// Only checks that the archive exists before setting paths and does no unpacking, so the
		// icons resolve only if an earlier unpackZip left the folder in place. If the archive is
		// missing, the fields keep their previous values.
		if (new File(path).exists()) {
			setPaths(currentFilePath);
		}
	}

	private ConnectionProperties createRequest() {
		ConnectionProperties props = new ConnectionProperties();
		props.addProperty("mainURL",
				buildRemoteUrl());
		props.addProperty("fileName",
				fileName);
		props.addProperty("callParse",
				false);
		// 15 * 1000 = 15000 is passed as a plain number under the "timeout" key.
		props.addProperty("timeout",
				15 * 1000);
		props.addProperty("absolute_local_folder",
				PublicationManager.getConfigUrl());
		props.addProperty("localFolder",
				PublicationManager.getCurrentDirectory());
		props.addProperty("listener", this);
		if (AppConfiguration.timeToLive != null) {
			props.addProperty("timeToLive",
					Integer.valueOf(AppConfiguration.timeToLive));
		}
		// A timestamp of 0 comes from a missing or bad constructor argument, and omitting the key
		// sends the request without a timestamp.
		if (timestamp != 0) {
			props.addProperty(
					"timeStamp",
					timestamp);
		}
		if (AppConfiguration.enabled) {
			props.clearCookies();
			// The two string settings are parsed here. A non-numeric maxConnections makes
			// Integer.parseInt throw out of createRequest and loadIcons, because nothing catches
			// it. A null setting passes null through.
			props.addCookie(AppConfiguration.appName,
					AppConfiguration.appPrefix,
					AppConfiguration.domain,
					AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null
							: Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
					AppConfiguration.secureFlag == null ? null
							: Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));
		}
		return props;
	}

	@Override
	public void onResponse(ConnectionProperties properties, HttpResult result) {
		try {
			// The result and its status code are not inspected, so the local archive is checked
			// whatever the outcome. Any exception from starting the thread is logged.
			loadInBackground(PublicationManager.getCurrentDirectory() + "/"
					+ fileName);
		} catch (Throwable e) {
			DebugLog.logError("RCSIconsFile.onRemoteCallComplete",
					4, e);
		}
	}

	@Override
	public void onStream(InputStream stream, ConnectionProperties properties,
			HttpResult result) {
	}

	private void loadInBackground(final String _path) {
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				checkLocalFile(_path);
			}
		});
		// Priority 5 (NORM_PRIORITY), as in loadIcons.
		loadThread.setPriority(Thread.MAX_PRIORITY - 5);
		loadThread.start();
	}

	private void checkLocalFile(String _path) {
		try {
			final String path = PublicationManager.getConfigUrl() + "/" + _path;
			boolean exists = new File(path).exists();
			if (exists) {
				Thread loadThread = new Thread(new Runnable() {
					public void run() {
						// Lowers both the Java priority and the Android thread priority, so
						// unpacking runs behind foreground work.
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						unzipAndParse(path);
					}
				});
				loadThread.setPriority(Thread.MIN_PRIORITY);
				loadThread.start();
			}
		} catch (Throwable e) {
			DebugLog.logError("-loadIconsLocalFile:  file: " + _path,
					4, e);
		}
	}

	private void unzipAndParse(String _path) {
		try {
			// Removing the file name from the full path leaves the containing directory with its
			// trailing slash, which both unpackZip and setPaths expect.
			String currentFilePath = _path.replace(fileName, "");
			if (new File(_path).exists()) {
				// If unpackZip returns false, no paths are set and loaded stays false. Any
				// exception is logged rather than propagated.
				if (ZipUtilities.unpackZip(currentFilePath, fileName)) {
					setPaths(currentFilePath);
					loaded = true;
				}
			}
		} catch (Throwable e) {
			DebugLog.logError("RCSIconsFile-tryunzipandparseicons:  file: "
					+ _path, 4, e);
		}
	}

	public void setPaths(String _filePath) {
		String iconsPath = _filePath + fileName.replace(".zip", "") + "/";
		if (!PublicationManager.highDensity) {
			scrollDxBig = iconsPath + "scroll_dx_big.png";
			scrollSxBig = iconsPath + "scroll_sx_big.png";
			video = iconsPath + "video.png";
			imageGallery = iconsPath + "imagegallery.png";
			web = iconsPath + "web.png";
			html = iconsPath + "html.png";
			htmlA = iconsPath + "htmla.png";
			infografica = iconsPath + "infografica.png";
			inVideo = iconsPath + "in_video.png";
			advVideo = iconsPath + "advvideo.png";
			advImageGallery = iconsPath + "advimagegallery.png";
			advWeb = iconsPath + "advweb.png";
			advHtml = iconsPath + "advhtml.png";
			advHtmlA = iconsPath + "advhtmla.png";
			advPVideo = iconsPath + "advpvideo.png";
			advPImageGallery = iconsPath + "advpimagegallery.png";
			advPHtmlA = iconsPath + "advphtmla.png";
			advPHtml = iconsPath + "advphtml.png";
			articleUpdate = iconsPath + "article_update.png";
			laVicenda = iconsPath + "lavicenda.png";
			publisherLogo = iconsPath + "corriere_della_sera.png";
		} else {
			scrollDxBig = iconsPath + "scroll_dx_big@2x.png";
			scrollSxBig = iconsPath + "scroll_sx_big@2x.png";
			video = iconsPath + "video@2x.png";
			imageGallery = iconsPath + "imagegallery@2x.png";
			web = iconsPath + "web@2x.png";
			html = iconsPath + "html@2x.png";
			htmlA = iconsPath + "htmla@2x.png";
			infografica = iconsPath + "infografica@2x.png";
			inVideo = iconsPath + "in_video@2x.png";
			advVideo = iconsPath + "advvideo@2x.png";
			advImageGallery = iconsPath + "advimagegallery@2x.png";
			advWeb = iconsPath + "advweb@2x.png";
			advHtml = iconsPath + "advhtml@2x.png";
			advHtmlA = iconsPath + "advhtmla@2x.png";
			advPVideo = iconsPath + "advpvideo@2x.png";
			advPImageGallery = iconsPath + "advpimagegallery@2x.png";
			advPHtmlA = iconsPath + "advphtmla@2x.png";
			advPHtml = iconsPath + "advphtml@2x.png";
			articleUpdate = iconsPath + "article_update@2x.png";
			laVicenda = iconsPath + "lavicenda@2x.png";
			publisherLogo = iconsPath + "corriere_della_sera@2x.png";
		}
	}

}

/*
 * Loads an XML list of issues and their products, turns it into EditionList objects sorted by
 * issue name in descending order, merges them into the GlobalFile instance and tells a
 * ConfigListener that ResourceType.EXTRAPRODUCT is ready. load stores the listener and either
 * queues a remote download with this object as the listener or parses the stored copy on a new
 * thread. On the remote route, onStream parses the response body and onResponse notifies on status
 * 200, or falls back to the local file otherwise. On the local route, parseLocalFile feeds the
 * file to onStream itself and then notifies. parseXml and sortIssues share and replace the issues
 * field.
 */
package com.lansano.content;

import android.content.Context;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.ResponseListener;
import com.lansano.remote.RemoteCallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProdExtraFile implements ResponseListener {

	/**
	 * Package-private and null until load is called; notifyListener skips the callback while it is
	 * null.
	 */
	ConfigListener listener = null;
	private Context context;
	private String fileName;
	private long timestamp;
	private String folder;
	/**
	 * Null until the first parse; each later parse clears and refills it.
	 */
	private Vector<EditionList> issues;

	/**
	 * @return the issues
	 */
	public Vector<EditionList> getIssues() {
		return issues;
	}

	public ProdExtraFile(Context _context, String _fileName,
			String _timestamp, String _folder) {
		context = _context;
		fileName = _fileName;
		// Long.parseLong throws on null or non-numeric input, so the caller must pass a numeric
		// string; "0" disables the timeStamp property.
		timestamp = Long.parseLong(_timestamp);
		folder = _folder;
	}

	public void load(ConfigListener _listener) {
		listener = _listener;
		ConnectionProperties properties = createRequest();
		if (NetworkUtilities.isOnline(context)) {
			// Offline, or online with no download needed, both read the stored copy at
			// configUrl/currentDirectory/fileName.
			if (NetworkUtilities.needToLoad(properties)) {
				DebugLog.logDebug(
						"RCSProdextraFile-loadProdExtraFile remote file: "
								+ fileName, 4);
				RemoteCallTask.defaultManager.enqueueWithType(properties,
						Thread.MAX_PRIORITY - 5);
			} else {
				loadAsync(PublicationManager.getConfigUrl() + "/"
						+ PublicationManager.getCurrentDirectory() + "/"
						+ fileName);
			}
		} else {
			loadAsync(PublicationManager.getConfigUrl() + "/"
					+ PublicationManager.getCurrentDirectory() + "/"
					+ fileName);
		}
	}

	private void loadAsync(final String path) {
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				parseLocalFile(path);
			}
		});
		// Thread.MAX_PRIORITY - 5 evaluates to 5, which equals NORM_PRIORITY.
		loadThread.setPriority(Thread.MAX_PRIORITY - 5);
		loadThread.start();
	}

	private void parseLocalFile(String _path) {
		try {
			File file = new File(_path);
			// If the file is missing, nothing is parsed and the listener is never notified.
			if (file.exists()) {
				InputStream fileStream = new FileInputStream(file);
				// Reuses the network stream handler with null properties and result, so local and
				// remote data go through the same parseXml.
				onStream(fileStream, null, null);
				fileStream.close();
				notifyListener();
			}
		} catch (Throwable e) {
			DebugLog.logError("RCSProdextraFile-loadExtraProdLocalFile "
					+ "file: " + _path, 4, e);
		}
	}

	private ConnectionProperties createRequest() {
		ConnectionProperties props = new ConnectionProperties();
		props.addProperty("mainURL",
				buildRemoteUrl());
		props.addProperty("fileName",
				fileName);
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
		if (timestamp != 0) {
			props.addProperty(
					"timeStamp",
					timestamp);
		}
		if (AppConfiguration.enabled) {
			props.clearCookies();
			props.addCookie(AppConfiguration.appName,
					AppConfiguration.appPrefix, AppConfiguration.domain,
					AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null
							: Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
					AppConfiguration.secureFlag == null ? null
							: Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));
		}
		return props;
	}

	private String buildRemoteUrl() {
		return PublicationManager.getConfigDirectory() + fileName;
	}

	@Override
	public void onResponse(ConnectionProperties props, HttpResult result) {
		try {
			// Notifying here relies on issues already holding what onStream parsed; otherwise the
			// merge receives whatever the last parse left, possibly null.
			if (result != null && result.statusCode == 200) {
				notifyListener();
			} else {
				// A null result or any status other than 200 falls back to the stored copy, which
				// is parsed again and then notified.
				loadAsync(PublicationManager.getConfigUrl() + "/"
						+ PublicationManager.getCurrentDirectory() + "/"
						+ fileName);
			}
		} catch (Throwable e) {
			DebugLog.logError("RCSProductFile.onRemoteCallComplete",
					4, e);
		}
	}

	private void notifyListener() {
		// The merge happens before the listener callback, so the listener sees GlobalFile already
		// updated.
		if (GlobalFile.getInstance() != null) {
			GlobalFile.getInstance().mergeIssues(issues);
		}
		if (listener != null) {
			listener.onResourceTypeLoaded(ResourceType.EXTRAPRODUCT);
		}
	}

	@Override
	public void onStream(InputStream arg0, ConnectionProperties arg1,
			HttpResult arg2) {
		if (arg0 != null) {
			try {
				parseXml(arg0);
			} catch (Exception e) {
				DebugLog.logError("RCSProdextraFile-parse", 4, e);
			}
		}
	}

	private void parseXml(InputStream arg0) {
		try {
			XmlPullParser parser = null;
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(arg0, null);
			int eventType = parser.getEventType();
			EditionList issue = null;
			if (issues == null) {
				issues = new Vector<EditionList>();
			} else {
				// Clearing the same Vector in place also empties any reference obtained earlier
				// from getIssues.
				issues.clear();
			}
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Tag names are compared case-insensitively, so "ISSUE" and "Issue" also
					// match.
					if (name.compareToIgnoreCase("issue") == 0) {
						String name_data = parser.getAttributeValue(null,
								"name");
						String title_data = parser.getAttributeValue(null,
								"title");
						String no_pubbl_data = parser.getAttributeValue(null,
								"no_pubbl");
						if (name_data != null && name_data.length() > 0) {
							issue = new EditionList(name_data, title_data,
									no_pubbl_data);
							issues.add(issue);
						} else {
							// An issue without a name resets the current issue, so the product
							// tags after it are dropped until the next named issue.
							issue = null;
						}
					} else if (name.compareToIgnoreCase("product") == 0) {
						// Products attach to the most recent issue tag met in document order,
						// whether or not they are nested inside it.
						if (issue != null) {
							String product_name = parser.getAttributeValue(
									null, "name");
							String product_title = parser.getAttributeValue(
									null, "title");
							String type = parser.getAttributeValue(null, "type");
							String days_pubb = parser.getAttributeValue(null,
									"days_pubb");
							// This local variable shadows the timestamp field; the product gets
							// the attribute value, which may be null.
							String timestamp = parser.getAttributeValue(null,
									"timestamp");
							String priority = parser.getAttributeValue(null,
									"priority");
							String no_pubbl = parser.getAttributeValue(null,
									"no_pubbl");
							String tipoEdic = parser.getAttributeValue(null,
									"tipoedic");
							String state = parser
									.getAttributeValue(null, "state");
							// Missing state defaults to "0" and missing issueDescr to "", while
							// the other attributes can stay null.
							if (state == null) {
								state = "0";
							}
							String issueDescr = parser.getAttributeValue(null,
									"issueDescr");
							if (issueDescr == null) {
								issueDescr = "";

							}
							// A product without a name is skipped, but its issue stays current.
							if (product_name != null
									&& product_name.length() > 0) {
								Edition product = new Edition(context,
										product_name, product_title,
										type,
										days_pubb, timestamp, priority,
										no_pubbl, tipoEdic,
										issue.getProductName(), state, false,
										false, issueDescr);
								issue.add(product);
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			if (issues != null) {
				// Sorting runs even when no issue was found; sortIssues then leaves the empty
				// Vector as it is.
				sortIssues();
			}
		} catch (Throwable e) {
			DebugLog.logError("RCSProdextraFile-parseExtraProdFile",
					4, e);
		}
	}

	// Orders issue names in descending order
	class DescendingComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// A null on either side compares as equal.
			if (o1 == null || o2 == null) {
				return 0;
			}
			String stringM = (String) o1;

			String stringN = (String) o2;
			// Comparing the arguments in reverse gives descending order: "B" sorts before "A".
			return stringN.compareTo(stringM);
		}
	}

	private void sortIssues() {
		try {
			DescendingComparator comparator = new DescendingComparator();
			// Keys are issue names, so when two issues share a name, the later one replaces the
			// earlier. For example, A, B, B(second) becomes [B(second), A].
			Map<Object, EditionList> treeMap = new TreeMap<Object, EditionList>(
					comparator);
			for (int i = 0; i < issues.size(); i++) {
				treeMap.put(issues.get(i).getProductName(),
						issues.elementAt(i));
			}
			// An empty map leaves issues untouched, so an empty parse result stays an empty
			// Vector.
			if (treeMap.size() > 0) {
				if (issues != null) {
					issues.clear();
				}
				// Replaces the field with a new Vector in descending name order, after clearing
				// the old one.
				issues = new Vector<EditionList>(treeMap.values());
			}

		} catch (Throwable e) {
			DebugLog.logError("RCSProdextraFile-sortVectorIssue",
					4, e);
		}
	}
}

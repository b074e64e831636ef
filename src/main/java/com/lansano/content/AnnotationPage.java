/*
 * Loads the annotation XML for one publication page, either through a queued remote fetch or from
 * a cached local copy, and turns each recognised section into Annotation objects with rectangles
 * scaled down by ten. load decides between queueing a fetch (whose answer arrives in onResponse
 * and onStream), reporting the cached file's size, and making sure the page's companion zip is
 * present. loadFromFile parses the cached XML synchronously and moves the state through LOADED to
 * READY. parseXml hands each section start tag to its own pull-parser loop, and link entries of
 * the in_video, info_gr and layer kinds start AsyncTasks that download or unpack assets before
 * calling the DecodeListener on the main thread. The page, context and issue are held weakly, the
 * state int is guarded by synchronized accessors, and a shared atomic cancelled flag set by reset
 * keeps new downloads from starting.
 */
package com.lansano.content;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.net.ZipUtilities;
import com.lansano.pdf.render.DecodeService;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;


public class AnnotationPage implements ResponseListener {

	/**
	 * State codes held in state: 0 at construction, 1 while a fetch is queued or after reset, 2
	 * once a response arrives or a file read starts, 3 on any failure, 4 after the cached XML is
	 * parsed; isReady tests only for 4.
	 */
	static public int STATE_LOADED = 2;
	static public int STATE_PENDING = 1;
	static public int STATE_ERROR = 3;
	static public int STATE_READY = 4;
	static public int DEFAULT_STATE = 0;
	/**
	 * Result codes written through setRetryCount: the zip task stores SUCCESS_CODE after a
	 * successful unpack and FAILURE_CODE for any other outcome, and the constructor starts at
	 * FAILURE_CODE.
	 */
	static public int SUCCESS_CODE = 1;
	static public int FAILURE_CODE = 0;

	/**
	 * Weak references keep this object from holding the page, context and issue alive; the path
	 * and request builders call get() on them each time they run and call through the result
	 * directly.
	 */
	private WeakReference<Page> pageRef;
	private WeakReference<Context> contextRef;
	private WeakReference<Issue> bookRef;

	/**
	 * Parsed result; null until a stream or file has been parsed, when parseXml failed, and again
	 * after reset. getAnnotations hands out this same Vector.
	 */
	private Vector<Annotation> annotations;
	private int state;
	/**
	 * Holds the last code written by the zip task's onResult, either SUCCESS_CODE or FAILURE_CODE.
	 */
	private int retryCount;
	/**
	 * Name of the companion zip passed to load; null or empty means neither onResponse nor
	 * ensureZipLoaded fetches or checks a zip.
	 */
	private String fileName;
	/**
	 * Timestamp from the last load call, sent as the timeStamp property on every request this
	 * object and its inner tasks build.
	 */
	private long timestamp;

	/**
	 * Set by reset(clear); while true, load does not queue the XML fetch and both loadFileSync and
	 * loadZipFile return false before any network call. Atomic because the background tasks read
	 * it from other threads.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * Receives onVideoReady, onInfoGraphicReady and onLayerReady; set by loadFromFile, cleared by
	 * clearAnnotation, and tested for null again right before each callback because it may be
	 * cleared in between.
	 */
	DecodeService.DecodeListener annotationListener = null;
	/**
	 * Receives file sizes in bytes, from cached files or from response content lengths; every call
	 * site checks it for null first.
	 */
	SizeListener listener;

	/**
	 * Starts with an empty zip name, FAILURE_CODE as the result and DEFAULT_STATE; nothing is read
	 * or fetched until load or loadFromFile is called.
	 */
	public AnnotationPage(final Page page, Context c, Issue issue) {

		pageRef = new WeakReference<Page>(page);
		contextRef = new WeakReference<Context>(c);
		bookRef = new WeakReference<Issue>(issue);
		fileName = "";
		setRetryCount(FAILURE_CODE);
		setState(DEFAULT_STATE);
		cancelled.set(false);
	}

	synchronized public void setRetryCount(int value) {
		retryCount = value;
	}

	/**
	 * The state accessors share this object's lock, so a state written by a network callback or
	 * background task is seen by a later isReady call on another thread.
	 */
	synchronized public int getState() {
		return state;
	}

	synchronized public void setState(int value) {
		state = value;
	}

	/**
	 * Returns the field itself rather than a copy, so callers see reset's clear(); null before
	 * parsing, after reset, or when parsing failed.
	 */
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	/**
	 * Only loadFromFile sets READY, so this stays false after a purely remote load handled by
	 * onStream and onResponse.
	 */
	public boolean isReady() {
		return (getState() == STATE_READY);
	}

	/**
	 * Cuts the name at the first .pdf, found case-insensitively, and appends .xml; e.g. page12.PDF
	 * gives page12.xml and a.pdf.bak gives a.xml, while a name without .pdf is returned unchanged.
	 */
	private String toXmlName(String fn) {

		String xmlName = "";
		int idx = fn.toLowerCase().indexOf(".pdf");
		if (idx != -1) {
			xmlName = fn.substring(0, idx) + ".xml";
		} else {
			xmlName = fn;
		}

		return xmlName;
	}

	/**
	 * Appends the XML name straight onto the issue directory with no separator, so the directory
	 * string must already end with one.
	 */
	private String buildRemoteUrl() {

		String fn = toXmlName(pageRef.get().getFileName());
		StringBuffer sb = new StringBuffer();
		sb.append(bookRef.get().getIssueDirectory());
		sb.append(fn);

		return sb.toString();
	}

	/**
	 * Relative path localFolder/name.xml; every caller prefixes it with
	 * PublicationManager.getConfigUrl() and a slash to reach the cached file.
	 */
	private String buildLocalPath() {

		String fn = toXmlName(pageRef.get().getFileName());
		StringBuffer sb = new StringBuffer();
		sb.append(pageRef.get().getLocalFolder());
		sb.append("/");
		sb.append(fn);
		return sb.toString();
	}


	/**
	 * The page's local folder as a string, used as the zip's relative folder both for the request
	 * and for the on-disk checks.
	 */
	private String getFolderPath() {

		StringBuffer sb = new StringBuffer();
		sb.append(pageRef.get().getLocalFolder());
		return sb.toString();
	}

	/**
	 * Resolves both paths canonically, which removes .. segments, and accepts name only when the
	 * result lies strictly below baseFolder; e.g. base /f/p/PDI with name ../x resolves to /f/p/x
	 * and is rejected. An IOException during resolution counts as outside.
	 */
	private boolean isWithin(String baseFolder, String name) {
		try {
			File base = new File(baseFolder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores the listener, timestamp and zip name, then branches: online with needToLoad true sets
	 * PENDING and queues the request unless cancelled; online with needToLoad false reports the
	 * cached XML size and makes sure the zip exists; offline it only reports the cached size. No
	 * parsing starts here.
	 */
	public void load(long timeStamp, String fileName, SizeListener lis) {

		listener = lis;
		this.timestamp = timeStamp;
		this.fileName = fileName;

		// The request is built before the online check because needToLoad inspects it; it carries
		// this object under the listener property.
		ConnectionProperties flp = buildRequest(timestamp);
		if (NetworkUtilities.isOnline(contextRef.get())) {
			if (NetworkUtilities.needToLoad(flp)) {

				// PENDING is set even when cancelled, so a cancelled page shows as pending without
				// any fetch queued.
				setState(STATE_PENDING);
				if (!cancelled.get()) {
					RemoteCallTask.backgroundInstanceManager.enqueueWithType(flp, 1);
				}
			} else {
				reportCachedSize();
				ensureZipLoaded();
			}
		} else {
			reportCachedSize();
		}
		return;
	}

	/**
	 * Reports the cached XML's length when the file exists and a listener is set; silent
	 * otherwise.
	 */
	private void reportCachedSize() {
		String path = PublicationManager.getConfigUrl() + "/" + buildLocalPath();
		File file = new File(path);
		if (file.exists() && listener != null) {
			listener.onSize(file.length());
		}
	}

	/**
	 * Does nothing while annotations is null, so the cancelled flag only changes on a page that
	 * holds parsed results. Otherwise empties and drops the list and returns to PENDING; clear
	 * true blocks further downloads, clear false lifts an earlier cancel.
	 */
	public void reset(boolean clear) {

		if (annotations != null) {
			cancelled.set(clear);
			annotations.clear();
			annotations = null;
			setState(STATE_PENDING);
		}
	}

	/**
	 * Request for the page XML: the remote URL, the .xml name as the file to write under
	 * localFolder, a 15000 ms timeout, the absolute storage root and this object as listener.
	 */
	private ConnectionProperties buildRequest(long timeStamp) {

		ConnectionProperties flp = new ConnectionProperties();
		flp.addProperty("mainURL", buildRemoteUrl());
		flp.addProperty("fileName", toXmlName(pageRef.get().getFileName()));
		flp.addProperty("localFolder", pageRef.get().getLocalFolder());
		flp.addProperty("timeout", Integer.valueOf(15 * 1000));
		flp.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		flp.addProperty("listener", this);
		flp.addProperty("callParse", Boolean.valueOf(false));

		// Cookie values come from AppConfiguration strings; a null maxConnections or secureFlag is
		// passed on as null instead of being parsed, and a non-numeric maxConnections throws
		// NumberFormatException from here.
		if (AppConfiguration.enabled) {

			flp.clearCookies();
			flp.addCookie(
					AppConfiguration.appName,
					AppConfiguration.appPrefix,
					AppConfiguration.domain,
					AppConfiguration.pathSeparator,
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections),
							AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}

		flp.addProperty("timeStamp", timeStamp);
		// timeToLive is sent only when configured, converted from its string form with
		// Integer.valueOf.
		if (AppConfiguration.timeToLive != null)
			flp.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));

		return flp;
	}

	/**
	 * Reads and parses the cached XML on the calling thread. A missing file, or any Throwable
	 * while opening or reading, ends in STATE_ERROR; otherwise the state passes LOADED then READY
	 * around parseXml. flag only controls whether the size is reported.
	 */
	public void loadFromFile(boolean flag,
			DecodeService.DecodeListener annotListener) {

		InputStream is;
		try {
			// Stored before parsing because the asset loaders started from inside parseXml check
			// annotationListener while the parse is still running.
			annotationListener = annotListener;

			String path = PublicationManager.getConfigUrl() + "/" + buildLocalPath();

			File file = new File(path);
			if (file.exists()) {

				if (listener != null && flag)
					listener.onSize(file.length());

				is = new FileInputStream(file);
				// parseXml catches its own errors and returns null, so a malformed file still ends
				// in READY with annotations null.
				setState(STATE_LOADED);
				annotations = parseXml(is);
				is.close();
				setState(STATE_READY);
			} else {
				setState(STATE_ERROR);
			}

		} catch (Throwable t) {
			setState(STATE_ERROR);
		}
		return;
	}


	/**
	 * Parses the downloaded stream and replaces annotations with the result, which is null for a
	 * null or malformed stream; the state is not changed here.
	 */
	@Override
	public void onStream(InputStream is, ConnectionProperties flp, HttpResult handle) {

		Vector<Annotation> annotationsResult = parseXml(is);
		annotations = annotationsResult;
		return;
	}

	/**
	 * Entered on the Articoli start tag and runs to its matching end tag, turning each Object
	 * element into one Annotation. Rects that carry a type other than 6 become separate small
	 * rects, rects with Titolo 1 are merged into one bounding rect, and only articolo-typed
	 * objects keep their serialised XML as tag.
	 */
	private void parseArticles(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();

		NodeParser nodeParser = new NodeParser();

		// Continues unless the current event is an end tag named Articoli, compared ignoring case,
		// so other end tags inside the section are stepped over.
		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equalsIgnoreCase("Articoli")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("Object")) {

					Element elm = nodeParser.readElement(xpp);
					// DOM getAttribute returns an empty string, not null, for a missing attribute,
					// so the isEmpty test is what makes the lookup fall back from type to Type.
					String type = elm.getAttribute("type");
					if (type == null || type.isEmpty())
						type = elm.getAttribute("Type");
					String idunivoco = elm.getAttribute("idunivoco");
					NodeList listOfRects = elm.getElementsByTagName("Rect");
					RectF rect = null;
					// Created before the Rect loop so each accepted rect can be appended to its
					// list.
					Annotation toAdd = new Annotation(idunivoco, type, 0);
					for (int z = 0; z < listOfRects.getLength(); z++) {

						Node rectNode = listOfRects.item(z);
						Node typeNode = rectNode.getAttributes().getNamedItem("type");
						// Rects with no type attribute, or with type 6 compared as a string, are
						// not added to the small-rect list.
						if (typeNode != null && !typeNode.getNodeValue().equals("6")) {
							try {
								// A missing coordinate attribute makes getNamedItem return null;
								// the resulting exception is swallowed and only this rect is
								// dropped.
								String XPos = rectNode.getAttributes().getNamedItem("XPos").getNodeValue();
								String YPos = rectNode.getAttributes().getNamedItem("YPos").getNodeValue();
								String WPos = rectNode.getAttributes().getNamedItem("WPos").getNodeValue();
								String HPos = rectNode.getAttributes().getNamedItem("HPos").getNodeValue();
								if (!XPos.isEmpty() && !YPos.isEmpty()
										&& !WPos.isEmpty() && !HPos.isEmpty()) {
									// Coordinates are divided by ten; e.g. XPos 1200, YPos 300,
									// WPos 450 and HPos 80 give RectF(120, 30, 165, 38).
									float x = Float.parseFloat(XPos) / 10f;
									float y = Float.parseFloat(YPos) / 10f;
									float width = Float.parseFloat(WPos) / 10f;
									float height = Float.parseFloat(HPos) / 10f;
									RectF smallRect = null;
									try {
										smallRect = new RectF(x, y, x
												+ width, y + height);
										toAdd.getRects().add(smallRect);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
							}
						}

						// title rects are merged into a single bounding rect
						Node titleNode = rectNode.getAttributes().getNamedItem("Titolo");
						// Titolo is examined for every Rect whatever the type test above decided,
						// so one rect can feed both the small-rect list and the bounding rect.
						String status = titleNode != null ? titleNode.getNodeValue() : "";
						if (status.equals("1")) {
							try {
								String XPos = rectNode.getAttributes().getNamedItem("XPos").getNodeValue();
								String YPos = rectNode.getAttributes().getNamedItem("YPos").getNodeValue();
								String WPos = rectNode.getAttributes().getNamedItem("WPos").getNodeValue();
								String HPos = rectNode.getAttributes().getNamedItem("HPos").getNodeValue();
								if (!XPos.isEmpty() && !YPos.isEmpty() && !WPos.isEmpty() && !HPos.isEmpty()) {
									float x = Float.parseFloat(XPos) / 10f;
									float y = Float.parseFloat(YPos) / 10f;
									float width = Float.parseFloat(WPos) / 10f;
									float height = Float.parseFloat(HPos) / 10f;
									// The first title rect seeds the box and later ones widen it
									// with union; e.g. (10, 10, 20, 20) then (30, 5, 40, 15) give
									// (10, 5, 40, 20).
									if (rect == null) {
										rect = new RectF(x, y,
												x + width, y + height);
									} else {
										rect.union(x, y, x + width, y
												+ height);
									}
								}
							} catch (Exception e) {
								continue;
							}
						}
					}
					// setRect is called only when at least one title rect parsed.
					if (rect != null) {
						toAdd.setRect(rect);
					}

					// A failure while serialising, tagging or reading EditorialUpdate drops only
					// this object; it is logged and the loop moves on to the next element.
					try {
						String tag = "";
						if (isArticle(xpp, type)) {
							tag = nodeToString(elm);
						}
						toAdd.setTag(tag);
						setStatus(toAdd, elm);
						// When EditorialUpdate elements appear anywhere inside the object, the
						// annotation type is overwritten and the mode comes from the type
						// attribute of the last one in document order.
						NodeList interviews = elm.getElementsByTagName("EditorialUpdate");
						if (interviews != null && interviews.getLength() > 0) {
							toAdd.setAnnotationType("EditorialUpdate");
							Node typeNode = interviews.item(interviews.getLength() - 1);
							if (typeNode != null && typeNode.getAttributes().getNamedItem("type") != null) {
								toAdd.setModeFromFlag(typeNode.getAttributes().getNamedItem("type").getNodeValue());
							}
						}
						list.add(toAdd);
					} catch (Throwable ex) {
						DebugLog.logError("AnnotationPage.parseAnnotation",
								4, ex);
					}
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Entered on the Pedia start tag; each Oggetto becomes one Annotation built from its own
	 * coordinates. Unlike parseArticles, a missing or non-numeric coordinate or underlining_height
	 * throws out of this loop and, through parseXml, discards the whole page's result.
	 */
	private void parsePedia(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();

		NodeParser nodeParser = new NodeParser();

		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equalsIgnoreCase("Pedia")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("Oggetto")) {

					Element elm = nodeParser.readElement(xpp);
					String type = elm.getAttribute("type");
					if (type == null || type.isEmpty())
						type = elm.getAttribute("Type");

					String idunivoco = elm.getAttribute("idunivoco");
					String xPos = elm.getAttribute("XPos");
					String yPos = elm.getAttribute("YPos");
					String wPos = elm.getAttribute("WPos");
					String hPos = elm.getAttribute("HPos");

					// Same scaling by ten; e.g. XPos 500 gives a left of 50.0, and the width and
					// height are passed as the l_offset and t_offset arguments.
					float l = Float.parseFloat(xPos) / 10f;
					float t = Float.parseFloat(yPos) / 10f;
					float l_offset = Float.parseFloat(wPos) / 10f;
					float t_offset = Float.parseFloat(hPos) / 10f;

					Annotation toAdd = new Annotation(idunivoco, l, t,
							l_offset, t_offset, type);
					// Url, Color and underlining_height feed owner id, target and order;
					// underlining_height must parse as an int.
					toAdd.setOwnerId(elm.getAttribute("Url"));
					toAdd.setTarget(elm.getAttribute("Color"));
					toAdd.setOrder(Integer.parseInt(elm
							.getAttribute("underlining_height")));
					toAdd.setAdType(Annotation.AdvType.PEDIA);
					list.add(toAdd);
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Same loop shape as parsePedia for the VaiaPag section; Nome becomes the id, and Url and
	 * underlining_height must both parse as ints, else the whole parse fails through parseXml.
	 */
	private void parseVaiaPag(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();

		NodeParser nodeParser = new NodeParser();

		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equalsIgnoreCase("VaiaPag")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("Oggetto")) {

					Element elm = nodeParser.readElement(xpp);
					String type = elm.getAttribute("type");
					if (type == null || type.isEmpty())
						type = elm.getAttribute("Type");
					String nome = elm.getAttribute("Nome");
					String xPos = elm.getAttribute("XPos");
					String yPos = elm.getAttribute("YPos");
					String wPos = elm.getAttribute("WPos");
					String hPos = elm.getAttribute("HPos");

					float l = Float.parseFloat(xPos) / 10f;
					float t = Float.parseFloat(yPos) / 10f;
					float l_offset = Float.parseFloat(wPos) / 10f;
					float t_offset = Float.parseFloat(hPos) / 10f;

					Annotation toAdd = new Annotation(nome, l, t, l_offset, t_offset, type);
					toAdd.setPageIndex(Integer.parseInt(elm.getAttribute("Url")));
					toAdd.setAction(elm.getAttribute("Color"));
					toAdd.setPageNumber(Integer.parseInt(elm.getAttribute("underlining_height")));
					toAdd.setAdType(Annotation.AdvType.VAIAPAG);
					list.add(toAdd);
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Dropping the listener stops later callbacks, because every posted runnable and every task's
	 * onResult tests annotationListener for null before calling it.
	 */
	public void clearAnnotation() {
		annotationListener = null;
	}

	/**
	 * For an in_video annotation, play state 1 with a video name and URL starts a download on the
	 * thread pool; play state 0 marks it visible and posts onVideoReady, but only when a listener
	 * is set at this moment. Any other play state does nothing.
	 */
	private void loadInVideo(Annotation annotation) {
		if (annotation.getAnnotationType().equals("in_video")) {
			if (annotation.getPlayState().equals("1")
					&& !annotation.getVideoName().isEmpty()
					&& !annotation.getVideoUrl().isEmpty()) {
				InVideoLoadTask task = new InVideoLoadTask(this, annotation);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (annotation.getPlayState().equals("0")
					&& annotationListener != null) {
				annotation.setVisible(true);
				(new Thread(new Runnable() {
					@Override
					public void run() {
						PublicationManager.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								// Tested again because clearAnnotation may have run between
								// posting and running.
								if (annotationListener != null)
									annotationListener.onVideoReady();
							}
						});
					}
				})).start();
			}
		}
	}

	/**
	 * Entered on the Links start tag; handles Oggetto and its x, y and l variants. Each object's
	 * box is cut into equal-width slots, one per Url, wUrl, yUrl and lUrl descendant, filled in
	 * that order, and each link gets the next slot. in_video and info_gr links also start their
	 * loaders, and lUrl links are layers taken only when the platform flags allow.
	 */
	private void parseLinks(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();
		NodeParser nodeParser = new NodeParser();

		while (eventType != XmlPullParser.END_TAG || !xpp.getName().equalsIgnoreCase("Links")) {

			if (eventType == XmlPullParser.START_TAG && (xpp.getName().equalsIgnoreCase("Oggetto")
					|| xpp.getName().equalsIgnoreCase("xOggetto")
					|| xpp.getName().equalsIgnoreCase("yOggetto")
					|| xpp.getName().equalsIgnoreCase("lOggetto"))) {

				Element elm = nodeParser.readElement(xpp);
				String type = elm.getAttribute("type");
				if (type == null || type.isEmpty())
					type = elm.getAttribute("Type");
				String idunivoco = elm.getAttribute("idunivoco");
				String xPos = elm.getAttribute("XPos");
				String yPos = elm.getAttribute("YPos");
				String wPos = elm.getAttribute("WPos");
				String hPos = elm.getAttribute("HPos");

				float l = Float.parseFloat(xPos) / 10f;
				float t = Float.parseFloat(yPos) / 10f;
				float l_offset = Float.parseFloat(wPos) / 10f;
				float t_offset = Float.parseFloat(hPos) / 10f;
				// counter is the slot index shared by all four loops; e.g. WPos 600 with two Url
				// and one wUrl gives slots 20 wide starting at l, l plus 20 and l plus 40.
				int counter = 0;

				// getElementsByTagName matches descendants at any depth, not only direct children.
				NodeList list_url = elm.getElementsByTagName("Url");
				NodeList list_w_url = elm.getElementsByTagName("wUrl");
				NodeList list_y_url = elm.getElementsByTagName("yUrl");
				NodeList list_l_url = elm.getElementsByTagName("lUrl");

				// the object's width is split evenly among all its links
				float new_r_offset = l_offset / (list_url.getLength()
						+ list_w_url.getLength() + list_y_url.getLength() + list_l_url.getLength());

				for (int k = 0; k < list_url.getLength(); k++) {

					// The constructor gets the current value of type, which each link then
					// overwrites with its own Type, so from the second link on it receives the
					// previous link's Type.
					final Annotation toAdd = new Annotation(idunivoco, l
							+ (counter * new_r_offset), t, new_r_offset,
							t_offset, type);

					// Pos, Link, Descrizione and Type must be present on every link; a missing one
					// throws out to parseXml, which discards the whole result.
					String pos = list_url.item(k).getAttributes().getNamedItem("Pos").getNodeValue();
					String link = list_url.item(k).getAttributes().getNamedItem("Link").getNodeValue();
					String desc = list_url.item(k).getAttributes().getNamedItem("Descrizione").getNodeValue();
					type = list_url.item(k).getAttributes().getNamedItem("Type").getNodeValue();

					// Plain links store their data directly; in_video and info_gr also read
					// Embedded and Autoplay and start their loader right away, still inside the
					// parse.
					if (!type.equalsIgnoreCase("in_video") && !type.equalsIgnoreCase("info_gr")) {
						toAdd.setAnnotationData(pos, link, desc, type);
					} else {
						String emb = list_url.item(k).getAttributes().getNamedItem("Embedded").getNodeValue();
						toAdd.setAutoPlay(list_url.item(k).getAttributes().getNamedItem("Autoplay").getNodeValue());
						toAdd.setAnnotationUrl(pos, link, desc, type, emb);
						if (type.equalsIgnoreCase("in_video"))
							loadInVideo(toAdd);
						else if (type.equalsIgnoreCase("info_gr"))
							loadInfoGr(toAdd);
					}

					toAdd.setAdType(Annotation.AdvType.NOADV);

					list.add(toAdd);

					counter++;
				}

				// wUrl links follow the Url slots, continuing the same counter.
				for (int k = 0; k < list_w_url.getLength(); k++) {

					final Annotation toAdd = new Annotation(idunivoco, l
							+ (counter * new_r_offset), t, new_r_offset,
							t_offset, type);

					String pos = list_w_url.item(k).getAttributes().getNamedItem("Pos").getNodeValue();
					String link = list_w_url.item(k).getAttributes().getNamedItem("Link").getNodeValue();
					String desc = list_w_url.item(k).getAttributes().getNamedItem("Descrizione").getNodeValue();
					type = list_w_url.item(k).getAttributes().getNamedItem("Type").getNodeValue();

					if (!type.equalsIgnoreCase("in_video") && !type.equalsIgnoreCase("info_gr")) {
						toAdd.setAnnotationData(pos, link, desc, type);
					} else {
						String emb = list_w_url.item(k).getAttributes().getNamedItem("Embedded").getNodeValue();
						toAdd.setAutoPlay(list_w_url.item(k).getAttributes().getNamedItem("Autoplay").getNodeValue());
						toAdd.setAnnotationUrl(pos, link, desc, type, emb);
						if (type.equalsIgnoreCase("in_video"))
							loadInVideo(toAdd);
						else if (type.equalsIgnoreCase("info_gr"))
							loadInfoGr(toAdd);
					}

					toAdd.setAdType(Annotation.AdvType.NOADV);

					list.add(toAdd);

					counter++;
				}

				// yUrl links take the slots after the wUrl ones.
				for (int k = 0; k < list_y_url.getLength(); k++) {

					final Annotation toAdd = new Annotation(idunivoco, l
							+ (counter * new_r_offset), t, new_r_offset,
							t_offset, type);

					String pos = list_y_url.item(k).getAttributes().getNamedItem("Pos").getNodeValue();
					String link = list_y_url.item(k).getAttributes().getNamedItem("Link").getNodeValue();
					String desc = list_y_url.item(k).getAttributes().getNamedItem("Descrizione").getNodeValue();
					type = list_y_url.item(k).getAttributes().getNamedItem("Type").getNodeValue();

					if (!type.equalsIgnoreCase("in_video") && !type.equalsIgnoreCase("info_gr")) {
						toAdd.setAnnotationData(pos, link, desc, type);
					} else {
						String emb = list_y_url.item(k).getAttributes().getNamedItem("Embedded").getNodeValue();
						toAdd.setAutoPlay(list_y_url.item(k).getAttributes().getNamedItem("Autoplay").getNodeValue());
						toAdd.setAnnotationUrl(pos, link, desc, type, emb);
						if (type.equalsIgnoreCase("in_video"))
							loadInVideo(toAdd);
						else if (type.equalsIgnoreCase("info_gr"))
							loadInfoGr(toAdd);
					}

					toAdd.setAdType(Annotation.AdvType.NOADV);

					list.add(toAdd);

					counter++;
				}

				// layer links are only taken when enabled and, if restricted, unlocked
				for (int k = 0; k < list_l_url.getLength() && PublicationManager.advPdiAndroidEnabled; k++) {
					// High-density devices always pass; others need advPdiSmartphoneEnabled. The
					// check is repeated for each k.
					if (!PublicationManager.highDensity ? PublicationManager.advPdiSmartphoneEnabled : true) {

						final Annotation toAdd = new Annotation(idunivoco,
								l + (counter * new_r_offset), t,
								new_r_offset, t_offset, type);

						String pos = list_l_url.item(k).getAttributes().getNamedItem("Pos").getNodeValue();
						String link = list_l_url.item(k).getAttributes().getNamedItem("Link").getNodeValue();
						String desc = list_l_url.item(k).getAttributes().getNamedItem("Descrizione").getNodeValue();
						type = list_l_url.item(k).getAttributes().getNamedItem("Type").getNodeValue();

						// Layer links read Embedded but not Autoplay and go straight to loadLayer,
						// which acts only when the annotation type is layer.
						String emb = list_l_url.item(k).getAttributes().getNamedItem("Embedded").getNodeValue();

						toAdd.setAnnotationUrl(pos, link, desc, type, emb);
						toAdd.setAdType(Annotation.AdvType.NOADV);

						loadLayer(toAdd);

						list.add(toAdd);

						counter++;
					}
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Same slot layout as parseLinks for Adv elements inside Advs, but Pos is passed as an empty
	 * string, every entry is tagged ADVS, and only lUrl entries start a loader; Url, wUrl and yUrl
	 * entries are stored as plain data whatever their Type.
	 */
	private void parseAdvs(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();

		NodeParser nodeParser = new NodeParser();

		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equalsIgnoreCase("Advs")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("Adv")) {

					Element elm = nodeParser.readElement(xpp);
					String type = elm.getAttribute("type");
					if (type == null || type.isEmpty())
						type = elm.getAttribute("Type");
					String idunivoco = elm.getAttribute("idunivoco");
					String xPos = elm.getAttribute("XPos");
					String yPos = elm.getAttribute("YPos");
					String wPos = elm.getAttribute("WPos");
					String hPos = elm.getAttribute("HPos");

					float l = Float.parseFloat(xPos) / 10f;
					float t = Float.parseFloat(yPos) / 10f;
					float l_offset = Float.parseFloat(wPos) / 10f;
					float t_offset = Float.parseFloat(hPos) / 10f;
					int counter = 0;

					NodeList list_url = elm.getElementsByTagName("Url");
					NodeList list_w_url = elm.getElementsByTagName("wUrl");
					NodeList list_y_url = elm.getElementsByTagName("yUrl");
					NodeList list_l_url = elm.getElementsByTagName("lUrl");

					// e.g. WPos 900 over one Url and two yUrl gives slots 30 wide starting at l, l
					// plus 30 and l plus 60.
					float new_r_offset = l_offset / (list_url.getLength()
							+ list_w_url.getLength()
							+ list_y_url.getLength()
							+ list_l_url.getLength());

					for (int k = 0; k < list_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_url.item(k).getAttributes()
								.getNamedItem("Descrizione").getNodeValue();
						type = list_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVS);

						list.add(toAdd);

						counter++;
					}

					for (int k = 0; k < list_w_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_w_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_w_url.item(k).getAttributes()
								.getNamedItem("Descrizione")
								.getNodeValue();
						type = list_w_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVS);

						list.add(toAdd);

						counter++;
					}

					for (int k = 0; k < list_y_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_y_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_y_url.item(k).getAttributes()
								.getNamedItem("Descrizione")
								.getNodeValue();
						type = list_y_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVS);

						list.add(toAdd);

						counter++;
					}

					// Layer entries here obey the same platform flags as in parseLinks.
					for (int k = 0; k < list_l_url.getLength() && PublicationManager.advPdiAndroidEnabled; k++) {
						if (!PublicationManager.highDensity ? PublicationManager.advPdiSmartphoneEnabled : true) {

							final Annotation toAdd = new Annotation(
									idunivoco,
									l + (counter * new_r_offset), t,
									new_r_offset, t_offset, type);

							String link = list_l_url.item(k)
									.getAttributes().getNamedItem("Link")
									.getNodeValue();
							String desc = list_l_url.item(k)
									.getAttributes()
									.getNamedItem("Descrizione")
									.getNodeValue();
							type = list_l_url.item(k).getAttributes()
									.getNamedItem("Type").getNodeValue();

							String emb = list_l_url.item(k)
									.getAttributes()
									.getNamedItem("Embedded").getNodeValue();

							toAdd.setAnnotationUrl("", link, desc, type,
									emb);
							toAdd.setAdType(Annotation.AdvType.ADVS);

							loadLayer(toAdd);

							list.add(toAdd);

							counter++;
						}
					}
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Same as parseAdvs for Advp elements inside Advsp, except that every entry is tagged ADVP.
	 */
	private void parseAdvsp(XmlPullParser xpp, List<Annotation> list)
			throws Exception {

		int eventType = xpp.next();

		NodeParser nodeParser = new NodeParser();

		while (eventType != XmlPullParser.END_TAG
				|| !xpp.getName().equalsIgnoreCase("Advsp")) {

			if (eventType == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("Advp")) {

					Element elm = nodeParser.readElement(xpp);
					String type = elm.getAttribute("type");
					if (type == null || type.isEmpty())
						type = elm.getAttribute("Type");
					String idunivoco = elm.getAttribute("idunivoco");
					String xPos = elm.getAttribute("XPos");
					String yPos = elm.getAttribute("YPos");
					String wPos = elm.getAttribute("WPos");
					String hPos = elm.getAttribute("HPos");

					float l = Float.parseFloat(xPos) / 10f;
					float t = Float.parseFloat(yPos) / 10f;
					float l_offset = Float.parseFloat(wPos) / 10f;
					float t_offset = Float.parseFloat(hPos) / 10f;
					int counter = 0;

					NodeList list_url = elm.getElementsByTagName("Url");
					NodeList list_w_url = elm.getElementsByTagName("wUrl");
					NodeList list_y_url = elm.getElementsByTagName("yUrl");
					NodeList list_l_url = elm.getElementsByTagName("lUrl");

					float new_r_offset = l_offset / (list_url.getLength()
							+ list_w_url.getLength()
							+ list_y_url.getLength()
							+ list_l_url.getLength());

					for (int k = 0; k < list_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_url.item(k).getAttributes()
								.getNamedItem("Descrizione").getNodeValue();
						type = list_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVP);

						list.add(toAdd);

						counter++;
					}

					for (int k = 0; k < list_w_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_w_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_w_url.item(k).getAttributes()
								.getNamedItem("Descrizione")
								.getNodeValue();
						type = list_w_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVP);

						list.add(toAdd);

						counter++;
					}

					for (int k = 0; k < list_y_url.getLength(); k++) {

						final Annotation toAdd = new Annotation(idunivoco, l
								+ (counter * new_r_offset), t, new_r_offset,
								t_offset, type);

						String link = list_y_url.item(k).getAttributes()
								.getNamedItem("Link").getNodeValue();
						String desc = list_y_url.item(k).getAttributes()
								.getNamedItem("Descrizione")
								.getNodeValue();
						type = list_y_url.item(k).getAttributes()
								.getNamedItem("Type").getNodeValue();

						toAdd.setAnnotationData("", link, desc, type);
						toAdd.setAdType(Annotation.AdvType.ADVP);

						list.add(toAdd);

						counter++;
					}

					for (int k = 0; k < list_l_url.getLength() && PublicationManager.advPdiAndroidEnabled; k++) {
						if (!PublicationManager.highDensity ? PublicationManager.advPdiSmartphoneEnabled : true) {

							final Annotation toAdd = new Annotation(
									idunivoco,
									l + (counter * new_r_offset), t,
									new_r_offset, t_offset, type);

							String link = list_l_url.item(k)
									.getAttributes().getNamedItem("Link")
									.getNodeValue();
							String desc = list_l_url.item(k)
									.getAttributes()
									.getNamedItem("Descrizione")
									.getNodeValue();
							type = list_l_url.item(k).getAttributes()
									.getNamedItem("Type").getNodeValue();

							String emb = list_l_url.item(k)
									.getAttributes()
									.getNamedItem("Embedded").getNodeValue();

							toAdd.setAnnotationUrl("", link, desc, type,
									emb);
							toAdd.setAdType(Annotation.AdvType.ADVP);

							loadLayer(toAdd);

							list.add(toAdd);

							counter++;
						}
					}
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Counterpart of loadInVideo for info_gr: play state 1 with a non-empty info directory and
	 * file starts a download and unpack on the thread pool; play state 0 with a listener marks it
	 * visible and posts onInfoGraphicReady to the main thread.
	 */
	private void loadInfoGr(Annotation annotation) {
		if (annotation.getAnnotationType().equals("info_gr")) {
			if (annotation.getPlayState().equals("1")
					&& !annotation.getInfoDir().isEmpty()
					&& !annotation.getInfoFile().isEmpty()) {
				InfoGrLoadTask task = new InfoGrLoadTask(this, annotation);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (annotation.getPlayState().equals("0")
					&& annotationListener != null) {
				annotation.setVisible(true);
				(new Thread(new Runnable() {
					@Override
					public void run() {
						PublicationManager.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								if (annotationListener != null)
									annotationListener.onInfoGraphicReady();
							}
						});
					}
				})).start();
			}
		}
	}

	/**
	 * For layer annotations, play state 1 needs a directory, zip and layer name to start
	 * LayerLoadTask; play state 0 posts onLayerReady without marking the annotation visible,
	 * unlike the video and infographic paths.
	 */
	private void loadLayer(Annotation annotation) {
		if (annotation.getAnnotationType().equals("layer")) {
			if (annotation.getPlayState().equals("1")
					&& !annotation.getLayerDir().isEmpty()
					&& !annotation.getLayerZip().isEmpty()
					&& !annotation.getLayerName().isEmpty()) {
				LayerLoadTask task = new LayerLoadTask(this, annotation);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (annotation.getPlayState().equals("0")
					&& annotationListener != null) {
				(new Thread(new Runnable() {
					@Override
					public void run() {
						PublicationManager.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								if (annotationListener != null)
									annotationListener.onLayerReady();
							}
						});
					}
				})).start();
			}
		}
	}

	/**
	 * Blocking GET used by the asset tasks. Returns false with no mainURL, when cancelled, when no
	 * content came back, or on any logged Throwable; returns true for any response with content
	 * but writes it to disk only for status 200 with a fileName, so callers check the written file
	 * afterwards.
	 */
	private boolean loadFileSync(ConnectionProperties flp) {

		HttpResult responseServer = null;

		try {
			if (flp != null && flp.getProperty("mainURL") != null) {

				if (cancelled.get()) {
					return false;
				}

				responseServer = HttpResult.executeGet(flp);
				if (responseServer != null && responseServer.content != null) {

					if (flp.getProperty("fileName") != null
							&& responseServer.statusCode == 200) {
						responseServer.persistStream(flp, responseServer.content);
					}
					responseServer.closeStream();
					return true;
				} else {
					return false;
				}
			}
		} catch (Throwable e) {
			DebugLog.logError("PDIFileLoadTask.loadFilesyn ", 2, e);
		}
		return false;
	}

	/**
	 * Pull-parses the whole stream and hands each recognised section start tag to its parser,
	 * which reads to that section's end tag; content outside those sections is skipped. Repeated
	 * sections add to the same list. A null stream, or any Throwable from any section, returns
	 * null and discards everything parsed so far.
	 */
	private Vector<Annotation> parseXml(InputStream inputStream) {

		if (inputStream == null) {
			return null;
		}

		Vector<Annotation> annotationsResult = new Vector<Annotation>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding makes the pull parser detect the encoding itself.
			xpp.setInput(inputStream, null);
			int eventType = xpp.getEventType();
			String name;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					name = xpp.getName();
					if (name.equalsIgnoreCase("Articoli"))
						parseArticles(xpp, annotationsResult);
					if (name.equalsIgnoreCase("Links"))
						parseLinks(xpp, annotationsResult);
					if (name.equalsIgnoreCase("Advs"))
						parseAdvs(xpp, annotationsResult);
					if (name.equalsIgnoreCase("Advsp"))
						parseAdvsp(xpp, annotationsResult);
					if (name.equalsIgnoreCase("Pedia"))
						parsePedia(xpp, annotationsResult);
					if (name.equalsIgnoreCase("VaiaPag"))
						parseVaiaPag(xpp, annotationsResult);
				}

				// After a section parser returns, the current event is that section's end tag, and
				// next() moves past it.
				eventType = xpp.next();
			}
		} catch (Throwable ex) {
			DebugLog.logError("AnnotationPage.parseAnnotation", 4, ex);
			return null;
		}
		return annotationsResult;
	}

	/**
	 * True only when type equals articolo ignoring case; null or empty gives false, and the parser
	 * argument is not consulted.
	 */
	private boolean isArticle(XmlPullParser xpp, String type) {

		boolean value = false;

		if (type != null && type.length() > 0
				&& type.compareToIgnoreCase("articolo") == 0) {
			value = true;
		}
		return value;
	}

	/**
	 * Copies the status attribute into the link id, or -1 when it is absent; any error also falls
	 * back to -1 and is logged.
	 */
	private void setStatus(Annotation toAdd, Element e) {

		try {
			if (e.hasAttribute("status")) {
				toAdd.setLinkId(e.getAttribute("status"));
			} else {
				toAdd.setLinkId("-1");
			}
		} catch (Throwable ex) {
			toAdd.setLinkId("-1");
			DebugLog.logError("AnnotationPage.setCurrentAnnotationStatus",
					4, ex);
		}
		return;
	}


	@Override
	public void onResponse(ConnectionProperties cp, HttpResult r) {
		// A 200 response moves the page to LOADED, unless the file it wrote was already parsed
		// (READY), and starts the zip fetch when a zip name was given and the device is still
		// online; any other response marks an error.
		if (r != null && r.statusCode == 200) {
			if (listener != null)
				listener.onSize(r.contentLength);
			// READY is kept because loadFromFile may already have parsed the file; setting LOADED
			// would make isReady false.
			if (!isReady())
				setState(STATE_LOADED);
			try {

				// The zip is fetched here without checking whether it already exists on disk,
				// unlike ensureZipLoaded.
				if (fileName != null && !fileName.isEmpty()) {
					if (NetworkUtilities.isOnline(contextRef.get())) {
						startZipTask();
					}
				}
			} catch (Throwable t) {
				DebugLog.logError(
						"AnnotationPage.runzipfileloadertask", 4,
						t);
			}
		} else {
			// Reached for a null response and for any status other than 200.
			setState(STATE_ERROR);
		}
	}

	/**
	 * Runs on the shared thread-pool executor, so several zip tasks may run at once.
	 */
	private void startZipTask() {
		ZipFileLoadTask toExec = new ZipFileLoadTask(this, fileName);
		toExec.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Checks configUrl/localFolder/fileName: a missing zip is downloaded and unpacked in the
	 * background, a present one only has its size reported.
	 */
	public void ensureZipLoaded() {
		if (fileName != null && !fileName.isEmpty()) {
			String path = PublicationManager.getConfigUrl() + "/" + getFolderPath()
					+ "/" + fileName;
			File file = new File(path);
			if (!file.exists()) {
				startZipTask();
			} else if (listener != null) {
				listener.onSize(file.length());
			}
		}
	}

	/**
	 * Serialises a DOM node as indented XML without the declaration; a TransformerException is
	 * swallowed and whatever was written so far, possibly nothing, is returned.
	 */
	private String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {}
		return sw.toString();
	}

	/**
	 * Downloads the page's companion zip into the page folder and unpacks it there, then records
	 * the outcome as the owner's retry count on the main thread. It reads the outer object's
	 * cancelled flag, listener, timestamp and references directly.
	 */
	class ZipFileLoadTask extends AsyncTask<Void, Void, Integer> {
		private AnnotationPage owner;
		private String zipName;

		@Override
		protected Integer doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer data) {
			onResult(data);
		}

		public ZipFileLoadTask(AnnotationPage bookAnnotationPage, String zipName) {
			owner = bookAnnotationPage;
			this.zipName = zipName;
		}

		/**
		 * Returns SUCCESS_CODE only when the download returned content and the unpack succeeded;
		 * every other outcome, exceptions included, returns null, which onResult records as
		 * FAILURE_CODE.
		 */
		protected Integer runInBackground(Void... params) {
			try {

				ConnectionProperties request = null;
				request = buildRequest();
				if (loadZipFile(request)) {
					// Rebuilds the same configUrl/folder/name path that ensureZipLoaded checks,
					// taking the name from the request, which holds zipName.
					String localPath = PublicationManager.getConfigUrl();
					localPath += "/" + getFolderPath();
					localPath += "/" + request.getProperty("fileName");
					return unzipAndParse(localPath);
				}
			} catch (Throwable e) {
				return null;
			}
			return null;
		}

		protected void onResult(Integer data) {
			if (data != null) {
				owner.setRetryCount(data.intValue());
			} else {
				owner.setRetryCount(FAILURE_CODE);
			}
		}

		/**
		 * Same flow as loadFileSync, but it also reports contentLength for any response with
		 * content and closes the stream when an exception is caught.
		 */
		private boolean loadZipFile(ConnectionProperties cp) {

			HttpResult responseServer = null;

			try {
				if (cp != null && cp.getProperty("mainURL") != null) {

					if (cancelled.get()) {
						return false;
					}

					responseServer = HttpResult.executeGet(cp);
					if (responseServer != null && responseServer.content != null) {

						if (cp.getProperty("fileName") != null
								&& responseServer.statusCode == 200) {
							responseServer.persistStream(cp, responseServer.content);
						}

						if (listener != null) {
							listener.onSize(responseServer.contentLength);
						}

						responseServer.closeStream();
						return true;

					} else {
						return false;
					}
				}
			} catch (Throwable e) {
				DebugLog.logError("ZipFileLoadTask.loadZipFilesyn ", 2, e);
				if (responseServer != null) {
					responseServer.closeStream();
				}
			}
			return false;
		}

		/**
		 * Takes the folder by removing zipName from the absolute path; e.g. /r/p3/a.zip with
		 * zipName a.zip gives /r/p3/. Returns null when the file is missing or unpackZip fails;
		 * exceptions are logged and rethrown to runInBackground.
		 */
		private Integer unzipAndParse(String absoluteFileName) throws Throwable {

			try {
				String absoluteFolderName = absoluteFileName.replace(zipName, "");
				File f = new File(absoluteFileName);
				if (f.exists()) {
					if (ZipUtilities.unpackZip(absoluteFolderName, zipName)) {
						return new Integer(SUCCESS_CODE);
					} else {
						return null;
					}
				}

			} catch (Throwable e) {
				DebugLog.logError("RCSGlobalFileForUpdate-tryunzipandparseglobal: "
								+ " file: " + absoluteFileName,
						4, e);
				throw e;
			}
			return null;
		}

		/**
		 * Same shape as the page XML request, but for the zip: its URL is the issue directory plus
		 * zipName and no listener is attached.
		 */
		private ConnectionProperties buildRequest() {
			ConnectionProperties flp = new ConnectionProperties();
			flp.addProperty("mainURL", buildUrl());
			flp.addProperty("fileName", zipName);
			flp.addProperty("localFolder", getFolderPath());
			flp.addProperty("timeout", Integer.valueOf(15 * 1000));
			flp.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
			flp.addProperty("listener", null);
			flp.addProperty("callParse", Boolean.valueOf(false));

			if (AppConfiguration.enabled) {
				flp.clearCookies();
				flp.addCookie(
						AppConfiguration.appName,
						AppConfiguration.appPrefix,
						AppConfiguration.domain,
						AppConfiguration.pathSeparator,
						AppConfiguration.maxConnections == null ? null : Integer
								.parseInt(AppConfiguration.maxConnections),
								AppConfiguration.secureFlag == null ? null
										: Boolean.parseBoolean(AppConfiguration.secureFlag));
			}

			flp.addProperty("timeStamp", timestamp);
			if (AppConfiguration.timeToLive != null) {
				flp.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
			}
			return flp;
		}

		/**
		 * Plain concatenation, so the issue directory must already end with a separator.
		 */
		private String buildUrl() {
			StringBuffer result = new StringBuffer();
			result.append(bookRef.get().getIssueDirectory());
			result.append(zipName);
			return result.toString();
		}
	}

	/**
	 * Fetches a layer zip into files/pageFolder/PDI/layerName/, unpacks it creating directories,
	 * and points the annotation at index.html there. Both the layer name and the zip name must
	 * resolve inside the PDI folder, checked with isWithin before any request is built.
	 */
	class LayerLoadTask extends AsyncTask<Void, Void, Boolean> {

		private AnnotationPage owner;
		private Annotation annotation;

		@Override
		protected Boolean doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean data) {
			onResult(data);
		}

		public LayerLoadTask(AnnotationPage bookAnnotationPage,
				Annotation annotation) {
			owner = bookAnnotationPage;
			this.annotation = annotation;
		}

		protected Boolean runInBackground(Void... params) {

			ConnectionProperties request = null;

			try {

				// Built from the app files directory and the page folder, matching the PDI folder
				// that getLocalFolder creates.
				String layerBase = contextRef.get().getFilesDir() + "/"
						+ pageRef.get().getLocalFolder() + "/PDI";
				if (!isWithin(layerBase, annotation.getLayerName())
						|| !isWithin(layerBase, annotation.getLayerZip())) {
					return false;
				}

				// getLocalFolder, called while building the request and again here, creates the
				// PDI and layer folders as a side effect.
				request = buildRequest();
				String path = contextRef.get().getFilesDir() + "/"
						+ getLocalFolder();

				// Offline, or when needToLoad returns false, only an existing index.html counts as
				// success; online, the download must also unpack successfully in isCached.
				if (NetworkUtilities.isOnline(contextRef.get())
						&& NetworkUtilities.needToLoad(request)) {
					if (loadFileSync(request)) {
						if (isCached()) {
							annotation.setUrl("file://" + path + "index.html");
							return true;
						}
					}
				} else {
					File f = new File(path + "index.html");
					if (f.exists()) {
						annotation.setUrl("file://" + path + "index.html");
						return true;
					}
				}
				// Any Throwable, including a cleared weak reference, falls through to false.
				return false;
			} catch (Throwable t) {

			}

			return false;
		}

		/**
		 * Runs on the main thread; a false result or a cleared listener means no callback.
		 */
		protected void onResult(Boolean data) {
			if (annotationListener != null && data) {
				annotationListener.onLayerReady();
			}
		}

		/**
		 * URL is the layer directory plus the zip name; timeToLive is sent as 1 whenever any
		 * timeToLive is configured, not the configured value.
		 */
		private ConnectionProperties buildRequest() {
			ConnectionProperties flp = new ConnectionProperties();
			flp.addProperty("mainURL", annotation.getLayerDir()
					+ annotation.getLayerZip());
			flp.addProperty("fileName", annotation.getLayerZip());
			flp.addProperty("timeout", Integer.valueOf(15 * 1000));
			flp.addProperty("localFolder", getLocalFolder());
			flp.addProperty("listener", null);
			flp.addProperty("callParse", Boolean.valueOf(false));
			flp.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());

			if (AppConfiguration.timeToLive != null) {
				flp.addProperty("timeToLive", 1);
			}

			if (AppConfiguration.enabled) {
				flp.clearCookies();
				flp.addCookie(
						AppConfiguration.appName,
						AppConfiguration.appPrefix,
						AppConfiguration.domain,
						AppConfiguration.pathSeparator,
						AppConfiguration.maxConnections == null ? null : Integer
								.parseInt(AppConfiguration.maxConnections),
								AppConfiguration.secureFlag == null ? null
										: Boolean.parseBoolean(AppConfiguration.secureFlag));
			}
			flp.addProperty("timeStamp", timestamp);
			return flp;
		}

		/**
		 * Returns the relative path pageFolder/PDI/, or pageFolder/PDI/layerName/ when a name is
		 * set, creating those folders under the files directory; a failed mkdirs is only logged,
		 * and an exception returns an empty string.
		 */
		private String getLocalFolder() {

			try {

				StringBuffer localFolder = new StringBuffer();
				localFolder.append(pageRef.get().getLocalFolder());
				localFolder.append("/PDI");
				File folder = new File(contextRef.get().getFilesDir() + "/"
						+ localFolder.toString());

				if (!folder.exists() && !folder.mkdirs()) {
					DebugLog.logDebug("Annotation.getLocalFolder",
							4);
				}

				localFolder.append("/");

				if (!annotation.getLayerName().isEmpty()) {
					localFolder.append(annotation.getLayerName());
					folder = new File(contextRef.get().getFilesDir() + "/"
							+ localFolder.toString());
					if (!folder.exists() && !folder.mkdirs()) {
						DebugLog.logDebug("Annotation.getLocalFolder",
								4);
					}
					localFolder.append("/");
				}

				return localFolder.toString();
			} catch (Exception e) {
				DebugLog.logError("Annotation.getLocalFolder", 4,
						e);
				return "";
			}
		}

		/**
		 * Unpacks the downloaded zip into the layer folder when it exists and reports whether that
		 * worked; false when the download wrote no file.
		 */
		private boolean isCached() {

			boolean result = false;

			File fromFile = null;

			String zipPath = contextRef.get().getFilesDir() + "/"
					+ getLocalFolder() + annotation.getLayerZip();
			String outPath = contextRef.get().getFilesDir() + "/"
					+ getLocalFolder();

			fromFile = new File(zipPath);

			if (fromFile.exists()) {
				result = ZipUtilities.unpackZipCreatingDirs(outPath,
						annotation.getLayerZip());
			}
			return result;
		}
	}

	/**
	 * Same flow as LayerLoadTask for infographics under the page's INFOGR folder: the zip is
	 * unpacked into INFOGR/ and the page is expected at INFOGR/infoName/index.html. An empty info
	 * name skips that name's containment check, while the info file is always checked.
	 */
	class InfoGrLoadTask extends AsyncTask<Void, Void, Boolean> {

		private AnnotationPage owner;
		private Annotation annotation;

		@Override
		protected Boolean doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean data) {
			onResult(data);
		}

		public InfoGrLoadTask(AnnotationPage bookAnnotationPage,
				Annotation annotation) {
			owner = bookAnnotationPage;
			this.annotation = annotation;
		}

		protected Boolean runInBackground(Void... params) {

			ConnectionProperties request = null;

			try {

				String infoBase = contextRef.get().getFilesDir() + "/"
						+ pageRef.get().getLocalFolder() + "/INFOGR";
				if (!isWithin(infoBase, annotation.getInfoFile())
						|| (!annotation.getInfoName().isEmpty()
								&& !isWithin(infoBase, annotation.getInfoName()))) {
					return false;
				}

				request = buildRequest();
				// The info name adds a subfolder; e.g. name chart gives INFOGR/chart/, while the
				// zip itself lands directly in INFOGR/.
				String path = contextRef.get().getFilesDir() + "/"
						+ getLocalFolder() + annotation.getInfoName() + "/";

				if (NetworkUtilities.isOnline(contextRef.get())
						&& NetworkUtilities.needToLoad(request)) {
					if (loadFileSync(request)) {
						if (isCached()) {
							annotation.setUrl("file://" + path + "index.html");
							return true;
						}
					}
				} else {
					File f = new File(path + "index.html");
					if (f.exists()) {
						annotation.setUrl("file://" + path + "index.html");
						return true;
					}
				}
				return false;
			} catch (Throwable t) {

			}

			return false;
		}

		/**
		 * Unlike the layer task, success here also marks the annotation visible.
		 */
		protected void onResult(Boolean data) {
			if (annotationListener != null && data) {
				annotation.setVisible(true);
				annotationListener.onInfoGraphicReady();
			}
		}

		/**
		 * URL is the info directory plus the info file, and timeToLive is sent as 1 as in the
		 * layer request.
		 */
		private ConnectionProperties buildRequest() {
			ConnectionProperties flp = new ConnectionProperties();
			flp.addProperty("mainURL", annotation.getInfoDir()
					+ annotation.getInfoFile());
			flp.addProperty("fileName", annotation.getInfoFile());
			flp.addProperty("timeout", Integer.valueOf(15 * 1000));
			flp.addProperty("localFolder", getLocalFolder());
			flp.addProperty("listener", null);
			flp.addProperty("callParse", Boolean.valueOf(false));
			flp.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());

			if (AppConfiguration.timeToLive != null) {
				flp.addProperty("timeToLive", 1);
			}

			if (AppConfiguration.enabled) {
				flp.clearCookies();
				flp.addCookie(
						AppConfiguration.appName,
						AppConfiguration.appPrefix,
						AppConfiguration.domain,
						AppConfiguration.pathSeparator,
						AppConfiguration.maxConnections == null ? null : Integer
								.parseInt(AppConfiguration.maxConnections),
								AppConfiguration.secureFlag == null ? null
										: Boolean.parseBoolean(AppConfiguration.secureFlag));
			}
			flp.addProperty("timeStamp", timestamp);
			return flp;
		}

		/**
		 * Only the INFOGR folder is created here; the info-name subfolder is not.
		 */
		private String getLocalFolder() {

			try {

				StringBuffer localFolder = new StringBuffer();
				localFolder.append(pageRef.get().getLocalFolder());
				localFolder.append("/INFOGR");
				File folder = new File(contextRef.get().getFilesDir() + "/"
						+ localFolder.toString());

				if (!folder.exists() && !folder.mkdirs()) {
					DebugLog.logDebug("Annotation.getLocalFolder",
							4);
				}

				localFolder.append("/");

				return localFolder.toString();
			} catch (Exception e) {
				DebugLog.logError("Annotation.getLocalFolder", 4,
						e);
				return "";
			}
		}

		/**
		 * Uses unpackZip into INFOGR/, not the directory-creating variant the layer task uses.
		 */
		private boolean isCached() {

			boolean result = false;

			File fromFile = null;

			String zipPath = contextRef.get().getFilesDir() + "/"
					+ getLocalFolder() + annotation.getInfoFile();
			String outPath = contextRef.get().getFilesDir() + "/"
					+ getLocalFolder();

			fromFile = new File(zipPath);

			if (fromFile.exists()) {
				result = ZipUtilities.unpackZip(outPath,
						annotation.getInfoFile());
			}
			return result;
		}
	}

	/**
	 * Downloads a single video file into the page's PDI folder and points the annotation at it;
	 * nothing is unpacked, so success means the named file exists after the download or, without
	 * one, already exists.
	 */
	class InVideoLoadTask extends AsyncTask<Void, Void, Boolean> {

		private AnnotationPage owner;
		private Annotation annotation;

		@Override
		protected Boolean doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean data) {
			onResult(data);
		}

		public InVideoLoadTask(AnnotationPage bookAnnotationPage,
				Annotation annotation) {
			owner = bookAnnotationPage;
			this.annotation = annotation;
		}

		protected Boolean runInBackground(Void... params) {

			ConnectionProperties request = null;

			try {

				String videoBase = contextRef.get().getFilesDir() + "/"
						+ pageRef.get().getLocalFolder() + "/PDI";
				// Only the video name is checked, because it becomes the local file name; the
				// video URL is remote.
				if (!isWithin(videoBase, annotation.getVideoName())) {
					return false;
				}

				request = buildRequest();
				String path = contextRef.get().getFilesDir() + "/"
						+ getLocalFolder();

				if (NetworkUtilities.isOnline(contextRef.get())
						&& NetworkUtilities.needToLoad(request)) {
					// loadFileSync returns true for any response with content, so the file check
					// is what confirms that a 200 response was written to disk.
					if (loadFileSync(request)
							&& new File(path + annotation.getVideoName()).exists()) {
						annotation.setUrl("file://" + path + annotation.getVideoName());
						return true;
					}
				} else {
					File f = new File(path + annotation.getVideoName());
					if (f.exists()) {
						annotation.setUrl("file://" + path + annotation.getVideoName());
						return true;
					}
				}
				return false;
			} catch (Throwable t) {

			}

			return false;
		}

		/**
		 * Runs on the main thread; success marks the annotation visible before calling
		 * onVideoReady.
		 */
		protected void onResult(Boolean data) {
			if (annotationListener != null && data) {
				annotation.setVisible(true);
				annotationListener.onVideoReady();
			}
		}

		/**
		 * mainURL is the video URL itself rather than a directory plus a name.
		 */
		private ConnectionProperties buildRequest() {
			ConnectionProperties flp = new ConnectionProperties();
			flp.addProperty("mainURL", annotation.getVideoUrl());
			flp.addProperty("fileName", annotation.getVideoName());
			flp.addProperty("timeout", Integer.valueOf(15 * 1000));
			flp.addProperty("localFolder", getLocalFolder());
			flp.addProperty("listener", null);
			flp.addProperty("callParse", Boolean.valueOf(false));
			flp.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());

			if (AppConfiguration.timeToLive != null) {
				flp.addProperty("timeToLive", 1);
			}

			if (AppConfiguration.enabled) {
				flp.clearCookies();
				flp.addCookie(
						AppConfiguration.appName,
						AppConfiguration.appPrefix,
						AppConfiguration.domain,
						AppConfiguration.pathSeparator,
						AppConfiguration.maxConnections == null ? null : Integer
								.parseInt(AppConfiguration.maxConnections),
								AppConfiguration.secureFlag == null ? null
										: Boolean.parseBoolean(AppConfiguration.secureFlag));
			}
			flp.addProperty("timeStamp", timestamp);
			return flp;
		}

		/**
		 * Returns pageFolder/PDI/, creating it if absent; it is the same folder the containment
		 * check above resolves against.
		 */
		private String getLocalFolder() {

			try {

				StringBuffer localFolder = new StringBuffer();
				localFolder.append(pageRef.get().getLocalFolder());
				localFolder.append("/PDI");
				File folder = new File(contextRef.get().getFilesDir() + "/"
						+ localFolder.toString());

				if (!folder.exists() && !folder.mkdirs()) {
					DebugLog.logDebug("Annotation.getInVideoLocalFolder",
							4);
				}

				localFolder.append("/");

				return localFolder.toString();
			} catch (Exception e) {
				DebugLog.logError("Annotation.getInVideoLocalFolder",
						4, e);
				return "";
			}
		}
	}
}

/*
 * Loads one issue: downloads issue.xml when online, parses the stored copy into three parallel
 * vectors of pages, low-resolution thumbnails and HD thumbnails that share each index, then
 * fetches their files in the background. The path runs load, fetchIssue, downloadIssueXml,
 * loadIssueFile, loadLocalIssue and parseIssueXml, after which a ProgressTracker is built from the
 * parsed byte total and startLoading begins. A loader thread takes the selected page first and
 * then the rest, while a retry thread reloads failed pages from a blocking queue. Parsing,
 * resetting and each page load in the loader thread lock this object, so the vectors are not
 * swapped mid-page.
 */
package com.lansano.content;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.pdf.render.PdfDocument;
import com.lansano.pdf.render.RadaeeDocumentLoader;
import com.lansano.remote.HttpResult;

public class Issue {

	private Context context;
	private ProgressTracker downloader;
	private String id;
	private Vector<Page> pages;
	private Vector<PageThumbnail> lowResThumbs;
	private Vector<HdThumb> hdThumbs;
	private int documentHeight;
	private int documentWidth;
	private String prefix = "";
	private long totalBytes = 0;
	private long totalBytes2x = 0;
	private String issueId;
	private int pageIndex;
	private String folderName;
	private Edition issueInfo;
	private boolean isOld;
	private boolean isComplete;
	private boolean isLocalCopy = false;

	/**
	 * Unbounded queue of failed pages, fed by enqueueRetry and drained by RetryWorker; put never
	 * blocks.
	 */
	BlockingQueue retryQueue = new LinkedBlockingQueue();
	/**
	 * Lets sendNetworkError fire its event once until clearIssue or resetNetworkError sets it back
	 * to false.
	 */
	private AtomicBoolean networkErrorSent = new AtomicBoolean(false);
	private Thread retryThread = null;

	/**
	 * Always this object; stopRetry synchronizes on it while interrupting the retry thread.
	 */
	private Issue lock;

	public Issue(String issueId, String folderName, Context context) {
		this.issueId = issueId;
		this.folderName = folderName;
		id = "";
		documentHeight = 0;
		documentWidth = 0;
		totalBytes = 0;
		totalBytes2x = 0;
		this.context = context;
		pageIndex = 0;
		isLocalCopy = false;
		isOld = false;
		isComplete = false;
		lock = this;
	}

	public String getPrefix() {
		return prefix;
	}

	public int getDocumentHeight() {
		return documentHeight;
	}

	public int getDocumentWidth() {
		return documentWidth;
	}

	public long getTotalBytes() {
		// Picks the 2x total on high-density screens; both totals stay 0 when the issue tag omits
		// them.
		if (PublicationManager.highDensity)
			return totalBytes2x;
		else 
			return totalBytes;
	}
	
	// reads the page size of the first local PDF page
	private void readPdfDimensions() {		
		try {
			if (pages != null && pages.size() > 0) {
				String localFile = pages.get(0).getFullPath();
				// Only the first page is measured, and only once its PDF exists locally; otherwise
				// the dimensions stay 0 and parseIssueXml tries again on the next document tag.
				if (new File(localFile).exists()) {
					RadaeeDocumentLoader myPdf = new RadaeeDocumentLoader();
					PdfDocument pdf = myPdf.openDocument(localFile, getId());
					if (pdf != null) {
						// The cast binds before the multiply, so a width of 595.7 truncates to 595
						// and is stored as 5950.
						documentWidth = (int) pdf.getPageWidth() * 10;						
						documentHeight = (int) pdf.getPageHeight() * 10;
						pdf.close();
					}
				}
			}
		} catch (Throwable ex) {
			DebugLog.logError("getPdfDimensions: " , 4, ex);
		}
	}

	private boolean isOldProduction() {
		boolean oldPro = false;
		try {
			PublicationManager.getInstance();			
			String pversion = PublicationManager.getPlatformVersion();
            // A platform version of "0" means no issue counts as old.
            if (pversion.equals("0"))
            	return false;
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

			Date d1 = format.parse(pversion);
			Date d2 = format.parse(issueId);

			// Date.compareTo returns -1, 0 or 1, so the issue is old when its date is on or before
			// the platform date: platform 20200101 and issue 20191231 give -1, hence old. A date
			// that fails to parse is logged and the result stays false.
			if (d2.compareTo(d1) != 1)
				oldPro = true;
		} catch (Throwable e) {
			DebugLog.logError("isOldProduction: ", 4 , e );
		}
		return oldPro;
	}

	public Edition getIssueInfo() {
		return issueInfo;
	}

	public Vector<Page> getPages() {
		return pages;
	}	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		try {
			if (id != null && !id.isEmpty()) {
				// The id arrives Base64-encoded and is decoded as UTF-8; a malformed value stores
				// an empty id, while null or empty input is stored as given.
				byte[] byteArr = Base64.decode(id, Base64.DEFAULT);
				id = new String(byteArr, "UTF-8");
			}
		} catch (Throwable e) {
			DebugLog.logError("setId: " , 4, e);
			id = "";
		}
		this.id = id;
	}

	public Page getPage(int idx) {
		// Any index outside 0 to size minus 1, or no parsed pages, yields null.
		if (pages != null && pages.size() > 0 && pages.size() > idx && idx >= 0) {
			return pages.elementAt(idx);
		} else
			return null;
	}

	// Get the number of pages in the issue
	public int getPageCount() {
		if (pages == null)
			return 0;
		else
			return pages.size();
	}
	
	private void addPage(Page aPage) {
		pages.add(aPage);
	}

	private void addLowResThumb(PageThumbnail lrt) {
		lowResThumbs.add(lrt);
	}

	private void addHdThumb(HdThumb hrt) {
		hdThumbs.add(hrt);
	}

	public void startLoading() {			
		// Each call starts a new loader thread, so two calls start two loaders over the same
		// pages.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
		       loadPagesInBackground();
			}
		});
       // Page loading runs at minimum priority; one retry thread runs at a time per Issue.
       th.setPriority(Thread.MIN_PRIORITY);
       th.start();    
       if (retryThread == null || !retryThread.isAlive()) {
    	 retryThread = new Thread(new RetryWorker(), issueId + "-retrypages");
       	 retryThread.start();
       } 
	}

	public void stopRetry() {
		try {			
			if (retryThread != null && retryThread.isAlive()) {
				synchronized (lock) {
					// RetryWorker sees the interrupt as an exception from take, ends its loop and
					// clears the queue.
					retryThread.interrupt();
				}
			}
		} catch (Throwable e) {
			DebugLog.logError("issue#stopRetry: " + issueId, 4, e);
		}
	}

	public String getIssueDirectory() {
		StringBuffer sbXml = new  StringBuffer();
		// Remote base directory, for example the config directory plus "news/" plus "20200101/";
		// it also becomes each HdThumb's baseUrl.
		sbXml.append(PublicationManager.getConfigDirectory());
		if (issueInfo != null){		 
		 sbXml.append(issueInfo.getProductName());
		 sbXml.append("/");
		}		
		sbXml.append(issueId);
		sbXml.append("/");		
		return 	sbXml.toString();		
	}

	// Remote URL of issue.xml
	private String getIssueXmlUrl() {
		StringBuffer sbXml = new  StringBuffer();
		sbXml.append(getIssueDirectory());	
		sbXml.append("issue.xml");
		return sbXml.toString();
	}

	// Local path
	public String getRelativePath() {
		StringBuffer pathSb = new StringBuffer();
		pathSb.append(PublicationManager.getCurrentDirectory());
		if (issueInfo != null){
			// An archived copy swaps the current directory for the cache directory; without
			// issueInfo the result is just the current directory, "/" and issueId.
			if (isLocalCopy){
				pathSb.setLength(0);
				pathSb.append(PublicationManager.getCacheDirectory());
			}
			pathSb.append("/");
			pathSb.append(issueInfo.getProductName());
		}
		pathSb.append("/");
		pathSb.append(issueId);
		return pathSb.toString();
	}

	// Local folder
	public String getLocalFolder() {
		return PublicationManager.getConfigUrl() + "/" + getRelativePath() + "/";
	}
	
	private ConnectionProperties buildIssueRequest() {
		ConnectionProperties data = new ConnectionProperties();
		data.addProperty("mainURL", getIssueXmlUrl());
		data.addProperty("fileName", "issue.xml");		
		data.addProperty("timeout", 15000);
		data.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		data.addProperty("localFolder", getRelativePath());
		data.addProperty("listener",this);
		data.addProperty("callParse", Boolean.valueOf(false));	
		if (AppConfiguration.timeToLive != null){			
			data.addProperty("timeToLive",Integer.valueOf(AppConfiguration.timeToLive) );	
		}
		if (issueInfo != null){		
			data.addProperty("timeStamp", Long.valueOf(issueInfo.getTimestamp()) );
		}
		if(AppConfiguration.enabled){
			data.clearCookies();
			data.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, 
					AppConfiguration.domain, AppConfiguration.pathSeparator, 
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections), 
					AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}
		return data;
	}

	// Fetch the issue.xml first, then load the local copy
	public  Issue load(Edition anIssue, IssueMarker marker, int idx) {
       	// pageIndex picks the page loadPagesInBackground fetches first.
       	issueInfo = anIssue;       	
       	pageIndex = idx;
		isOld = isOldProduction();			
		// Must be set before fetchIssue, since getRelativePath, and so where issue.xml is stored
		// and read, depends on it.
		isLocalCopy = PublicationManager.isProductArchivedDone(issueInfo.getProductName(), issueId);
		// Set now because each Page and thumbnail receives isComplete when it is built during
		// parsing.
		if(issueInfo.isPreview() && issueInfo.isFree()){
          isComplete = true;
		}					
		// Paired with stopDownload at the end of loadPagesInBackground, which only runs when pages
		// were parsed.
		issueInfo.startDownload();		
	    if(fetchIssue()){
	      return this;
	    }else {
	      return null;
	    }			    
	}
	
	private boolean fetchIssue() {		
		try {
			ConnectionProperties someData = buildIssueRequest();		
			// When offline, or when the download fails, the previously stored issue.xml is still
			// parsed.
			if (NetworkUtilities.isOnline(context))								
			   downloadIssueXml(someData);
			return loadIssueFile(getRelativePath() + "/" + "issue.xml");
		} catch (Throwable t) {
			DebugLog.logError("RemoteCallTask.doInBackground ", 4, t);
		}
		return false;
	}

	// fetch issue.xml and store it locally
	private void downloadIssueXml(ConnectionProperties someData) {
		if (someData != null){
		 HttpResult result = null;
		 try {
			 String urlIndex = (String) someData.getProperty("mainURL");
			 if (urlIndex != null){
					// When needToLoad returns false, no request is made and the stored file is
					// kept.
					if (NetworkUtilities.needToLoad(someData)){							
			          result = HttpResult.executeGet(someData);				 
					  if (result != null && result.content != null){
				       // Only a 200 response is written to disk; any other status just closes the
				       // stream.
				       if (someData.getProperty("fileName") != null && result.statusCode == 200){		
					      result.persistStream(someData,result.content);
				       }
			    	   result.closeStream();
				     }
					}
			 }	
		 } catch (Throwable t) {		
			if (result != null)
				result.closeStream();
			DebugLog.logError("RemoteCallTask.doInBackground ", 2, t);
		 }
		}				
	}

	// used for post download
	private boolean loadIssueFile(String orgProductId) {	 
		// loadLocalIssue returns true even when parsing failed, so the page count check decides
		// success.
		if (loadLocalIssue(orgProductId) && pages!=null &&  pages.size() > 0) {			
			// Created after parsing so it gets the parsed byte total; every page and thumbnail
			// load reports to it.
			downloader = new ProgressTracker(getTotalBytes(),getLocalFolder());
			startLoading(); 					
			return true;
		}else
			return false;
	}

	private boolean loadLocalIssue(String orgProductId) {
		try {			
			String localIssue = PublicationManager.getConfigUrl() 
		            + "/" + orgProductId;  
			File tmp = new File(localIssue);
			if (tmp.exists()) {
				DebugLog.logDebug("Issue-loadLocalIssue: file: " + orgProductId, 4);
				InputStream iStream = new FileInputStream(tmp);
				parseStream(iStream,null,null);
				iStream.close();
				return true;
			} else
				DebugLog.logDebug("Issue-NO!! loadLocalIndex  file: " + orgProductId,4);
				
		} catch (Throwable ex) {
			DebugLog.logError("Issue-NO!! loadLocalIndex  file: " + orgProductId, 4, ex);
		}
		return false;
	}

	public void parseStream(InputStream iStream, ConnectionProperties data , HttpResult someResult) {
		if (iStream != null) {
			try {
				parseIssueXml(iStream);
			} catch (Exception e) {
				DebugLog.logError("Issue parse  file: issue.xml", 4, e);
			}
		}
	}

	// call xml parser for issue.xml: get pages list, dimensions and prefix
	private void parseIssueXml(InputStream xmlIs) {
		synchronized (this) {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser myParser = factory.newPullParser();
				myParser.setInput(xmlIs, null);
				int event = myParser.getEventType();
				// Clears and replaces all three vectors before reading, so a reparse never appends
				// to old pages; resetIssue re-enters the lock already held here.
				resetIssue();
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						String tagName = myParser.getName();
						if (tagName.compareToIgnoreCase("document") == 0) {
							String name = myParser.getAttributeValue(null,"name");
							String path = myParser.getAttributeValue(null,"path");
							String date = myParser.getAttributeValue(null,"date");
							String section = myParser.getAttributeValue(null,"section");
							String timeStamp = myParser.getAttributeValue(null,"timestamp");
							String tsXml    = myParser.getAttributeValue(null, "tsxml");				
							if (tsXml == null)
								tsXml = "0";
							String zipFile    = myParser.getAttributeValue(null, "zipfile");
							if (zipFile == null)
							   zipFile = "";
							// Paths resolving outside the local issue folder are logged and
							// skipped, so they get no Page or thumbnails.
							if (path != null && path.length() > 0 && !isInsideIssueFolder(path)) {
								DebugLog.logDebug("Issue-parseIssue: page path outside issue folder: " + path, 4);
							} else if (path != null && path.length() > 0) {								
								// getPageCount is read before addPage, so the Page and both
								// thumbnails share the index the page will occupy.
								Page newPage = new Page(name, path, getPageCount(), date, section, timeStamp, this, tsXml,zipFile,context, getPrefix(),isComplete);
							    PageThumbnail lrt = new PageThumbnail(context,	name, path, getPageCount(), date,section, timeStamp, getRelativePath(), getIssueDirectory(),isOld, isComplete);
							    // HdThumb receives the relative path as folder, the remote issue
							    // directory as baseUrl, isOld as cancelled and isComplete as
							    // disabled.
							    HdThumb hrt = new HdThumb(context, name, path,	getPageCount(), date, section, timeStamp, getRelativePath(), getIssueDirectory(),isOld,isComplete);
							    newPage.setCachePath(lrt.getAbsolutePath());
							    newPage.setThumbPath(hrt.getLocalPath());
							    newPage.computeAnnotationPath();
								addPage(newPage);
								addLowResThumb(lrt);
								addHdThumb(hrt);
								// Runs only while either dimension is still 0; documentH and
								// documentW on the issue tag set them directly.
								if (documentHeight == 0 || documentWidth == 0) {
									readPdfDimensions();
								}
							}
						} else if (tagName.compareToIgnoreCase("issue") == 0) {					
							String idStr = myParser.getAttributeValue(null, "id");							
							if (idStr != null) {
								setId(idStr);   
							}
							String prefix = myParser.getAttributeValue(null,"prefix");
							if (prefix != null) {
								this.prefix = prefix;
							}
							String documenth = myParser.getAttributeValue(null,"documentH");
							if (documenth != null) {
								// A non-numeric value throws, ending the parse with whatever was
								// read so far.
								this.documentHeight = Integer.parseInt(documenth);
							}
							String documentw = myParser.getAttributeValue(null,"documentW");
							if (documentw != null) {
								this.documentWidth = Integer.parseInt(documentw);
							}
							String totalbytes = myParser.getAttributeValue(null,"totalbytes");
							if (totalbytes != null) {
								this.totalBytes = Long.parseLong(totalbytes);
							}
							String totalbytes2x = myParser.getAttributeValue(null,"totalbytes_2x");
							if (totalbytes2x != null) {
								this.totalBytes2x = Long.parseLong(totalbytes2x);
							}
						}
					}
					event = myParser.next();
				}
			} catch (Exception e) {
				DebugLog.logError("Issue-parseIssue", 4, e);
			}
		}
	}
	
	// checks that a page path from issue.xml resolves to a location inside the issue folder
	private boolean isInsideIssueFolder(String relPath) {
		try {
			File base = new File(getLocalFolder()).getCanonicalFile();
			File target = new File(base, relPath).getCanonicalFile();
			// Appending the separator keeps a sibling such as "issue10" from matching base
			// "issue1" and rejects the folder itself; "../x.pdf" resolves outside and returns
			// false.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void clearIssue() {
		try {
			if (downloader != null) {
				   downloader.setStopped(true);
			}
			// HD thumbnails are only removed, while low-resolution thumbnails are cancelled and
			// pages stopped before their lists are cleared.
			if (hdThumbs != null && hdThumbs.size() > 0) {
				hdThumbs.clear();
			}			
			if (lowResThumbs != null && lowResThumbs.size() > 0) {
				for (int i = 0; i < lowResThumbs.size(); i++) {
					lowResThumbs.elementAt(i).cancel();
				}					
				lowResThumbs.clear();					
			}
			if (pages != null && pages.size() > 0) {
				for (int i = 0; i < pages.size(); i++) {
					pages.elementAt(i).stop();
				}
				pages.clear();
			}			
			networkErrorSent.set(false);
		} catch (Throwable t) {
			DebugLog.logError("Issue-resetIssue", 4, t);
		}	
		System.gc();
		Thread.yield();
	}	
	
	public  synchronized void resetIssue() {
		clearIssue();
		// Fresh vectors each time; anything holding the old ones from getPages keeps a cleared
		// list.
		pages = new Vector<Page>();
		lowResThumbs = new Vector<PageThumbnail>();
		hdThumbs = new Vector<HdThumb>();		
		System.gc();
		Thread.yield();
	}	
	
	public void resetNetworkError() {
		try {
			networkErrorSent.set(false);
		} catch (Throwable t) {
		    DebugLog.logError("Issue-resetnetworkerror", 4, t);
		}
	}

	// fire network error only once per selected issue
	public void sendNetworkError(Page page) {
		try {			
			// getAndSet lets only the first caller fire the event; every call still queues the
			// page, unless firing throws, which skips the enqueue.
			if (!networkErrorSent.getAndSet(true)) {
			  PublicationManager.getInstance().fireIssueInitEvent(issueInfo.getProductName(), issueId, "Network error" );
			}
			enqueueRetry(page);
		} catch (Throwable t) {
			DebugLog.logError("Issue-sendnetworkerror", 4, t);
		}
	}

	public boolean isDone() {
		// Before any issue.xml has loaded there is no tracker, and the issue counts as done.
		if (downloader != null) {
			return downloader.isDone();
		}else
		   return true;
	}
    
	// loads the selected page first, then all other pages
	private void loadPagesInBackground() {
		if (pages != null && pages.size() > 0) {
			// With 10 pages and pageIndex 3, page 3 loads here, then the loop takes 0, 1, 2 and 4
			// to 9; a pageIndex of 0 or out of range skips this block and the loop loads every
			// page in order.
			if (pageIndex > 0 && pageIndex < pages.size()) {
				Page first =	pages.elementAt(pageIndex);
				synchronized (this) {
					if (first.getParent() != null) {
						first.loadPage(downloader);
						if (lowResThumbs != null && lowResThumbs.size() > 0  && pageIndex < lowResThumbs.size()) {
							lowResThumbs.elementAt(pageIndex).load(downloader);
						}	
						if (hdThumbs != null && hdThumbs.size() > 0 && pageIndex < hdThumbs.size()) {
							// The tracker also serves as the SizeListener for HD thumbnail sizes.
							hdThumbs.elementAt(pageIndex).loadThumb(downloader);
						}
					}
				}
			} 
            for(int i = 0; i < pages.size(); i++) {
	           if (pageIndex == 0 || i != pageIndex ) {
				 // Locking per page lets resetIssue and parsing run between pages instead of
				 // waiting for the whole issue.
				 synchronized (this) {
				   Page p = null;
				   // clearIssue may empty the list meanwhile; the Vector's own lock keeps the
				   // size check and the read together.
				   synchronized (pages) {
				     if (i < pages.size()) p = pages.elementAt(i);
				   }
				   if (p != null && p.getParent() != null) {
					  p.loadPage(downloader);
					  if (lowResThumbs != null && lowResThumbs.size() > 0 && i < lowResThumbs.size()) {
					 	  lowResThumbs.elementAt(i).load(downloader);
					  }	
					  if (hdThumbs != null && hdThumbs.size() > 0 && i < hdThumbs.size()) {
						  hdThumbs.elementAt(i).loadThumb(downloader);
					  }
	 		       }
 			 	}								
				Thread.yield();
	           }
			}
			issueInfo.stopDownload();
		}
	}
	
	public void enqueueRetry(Page item) {
		try {					
			if (item != null) {				
				// Skips a page already waiting, so repeated network errors queue it once.
				if (!retryQueue.contains(item)) {
				   retryQueue.put(item);
				}
			}
		} catch (Throwable e) {
			DebugLog.logError("Issue#LoadFailedRunnable", 4, e);
		}
	}
	
	class RetryWorker implements Runnable {

		public RetryWorker() {			
		}		

		@Override
		public void run() {
		   android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		   boolean work = true;
		   try {
		   while (work) {			   
			try {						
				// Blocks until a page arrives; an interrupt from stopRetry throws here and ends
				// the loop.
				Page item = (Page) retryQueue.take();
				if (item != null) {					
					int index = item.getPageIndex();
					// Old files are deleted before the thumbnails and the page are requested
					// again.
					item.deleteFiles();
					if (lowResThumbs != null && lowResThumbs.size() > 0 && index < lowResThumbs.size()) {
						lowResThumbs.elementAt(index).load(downloader);
					}	
					if (hdThumbs != null && hdThumbs.size() > 0 && index < hdThumbs.size()) {
						hdThumbs.elementAt(index).loadThumb(downloader);
					}
				    item.loadPage(downloader);				
				} else {
					work = false;
					DebugLog.logDebug("Issue#LoadFailedRunnable exit",4);
				}
			} catch (Throwable t) {
				DebugLog.logError("Issue#LoadFailedRunnable",4, t);
				work = false;
			}
		   }	// While loop
		   } finally {
			  // Pages still waiting are dropped on exit, and the interrupt flag is cleared once
			  // the worker stops.
			  if (retryQueue != null)
				retryQueue.clear();  
			  Thread.interrupted();
		   }
		}

	}

}

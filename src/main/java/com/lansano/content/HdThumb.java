/*
 * Derives one PDF page's HD JPEG thumbnail name, builds its remote URL and local path from it, and
 * reports the thumbnail's byte size. loadThumb stores the SizeListener, then either enqueues a
 * background download that names this object as listener, or, when offline or no load is needed,
 * reads the size of an existing local file. onResponse and checkLocalThumb both report through
 * that stored listener.
 */
package com.lansano.content;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

public class HdThumb implements ResponseListener{
	
	private Context context;
	private String name;
	private String path; 
	private String date;
	private String section;
	private int index;
	private String folder;
	private String baseUrl;
	private long timeStamp;
	private boolean cancelled;
	private boolean disabled;
	private String remoteUrl;
	private String localPath;
	/**
	 * Set by loadThumb and read by onResponse and checkLocalThumb; it stays null when loadThumb
	 * returns early, so no size is reported.
	 */
	SizeListener listener;

	public HdThumb(Context context, String name, String path, int index, String date, String section, String tsString, String folder, String baseUrl, boolean cancelled, boolean disabled) {
		this.context = context;
		this.name = name;
		this.path = path;
		this.section = section;
		this.date = date;
		this.index = index;
		this.folder = folder;
		this.baseUrl = baseUrl;
		// Needs path and baseUrl already assigned, since buildRemoteUrl reads both.
		this.remoteUrl = buildRemoteUrl();
		this.timeStamp = parseTimeStamp(tsString);
		this.cancelled = cancelled;
		this.disabled = disabled;
		updateLocalPath();
	}
	
	public String getLocalPath(){
		return localPath;
	}

	public void updateLocalPath() {
		try {
		 // checkLocalThumb rebuilds this same path; on any failure the path becomes an empty
		 // string.
		 this.localPath = PublicationManager.getConfigUrl() + "/" + folder + "/"  + toThumbFileName(path) ;
		} catch (Throwable e) {
		 this.localPath = "";
		 DebugLog.logError("setAbsoluteLocalPath",4, e);
		}
	}
	
	public Long getTimeStamp(){
		return timeStamp;
	}

	private long parseTimeStamp( String s){
		long time = 0;
		// Null or non-numeric input leaves the time at 0.
		if (s != null)
		try{
			time = Long.parseLong(s);
		}catch (Throwable e) {
		}				
		return time;		
	}
	
	// a PDF page name maps to its HD thumbnail image name
	private String toThumbFileName(String name){
	 String localName = name;
	 // Matches the first case-insensitive ".pdf": "p1.PDF" gives index 2 and becomes "HD_p1.jpg";
	 // names without ".pdf" are returned unchanged.
	 int iidx = localName.toLowerCase().indexOf(".pdf"); 
	 if(iidx != -1){
		 localName = "HD_" + localName.substring(0, iidx) + ".jpg" ;
	 }
	 return localName;
	}

	public String buildRemoteUrl() {
	 String localName = toThumbFileName(path); 	 
	 // No separator is added, so baseUrl "dir/" with path "p1.pdf" gives "dir/HD_p1.jpg".
	 StringBuffer url = new StringBuffer()
				.append(baseUrl)
				.append(localName);
	 return url.toString();
	}
	
	private ConnectionProperties buildRequest() {
		ConnectionProperties data = new ConnectionProperties();
		data.addProperty("mainURL", buildRemoteUrl());
		data.addProperty("fileName", toThumbFileName(path));
		data.addProperty("localFolder", folder);
		data.addProperty("timeout", 15000);
		data.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		data.addProperty("listener",this);
		data.addProperty("callParse", Boolean.valueOf(false));		
		// A non-numeric maxConnections or timeToLive throws NumberFormatException out of
		// buildRequest.
		if(AppConfiguration.enabled){
			data.clearCookies();
			data.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, 
					AppConfiguration.domain, AppConfiguration.pathSeparator, 
					AppConfiguration.maxConnections == null ? null : Integer.parseInt(AppConfiguration.maxConnections), 
					AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
		}			
		// getTimeStamp boxes a primitive long, so this always adds a timeStamp, 0 when none was
		// parsed.
		if (getTimeStamp() != null){
			data.addProperty("timeStamp",getTimeStamp() );
		}			
		if (AppConfiguration.timeToLive != null)
			data.addProperty("timeToLive",Integer.valueOf(AppConfiguration.timeToLive) );

		return data;
	}
	
	private void checkLocalThumb(){
	 try{	
		 String localName = PublicationManager.getConfigUrl() + "/" + folder + "/"  + toThumbFileName(path) ;	
		 File  fDestination = new File(localName);
		 // A missing file reports nothing to the listener.
		 if (fDestination.exists()  ){
		   if(listener!=null){  
			 listener.onSize(fDestination.length());
		   }		 
		 }
	 }catch(Throwable e){
		 DebugLog.logError("checkLocalThumb", 4, e);
	 }		 
	}


	public void loadThumb(SizeListener listener) {
		// Cancelled or disabled thumbs return before the listener is stored.
		if (cancelled){
			return;
		}		
		if (disabled){
			return;
		}
		// Stored before the request is queued, because the request names this object as listener
		// and onResponse reads this field.
		this.listener = listener;
		ConnectionProperties someData = buildRequest();
		if (NetworkUtilities.isOnline(context) && NetworkUtilities.needToLoad(someData)) {
			DebugLog.logDebug("loadthumbPage remote file: "+ toThumbFileName(path),4);	
			// Queued with type 1 on the shared background manager; the result arrives later
			// through onResponse.
			RemoteCallTask.backgroundInstanceManager.enqueueWithType(someData, 1);
		}else{
		   checkLocalThumb();
		}
	}

	@Override
	public void onResponse(ConnectionProperties props, HttpResult result) {
	 // Only an HTTP 200 result reports its content length; other statuses and a null result report
	 // nothing.
	 if (result!=null && result.statusCode == 200){
	   if(listener!=null){  
		 listener.onSize(result.contentLength);
	   }		 
	 }
	}

	@Override
	public void onStream(InputStream iStream, ConnectionProperties props,HttpResult result) {
	}
	
}

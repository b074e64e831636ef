package com.lansano.content;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.pdf.view.PDFViewController;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

/**
 * A single page of an issue: it builds the download request for its file, tracks the load state
 * and reports network errors and successes to the parent issue until stop() is called.
 */
public class Page implements ResponseListener{

    /**
     *  Index of the page (starts from 0)
     */
    private int pageIndex;

    /**
     * Local path of the page file, and the remote folder
     */
    private String fullPath;
    private String remoteFolder;

    /**
     * The local name and remote filenames
     */
    private String fileName;
    private String remoteName;

    /**
     * Local path of the cache file
     */
    private String cachePath;

    /**
     * Local path of the thumb file
     */
    private String thumbPath;

    private String annotationPath;

    /**
     * Tag passed to the annotation loader
     */
    private String tag;



    /**
     * The time stamp of this page
     */
    private long timeStamp;
   

    /**
     * Parsed with Long.parseLong in the constructor, so a null or non-numeric value throws there
     * instead of defaulting to 0 like the time stamp.
     */
    private long timeToLive;

    private String prefix;
    
    /**
     * Load state: 0 not started, 1 in progress, 2 complete, 3 error
     */
    private int state;

    private AnnotationPage loader;

    /** This field holds the parent Issue instance */
    private Issue parent;

    /** Application's Context */
    private Context context;
    
    /**
     * Set only by stop(); once true, downloads are no longer started and the parent is no longer
     * notified.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    
    private String pageId;
    
    private boolean offline;
    
    /**
     * Counts network errors reported to the parent; any value above zero makes redrawIfNecessary
     * retry instead of redrawing.
     */
    private AtomicInteger errorCount = new AtomicInteger();

    /**
     * Constructor.
     * @param pageId
     * @param remoteName
     * @param pageIndex
     * @param fileName
     * @param remoteFolder
     * @param timeStamp
     * @param parent
     * @param timeToLive
     * @param tag
     * @param context
     * @param prefix
     * @param offline
     */
    public Page(final String pageId, final String remoteName, final int pageIndex, String fileName, 
    		final String remoteFolder, final String timeStamp, final Issue parent, 
    		final String timeToLive, final String tag, final Context context, final String prefix, final boolean offline){

        errorCount.set(0);

        this.pageId = pageId;
        this.remoteName = remoteName;
        this.prefix = prefix;
        this.remoteFolder = remoteFolder;
        this.fileName = fileName;
        this.pageIndex = pageIndex;



        this.parent = parent;

        // Built once here, so a later change of config url or parent folder does not reach this
        // path. The same formula is repeated in checkLocalCache and must stay in step with it.
        this.fullPath = PublicationManager.getConfigUrl() + "/" + getLocalFolder() + "/" + prefix + this.remoteName ;

        this.cachePath = "";
        this.thumbPath = "";
        this.annotationPath = "";

        // A null or unparsable time stamp becomes 0 instead of failing construction.
        this.timeStamp = parseTimeStamp(timeStamp);
        this.timeToLive = Long.parseLong(timeToLive);

        this.tag = tag;
        this.context = context;
        this.state = 0;

        // Created before offline is assigned, so the loader cannot read this page's offline flag
        // during construction.
        loader = new AnnotationPage(this, context, this.parent);
        this.offline = offline;

        this.stopped.set(false);
    }
    
    /**
     * Get the parent Issue instance
     * @return
     */
    public synchronized Issue getParent(){
    	return parent;
    }

    public AnnotationPage getLoader(){
        return loader;
    }

    /**
     * Returns the time stamp for this page
     * @return
     */
    public Long getTimeStamp(){
        // Autoboxed from a primitive, so this never returns null and the null check in
        // buildRequest always passes.
        return this.timeStamp;
    }

    /**
     * Returns the file name for this page
     * @return
     */
    public String getFileName(){
        // Returns the remote name, not the local fileName field.
        return remoteName;
    }

    /**
     * Returns the remote folder for this page
     * @return
     */
    public String getRemoteFolder(){
        return remoteFolder;
    }
    
    /**
     * Get the page index
     * @return
     */
    public int getPageIndex(){
    	return pageIndex;
    }
    
    public int pageNumber(){
    	return pageIndex + 1;
    }

    /**
     * Returns a folder name relative to PublicationManager.getConfigUrl
     * @return
     */
    public String getLocalFolder(){
    	// Once stop() has cleared the parent, this falls back to the current directory.
    	if (parent != null)
    		return parent.getRelativePath();
    	else
            return PublicationManager.getCurrentDirectory();
    }

    /**
     * Set the local path of the cache file
     * @param localFile
     */
    public void setCachePath(final String localFile){
        cachePath = localFile;
    }

    /**
     * Set the local path of the thumb file
     * @param localFile
     */
    public void setThumbPath(final String localFile){
        thumbPath = localFile;
    }

    /**
     * Get the full path URL
     * @return
     */
    public String getFullPath(){
    	return fullPath;
    }

    /**
     * Returns a local full path corresponding to the cache
     * @return
     */
    public String getCachePath(){
        return cachePath;
    }

    /**
     * Get local thumb path
     * @return
     */
    public String getThumbPath(){
        return thumbPath;
    }

    /**
     * Parse the string into a long
     * @param timeStamp
     * @return
     */
    private long parseTimeStamp(final String timeStamp){

        // Stays 0 for null input or any parse failure, including overflow beyond the long range.
        long time = 0;

        if(timeStamp != null){
            try{
                time = Long.parseLong(timeStamp);
            } catch(Throwable e){
                // nothing to eat here
            }
        }
        return time;
    }

    /**
     * Constructs the complete url used for connecting to the server
     * @return
     */
    public String getUrl(){
        String remotePage = this.remoteName;
        StringBuffer urlBuffer = new StringBuffer();

        if(parent != null){
            urlBuffer.append(parent.getIssueDirectory());
        }
        // Without a parent the url holds only prefix and remote name, with no issue directory.
        urlBuffer.append(prefix).append(remotePage);
        return urlBuffer.toString();
    }

    /**
     * Bookmarked pages are 1-based, so a match is pageIndex + 1. After an error the page asks the
     * parent for a retry while its thumb is missing; otherwise a bookmarked page redraws the view
     * only when both thumb and page file exist.
     */
    public void redrawIfNecessary(){
        try{

            List<Integer> list = new ArrayList<Integer>();
            PublicationManager.getInstance().appendBookmarkPages(list);
            // An earlier error skips the bookmark check and leads to a retry, or to no action when
            // the thumb exists.
            if(errorCount.get() > 0){

                File file = new File(getThumbPath());

                if(!file.exists() && parent != null){
                    parent.enqueueRetry(this);
                }
                return;
            }

            for(final Integer page : list){
                if(page == pageIndex + 1 && PDFViewController.getInstance() != null){

                    File file = new File(getThumbPath());
                    File file1 = new File(getFullPath());

                    if(file.exists() && file1.exists()){
                        PDFViewController.getInstance().invalidatePdfView();
                    } else{
                        if(parent != null){
                            parent.enqueueRetry(this);
                        }
                    }
                }
            }
        } catch(Throwable t){
            DebugLog.logError("Page-RedrawifNecessary ", 4, t);
        }
    }

    @Override
    public void onStream(InputStream inputStream, ConnectionProperties task, HttpResult result){
    	// nothing to do here
    }

    /**
     * Set by loadPage and read by onResponse and checkLocalCache to report the content size.
     */
    SizeListener callback;

    @Override
    public void onResponse(ConnectionProperties task, HttpResult result){
        try{
            // Only HTTP 200 counts as success; a null result or any other status is handled as a
            // network error.
            if(result != null && result.statusCode == HttpURLConnection.HTTP_OK){
                state = 2;
                if(callback != null){
                    callback.onSize(result.contentLength);
                }
                redrawIfNecessary();
                notifySuccess();
            } else{
                state = 3;
                notifyNetworkError();
            }

        } catch(Throwable t){
            DebugLog.logError("Page-onRemoteCallComplete", 4, t);
        }
    }

    /**
     * Load the page using the appropriate connection properties.
     * Note: if we are offline and the page to load does not exist
     * on disk, call notify_networkerror on parent in order to
     * start retry routine.
     * @param sizeListener
     */
    public void loadPage(final SizeListener sizeListener){
        // Kept in a field because the size is reported later, from onResponse or checkLocalCache.
        callback = sizeListener;
        if(!offline){
            // Annotations are loaded only when the page is not in offline mode; the page file
            // itself goes through the checks below in both modes.
            loader.load(timeToLive, tag, callback);
        }

        final ConnectionProperties task = buildRequest(this);

        if(NetworkUtilities.isOnline(context)){
            if(NetworkUtilities.needToLoad(task)){
                state = 1;
                // A stopped page does not start a download, and its state stays 1 from the line
                // above.
                if(!stopped.get()){
                    RemoteCallTask.backgroundInstanceManager.enqueueWithType(task, 1);
                } else{
                	DebugLog.logMessage("Page-loadPageInBackground stopping..." + task.getProperty("mainURL").toString(), 4, false);
                }
            } else{
                checkLocalCache();
            }
        } else{
            // Offline, a missing local file leaves state at 0, so the parent is sent an error and
            // can start its retry routine.
            checkLocalCache();
            if(state != 2){
                notifyNetworkError();
            }
        }
    }

    /**
     * Notify to parent that we have a network error
     */
    private void notifyNetworkError(){
    	try{
            // Errors after stop() are not counted, which also avoids touching the parent cleared
            // by stop().
            if(!stopped.get()){
                errorCount.getAndIncrement();
                parent.sendNetworkError(this);
            }
        } catch(Throwable e){
            DebugLog.logError("Page-notify_networkerror ", 4, e);
        }
    }

    private void notifySuccess(){
        try{
            if(!stopped.get()){
                parent.resetNetworkError();
            }
        } catch(Throwable e){
            DebugLog.logError("Page-notify_networkerror ", 4, e);
        }
    }

    /**
     * Checks the presence of the local resource in the cache
     * Any exception sets the state to error.
     */
    private void checkLocalCache(){
        try{
        	// Must match fullPath from the constructor, but is rebuilt here, so it follows the
        	// current getLocalFolder result.
        	String fileNamePath = PublicationManager.getConfigUrl() + "/" + getLocalFolder() + "/" + prefix + remoteName;
            File file = new File(fileNamePath);
            if(file.exists()){
                state = 2;
                if(null != callback){
                    callback.onSize(file.length());
                }
            } else{
                // A missing file resets the state to 0, not 3; only an exception sets 3.
                state = 0;
            }
        } catch(Throwable t){
            state = 3;
        }
    }

    public ConnectionProperties buildRequest(final ResponseListener listener){
        ConnectionProperties task = new ConnectionProperties();
        task.addProperty("mainURL", getUrl());
        task.addProperty("fileName", prefix + remoteName);
        task.addProperty("localFolder", getLocalFolder());
        // Timeout value of 15000, the same value used for the arrangement file request.
        task.addProperty("timeout", Integer.valueOf(15000));
        task.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        task.addProperty("callParse", false);
        task.addProperty("listener", listener);

        // Add cookies if available
        if(AppConfiguration.enabled){
            task.clearCookies();
            // A null maxConnections or secureFlag is passed on as null; a non-numeric
            // maxConnections throws NumberFormatException out of this method.
            task.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator, AppConfiguration.maxConnections == null ? null
                    : Integer.parseInt(AppConfiguration.maxConnections), AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
        }
        if(getTimeStamp() != null){
            task.addProperty("timeStamp", getTimeStamp());
        }

        if(null != AppConfiguration.timeToLive){
            // Integer.valueOf throws when the configured value is not numeric, and that exception
            // leaves this method.
            task.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
        }
        return task;
    }

    /**
     * Notify loader status
     */
    private void notifyLoaderStopped(){
        if(null != loader){
            loader.reset(stopped.get());
        }
    }

    /**
     * Stop this page
     */
    public synchronized void stop(){

    	stopped.set(true);
        notifyLoaderStopped();
        // Cleared after the loader is reset; later notifications are skipped through the stopped
        // flag.
        parent = null;

    }

    public void computeAnnotationPath(){

        try{

            String fileName = PublicationManager.getConfigUrl() + "/" + getLocalFolder() + "/" + this.remoteName;

            String lowerCase = fileName.toLowerCase();
            // Found on the lower-case copy so ".PDF" also matches. The index is then used on the
            // original string, which has the same length, e.g. "a/B.PDF" becomes "a/B.xml".
            int pos = lowerCase.indexOf(".pdf");

            if(pos != -1){
                annotationPath = fileName.substring(0, pos) + ".xml";
            }
        } catch(Throwable e){
            DebugLog.logError("Page-setAnnotationPath ", 4, e);
        }
    }

    /**
     * Empty paths are skipped, because new File("") never matches an existing file.
     */
    public void deleteFiles(){
        try{
            if(!getThumbPath().isEmpty()){
                File file = new File(getThumbPath());
                if(file.exists()){
                    file.delete();
                }
            }
            if(!getCachePath().isEmpty()){
                File file = new File(getCachePath());
                if(file.exists()){
                    file.delete();
                }
            }
            if(!annotationPath.isEmpty()){
                File file = new File(annotationPath);
                if(file.exists()){
                    file.delete();
                }
            }
        } catch(Throwable e){
            DebugLog.logError("Page-setAnnotationPath ", 4, e);
        }
    }
}

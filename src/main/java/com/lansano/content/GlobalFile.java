/*
 * Loads a global XML file that carries app settings and the catalogue of issue lists, fills the
 * shared product list kept by PublicationManager, and tells a ConfigListener when this is done.
 * load() builds a request. When the device is online and NetworkUtilities.needToLoad agrees, the
 * download is queued and the result comes back through onResponse and onStream. Otherwise the
 * cached copy is read on a background thread. When a suffix is set, the file is fetched and cached
 * as an archive that must be unpacked to fileName before it is parsed. notifyLoaded publishes this
 * object as the instance, reports GLOBAL, starts loading the extra product file and clears
 * callbacks on non-preview editions. checkForUpdates downloads and re-parses synchronously in
 * update mode, recording changed editions in an UpdateInfo index; other methods query the list and
 * delete issue folders that are no longer listed.
 */
package com.lansano.content;

import android.content.Context;
import android.os.Process;

import com.lansano.config.PublicationManager;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.fileio.PathUtil;
import com.lansano.net.NetworkUtilities;
import com.lansano.net.ZipUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GlobalFile implements ResponseListener{
    /**
     * Assigned only in notifyLoaded, so getInstance returns null until some GlobalFile has
     * finished a load.
     */
    static private GlobalFile instance;
    private Context context;
    /**
     * Result of the last update-mode parse; null until checkForUpdates has parsed a file, and
     * emptied by refresh.
     */
    private UpdateInfo index;
    private String fileName;
    /**
     * A value of 0 means there is no timestamp, and then no timeStamp property is sent with either
     * request.
     */
    private long timestamp;
    private String extraParameter;
    ConfigListener listener = null;
    private String suffix;
    /**
     * True only for a non-empty suffix; then the remote and cached file is suffixedName, and it is
     * unpacked to fileName before parsing.
     */
    private boolean suffixed = false;
    private String suffixedName;
    
    /**
     * Replaced during parsing by the Value of the ProductsCheckerTimeInterval item.
     */
    private int checkIntervalMs;
    public GlobalFile(Context context, 
    		String fileName, 
    		String timestamp,
    		String extraParameter,
    		String suffix){
        this.context = context;
        this.fileName = fileName;        
        this.timestamp = parseTimestamp(timestamp);
        this.extraParameter = extraParameter;  
        this.suffix = suffix;
        if(suffix != null && !suffix.isEmpty()){
            // Example: fileName "global.xml" with suffix "zip" gives "global.zip"; a name with no
            // ".xml" comes out unchanged.
            this.suffixedName = fileName.replace(".xml", ("." + this.suffix));    
            this.suffixed = true;
        }
        else{
            this.suffixedName = fileName;    
            this.suffixed = false;
        }
        // 5 * 60 * 1000 = 300000.
        this.checkIntervalMs = 5*60*1000; //default: 5 minutes
    }

    public UpdateInfo getIndex() {
        return index;
    }

    /**
     * Returns the last GlobalFile whose load reached notifyLoaded, or null before any has.
     */
    public static synchronized GlobalFile getInstance(){
        return instance;
    }
    
    /**
     * Yields 0 for null or for any text that Long.parseLong rejects, so 0 is also the "no
     * timestamp" marker used by both request builders.
     */
    private long parseTimestamp(String timestamp){
        if(timestamp == null){
            return 0;
        }
        long value = 0;
        try{
            value = Long.parseLong(timestamp);
        }
        catch(Throwable e){
            
        }
        return value;
    }

    /**
     * Joins the configured directory and the file name with no separator between them; the
     * suffixed name is used when a suffix is set.
     */
    private String buildUrl() 
    {
        StringBuffer addr = new StringBuffer();
        addr.append(PublicationManager.getConfigDirectory());
        if(suffixed)
        {
            addr.append(this.suffixedName);
        }
        else
        {
            addr.append(this.fileName);
        }
        
        return addr.toString();
    }
    	
	/**
	 * The listener is stored before anything else, because both the remote path (onResponse) and
	 * the local path (loadLocalFile) end in notifyLoaded, which reports to this field.
	 */
	public void load(ConfigListener listener) { 
        this.listener = listener;
        ConnectionProperties cp2 = buildRequest();    
        
        if(NetworkUtilities.isOnline(this.context)){
            // Only when this check passes is the network used; in every other case the cached file
            // is read.
            if(NetworkUtilities.needToLoad(cp2)) {
               DebugLog.logDebug("RCSGlobalFile-loadGlobalFile remote  file: " + this.suffixedName, 4);
                // The request carries this object as its listener, so completion arrives later in
                // onResponse; the return skips the local read.
                RemoteCallTask.defaultManager.enqueueWithType(cp2, 5);
                return;                
            }
           
        }
        // The path is relative and always uses the unsuffixed name; loadLocalFile prefixes it with
        // the config URL.
        String localpath = PublicationManager.getCurrentDirectory() + "/" + this.fileName;
        loadInBackground(localpath);
    }

    /**
     * Builds the request for the first load, pointing the downloader at the config directory
     * address and at the local cache folders.
     */
    private ConnectionProperties buildRequest()
    {
        ConnectionProperties cp2 = new ConnectionProperties();
        String addr = buildUrl();
	    cp2.addProperty("mainURL", addr);
        // callParse is false for the archive because it must be unpacked first, which onResponse
        // does through loadSuffixedFile; the plain XML needs true, since onResponse then calls
        // only notifyLoaded without parsing.
        if(suffixed)
        {
            cp2.addProperty("fileName", this.suffixedName);
            cp2.addProperty("callParse", Boolean.valueOf(false));
        }
        else
        {
            cp2.addProperty("callParse", Boolean.valueOf(true));
            cp2.addProperty("fileName", this.fileName);
        }
        
		// 15 * 1000 = 15000.
		cp2.addProperty("timeout", Integer.valueOf(15*1000));
		cp2.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
		cp2.addProperty("localFolder", PublicationManager.getCurrentDirectory());
		cp2.addProperty("listener", this);
		if(AppConfiguration.timeToLive != null) {
			// Integer.valueOf throws NumberFormatException when timeToLive is not numeric, and
			// nothing in buildRequest or load catches it.
			cp2.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
		}
		if(this.timestamp != 0) {
			cp2.addProperty("timeStamp", Long.valueOf(this.timestamp));						
		}	
		if(AppConfiguration.enabled){
			cp2.clearCookies();
			// maxConnections and secureFlag become null when unset; Boolean.parseBoolean gives
			// false for any text other than "true" in any case.
			cp2.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator,
					     AppConfiguration.maxConnections == null ?  null :Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
					     AppConfiguration.secureFlag == null ?  null : Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));
		}	
        return cp2;
    }
    
    /**
     * The parameter is a path relative to the config URL, not an image; the read runs off the
     * caller's thread.
     */
    private void loadInBackground(final String imgName){
        Thread t = new Thread(new Runnable() {
            public void run() {
                loadLocalFile(imgName);
            }
        });
        
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }	
		
    /**
     * Parses the cached file synchronously on the calling thread, then notifies on a separate
     * minimum-priority thread. When the plain file is missing but a suffix is set, the cached
     * archive is unpacked instead. When it is missing with no suffix, nothing is reported to the
     * listener.
     */
    private void loadLocalFile(String file) { 
	    try{ 
	    	// Example: config URL "/c" and relative path "d/global.xml" give "/c/d/global.xml".
	    	String path = PublicationManager.getConfigUrl() + "/" + file;
		    File f = new File(path);  
			if(f.exists()){
			    DebugLog.logDebug("RCSGlobalFile-loadGlobalLocalFile: file: " + file, 4);
			    FileInputStream fis = new FileInputStream(f);
				// onStream parses in initialize mode, which installs a fresh product list before
				// filling it.
				onStream(fis, null, null);
				fis.close();
				
				Thread t = new Thread(new Runnable() {
					public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        notifyLoaded();			
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			else if(suffixed){
			    // The archive sits in the same folder as the plain file, under suffixedName.
			    String unzipPath = PublicationManager.getConfigUrl() + "/" + PublicationManager.getCurrentDirectory() + "/" + suffixedName;
			    this.loadSuffixedFile(unzipPath);
			}
	    }
	    catch(Throwable t){
	      	DebugLog.logError("RCSGlobalFile-loadGlobalLocalFile:  file: " + file, 4, t);
	    }		
    }
    
    private void loadSuffixedFile(String zipfullpath) throws Exception {
	    try{ 
	        // Example: "/c/d/global.zip" gives the folder "/c/d/"; String.replace removes every
	        // occurrence of the name in the path.
	        String localfolder = zipfullpath.replace(this.suffixedName, "");
		    File f = new File(zipfullpath);  
			if(f.exists()){
			    // Notification happens only when the archive exists, unpacking reports success and
			    // the unpacked fileName exists; in any other case the listener hears nothing.
			    boolean unzipped = ZipUtilities.unpackZip(localfolder, this.suffixedName);
			    if(unzipped){
		            // The unpacked file is expected next to the archive, e.g. "/c/d/global.xml".
		            String fullpath = zipfullpath.replace(this.suffixedName, this.fileName);
		            f = new File(fullpath);  
		            if(f.exists()){
                        DebugLog.logDebug("RCSGlobalFile-loadGlobalLocalFile: file: " + zipfullpath, 4);
                        FileInputStream fis = new FileInputStream(f);
                        onStream(fis, null, null);
    	    		    fis.close();
    	    		    
    	    		    Thread t = new Thread(new Runnable() {
    	    				public void run() {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    	    				    notifyLoaded();			
    	    				}
    	    			});
    	    			t.setPriority(Thread.MIN_PRIORITY);
    	    			t.start();		            
		            }
			    }
			    
			}
	    }
	    catch(Throwable e){
	        DebugLog.logError("RCSGlobalFile-tryunzipandparseglobal:  file: " + zipfullpath, 4, e);
	        // Rethrown after logging, so loadLocalFile and onResponse log the same failure a
	        // second time in their own catch blocks.
	        throw e;
	    }        
    }
    
    @Override
    public void onResponse(ConnectionProperties parameters, HttpResult result){
        try{
            if(result != null && result.statusCode == 200) {
                if(suffixed){
                    String unzipPath = PublicationManager.getConfigUrl() + "/" + PublicationManager.getCurrentDirectory() + "/" + parameters.getProperty("fileName");
                    this.loadSuffixedFile(unzipPath);                    
                }
                else{
                    notifyLoaded();				    
                }
            }
            else{
                String localpath = PublicationManager.getCurrentDirectory() + "/" + this.fileName;
                loadInBackground(localpath);
            }
        }
        catch(Throwable t){
            DebugLog.logError("RCSProductFile.onRemoteCallComplete", 4, t);									
        }        
        
    }
    
    private void notifyLoaded()
    {
        // Published before the listener is called, so code reacting to GLOBAL can already reach
        // this object through getInstance.
        instance = this; 
        if(this.listener != null) {
            this.listener.onResourceTypeLoaded(ResourceType.GLOBAL);	
        }
        
        // When there is an issue store, either its extra file is loaded or EXTRAPRODUCT is
        // reported straight away. EXTRAPRODUCT is reported only when there is a listener.
        if(PublicationManager.getInstance().getIssueStore() != null){
            // The extra file receives the same listener, which may be null.
            ProdExtraFile extre = PublicationManager.getInstance().getIssueStore().getProdExtraFile();
            if(extre != null){
                extre.load(listener);
            }    
            else if(listener != null){
                listener.onResourceTypeLoaded(ResourceType.EXTRAPRODUCT);
            }
        }
        // Runs after every successful load, whether it came from the network or from the cache.
        this.startIssueChecker();    
        
    }
    
    /**
     * The reset runs on a minimum-priority thread, so notifyLoaded returns without waiting for it.
     */
    private void startIssueChecker(){
        Thread t = new Thread(new Runnable() {
            public void run() {
                resetIssueStatus();
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();    
    }
    
    /**
     * Removes the callback from each non-preview edition in the shared list; null lists are
     * skipped, and the list is fetched again from PublicationManager on each access.
     */
    private void resetIssueStatus(){
        if(PublicationManager.getInstance().getProductList() == null){
            return;
        }
        for(int c=0; c<PublicationManager.getInstance().getProductList().size(); c++){
            EditionList prodlist = PublicationManager.getInstance().getProductList().get(c);
            if(prodlist == null){
                continue;
            }
            for(int k=0; k<prodlist.size(); k++){
                Edition issue = prodlist.get(k);
                if(!issue.isPreview()){
                    issue.setCallback(null);
                }
            }
        }
    }
   
    @Override
    public void onStream(InputStream stream, ConnectionProperties connectionParameters, HttpResult result) 
    {
		try {			
            if(stream != null){     
                /*parsing*/
                parseStream(stream, true);
                DebugLog.logDebug("RCSGlobalFile-parse", 4);
            }						
		} catch (Exception e) {
			DebugLog.logError("RCSGlobalFile-parse", 4, e);
		}				
	}
    
    /**
     * True when an existing list with the same product name shares at least one edition name with
     * el. Any exception, such as a null list or null name, is logged and counted as a duplicate,
     * so mergeIssues drops that list.
     */
    private boolean isDuplicateProduct(EditionList el) {
        
        try {       
            CopyOnWriteArrayList<EditionList> issuelist = PublicationManager.getInstance().getProductList();
            
            for(EditionList item : issuelist){
                String existingproductname = item.getProductName();
                String currentproductname = el.getProductName();
                
                if(existingproductname.equals(currentproductname)) {                
                    for(Edition prod1 : item){
                        for(int i=0; i<el.size(); i++){                    
                            Edition prod2 = el.get(i);                    
                            if(prod1.getProductName().equals(prod2.getProductName())){
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("RCSGlobalFile-productissueExists ", 4, t);
            return true;
        }

        return false;
    }
    
    /**
     * Appends without checking for duplicates; a null product list raises an exception that is
     * only logged.
     */
    public void addIssues(Vector<EditionList> issues) {

        if (issues == null || issues.size() <= 0) {
            return;
        }

        try {
            PublicationManager.getInstance().getProductList().addAll(issues);
        } catch (Throwable t) {
            DebugLog.logError("RCSGlobalFile-addarchivio ", 4, t);
        }
    }
    
    /**
     * Removes duplicates from the caller's vector in place, then appends what is left. Unlike
     * addIssues, errors from the final addAll are not caught here.
     */
    public void mergeIssues(Vector<EditionList> issues) {
        if (issues == null || issues.size() <= 0) {
            return;
        }

        for(int p=0; p<issues.size(); p++){
            EditionList el = issues.elementAt(p);
            if(isDuplicateProduct(el)){
                issues.removeElementAt(p);
                // Stepping back keeps the element that shifted into slot p from being skipped:
                // with [A, B, C] and B a duplicate, p=1 removes B, p becomes 0, and the next pass
                // checks C at index 1.
                p--;
            }
        }
        PublicationManager.getInstance().getProductList().addAll(issues);
    }
         
    /**
     * Matches the list by product name and then the edition by its own name, both with exact case;
     * exceptions are logged and give false.
     */
    public boolean hasIssue(String product, String issue) {
        try {
            
            if(PublicationManager.getInstance().getProductList() == null){
                return false;
            }
            
            if(PublicationManager.getInstance().getProductList().size() <= 0){
                return false;
            }
            
            CopyOnWriteArrayList<EditionList> issuelist = PublicationManager.getInstance().getProductList();
            
            for(EditionList item : issuelist){
                String existingproductname = item.getProductName();
                
                if(existingproductname.equals(product)) {                
                    for(Edition prod1 : item) {
                        String existingissue = prod1.getProductName();
                        if(existingissue.equals(issue)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("RCSGlobalFile-IssueProductExists ", 4, t);
        }

        return false;
    }    
         

    /**
     * Finds the edition the same way as hasIssue, then cancels all pending remote calls before
     * loading it as an Issue with the given priority. Returns null when nothing matches or on
     * error.
     */
    public Issue loadProduct(String product, String issue, int priority) { 
        Issue edition = null;
        try {   
            if(PublicationManager.getInstance().getProductList() == null){
                return null;
            }            
            if(PublicationManager.getInstance().getProductList().size() <= 0){
                return null;
            }
            
            CopyOnWriteArrayList<EditionList> issuelist = PublicationManager.getInstance().getProductList();
            
            for(EditionList item : issuelist){
                String existingproductname = item.getProductName();
                
                if(existingproductname.equals(product)) {                
                    for(Edition prod1 : item) {
                        String existingissue = prod1.getProductName();
                        if(existingissue.equals(issue)) {                            
                            RemoteCallTask.clearAll();
                            edition = new Issue(item.getProductName(), item.getFolder(), this.context).load(prod1, null, priority);                            
                            return edition;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("RCSGlobalFile-productissueExists ", 4, t);
        }
        return edition;
    }  
    
    /**
     * In initialize mode the new list is installed at once, so readers see it fill up during the
     * parse and keep whatever was parsed before any error. In update mode a snapshot of the
     * current list is compared against, and the new list is swapped in only after the whole
     * document parses.
     */
    private void parseStream(InputStream stream, boolean initialize){
        CopyOnWriteArrayList<EditionList> oldissues = null;
        try{
            CopyOnWriteArrayList<EditionList> newissues = new CopyOnWriteArrayList<EditionList>();
            EditionList currentIssue = null;
            boolean endissue=false;
             XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
             XmlPullParser xpp = factory.newPullParser();

             
             // A null encoding lets the parser choose the encoding itself.
             xpp.setInput(stream, null);
             int eventType = xpp.getEventType();
             if(initialize){
                 //this is a first parsing so set empty list
                 PublicationManager.getInstance().setProductList(newissues);
             }
             else{
                 oldissues = new CopyOnWriteArrayList<EditionList>(PublicationManager.getInstance().getProductList());
                 //old index that need to be checked for update                 
             }
             
            LinkedHashMap<String, ArrayList<String>> newissuesMap=null;
            String latestname = null;
            
             while (eventType != XmlPullParser.END_DOCUMENT) {
                 String name=null;
                 if(eventType == XmlPullParser.START_TAG) {  
                    name = xpp.getName();
                    // item elements carry single settings; Descr names the setting (matched
                    // ignoring case) and Value holds its value.
                    if(name.compareToIgnoreCase("item") == 0) {
                        String attr1 = xpp.getAttributeValue(null, "Descr");
                        if(attr1 != null && attr1.compareToIgnoreCase("ProductsCheckerTimeInterval") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                // A Value of "0" leaves the interval unchanged; a non-numeric
                                // Value throws and ends the whole parse, in both modes.
                                if(!val.equals("0")) {
                                    this.checkIntervalMs = Integer.valueOf(val);
                                    if(this.checkIntervalMs != PublicationManager.getConfigTimeout()){
                                        // The stored value is multiplied by 1000 for the config
                                        // timeout: Value "300" gives 300000.
                                        PublicationManager.setConfigTimeout(this.checkIntervalMs*1000);
                                    }
                                }
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("iPadUrlSearch") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                // The search address is kept as the base path, when it differs.
                                if(!val.equals(PublicationManager.getBasePathStatic())) {
                                    PublicationManager.setBasePathStatic(val);
                                }
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("PageViewedEventAfterSS") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                // A non-numeric Value throws here and ends the parse like the
                                // interval setting does.
                                int pageviewedtime =  Integer.valueOf(val);
                                if(pageviewedtime != PublicationManager.getTrackDelay()){
                                    PublicationManager.setTrackDelay(pageviewedtime);
                                }
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("AndroidPageArticleStatusColor") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().trackPageLoad(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("advPDIAndroidEnabled") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().setAdvPdiAndroidEnabled(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("advPDIonSmartphoneEnabled") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().setAdvPdiSmartphoneEnabled(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("videoPDI_delay_ms") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.setVideoPdiDelayMs(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("oldProductionSwitchDate") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().setConfigDirectory(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("videoThumbOffsetX") == 0) {
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().setVideoThumbOffsetX(val);
                            }
                        }
                        else if(attr1 != null && attr1.compareToIgnoreCase("videoThumbOffsetY") == 0){
                            String val = xpp.getAttributeValue(null, "Value");
                            if(val != null) {
                                PublicationManager.getInstance().setVideoThumbOffsetY(val);
                            }
                        }
                    }        
                    else if(name.compareToIgnoreCase("issue") == 0 || name.compareToIgnoreCase("nextissue") == 0){
                        String issuename = xpp.getAttributeValue(null, "name");
                        String issuetitle = xpp.getAttributeValue(null, "title");
                        String nopubb = xpp.getAttributeValue(null, "no_pubbl");
                        if(issuename != null && issuename.length() > 0) {
                            currentIssue = new EditionList(issuename, issuetitle, nopubb);
                            newissues.add(currentIssue);
                        }
                        else{
                            currentIssue = null;
                        }
                    }
                    else if( (name.compareToIgnoreCase("product") == 0 || name.compareToIgnoreCase("nextproduct") == 0 ) && currentIssue != null){
                        String productname = xpp.getAttributeValue(null, "name");
                        String producttitle = xpp.getAttributeValue(null, "title");
                        String producttype= xpp.getAttributeValue(null, "type");
                        String productperiod= xpp.getAttributeValue(null, "days_pubb");
                        String updatedon = xpp.getAttributeValue(null, "timestamp");
                        String priority = xpp.getAttributeValue(null, "priority");
                        String nopubb = xpp.getAttributeValue(null, "no_pubbl");
                        String tipoedic = xpp.getAttributeValue(null, "tipoedic");
                        String state = xpp.getAttributeValue(null, "state");
                        if(state == null)
                            state = "0";
                        
                        String issueDescr = xpp.getAttributeValue(null, "issueDescr");
                        if(issueDescr == null) 
                        	issueDescr = "";
                        
                        if(productname != null && productname.length() > 0) {
                            // An edition is added only when it has a non-empty name; the update
                            // comparison below still runs for an unnamed product.
                            currentIssue.add(new Edition(this.context, productname, producttitle, producttype, productperiod, updatedon, priority, nopubb, tipoedic, currentIssue.getProductName(), state, false, false, issueDescr));
                        }
                        // In update mode each product is matched against the snapshot. An edition
                        // whose timestamp the server changed and whose cached thumb is older than the
                        // remote timestamp is recorded in newissuesMap, under its issue name, for
                        // resync. (Its page count holds the state attribute, so it cannot tell.)
                        // updatedon must be a number here. A missing or non-numeric timestamp
                        // throws, stops the whole parse and skips replaceIssues.
                        if(!initialize){
                            //find old one
                            for(int i=0; i<oldissues.size(); i++){
                                // Snapshot lists are scanned in order, and each is compared with
                                // the list being parsed by product name.
                                EditionList issuestoreold = oldissues.get(i);
                                String existingproductname = issuestoreold.getProductName();
                                String currentproductname = currentIssue.getProductName();
                                if(existingproductname.equals(currentproductname)) {                
                                    CopyOnWriteArrayList<Edition> updatedissues = oldissues.get(i);
                                    if(updatedissues != null) {
                                        for(Edition prod : updatedissues) {
                                            // Editions are matched by name; only the first edition
                                            // with the same name is considered.
                                            if(prod != null && prod.getProductName().equals(productname)){
                                                if(prod.getTimestamp() != Long.parseLong(updatedon)){
                                                 //find the thumb on cache
                                                 File thumb= new File(prod.getDownloader().getConfigPath());
                                                 long remotetimestamp = Long.parseLong(updatedon);
                                                 if(ZipUtilities.needToLoad(thumb.getPath(), remotetimestamp)){                                                 
                                                     //then it needs to be sync
                                                     if(newissuesMap == null){
                                                         //first
                                                         newissuesMap = new LinkedHashMap<String, ArrayList<String>>();
                                                     }
                                                     // Changed editions are grouped under their issue
                                                     // name in first-seen order; two changed editions e1
                                                     // and e2 in issue X give {"X": ["e1", "e2"]}.
                                                     ArrayList<String> forUpdate = newissuesMap.get(currentIssue.getProductName());
                                                     if(forUpdate == null){
                                                         forUpdate = new ArrayList<String>();
                                                         newissuesMap.put(currentIssue.getProductName(), forUpdate);
                                                     }
                                                     forUpdate.add(productname);
                                                 }
                                                 // Leaves the edition scan after the first same-named
                                                 // edition, whether or not it was queued for resync.
                                                 break;
                                             }
                                            }
                                         }
                                    }
                                    // After the matching snapshot list has been handled, no later
                                    // snapshot lists are looked at.
                                    break;
                                }
                                else{
                                    // Until endissue is set, only the first snapshot list is
                                    // compared and the scan stops at the first mismatch. A
                                    // mismatch at index 0 marks the current issue as new and
                                    // stores its name in latestname. endissue is never reset
                                    // afterwards, so latestname is set at most once, and only
                                    // before the first issue closes. Once endissue is set, the
                                    // scan goes past mismatches to find the matching list anywhere
                                    // in the snapshot.
                                    if(!endissue){
                                        if(i == 0){
                                         //first node so could be new node
                                         latestname = currentIssue.getProductName();
                                         endissue = true;
                                         break;
                                        }
                                        else{
                                            break;
                                        }
                                    }
                                }
                            }                
                        }
                    }
                }
                 else if(eventType == XmlPullParser.END_TAG){
                     name = xpp.getName();
                     // Only a closing issue tag sets the flag; closing nextissue tags do not.
                     if(name.compareToIgnoreCase("issue") == 0){
                         endissue = true;
                     }
                 }

                 eventType = xpp.next();
             }

             if(!initialize){
                 // the lists the global file does not carry (extra products, archived issues) stay
                 int parsed = newissues.size();
                 // Walking backwards lets remove(i) leave unvisited indexes unchanged. Inserting
                 // each list at position parsed keeps the original order: old [A, B, C] with
                 // parsed [A] gives [A, C] and then [A, B, C]. Removing a list from the snapshot
                 // also keeps it from being cleared below.
                 for (int i = oldissues.size() - 1; i >= 0; i--) {
                     boolean carried = false;
                     for (int j = 0; j < parsed; j++) {
                         // Compares only against the first parsed entries, never against lists
                         // already carried over; |= keeps the scan going after a hit.
                         carried |= newissues.get(j).getProductName().equals(oldissues.get(i).getProductName());
                     }
                     if (!carried) {
                         newissues.add(parsed, oldissues.remove(i));
                     }
                 }
                 //there is a new index so in case there are mactching and differ -> regenerate
                 replaceIssues(newissues);
                 // Rebuilt on every update parse; the map is null when no edition needs resync,
                 // and latestname is null when no new leading issue was seen.
                 this.index = new UpdateInfo(newissuesMap, latestname);
                 if(oldissues != null){
                     // The snapshot still holds the old EditionList objects that were in the
                     // shared list before the swap, so clearing them also empties them for any
                     // code that still refers to them.
                     for(int i = 0; i < oldissues.size(); i++){
                         EditionList item = oldissues.get(i);
                         if(item != null){
                             item.clear();    
                         }                     
                     }
                     oldissues.clear();
                 }                 
             }
        }
        catch (Throwable t){
            DebugLog.logError("RCSGlobalFile-parseGlobalFile", 4, t);            
        }
                
    }
    
    /**
     * Synchronized on this GlobalFile, so concurrent update parses do not interleave their clear
     * and addAll.
     */
    private synchronized void replaceIssues(CopyOnWriteArrayList<EditionList> newissues) {
        CopyOnWriteArrayList<EditionList> oldissues = PublicationManager.getInstance().getProductList();
        oldissues.clear();
        oldissues.addAll(newissues);
    }    
    
    /**
     * Empties the current UpdateInfo but keeps the object, so getIndex stays non-null once an
     * update has run.
     */
    public void refresh(){
        if(this.index != null){
            this.index.clear();
        }
    }
    

    /**
     * check for the remote one,list for archived issues, and new published issues ..
     * 
     *
     */
    
    public void checkForUpdates(){
        // The download and the parse both run on the calling thread; every failure is logged and
        // swallowed.
        try{
            
            ConnectionProperties cp = buildUpdateRequest();
            boolean success = false;              
            if(NetworkUtilities.isOnline(this.context)){
                if(NetworkUtilities.needToLoad(cp)){
                    success = loadForUpdate(cp);                
                }
               
            }
            
            //make sure there is a valid master file on cache
            String filepath = null;
            if(suffixed){
                filepath = PublicationManager.getConfigUrl() + "/" + PublicationManager.getCurrentDirectory() + "/" + this.suffixedName;
            }
            else{
                filepath = PublicationManager.getConfigUrl() + "/" + PublicationManager.getCurrentDirectory() + "/" + this.fileName;
            }
            
            // The archive is unpacked only when this call downloaded something. In every other
            // case (offline, no load needed, failed download, or a plain file), the cached
            // unpacked file is re-parsed if it exists.
            if(suffixed && success){
                parseUpdatedFile(filepath);
            }
            else{
                // Reassigned to the unpacked name because only XML can be parsed here; the
                // suffixed path is used only in the branch above.
                filepath = PublicationManager.getConfigUrl() + "/" + PublicationManager.getCurrentDirectory() + "/" + this.fileName;
                File f = new File(filepath);  
                if(f.exists()){
                    FileInputStream fis = new FileInputStream(f);
                    parseStream(fis, false);
                    fis.close();                    
                }
            }
        }
        catch(Throwable t){
            DebugLog.logError("RCSGlobalFileForUpdate.checkGlobalFileForUpdatesyn ", 2, t);
        }
    }
    
    /**
     * Differs from buildRequest in two ways: callParse is always false and no listener is set,
     * because loadForUpdate reads and stores the response itself.
     */
    private ConnectionProperties buildUpdateRequest(){
        ConnectionProperties cp2 = new ConnectionProperties();
        String addr = buildUrl();
        cp2.addProperty("mainURL", addr);
        cp2.addProperty("callParse", Boolean.valueOf(false));
        if(suffixed){
            cp2.addProperty("fileName", this.suffixedName);
        }
        else{
            cp2.addProperty("fileName", this.fileName);
        }        
        
        cp2.addProperty("timeout", Integer.valueOf(15*1000));
        cp2.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        cp2.addProperty("localFolder", PublicationManager.getCurrentDirectory());
        if(AppConfiguration.timeToLive != null) {
            cp2.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
        }
        if(this.timestamp != 0) {
            cp2.addProperty("timeStamp", Long.valueOf(this.timestamp));                        
        }   
        
        if(AppConfiguration.enabled){
            cp2.clearCookies();
            cp2.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator,
                         AppConfiguration.maxConnections == null ?  null :Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
                         AppConfiguration.secureFlag == null ?  null : Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));
        }
        return cp2;
    }    
    
    /**
     * Returns true whenever a response with content arrives, even with a status other than 200;
     * the content is stored in the cache only for status 200 with a fileName set. The stream is
     * closed on both the success and failure paths.
     */
    private boolean loadForUpdate(ConnectionProperties connectionParameters){
        HttpResult result = null;
        if(connectionParameters != null){
            try{
                if(connectionParameters.getProperty("mainURL") != null){
                    result = HttpResult.executeGet(connectionParameters);
                    if(result != null && result.content != null){
                        if((connectionParameters.getProperty("fileName") != null) && (result.statusCode == 200)){                            
                            result.persistStream(connectionParameters, result.content);
                        }
                        
                        result.closeStream();
                        return true;
                    }
                }
            } catch (Throwable t) { 
                if(result != null)
                    result.closeStream();
                DebugLog.logError("RCSGlobalFileForUpdate.loadGlobalFileForUpdatesyn ", 2, t);
            }
        }
        return false;
    }
    
    /**
     * Follows the same unpack steps as loadSuffixedFile, but parses in update mode, notifies
     * nobody and only logs errors.
     */
    private void parseUpdatedFile(String zipfullpath){
        try{
            String localfolder = zipfullpath.replace(this.suffixedName, "");
            File f = new File(zipfullpath);  
            if(f.exists()){
                boolean unzipped = ZipUtilities.unpackZip(localfolder, this.suffixedName);
                if(unzipped){
                    String fullpath = zipfullpath.replace(this.suffixedName, this.fileName);
                    f = new File(fullpath);  
                    if(f.exists()){
                        DebugLog.logDebug("RCSGlobalFileForUpdate-loadGlobalLocalFile: file: " + zipfullpath, 4);
                        FileInputStream fis = new FileInputStream(f);
                        parseStream(fis, false);
                        fis.close();                                
                        return;
                    }
                }
                
            }                
        }
        catch(Throwable e){
            DebugLog.logError("RCSGlobalFileForUpdate-tryunzipandparseglobal:  file: " + zipfullpath, 4, e);
        }        
    }
    
    /**
     * Runs the cleanup on a minimum-priority named thread and returns at once.
     */
    public void deleteOldIssuesAsync(){
        Thread t = new Thread(new DeleteOldIssuesTask(), "rundeleteOldIssues");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();        
    }
    
    private class DeleteOldIssuesTask implements Runnable{        
        public DeleteOldIssuesTask() { 
        }
        public void run(){
            // Lowers the Android scheduling priority as well, since Thread priority alone does not
            // set it.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            deleteOldIssues();
        }
    }   

    /**
     * folder structure
     *          /files/productname/issue
     * */
    
    private void deleteOldIssues(){
        // Walks the top-level entries of the app's files directory. In each folder named after a
        // product known to RCSArrangementFile, it deletes every subfolder that isOldIssue reports
        // as old. A product folder whose listing returns null is deleted whole.
        try{
            String[] dirs = this.context.fileList();
            if(dirs == null)
                return;
            for(int i=0; i < dirs.length; i++){
                File out = context.getFilesDir();
                File folder = new File(out, dirs[i]);
                if(folder.isDirectory() && isKnownProduct(dirs[i])){
                    //product found
                    File[] fileInFolder = folder.listFiles();
                    if(fileInFolder == null){
                        PathUtil.deleteRecursively(folder.getPath());
                        continue;
                    }
                    
                    for(int y=0; y < fileInFolder.length; y++){
                        //issues             
                        if(fileInFolder[y].isDirectory()){
                            if(isOldIssue(dirs[i], fileInFolder[y].getName())){
                                PathUtil.deleteRecursively(fileInFolder[y].getPath());
                            }                        
                        }                  
                    }
                }
            }
        }
        catch(Throwable t){
            DebugLog.logError("deleteOldIssues", 4, t);
        }
    }
    
    /**
     * Returns false when the arrangement is not loaded yet, so no folder is deleted before it is.
     */
    private boolean isKnownProduct(String foldername){
        try{
            RCSArrangementFile arrangement = RCSArrangementFile.getInstance();
            if(arrangement == null){
                return false;
            }
            ArrangementProduct ap = arrangement.getProducts().get(foldername);
            if(ap != null){
                return true;
            }        
        }
        catch(Throwable t){
            DebugLog.logError("deleteOldIssues", 4, t);
        }
        return false;
    }
    
    
    
    /**
     * Compares dirissue (the subfolder name) with list names and productname (the parent folder
     * name) with edition names, ignoring case. For files/X/Y the folder is kept only if a list
     * named Y holds an edition named X. A null store or a null list met before a match counts as
     * old, while an exception counts as not old, so errors keep the folder.
     */
    private boolean isOldIssue(String productname, String dirissue)
    {
        try{
            DebugLog.logDebug("RCSGlobalFile-isOldIssue", 4);
            CopyOnWriteArrayList<EditionList> issuestore = PublicationManager.getInstance().getProductList();
            if(issuestore == null){
                DebugLog.logDebug("RCSGlobalFile-isOldIssue - empty issues", 4);
                return true;
            }
            
            for(int i=0; i < issuestore.size(); i++){
                EditionList el = issuestore.get(i);
                if(el == null){
                    DebugLog.logDebug("RCSGlobalFile-isOldIssue - " + dirissue + " " + productname + " OLD", 4);
                    return true;
                }
                boolean productExists = false;
                if(el.getProductName().equalsIgnoreCase(dirissue)){
                    for(Edition edition : el){
                        if(edition.getProductName().equalsIgnoreCase(productname)){
                            productExists = true;
                            break;
                        }
                    }
                    
                    if(productExists){
                        DebugLog.logDebug("RCSGlobalFile-isOldIssue - " + dirissue + " " + productname + " not OLD", 4);
                        return false;
                    }
                }
                
            }
            DebugLog.logDebug("RCSGlobalFile-isOldIssue - " + dirissue + " " + productname + " OLD", 4);
            return true;
            
        }
        catch(Throwable t){
            DebugLog.logError("RCSGlobalFile-isOldIssue", 4, t);
        }
        return false;
    }    
    
}

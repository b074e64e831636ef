/*
 * Loads the arrangement XML that lists product groups and products. When the device is online and
 * needToLoad agrees, the file is queued for download; otherwise the copy under the current local
 * folder is read on a worker thread and fed to onStream, which pull-parses it into the groups and
 * products maps keyed by name and then publishes this object through the static instance. A
 * successful download notifies the ConfigListener directly, while a failed one falls back to the
 * local copy. load sets the listener, so it must run before any result can be reported.
 */
package com.lansano.content;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

public class RCSArrangementFile implements ResponseListener{
    /**
     * Holds an instance of this class
     */
    private static RCSArrangementFile instance;

    /**
     * HashMap containing the group elements from the xml file
     */
    private HashMap<String, ArrangementGroup> groups;

    /**
     * HashMap containing the product elements from the xml file
     */
    private HashMap<String, ArrangementProduct> products;

    private String fileName;

    private String version;

    /**
     * Zero means no timestamp; buildRequest then leaves out the timeStamp property.
     */
    private long timeStamp;

    private Context context;

    /**
     * Set by load and read by loadLocalFile and onResponse; null until load runs.
     */
    ConfigListener callback = null;

    /**
     * Only stores values; nothing is loaded until load, and getInstance does not return this
     * object until its onStream has been given a non-null stream.
     */
    public RCSArrangementFile(final Context context, final String fileName, final String timeStamp, final String version){
        this.context = context;
        this.fileName = fileName;
        this.timeStamp = parseTimeStamp(timeStamp);
        this.version = version;
    }

    /**
     * Both maps are null before the first parse and are cleared and refilled by each later parse,
     * so callers hold the live maps rather than a snapshot.
     */
    public HashMap<String, ArrangementGroup> getGroups(){
        return groups;
    }

    public HashMap<String, ArrangementProduct> getProducts(){
        return products;
    }

    /**
     * Returns the last object whose onStream received a stream, or null if none has yet.
     */
    public static RCSArrangementFile getInstance(){
    	return instance;
    }

    /**
     * A null or non-numeric value yields 0, which buildRequest treats as no timestamp.
     */
    private long parseTimeStamp(final String gmt){
        if(gmt == null){
            return 0;
        } else{
            long time = 0;
            try{
                time = Long.parseLong(gmt);
            } catch(Throwable e){
                // nothing to do
            }
            return time;
        }
    }

    /**
     * The config directory and file name are joined with no separator in between.
     */
    private String buildRemoteUrl(){
        return new StringBuffer().append(PublicationManager.getConfigDirectory()).append(fileName).toString();
    }

    /**
     * Describes the download: the target is fileName under the current directory inside the config
     * path. Time-to-live, timestamp and cookies are added only when set; a non-numeric timeToLive
     * or maxConnections string makes this method throw out of load.
     */
    private ConnectionProperties buildRequest(){
        ConnectionProperties task = new ConnectionProperties();
        task.addProperty("mainURL", buildRemoteUrl());
        task.addProperty("fileName", fileName);
        task.addProperty("timeout", Integer.valueOf(15000));
        task.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        task.addProperty("localFolder", PublicationManager.getCurrentDirectory());
        // Registering this object as listener is what routes the download result to onResponse.
        task.addProperty("listener", this);

        if(AppConfiguration.timeToLive != null){
            task.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
        }

        if(timeStamp != 0){
            task.addProperty("timeStamp", timeStamp);
        }

        // Add cookies if available
        if(AppConfiguration.enabled){
            task.clearCookies();
            // Optional cookie fields stay null when their config strings are null; otherwise
            // maxConnections is parsed as an int and secureFlag as a boolean.
            task.addCookie(AppConfiguration.appName, AppConfiguration.appPrefix, AppConfiguration.domain, AppConfiguration.pathSeparator, AppConfiguration.maxConnections == null ? null
                    : Integer.parseInt(AppConfiguration.maxConnections), AppConfiguration.secureFlag == null ? null : Boolean.parseBoolean(AppConfiguration.secureFlag));
        }

        return task;
    }

    /**
     * Loads the arrangement file, downloading it when needed,
     * otherwise from the local folder in the background
     *
     */
    public void load(ConfigListener callback){
    	
    	this.callback = callback;
    	
        final ConnectionProperties task = buildRequest();

        // Both checks must pass to download; if either fails the local copy is read instead.
        if(NetworkUtilities.isOnline(context) && NetworkUtilities.needToLoad(task)){
            DebugLog.logDebug("RCSArrangementFile-loadArrangementFile remote  file: " + fileName, 4);
            // The outcome arrives later through onResponse.
            RemoteCallTask.defaultManager.enqueueWithType(task, 5);
        } else{
            // The path is relative: loadLocalFile prefixes the config URL, matching the
            // absolute_local_folder, localFolder and fileName request properties.
            loadInBackground(PublicationManager.getCurrentDirectory() + "/" + fileName);
        }
    }

    /**
     * Runs on the worker thread. A missing file is skipped without calling the listener; otherwise
     * the file is parsed and closed before the listener is told.
     */
    private void loadLocalFile(String fileName){
        try{
        	String filePath = PublicationManager.getConfigUrl() + "/" + fileName;
            File arrangementFile = new File(filePath);
            if(arrangementFile.exists()){
                DebugLog.logDebug("RCSArrangementFile-loadArrangementLocalFile: file: " + fileName, 4);
                InputStream inputStream = new FileInputStream(arrangementFile);
                // Null task and result are passed because onStream only reads the stream.
                onStream(inputStream, null, null);

                inputStream.close();
                if(callback != null){
                	callback.onResourceTypeLoaded(ResourceType.ARRANGEMENT);
                }
            }
        } catch(Throwable t){
            DebugLog.logError("RCSArrangementFile-loadArrangementLocalFile: " + " file: " + fileName, 4, t);
        }
    }

    @Override
    public void onStream(InputStream inputStream, ConnectionProperties task, HttpResult result){
        // A null stream is ignored and leaves the maps and the static instance as they were.
        if(inputStream != null){

            try{
                parseXml(inputStream);
                // parseXml catches its own errors, so this line is reached even when parsing
                // stopped early, and the maps then hold whatever was read before the error.
                instance = this;
                DebugLog.logDebug("RCSArrangementFile-parse", 4);
            } catch(Exception e){
                DebugLog.logError("RCSArrangementFile-parse", 4, e);
            }
        }
    }

    /**
     * Walks the parser events once. A group start tag builds an ArrangementGroup at once; a
     * product start tag only records attributes, nested item tags may add its logo URL, and the
     * product is built at its end tag.
     */
    private void parseXml(InputStream inputStream){
    
    	try{
    	
	    	XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();
	        myParser.setInput(inputStream, null);
	
	        // The group values are used within a single start tag, while the product values carry
	        // state from a product's start tag to its end tag.
	        String groupName = null;
	        String groupPosition = null;
	        String groupTitle = null;
	
	        String productAdvName = null;
	        String productGroup = null;
	        String productMainProduct = null;
	        String productName = null;
	        String productPosition = null;
	        String productTitle = null;
	        String productTitleInsideGroup = null;
	        String productTitleOutsideGroup = null;
	        String productLogoUrl = null;
	        String productTipo = null;
	        String productColor = "255,255,255";
	        // 1 while inside a product element; item tags seen outside a product are ignored.
	        int productFlag = 0;
	        
	   		int event = myParser.getEventType();
	   		   		
	   		// The maps are reused, so a reload replaces earlier contents instead of merging with
	   		// them.
	   		if (groups == null)
	   			groups = new HashMap<String, ArrangementGroup>();
	   		else
	   			groups.clear();
	   		
	   		if (products == null)
	   			products = new HashMap<String, ArrangementProduct>();
	   		else
	   			products.clear();
	
	        while (event != XmlPullParser.END_DOCUMENT){

		        switch (event){
			        	
		            case XmlPullParser.START_TAG:
		            	String tagNameS = myParser.getName();
		            	// Tag names match ignoring case, but attribute names are case-sensitive.
		            	if (tagNameS.compareToIgnoreCase("group") == 0){
		            		groupName = myParser.getAttributeValue(null, "name");
						    groupPosition = myParser.getAttributeValue(null, "position");
						    groupTitle = myParser.getAttributeValue(null, "title");
		            		ArrangementGroup arrangementGroup = new ArrangementGroup(groupName, groupPosition, groupTitle);
		            		// A repeated name overwrites the earlier group; a group with no name
		            		// attribute is stored under a null key, which HashMap allows.
		            		groups.put(arrangementGroup.getName(), arrangementGroup);
		            	}
		            	else if (tagNameS.compareToIgnoreCase("product") == 0){
						    productAdvName = myParser.getAttributeValue(null, "advname");
						    productGroup = myParser.getAttributeValue(null, "group");
						    productMainProduct = myParser.getAttributeValue(null, "mainProduct");
						    productName = myParser.getAttributeValue(null, "name");
						    productPosition = myParser.getAttributeValue(null, "position");
						    productTitle = myParser.getAttributeValue(null, "title");
						    productTitleInsideGroup = myParser.getAttributeValue(null, "titleInsideGroup");
						    productTitleOutsideGroup = myParser.getAttributeValue(null, "titleOutsideGroup");
						    productColor = myParser.getAttributeValue(null, "color");
						    
						    // Without this, a product lacking a color would pass null on and
						    // ArrangementProduct would fall back to 0xFFFFFF instead of white.
						    if (productColor == null)
						    	productColor = "255,255,255";

						    productTipo = myParser.getAttributeValue(null, "tipo_ed");
						    
						    productFlag = 1;
		            	}	
		            	else if (tagNameS.compareToIgnoreCase("item") == 0){
		            		if (productFlag == 1){
				            	String type = myParser.getAttributeValue(null, "type");
				            	// Only an item whose type is exactly "hgLogo" sets the logo URL,
				            	// and a later one in the same product overwrites it. An item with
				            	// no type attribute makes equals throw, which ends the whole parse
				            	// through the outer catch.
				            	if (type.equals("hgLogo"))
				            		productLogoUrl = myParser.getAttributeValue(null, "url");
		            		}
		            	}
		            	break;
		            case XmlPullParser.END_TAG:
		            	String tagNameE = myParser.getName();
		            	// Closing a product builds it from the collected values, keyed by name,
		            	// then resets every product field; without the reset a product missing an
		            	// attribute would inherit the previous product's value.
		            	if (tagNameE.compareToIgnoreCase("product") == 0){
		            		ArrangementProduct arrangementProduct = new ArrangementProduct(productAdvName, productGroup, productMainProduct, 
		 	    					   										productName, productPosition, productTitle, productTitleInsideGroup,
		 	    					   										productTitleOutsideGroup, productLogoUrl, productColor, productTipo);
		 	    				products.put(arrangementProduct.getName(), arrangementProduct);
		 	    				productAdvName = null;
		 	    				productGroup = null;
		 	    				productMainProduct = null;
		 	    				productName = null;
		 	    				productPosition = null;
		 	    				productTitle = null;
		 	    				productTitleInsideGroup = null;
		 	    				productTitleOutsideGroup = null;
		 	    				productLogoUrl = null;
		 	    				productTipo = null;
		 	    				productColor = "255,255,255";
		 	    				productFlag = 0;
		            	}else if (tagNameE.compareToIgnoreCase("item") == 0){
		            	}
		            	
		            	break;
		        }
		
		        // Advancing at the end of the loop means the initial START_DOCUMENT event is also
		        // passed through the switch, where it matches no case.
		        event = myParser.next();
	        }
    	
    	} catch (Throwable e){
	    	// Any error is logged and stops parsing; entries stored before it stay in the maps.
	    	DebugLog.logError("RCSArrangementFile-parseGlobalFile", 4, e);
    	}
    }

    @Override
    public void onResponse(ConnectionProperties task, HttpResult result){

        try{
            // A 200 response only notifies the listener here.
            if(result != null && result.statusCode == HttpURLConnection.HTTP_OK){
                if(callback != null){
                	callback.onResourceTypeLoaded(ResourceType.ARRANGEMENT);
                }
            } else{
                // remote download errored, getting local file
                String localFile = PublicationManager.getCurrentDirectory() + "/" + task.getProperty("fileName");
                // Any other status, or a null result, falls back to the local copy named by the
                // request's fileName property under the current directory.
                loadInBackground(localFile);
            }
        } catch(Throwable t){
            DebugLog.logError("RCSArrangementFile.onRemoteCallComplete", 4, t);
        }
    }

    private void loadInBackground(final String path){
        // A new thread is started on each call so reading and parsing never block the caller; the
        // listener is therefore called on this worker thread.
        Thread worker = new Thread(new Runnable(){

            @Override
            public void run(){
                loadLocalFile(path);
            }
        });
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
    }
}

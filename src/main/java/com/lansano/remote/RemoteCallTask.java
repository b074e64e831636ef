/*
 * Runs one queued request on an AsyncTask. fetch downloads it in the background, caches it unless
 * the request belongs to manager type 3, and hands a stream to the listener's onStream.
 * deliverResult then runs on the main thread: it calls onResponse, closes the result and tells the
 * originating RequestManager that the URL finished, so that manager can start its next request.
 * The static fields hold the shared managers; initManagers must run before clearAll or any use of
 * those fields.
 */
package com.lansano.remote;

import android.os.AsyncTask;

import java.io.InputStream;

import org.apache.http.HttpStatus;

import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;

public class RemoteCallTask extends AsyncTask<String, Void, HttpResult> {
    
    /**
     * Filled by initManagers through RequestManager.getInstance, so these are the same singletons
     * that RequestManager compares against when choosing LIFO order and pausing.
     */
    public static RequestManager fastManager=null;
    public static RequestManager backgroundInstanceManager=null;
    public static RequestManager backgroundManager=null;
    public static RequestManager trackingManager=null;
    public static RequestManager notPersistManager=null;
    public static RequestManager threadManager=null;
    public static RequestManager defaultManager=null;

    /**
     * The request's property map; its connectionManager entry was set by
     * RequestManager.enqueueWithType.
     */
    ConnectionProperties request;

    @Override
    protected HttpResult doInBackground(String... param) {
    	return fetch(param);	
    }
    
    @Override
    protected void onPostExecute(HttpResult result) {
    	deliverResult(result);
    }
    
    public RemoteCallTask(ConnectionProperties request)
    {
    	this.request=request;
    }
    
    /**
     * Drops queued requests only; requests already running continue. Every manager used here must
     * already exist.
     */
    public static void clearAll(){
    	backgroundManager.clearQueued();
    	defaultManager.clearQueued();
    	backgroundInstanceManager.clearQueued();
    	fastManager.clearQueued();
    	threadManager.clearQueued();    	
    	notPersistManager.clearQueued();
    }
    
    /**
     * Safe to call repeatedly, since each manager is created only once. Tracking runs 1 request at
     * a time, background instance 4, and fast 2 with at most 4 queued; the rest keep the defaults
     * of 2 running and an unbounded queue.
     */
    public static void initManagers(){
    	if(backgroundManager==null)
    		backgroundManager=RequestManager.getInstance(0);
    	
    	if(defaultManager==null)
    		defaultManager=RequestManager.getInstance(5);
    	
    	if(trackingManager==null){
    		trackingManager=RequestManager.getInstance(6);
    		trackingManager.setMaxRunning(1);
    	}
    	
    	if(backgroundInstanceManager==null){
    		backgroundInstanceManager=RequestManager.getInstance(1);
    		backgroundInstanceManager.setMaxRunning(4);
    	}
    	
    	if(fastManager==null){
    		fastManager=RequestManager.getInstance(2);
    		fastManager.setMaxRunning(2);
    		fastManager.setMaxQueued(4);
    	}
    	
    	if(threadManager==null){
    		threadManager=RequestManager.getInstance(4);
    	}
    	
    	if(notPersistManager==null){
    		notPersistManager=RequestManager.getInstance(3);
    	}
    }
    
    // Manager type 3 (not persisted) hands the live stream to the listener instead of the cached file
    protected HttpResult fetch(String... param) {
    	// Returns the executeGet result when the download gives no content. Otherwise a persisting
    	// manager returns the loadCacheInfo result for the cache file (200 or 204), and manager 3
    	// returns the live result. Any Throwable gives null.
    	HttpResult ret=null;
    	try{
    		DebugLog.logDebug("doInBackground CM: "+((Integer)request.getProperty("connectionManager")).intValue(), 2);
    		
    		if(param!=null && param[0]!=null){
    			boolean persited=false;
    			boolean callParse=true;
    			if(NetworkUtilities.needToLoad(request)){    			
    	    		ret= HttpResult.executeGet(request); 
    	    		if(ret==null || ret.content==null){
    	    			return ret;
    	    		}
    				// A persisting manager saves only when fileName is set and the status is 200.
    				// The network stream is then closed, and the status becomes 204 if saving
    				// failed.
    				if((Integer)request.getProperty("connectionManager")!=3){   	    			
		    			if(request.getProperty("fileName")!=null && ret.statusCode==HttpStatus.SC_OK){
		    				persited=ret.persistStreamChecked(request,ret.content,ret.contentLength);
		    			}
    					ret.content.close();
    					if(!persited)
    						ret.statusCode=HttpStatus.SC_NO_CONTENT;
    				}
    			}
    			
				// callParse defaults to true; false skips onStream entirely.
				if(request.getProperty("callParse")!=null){
					callParse=((Boolean)request.getProperty("callParse")).booleanValue();
    			}
				
    			// The listener reads the cache file, or gets null when no file exists. The stream
    			// is closed as soon as onStream returns, so the listener must consume it
    			// synchronously. ret is then replaced by a fresh loadCacheInfo result, whose
    			// stream deliverResult closes.
    			if( ((Integer)request.getProperty("connectionManager"))!=3 && callParse){
    				InputStream stream= HttpResult.loadCacheStream(request);
					((ResponseListener) request.getProperty("listener")).onStream(stream, request, ret);
					if(stream!=null)
						stream.close();
    				ret= HttpResult.loadCacheInfo(request);
				}
    			else if(request.getProperty("listener")!=null && callParse){
					((ResponseListener) request.getProperty("listener")).onStream(ret.content, request, ret);
    			}
    		}
    	}
        catch(Throwable ex){
	    	DebugLog.logError("RemoteCallTask.doInBackground "+param, 2, ex);
	    	return null;
        }
    	return ret; 
    }

 
    /**
     * onResponse may receive null, either after a failure in fetch or when a queue evicted the
     * request. The result is closed right after the listener returns, so the listener must not
     * keep its content stream.
     */
    protected void deliverResult(HttpResult data) {
    	DebugLog.logDebug("onPostExecute CM: "+((Integer)request.getProperty("connectionManager")).intValue(), 2);
    	
    	ResponseListener listener=(ResponseListener) request.getProperty("listener");
		if(listener!=null)
			listener.onResponse(request, data);
    	
    	if (data!= null)
        {
    		data.closeStream();
        }
    	   	
    	// Hand the finished request back to the manager that started it
    	String url=(String) request.getProperty("mainURL");
    	if(((Integer)request.getProperty("connectionManager"))==0){
    		if(backgroundManager!=null)
    			backgroundManager.onRequestFinished(url);
    	}
    	else if(((Integer)request.getProperty("connectionManager"))==2){
    		if(fastManager!=null)
    			fastManager.onRequestFinished(url);
    	}
    	else if(((Integer)request.getProperty("connectionManager"))==1){
    		if(backgroundInstanceManager!=null)
    			backgroundInstanceManager.onRequestFinished(url);
    	}
    	else if(((Integer)request.getProperty("connectionManager"))==5){
    		if(defaultManager!=null)
    			defaultManager.onRequestFinished(url);
    	}
    	else if(((Integer)request.getProperty("connectionManager"))==3){
    		if(notPersistManager!=null)
    			notPersistManager.onRequestFinished(url);
    	}
    	else if(((Integer)request.getProperty("connectionManager"))==6){
    		if(trackingManager!=null)
    			trackingManager.onRequestFinished(url);
    	}
    }
        

	 
}

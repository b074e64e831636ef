/*
 * Performs one HTTP GET with Apache HttpClient, keeps the outcome in public fields, and reads or
 * writes a cached copy of the response on local storage. executeGet builds a client from a
 * ConnectionProperties map (timeouts, user agent, cookies), adds a ts query parameter and returns
 * a result whose content stream is left open for the caller. persistStream and
 * persistStreamChecked buffer that stream in memory and write it to
 * absolute_local_folder[/localFolder]/fileName. loadCacheInfo and loadCacheStream read the same
 * path back. closeStream releases content, and executeGet calls it before returning on its error
 * paths.
 */
package com.lansano.remote;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;

public class HttpResult 
{
    /**
     * -1 means no HTTP status has been read yet; the retry loop in executeGet keys on this value.
     */
    public int statusCode=-1;
    public String url;
    public List<Cookie> cookies;
    /**
     * Holds either an open response body or an open cache file stream; whoever holds the result
     * must release it through closeStream.
     */
    public InputStream content=null;
    /**
     * Copied from the response entity, which reports a negative value when the length is unknown.
     * persistStreamChecked then never sees a match and saves nothing.
     */
    public long contentLength=0;
    
    /**
     * Results by case: status -1 with no content for a malformed URL or a thrown request; the
     * server's code with no content for any non-200 answer; 200 with content, contentLength and
     * the client's cookies on success. On success the caller owns and must close content.
     */
    public static HttpResult executeGet(ConnectionProperties request){
		DebugLog.logDebug("HTTPSupport.executeGet - begin: url="+request.getProperty("mainURL"), 2);  		
    	HttpResult ret=new HttpResult();
    	URI url;
    	DefaultHttpClient httpclient;
    	HttpGet http;
    	try
    	{		
    		ret.url=(String) request.getProperty("mainURL");
    		ret.statusCode=-1;
    					    		
    		BasicHttpParams httpParameters = new BasicHttpParams();
    		// The connection timeout comes from the Integer "timeout" property in milliseconds,
    		// defaulting to 15000. The socket read timeout below is twice that value, so a timeout
    		// of 10000 gives 20000.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 
    				request.getProperty("timeout")!=null
    				?((Integer)request.getProperty("timeout")).intValue()
    				:15000);
    		
    		HttpConnectionParams.setSoTimeout(httpParameters, 
    				request.getProperty("timeout")!=null
    				?((Integer)request.getProperty("timeout")).intValue()*2
    				:30000);
    		
        	// Registers port 80 for plain sockets and port 443 for TLS, then shares both through a
        	// thread-safe connection manager.
        	SchemeRegistry schemeRegistry = new SchemeRegistry();         
        	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));         
        	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));         
        	ThreadSafeClientConnManager ccmgr = new ThreadSafeClientConnManager(httpParameters ,schemeRegistry );
    	
        	httpclient = new DefaultHttpClient(ccmgr , httpParameters);
    		http=new HttpGet();

			// Appends the current time in milliseconds so repeated calls produce distinct URLs. A
			// URL without '?' gains ?ts=<millis>; one that already has a query gains &ts=<millis>.
			if(ret.url.indexOf("?")==-1)
				url=new URI(ret.url+"?ts="+System.currentTimeMillis());
			else
				url=new URI(ret.url+"&ts="+System.currentTimeMillis());
			
			http.setURI(url);
			
			if(request.getProperty("userAgent")!=null){
				http.addHeader("User-Agent", (String) request.getProperty("userAgent")); 
			}
			
			HttpContext localContext = new BasicHttpContext();
	    	CookieStore cookies=null;
	    	// Builds one cookie per indexed entry. Domain, path, secure flag and version are
	    	// applied only when present, and the store is attached to the client so it is sent
	    	// with the request.
	    	if(request.isCookieSet()){
	    		cookies=new BasicCookieStore();
	    		for(int idx=0;idx<request.getCookieCount();idx++){
	    			BasicClientCookie cookie= new BasicClientCookie((String)request.getCookieProperty(idx, "cookieName"), (String)request.getCookieProperty(idx, "cookieValue"));
	    			if(request.getCookieProperty(idx, "cookieDomain")!=null)
	    				cookie.setDomain((String)request.getCookieProperty(idx, "cookieDomain"));
	    			if(request.getCookieProperty(idx, "cookiePath")!=null)
	    				cookie.setPath((String)request.getCookieProperty(idx, "cookiePath"));    			
	    			if(request.getCookieProperty(idx, "cookieSecure")!=null)
	    				cookie.setSecure(((Boolean)request.getCookieProperty(idx, "cookieSecure")).booleanValue());
	    			if(request.getCookieProperty(idx, "cookieVersion")!=null)
	    				cookie.setVersion(((Integer)request.getCookieProperty(idx, "cookieVersion")).intValue());    		
	    			
	    			cookies.addCookie(cookie);
	    		}
	    		
	    		httpclient.setCookieStore(cookies);
	    		localContext.setAttribute(ClientContext.COOKIE_STORE, cookies);
	    	}
    	} 
    	catch (URISyntaxException e) 
    	{
    		DebugLog.logError("HTTPSupport.executeGet",2,e);
    		ret.closeStream();
    		return ret;
    	}
	    	
		// The loop ends once statusCode holds a real code. Each pass either sets it from the
		// response or returns, so a single pass ends it.
		int connectionTries=0;
		while(connectionTries<3 && ret.statusCode==-1){
			try
			{
	    		connectionTries++;
				HttpResponse response=null;				
				// Runs the request through the Firebase Performance Monitoring wrapper, so the
				// call is traced as well as executed.
				response = FirebasePerfHttpClient.execute(httpclient, http);
				ret.statusCode = response.getStatusLine().getStatusCode();
				if(ret.statusCode !=HttpStatus.SC_OK)
				{
					DebugLog.logDebug("HTTPSupport.executeGet - err:"+ret.statusCode, 2);
					ret.closeStream();
					return ret;
				}
				else{
					if(response!=null && response.getEntity()!=null){
						ret.content=response.getEntity().getContent();
						ret.contentLength=response.getEntity().getContentLength();
						// Read from the client's cookie store, so this holds the cookies that were
						// sent along with any the server set.
						ret.cookies=httpclient.getCookieStore().getCookies();
					}
					else{
						DebugLog.logDebug("HTTPSupport.executeGet - err:"+ret.statusCode, 2);
						ret.closeStream();
						return ret;
					}	

				}				
			}
			catch (Exception e)  
			{
				DebugLog.logError("HTTPSupport.executeGet - exc:", 2,e);
				ret.closeStream();        
				return ret ;
			}
		}
	    	
		DebugLog.logDebug("HTTPSupport.executeGet - end: url="+ret.url, 2);  		
     
    	return ret ;
    }
    
    /**
     * Reports status 200 with an open FileInputStream when the cache file exists, or 204 with no
     * content when it does not. Any Throwable, such as a missing absolute_local_folder property,
     * yields null instead. The caller must close content.
     */
    public static HttpResult loadCacheInfo(ConnectionProperties request ) {
		DebugLog.logDebug("HTTPSupport.loadCacheInfo - begin: fName="+request.getProperty("fileName"), 2);  		
		try
		{
			HttpResult ret=new HttpResult();
			ret.url=(String) request.getProperty("mainURL");

			// Builds the same absolute_local_folder[/localFolder]/fileName path that the persist
			// methods write, so a read finds what was saved.
			String folder=request.getProperty("absolute_local_folder").toString();
			if((String)request.getProperty("localFolder")!=null){
				folder+="/"+(String)request.getProperty("localFolder");
			}

			String filePath=folder+"/"+request.getProperty("fileName");
			File inFile=new File(filePath);
			if(inFile.exists()){
				ret.statusCode=HttpStatus.SC_OK;
				ret.content=new FileInputStream(inFile);
			}
			else{
				ret.statusCode=HttpStatus.SC_NO_CONTENT;
			}

			DebugLog.logDebug("HTTPSupport.persistStream - end", 2);          
			return ret;
		}
		catch(Throwable e)
		{
			DebugLog.logError("HTTPSupport.loadCacheInfo -end: fName= "+request.getProperty("fileName"), 2, e);
			return null;
		}
    }
    
    /**
     * Returns an open stream on the cached file, or null when the file is absent or any error
     * occurs; the caller must close it.
     */
    public static InputStream loadCacheStream(ConnectionProperties request ) {
		DebugLog.logDebug("HTTPSupport.loadCacheInfoToInputStream - begin: fName="+request.getProperty("fileName"), 2);  		
		try
		{
			String folder=request.getProperty("absolute_local_folder").toString();
			if((String)request.getProperty("localFolder")!=null){
				folder+="/"+(String)request.getProperty("localFolder");
			}

			String filePath=folder+"/"+request.getProperty("fileName");
			File inFile=new File(filePath);
			if(inFile.exists()){
				return new FileInputStream(inFile);
			}
			else{
				return null;
			}
		}
		catch(Throwable e)
		{
			DebugLog.logError("HTTPSupport.loadCacheInfoToInputStream -end: fName= "+request.getProperty("fileName"), 2, e);
			return null;
		}
    }
    
    
    /**
     * Reads the whole input into memory first and returns without touching the disk when nothing
     * was read. It then creates the folders, writes the file and sets its modification time. The
     * input stream is left open, and errors are logged rather than thrown.
     */
    public void persistStream(ConnectionProperties request, InputStream is){
		DebugLog.logDebug("HTTPSupport.persistStream - begin: fName="+request.getProperty("fileName"), 2); 
	
		try
		{
			if(is!=null){
				InputStream in=null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte buffer[] = new byte[8192];	
				int bytes=0;	
				int totalBytes=0;

				while ((bytes=is.read(buffer))>0) {	
					baos.write(buffer,0, bytes);				
					totalBytes+=bytes;
				}

				if(totalBytes==0){
					return;
				}
				
				in = new ByteArrayInputStream(baos.toByteArray());
				baos.close();

				FileOutputStream out=null;				
				String folder=request.getProperty("absolute_local_folder").toString();
				if((String)request.getProperty("localFolder")!=null){
					folder+="/"+(String)request.getProperty("localFolder");
					File folderFile= new File(folder);
					if(!folderFile.exists()){
						folderFile.mkdirs();
					}
				}

        		// fileName may contain subfolders. For example, "img/a.png" creates folder/img
        		// before the file is opened.
        		String filePathTmp=(String) request.getProperty("fileName");
        		int lastSlashIdx=filePathTmp.lastIndexOf("/");
        		if(lastSlashIdx!=-1){
					String tmpFolder=folder+"/"+filePathTmp.substring(0,lastSlashIdx);
					File tmpFile=new File(tmpFolder);
					if(!tmpFile.exists()){
						tmpFile.mkdirs();
					}
        		}
        		
				String filePath=folder+"/"+request.getProperty("fileName");
				File outFile=new File(filePath);
				out=new FileOutputStream(outFile);
								
				buffer= new byte[8192];		
				bytes=0;	
				totalBytes=0;						
				while ((bytes=in.read(buffer))>0){	
					out.write(buffer,0, bytes);		
					totalBytes+=bytes;
				}
				
				out.close();
				in.close();
				
				// The file's modification time is set from the Long "timeStamp" property when
				// present, otherwise from the current time.
				if(request.getProperty("timeStamp")!=null)
					outFile.setLastModified(((Long)request.getProperty("timeStamp")).longValue());
				else outFile.setLastModified(System.currentTimeMillis());
				
				if(totalBytes==0)
					outFile.delete();
				DebugLog.logDebug("HTTPSupport.persistStream END:"+filePath, 2); 
			}
		}
		catch(Throwable e)
		{
			DebugLog.logError("HTTPSupport.persistStream", 2, e);
			return;
		}	

		DebugLog.logDebug("HTTPSupport.persistStream - end", 2); 
    }
        
    /**
     * Behaves like persistStream but returns true only when the bytes read and the bytes on disk
     * both equal contentLength. For example, contentLength 5000 with 4096 bytes read returns false
     * and writes nothing. Errors return false.
     */
    public boolean persistStreamChecked(ConnectionProperties request, InputStream is, long contentLength){
		DebugLog.logDebug("HTTPSupport.persistStream - begin: fName="+request.getProperty("fileName"), 2); 
		boolean persisted=false;
	
		try
		{
			if(is!=null){
				InputStream in=null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte buffer[] = new byte[8192];	
				int bytes=0;	
				int totalBytes=0;

				while ((bytes=is.read(buffer))>0) {	
					baos.write(buffer,0, bytes);				
					totalBytes+=bytes;
				}

				// Nothing read, or fewer/more bytes than announced
				if(totalBytes==0 || contentLength!=totalBytes){
					return false;
				}
				
				in = new ByteArrayInputStream(baos.toByteArray());
				baos.close();

				FileOutputStream out=null;				
				String folder=request.getProperty("absolute_local_folder").toString();
				if((String)request.getProperty("localFolder")!=null){
					folder+="/"+(String)request.getProperty("localFolder");
					File folderFile= new File(folder);
					if(!folderFile.exists()){
						folderFile.mkdirs();
					}
				}

        		String filePathTmp=(String) request.getProperty("fileName");
        		int lastSlashIdx=filePathTmp.lastIndexOf("/");
        		if(lastSlashIdx!=-1){
					String tmpFolder=folder+"/"+filePathTmp.substring(0,lastSlashIdx);
					File tmpFile=new File(tmpFolder);
					if(!tmpFile.exists()){
						tmpFile.mkdirs();
					}
        		}
        		
				String filePath=folder+"/"+request.getProperty("fileName");
				File outFile=new File(filePath);
				out=new FileOutputStream(outFile);
				
				buffer= new byte[8192];		
				bytes=0;	
				totalBytes=0;						
				while ((bytes=in.read(buffer))>0){	
					out.write(buffer,0, bytes);		
					totalBytes+=bytes;
				}
				
				out.close();
				in.close();
				
				if(request.getProperty("timeStamp")!=null)
					outFile.setLastModified(((Long)request.getProperty("timeStamp")).longValue());
				else outFile.setLastModified(System.currentTimeMillis());
				
				// Checks the written file's length once more and deletes the file on a mismatch,
				// so no partial file stays in the cache.
				if(totalBytes==0 || contentLength!=outFile.length()){
					outFile.delete();
				}
				else
					persisted=true;
			}
		}
		catch(Throwable e)
		{
			DebugLog.logError("HTTPSupport.persistStream", 2, e);
			return false;
		}	

		DebugLog.logDebug("HTTPSupport.persistStream - end", 2); 
		return persisted;
    }
    
   /**
    * Nulls content after closing it, so a second call does nothing. Afterwards it yields the
    * thread and requests garbage collection, and any error is only logged.
    */
   public void closeStream(){
		try
		{
			if (content!= null)
	        {
				content.close();
				content=null;
	        }
			Thread.yield();
			System.gc();
		}
		catch(Throwable e)
		{
			DebugLog.logError("HTTPSupport.closeStream", 2, e);
		}
       }

}

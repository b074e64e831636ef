/*
 * Runs one type-4 request on its own thread: it performs the GET, discards the body, then reports
 * the URL back to the thread manager.
 */
package com.lansano.remote;

import com.lansano.net.ConnectionProperties;

public class RequestThread extends Thread{

	private ConnectionProperties request;
	
	public void launch(ConnectionProperties request){
		this.request=request;
		start();
	}
	
	@Override
	public void run(){
		HttpResult result= HttpResult.executeGet(request);
		result.closeStream();
		if(RemoteCallTask.threadManager!=null)
			RemoteCallTask.threadManager.onRequestFinished(result.url);
	}
}

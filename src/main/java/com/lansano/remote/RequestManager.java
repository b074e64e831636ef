/*
 * Queues ConnectionProperties requests and limits how many run at once, with one singleton per
 * manager type from getInstance. enqueueWithType tags a request with its type, evicts the oldest
 * waiting request when the queue is full, and starts work while below maxRunning. startNext
 * launches a RequestThread for type 4 and a RemoteCallTask otherwise. Each finished request must
 * come back through onRequestFinished with its mainURL to free its slot and start the next one.
 * While the fast manager has queued work it pauses every other manager, and it resumes them once
 * its queue is empty.
 */
package com.lansano.remote;

import android.os.AsyncTask;

import java.util.Vector;

import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;

public class RequestManager {
	
	public static int DEFAULT_MAX_RUNNING=2;
	/**
	 * A queue size never equals -1, so with this default the eviction check never fires and the
	 * queue is unbounded.
	 */
	public static int DEFAULT_MAX_QUEUED=-1;

	private static RequestManager defaultManager=null;
	private static RequestManager backgroundManager=null;
	private static RequestManager backgroundInstance=null;
	private static RequestManager fastManager=null;
	private static RequestManager trackingManager=null;
	private static RequestManager notPersistManager=null;
	private static RequestManager threadManager=null;
	
	// Manager types: 0 background, 1 background instance, 3 not persisted, 4 thread, 5 default, 6 tracking; any other value is the fast manager
	public static RequestManager getInstance(int managerType){
		if(managerType==0){
			if(backgroundManager==null){
				backgroundManager=new RequestManager();
			}
			
			return backgroundManager;
		}
		else if(managerType==1){
			if(backgroundInstance==null){
				backgroundInstance=new RequestManager();
			}
			
			return backgroundInstance;
		}
		else if(managerType==3){
			if(notPersistManager==null){
				notPersistManager=new RequestManager();
			}
			
			return notPersistManager;
		}
		else if(managerType==4){
			if(threadManager==null)
				threadManager=new RequestManager();
			
			return threadManager;
		}
		else if(managerType==5){
			if(defaultManager==null)
				defaultManager=new RequestManager();
			
			return defaultManager;
		}
		else if(managerType==6){
			if(trackingManager==null)
				trackingManager=new RequestManager();
			
			return trackingManager;
		}
		else{
			if(fastManager==null)
				fastManager=new RequestManager();
			
			return fastManager;
		}
	}
	
	/**
	 * While true, startNext launches nothing and queued requests wait; requests already running
	 * are unaffected.
	 */
	private boolean paused=false;
	
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setMaxRunning(int max){
		maxRunning=max;
	}
	
	public void setMaxQueued(int max){
		maxQueued=max;
	}
	
	private int maxRunning=DEFAULT_MAX_RUNNING;
	private int maxQueued=DEFAULT_MAX_QUEUED;
	private Vector<ConnectionProperties> runningRequests=new Vector<ConnectionProperties>();
	private Vector<ConnectionProperties> queuedRequests=new Vector<ConnectionProperties>();
	
	public synchronized void enqueue(ConnectionProperties requestProps){
		enqueueWithType(requestProps,5);
	}
	public synchronized void enqueueWithType(ConnectionProperties requestProps,int managerType){
		requestProps.addProperty("connectionManager", managerType);
		// A full queue drops its oldest entry and reports it to that entry's listener with a null
		// result. For example, the fast manager with 4 waiting drops the first when a fifth
		// arrives.
		if(queuedRequests.size()==maxQueued){
			ResponseListener listener= (ResponseListener) queuedRequests.elementAt(0).getProperty("listener");
			listener.onResponse(queuedRequests.elementAt(0), null);
			queuedRequests.remove(0);
		}
		
		queuedRequests.add(requestProps);
		// Starts at most one request per enqueue, and only when a running slot is free.
		if(runningRequests.size()<maxRunning){
			startNext();
		}
	}
	
	private synchronized void startNext(){
		// The fast manager pauses all other managers whenever it has queued work, before it starts
		// its own request.
		if(this==fastManager && !queuedRequests.isEmpty()){
			pauseOthers();
		}
		
		if(!isPaused() && !queuedRequests.isEmpty()){
			ConnectionProperties request;
			
			// The fast and background managers take the newest request first (LIFO); the other
			// managers take the oldest first (FIFO).
			if(this==fastManager || this==backgroundManager){
				request=queuedRequests.elementAt(queuedRequests.size()-1);
				queuedRequests.remove(queuedRequests.size()-1);
			}
			else{
				request=queuedRequests.get(0);
				queuedRequests.remove(0);
			}
			
			runningRequests.add(request);
			if(this==backgroundManager){
				DebugLog.logDebug("BackgroundManager - startNext:"+request.getProperty("mainURL"),2);
			}
			else if(this==backgroundInstance){
				DebugLog.logDebug("backgroundInstance - startNext:"+request.getProperty("mainURL"),2);
			}
			else if(this==trackingManager){
				DebugLog.logDebug("TrackingManager - startNext:"+request.getProperty("mainURL"),2);
			}
			else if(this==notPersistManager){
				DebugLog.logDebug("NotPersistManager - startNext:"+request.getProperty("mainURL"),2);
			}
			else if(this==threadManager){
				DebugLog.logDebug("ThreadManager - startNext:"+request.getProperty("mainURL"),2);
			}
			else if(this==defaultManager){
				DebugLog.logDebug("DefaultManager - startNext:"+request.getProperty("mainURL"),2);
			}
			else{
				DebugLog.logDebug("FastManager - startNext:"+request.getProperty("mainURL"),2);
			}
			
			// The launch path follows the request's connectionManager property rather than this
			// manager's identity; type 4 runs on a plain thread.
			if(((Integer)request.getProperty("connectionManager"))==4){
				new RequestThread().launch(request);
			}
			else{
				// On API 11 and later, tasks go to the shared thread pool so several can run in
				// parallel. Older versions use execute.
				if(android.os.Build.VERSION.SDK_INT>=11)
					new RemoteCallTask(request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(String) request.getProperty("mainURL"));
				else
					new RemoteCallTask(request).execute((String) request.getProperty("mainURL"));
			}
		}
	}
	
	private void pauseOthers(){
		if(backgroundInstance!=null){
			backgroundInstance.setPaused(true);
		}
		if(backgroundManager!=null){
			backgroundManager.setPaused(true);
		}
		if(notPersistManager!=null){
			notPersistManager.setPaused(true);
		}
		if(threadManager!=null){
			threadManager.setPaused(true);
		}
		if(trackingManager!=null){
			trackingManager.setPaused(true);
		}	
		if(defaultManager!=null){
			defaultManager.setPaused(true);
		}
	}
	
	/**
	 * Unpauses each existing manager and starts one queued request in each.
	 */
	private void resumeOthers(){
		if(backgroundInstance!=null){
			backgroundInstance.setPaused(false);
			backgroundInstance.startNext();
		}
		if(backgroundManager!=null){
			backgroundManager.setPaused(false);
			backgroundManager.startNext();
		}
		if(notPersistManager!=null){
			notPersistManager.setPaused(false);
			notPersistManager.startNext();
		}
		if(threadManager!=null){
			threadManager.setPaused(false);
			threadManager.startNext();
		}
		if(trackingManager!=null){
			trackingManager.setPaused(false);
			trackingManager.startNext();
		}
		if(defaultManager!=null){
			defaultManager.setPaused(false);
			defaultManager.startNext();
		}
	}
	/**
	 * Removes the first running request whose mainURL matches without regard to case; if none
	 * matches, the running list is unchanged. The fast manager resumes the others once its own
	 * queue is empty; every other case starts the next request.
	 */
	public synchronized void onRequestFinished(String mainUrl){
    	int i=0;
		for(i=0;i<runningRequests.size();i++){
			String running=(String) runningRequests.get(i).getProperty("mainURL");
			if(running==null){
				DebugLog.logDebug("Perche?",2);
			}
			if(running.compareToIgnoreCase(mainUrl)==0){
				runningRequests.remove(i);
				break;
			}
		}
		
		if(this==fastManager && queuedRequests.isEmpty()){
			resumeOthers();
		}
		else
			startNext();
    }

	/**
	 * Clears each queued property map as it removes it, working from the end. Running requests are
	 * untouched, and errors are only logged.
	 */
	public synchronized void clearQueued(){
		try{
			int idx=queuedRequests.size()-1;
			for(;idx>=0;idx--){
				if(queuedRequests.get(idx)!=null){
					queuedRequests.get(idx).clear();
					queuedRequests.remove(idx);
				}
			}
			queuedRequests.clear();
		}
		catch(Throwable e){
			DebugLog.logError("ConnectionManager.deleteQueue",4,e);
		}
	}
}

package com.lansano.archive.sync;

import android.content.Context;

import com.lansano.archive.ArchiveManager;
import com.lansano.archive.ProductDownloader;
import com.lansano.download2.DownloadRequest;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;
import com.lansano.fileio.ValueHolder;
import com.lansano.newsstand.IssueEntry;
import com.lansano.config.catalog.CatalogEntry;
import com.lansano.config.catalog.CatalogLoader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class ArchiveSyncClient implements ProductDownloader.ProductReadyListener {
	enum WebServiceAction {
		ArchiveWebServiceActionType_GET (0),
		ArchiveWebServiceActionType_PUT (1),
		ArchiveWebServiceActionType_DEL (2),
		ArchiveWebServiceActionType_GETISSUE (3);
		
		int code;
		WebServiceAction (int value) { code = value; }
	};
	
	public enum PersistAction {
		PersistProductsActionType_PUT	(0),
		PersistProductsActionType_DEL	(1);
		
		int code;
		PersistAction (int value) { code = value; }
	};	
	
	// the Android context
	Context	context;
	
	// dispatch queue of requests
	ArrayList	taskQueue;
	ArrayList	secondaryQueue;	
	
	public String userId;
	public String appId;
	public String deviceId;		// idfv
	
	String baseUrl;
	
	// page items to send to archive server; array of Hashtable<String, object>
	ArrayList pendingEntries;
	Hashtable pendingIndex;
	
	// result from server for each downloaded file
	public ArrayList				results = null;
	public SyncListener 		listener;
	
	// parameters
	Hashtable params;
	
	public interface SyncListener {		
		void onBatchResult (ArrayList products, DataRecord error);
		void onRemoteResult (String issueName, String productName, String pageNumber, DataRecord error);
	}
	
	public ArchiveSyncClient(String baseUrl, String params, Context context) {
		this.context = context;
		
		if ( baseUrl != null ) {
			this.baseUrl = new String (baseUrl);
			this.params = parseParams (params);
		}
	}
	
	/** Checks whether background sync is allowed (baseUrl and userId set, and device not disabled). */
	boolean isSyncAllowed() {
		// check for preconditions
		boolean flag = (this.baseUrl != null && ! (this.userId == null || this.userId.equals("")));
		
		// check for deviceId
		if ( flag && this.params != null ) {
			// The disabled list is matched by substring, so any device id contained in the text
			// matches.
			String disabledDevices = (String)this.params.get ("disabledDevices");
			String deviceId = this.deviceId;
			
			if ("".equals(deviceId))
				deviceId = null;
			
			if ( disabledDevices != null && deviceId != null ) {
				if ( disabledDevices.indexOf(deviceId) >= 0 ) {
					flag = false;
				}
			}
		}
		
		return flag;
	}
	
	public void setIdentity (String userId, String appId, String deviceId) {
		if (userId != null) this.userId = new String (userId);
		if (appId != null) this.appId = new String (appId);
		if (deviceId != null) this.deviceId = new String (deviceId);
	}
	
	/**
	 * Splits trailing page suffix "_N" from productName. Validates numeric and updates references.
	 * @param productName ValueHolder<String>
	 * @param sPageNumber ValueHolder<String>
	 */
	void splitPageSuffix(ValueHolder<String> productName, ValueHolder<String> sPageNumber) {
		
		// skip this for product, only proccess page product
		if ( CatalogLoader.productsByName.get (productName.get()) == null ) {
		
			// find page number from productName
			int pos = productName.get().lastIndexOf ("_");
			if ( pos >= 0 ) {
				sPageNumber.set(productName.get().substring (pos+1));
			}
			
			// validate sPageNumber
			boolean flag = true;
			// When the name has no "_", the holder keeps its incoming value, "-1", which fails the
			// digit test because of '-', and the method returns with the name unchanged.
			for (char ch : sPageNumber.get().toCharArray()) {
				if ( ! Character.isDigit (ch) ) {
					flag = false;
					break;
				}
			}
			if ( ! flag ) {
				// A non-numeric suffix leaves productName untouched, e.g. "daily_extra" stays
				// whole with page "-1".
				sPageNumber.set ("-1");
				return;
			}
		
			// page number removal
			productName.set (productName.get().substring (0, pos));
		}

	}
	
	/** Resets pending item arrays. */
	public void reset() {
		this.pendingEntries = null;
		this.pendingIndex = null;
		
		this.pendingEntries = new ArrayList();
		this.pendingIndex = new Hashtable();
	}
	
	/**
	 * Adds (issueDate, productName) to pending. Parses page suffix; returns Hashtable<String, object> of item.
	 * @param issueName String
	 * @param productName String
	 * @return Hashtable<String, object>
	 */
	public Hashtable buildEntry(String issueName, String productName) {
		ValueHolder<String> productNameV = new ValueHolder(productName);
		ValueHolder<String> pageNumberV = new ValueHolder ("-1");
		
		// split productName and pageNumber
		splitPageSuffix (productNameV, pageNumberV);
		
		return addEntry (issueName, productNameV.get(), pageNumberV.get());
	}
	
	/**
	 * Adds (issueDate, productName, pageNumber) to pending. Returns Hashtable<String, object> of item.
	 * @param issueName String
	 * @param productName String
	 * @param pageNumber String
	 * @return Hashtable<String, object>
	 */
	public Hashtable addEntry(String issueName, String productName, String pageNumber) {
		// "-1" stands for a whole product everywhere in this class and is never sent as a
		// pageNumber parameter.
		if (pageNumber == null) pageNumber = "-1";
		
		// create entry for issue
		Hashtable obj = new Hashtable();
		obj.put ("issueName", issueName);
		obj.put ("productName", productName);
		obj.put ("pageNumber", pageNumber);
		
		// add to pending entries
		if ( this.pendingEntries == null ) this.pendingEntries = new ArrayList();
		if ( this.pendingIndex == null ) this.pendingIndex = new Hashtable();		
		
		this.pendingEntries.add (obj);
		
		// build key and add entry
		String key = keyOf (issueName, productName, pageNumber);
		if ( key != null ) {
			// A repeated key replaces the index entry, but pendingEntries keeps both objects.
			this.pendingIndex.put (key, obj);
		}
		
		return obj;
	}
	
	String keyOf(String dateStr, String productName, String sPageNumber) {		
		if (dateStr != null && productName != null) {
			if (sPageNumber == null) sPageNumber = "-1";
			// This key uses "_" separators, unlike ArchiveResponse.buildKey, so the two key spaces
			// do not match each other.
			String key = String.format("%s%s%s%s%s", dateStr, "_", productName, "_", sPageNumber);
			return key;
		}
		return null;
	}
	
	/** Fetches archive rows for optional filters. Returns ArchiveResponse or null. */
	ArchiveResponse fetchArchive (String issueName, String productName, String pageNumber, ValueHolder<DataRecord> errorV) {
		String url = buildUrl (WebServiceAction.ArchiveWebServiceActionType_GET);
		
		if (issueName != null) url = String.format("%s&%s=%s", url, "issueName", issueName);
		if (productName != null) url = String.format("%s&%s=%s", url, "productName", productName);
		if (pageNumber != null && ! pageNumber.equals("-1")) url = String.format("%s&%s=%s", url, "pageNumber", pageNumber);
		
		// send request and get response rows
		byte[] data = download (url, errorV);
		
		ArchiveResponse response = null;
		// A null response means the request failed; a non-null one may still have valid == false.
		if ( errorV.get() == null) {
			// parse response
			response = new ArchiveResponse();

			response.parse2 (data);
		}
		
		return response;
	}
	
	/** Sends a put request for a page to the remote archive. Returns true on success. */
	boolean pushRemote (String issueName, String productName, String pageNumber) {
		
		String url = buildUrl (WebServiceAction.ArchiveWebServiceActionType_PUT);
		
		if (issueName != null) url = String.format("%s&%s=%s", url, "issueName", issueName);
		if (productName != null) url = String.format("%s&%s=%s", url, "productName", productName);
		if (pageNumber != null && ! pageNumber.equals("-1")) url = String.format("%s&%s=%s", url, "pageNumber", pageNumber);
		
		// send request
		ValueHolder<DataRecord> errorV = new ValueHolder (null);
		byte[] data = download (url, errorV);
		
		// parse response
		DataRecord error = (DataRecord) errorV.get();
		// Success depends only on the transport error; the parsed reply does not affect the return
		// value.
		boolean result = (error == null);
		
		ArchiveResponse response = new ArchiveResponse();
		response.parse2 (data);
		
		return result;
	}
	
	/** Deletes a page from remote archive. Returns true on success. */
	boolean deleteRemote (String issueName, String productName, String pageNumber) {
		String url = buildUrl (WebServiceAction.ArchiveWebServiceActionType_DEL);
		
		if (issueName != null) url = String.format("%s&%s=%s", url, "issueName", issueName);
		if (productName != null) url = String.format("%s&%s=%s", url, "productName", productName);
		if (pageNumber != null && ! pageNumber.equals("-1")) url = String.format("%s&%s=%s", url, "pageNumber", pageNumber);
		
		// send request
		ValueHolder<DataRecord> errorV = new ValueHolder (null);
		download (url, errorV);
		
		DataRecord error = (DataRecord) errorV.get();
		
		// Failed deletes are stored so that syncNow can retry them when the entry appears on the
		// server again.
		if ( error != null ) {
			// save request for persistence
			recordPersistAction (issueName, productName, pageNumber, PersistAction.PersistProductsActionType_DEL);
		}
		
		// notify of remote result
		if ( this.listener != null ) {
			this.listener.onRemoteResult (issueName, productName, pageNumber, error);
		}
	
		return error == null;
	}
	
	/** Loads persisted actions map: key → PUT/DEL. */
	static Hashtable loadPersistedActions ()  {
		// The file holds one serialized Hashtable; a read failure or missing file gives an empty
		// map, and the same happens when rootPath is null.
		String rootPath = ArchiveManager.instance.rootPath;
		if ( rootPath == null ) return null;
		
		String filePath = PathUtil.joinPaths (rootPath, "persistenProductActions.plist");
		Hashtable dict = null;
		try {
			FileInputStream inputStream = new FileInputStream(filePath);
			
			ObjectInputStream streamIn = new ObjectInputStream (inputStream);
			dict = (Hashtable) streamIn.readObject();
		} catch (Exception ex) {
		}
		
		if ( dict == null ) {
			dict = new Hashtable();
		}
		
		return dict;
	}
	
	/** Saves persisted actions map; returns success. */
	static boolean savePersistedActions (Hashtable dict) {
		boolean flag = false;
		String rootPath = ArchiveManager.instance.rootPath;
		if (rootPath == null || dict == null) return flag;
		
		String filePath = PathUtil.joinPaths (rootPath, "persistenProductActions.plist");
		try {
			FileOutputStream fout = new FileOutputStream (filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(dict);
			oos.close();
			fout.close();
			flag = true;
		}
		catch (Exception ex) {
		}
		
		return flag;
	}
	
	/** Records a PUT/DEL action in persisted map. */
	public static void recordPersistAction (String issueName, String productName, String pageNumber, PersistAction action) {
		// Keys here are "issue_product" or "issue_product_page"; "-1" pages use the shorter form.
		String key = String.format ("%s_%s", issueName, productName);
		
		if (pageNumber != null && ! pageNumber.equals("-1")) {
			key = String.format ("%s_%s", key, pageNumber);
		}
		
		// Each record rewrites the whole file, so concurrent callers can overwrite each other's
		// changes.
		Hashtable dict = loadPersistedActions();
		
		String value = null;
		switch (action) {
		case PersistProductsActionType_PUT:
			value = "PUT";
			break;
		case PersistProductsActionType_DEL:
			value = "DEL";
			break;
		}
		if (value != null) {
			dict.put (key, value);
			boolean rc = savePersistedActions (dict);
		}
	}
	
	/** Checks persisted action. Returns true if matches. */
	boolean hasPersistAction (String issueName, String productName, String pageNumber, PersistAction action) {
		String key = String.format ("%s_%s", issueName, productName);
		
		if (pageNumber != null && ! pageNumber.equals("-1")) {
			key = String.format ("%s_%s", key, pageNumber);
		}
		
		Hashtable dict = loadPersistedActions ();
				
		String value = null;
		if (dict != null) value = (String) dict.get (key);
		
		if (value != null) {
			String actionStr = null;
			switch (action) {
			case PersistProductsActionType_PUT:
				actionStr = "PUT";
				break;
			case PersistProductsActionType_DEL:
				actionStr = "DEL";
				break;
			}
			
			if (actionStr != null && value.equals (actionStr)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Removes a persisted action from map and saves. */
	void clearPersistAction(String issueName, String productName, String pageNumber) {
		String key = "";
		
		key = String.format ("%s_%s", issueName, productName);
		if ( pageNumber != null && ! pageNumber.equals("-1") ) {
			key = String.format ("%s_%s", key, pageNumber);
		}
		
		Hashtable dict = loadPersistedActions();
		dict.remove (key);
		
		boolean rc = savePersistedActions (dict);
	}
		
	/** Builds the base url with userId and appId to call archive endpoints. */
	String buildUrl (WebServiceAction action) {		
		
		// build basic url
		String actionStr = null;
		String actionStr2 = null;
		
		if (this.deviceId != null) {
			actionStr2 = String.format ("&idfv=%s", this.deviceId);
		}

		switch (action) {
		case ArchiveWebServiceActionType_GET:
			actionStr = "get";
			// GET requests never carry the idfv parameter.
			actionStr2 = null;
			break;			
		case ArchiveWebServiceActionType_PUT:
			actionStr = "put";
			break;
		case ArchiveWebServiceActionType_DEL:
			actionStr = "del";
			break;
		case ArchiveWebServiceActionType_GETISSUE:
			actionStr = "getIssue";
			break;
		}
		
		String url = null;
		
		if (actionStr != null) {
			// always add userId and appId
			url = String.format ("%s?userId=%s&appId=%s", 
					actionStr, this.userId, this.appId
					);
			if (actionStr2 != null) {
				url = url+actionStr2;
			}
		}
		
		return url;
	}
	
	/**
	 * Downloads bytes for a URL path. On error returns null and sets errorV.
	 * @param path String
	 * @param errorV ValueHolder<DataRecord>
	 * @return byte[] bytes or null
	 */
	byte[] download (String path, ValueHolder<DataRecord> errorV) {
		byte[] data = null;
		
		try {
			// Exceptions are swallowed, so errorV can stay null while data is null; callers must
			// check both.
			String url = String.format ("%s/%s", this.baseUrl, path);
			
			data = DownloadRequest.fetchBytes (url, errorV);
		}
		catch (Exception ex) {
			String s = ex.getMessage ();
			
			System.out.println (s);
		}
		
		return data;
	}
	
	public void runInBackground () {
		class RunnableImpl implements Runnable {
		    public void run() {
		    	// Runs on a plain thread, so listener callbacks arrive off the calling thread.
		    	syncNow();
		    }
		}			

		Thread th = new Thread (new RunnableImpl());
		th.start();
	}
		
	/** Executes sync: downloads current rows, issues prefetch taskQueue, and pushes pending diffs. */
	public void syncNow() {
		if ( ! isSyncAllowed() ) {
			if ( this.listener != null ) {
				this.listener.onBatchResult (null, null);
			}
			return;
		}
		
		ValueHolder<DataRecord>	 errorV = new ValueHolder (null);
		
		// fetch all remote archive entries
		ArchiveResponse response = fetchArchive ((String)null, null, (String)null, errorV);

		DataRecord error = (DataRecord) errorV.get();
		
		if ( error == null && response != null ) {
			results = new ArrayList();

			// for each remote entry
			for (int i=0; i<response.items.size();i++) {
				String issueName, productName, pageNumber;
				Hashtable pending, issueData;
				
				issueName = response.issueNameAt (i);
				productName = response.productNameAt (i);
				pageNumber = response.pageNumberAt (i);
				
				// lookup pending item
				String key = keyOf (issueName, productName, pageNumber);				
				pending = null;	
				if ( this.pendingIndex != null ) {
					pending = (Hashtable) this.pendingIndex.get (key);
				}				
				
				// check whether a remote sync is forced
				boolean flagForce = false;
				if ( pending != null ) {
					// Only entries with forceRemoteSync set to Boolean true are downloaded again
					// even though they are still pending.
					Boolean flag = (Boolean) pending.get ("forceRemoteSync");
					if ( flag != null && flag == true ) {
						flagForce = true;
					}
				}
				
				// determine whether deleted from the server
				boolean flagRemovedFlag = false;
				if ( pending == null ) {
					// A server entry with no local pending item but a stored DEL is deleted again
					// instead of being downloaded.
					flagRemovedFlag = hasPersistAction (issueName, productName, pageNumber, PersistAction.PersistProductsActionType_DEL);
					
					if (flagRemovedFlag) {
						// clear persisted action
						clearPersistAction (issueName, productName, pageNumber);
						// and retry deletion
						boolean rc = deleteRemote (issueName, productName, pageNumber);
					}
				}
				
				// entries already pending (and not forced) or deleted again only update the local index
				if ( (pending != null && ! flagForce) || flagRemovedFlag) {
					// lookup local index
					issueData = ArchiveManager.instance.findProduct (issueName, productName, Integer.parseInt (pageNumber));
					if ( issueData != null ) {						
						Boolean flagRemote = (Boolean) issueData.get ("dataSourceRemote");
						
						if ( ! (flagRemote != null && flagRemote == true ) ) {
							// update index, add remote flag
							issueData.put ("dataSourceRemote", new Boolean(true));

							ArchiveManager.instance.saveIndex(false);
						}
					}
					
					// remove pending status
					if ( this.pendingIndex != null ) this.pendingIndex.remove (key);
					
					continue;
				}
				
				// queue the entry for download
				CatalogEntry productData = (CatalogEntry) CatalogLoader.productsByName.get (productName);
				if (productData != null) {
					String mode, type, name;
					mode = IssueEntry.MODE_LOCAL;
					type = IssueEntry.TYPE_LOCAL;
					name = (String) productData.attributes.get("title");
					
					// handle main product, magazine and others
					if ( productData.isMainProduct ) {
						mode = IssueEntry.MODE_DAILY;
						type = IssueEntry.TYPE_DAILY;
						name = productName;
					}
					else {
						if ( ! productData.isMagazine() ) {
							// The display name comes from a catalog-wide attribute rather than
							// from this product's own data.
							name = CatalogLoader.getAttribute ("name");
						}
						else {
							type = IssueEntry.TYPE_MAGAZINE;
							name = productName;
						}
					}
					
					// Whole products are queued as paused downloads; single pages go into results
					// as a plain page record.
					if ( pageNumber.equals ("-1") ) {
						// whole product entry
						Hashtable issue2Data = new Hashtable();
						
						// pass in the main issue name as an extra parameter
						String name2 = ArchiveManager.joinKey (issueName, name);
						String type2 = type;
						
						// add new entry to download list
						issue2Data.put ("ArchiveDataType", "ArchiveDataTypeProduct");
						issue2Data.put ("issueName", issueName);
						issue2Data.put ("mainIssueName", name2);
						issue2Data.put ("productName", productName);
						issue2Data.put ("productTimeStamp", "0");
						issue2Data.put ("productMode", mode);
						issue2Data.put ("productType", type2);					
						issue2Data.put ("downloadStatus", "pause");
						issue2Data.put ("dataSourceRemote", new Boolean(true));
						
						results.add (issue2Data);
					}
					else {
						Hashtable data = new Hashtable();
						
						// single page entry
						data.put ("onePage", "");
						data.put ("productName", productName);
						data.put ("issueName", issueName);
						data.put ("page", pageNumber);
						
						results.add (data);
					}
				}
				
				// remove pending
				if (flagForce || flagRemovedFlag) {
					this.pendingIndex.remove (key);
				}				
			}
			
			// Both queues are counted, but only taskQueue is started here; a count made only by
			// secondaryQueue starts nothing and does not notify.
			int count1 = (taskQueue == null ? 0 : taskQueue.size());
			int count2 = (secondaryQueue == null ? 0 : secondaryQueue.size());
			int count = count1 + count2;
			
			// start loading the first task
			if (count > 0) {
				
				ArrayList tasks1 = (ArrayList)taskQueue;
				
				if (tasks1 != null) {
					
					// Starts from a copy so that callbacks changing taskQueue do not affect the
					// item taken here.
					ArrayList tasks2 = new ArrayList (tasks1);
					
					ProductDownloader loader = (ProductDownloader) tasks2.get (0);
					
					loader.startDownload (loader.pageNumber, this.context);
				}
			}
			else {
				// nothing to download; deliver results
				notifyListener();
			}
		}
		else {
			// report failure to client
			if ( this.listener != null ) {
				this.listener.onBatchResult (results, error);
			}
		}
		
		// check pending entries and send push requests
		if (response != null) {			
			for (int i=0; this.pendingEntries != null && i<this.pendingEntries.size();i++) {
				Hashtable obj = (Hashtable) this.pendingEntries.get (i);
				
				String issueName, productName, pageNumber;
				
				issueName = (String) obj.get ("issueName");
				productName = (String) obj.get ("productName");
				pageNumber = (String) obj.get ("pageNumber");
				
				String key = keyOf (issueName, productName, pageNumber);
				obj = (Hashtable)this.pendingIndex.get (key);
				if ( obj != null ) {

					boolean flag = pushRemote (issueName, productName, pageNumber);
					if ( flag ) {
						// lookup local index
						Hashtable	issueData = ArchiveManager.instance.findProduct (issueName, productName, Integer.parseInt (pageNumber));
						// findProduct can return null here, as in the guarded lookup above.
						Boolean flagRemote = (issueData == null ? null : (Boolean) issueData.get ("dataSourceRemote"));
						
						if ( issueData != null && ! (flagRemote != null && flagRemote == true ) ) {
							// update local index
							issueData.put ("dataSourceRemote", new Boolean(true));
							ArchiveManager.instance.saveIndex(false);
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * ProductDownloader.ProductReadyListener callback.
	 * - Appends the downloaded product to the results array and triggers the loading of the next product.
	 */
	@Override
	public void onProductReady(ProductDownloader loader, Hashtable data) {		
		// Only the updates to results and the queue are locked; the follow-up queue checks run
		// outside the lock.
		synchronized(this) {
			// append ready product to appropriate list
			data.put ("downloadStatus", "pause");
			data.put ("dataSourceRemote", new Boolean(true));
			// Ready products are put at the front, so the final order is the reverse of completion
			// order.
			results.add (0, data);
			
			this.taskQueue.remove (loader);
		}

		// start the worker if there is more to load
		if ( ! (this.taskQueue.size () > 0)) {
			// Repeats the outer condition; notification also requires secondaryQueue to be empty.
			if(this.taskQueue.size() == 0) {
				if((this.secondaryQueue == null) || (this.secondaryQueue.size() == 0)) {
					// done
					this.notifyListener();									
				}			
			}
		}
		else {
			// start the next task
			ProductDownloader task = (ProductDownloader) this.taskQueue.get (0);
			task.startDownload (task.pageNumber, this.context);
		}
	}
	
	/** Hands the results to the archive manager and notifies the listener. */
	void notifyListener() {	
		if ( this.results != null && this.results.size() > 0 ) {
			/***************** Enqueue data *****************/
			ArchiveManager.instance.enqueue(results);
		}
		
		if ( this.listener != null ) {
			ArrayList products = this.results;
			this.listener.onBatchResult (products, null);
		}
	}
	
	/** Pushes one page to the remote archive, synchronously when isSync is set, otherwise in background. */
	public boolean syncPage (String issueDate, String productName, int pageNumber, boolean isSync) {
		
		if ( ! isSyncAllowed() ) return false;
		
		// split productName and pageNumber
		ValueHolder<String> productNameV = new ValueHolder (productName);
		ValueHolder<String> pageNumberV = new ValueHolder ("-1");
		
		splitPageSuffix (productNameV, pageNumberV);
		
		String productName2 = (String)productNameV.get();
		String sPageNumber = (String)pageNumberV.get();		
		
		// override page number
		if ( pageNumber != -1 ) {
			// An explicit page number overrides any "_N" suffix found in the product name.
			sPageNumber = String.format ("%d", pageNumber);
		}
		
		boolean retVal = false;
		
		if ( isSync ) {
			boolean flagSave = pushRemote (issueDate, productName2, sPageNumber);
			
			return flagSave;
		}
		
		class UploadTask implements Runnable {
		    String issueName, productName, pageNumber;
		    public UploadTask(String issue, String product, String page) { this.issueName = issue; this.productName = product; this.pageNumber = page; }
		    public void run() {
		    	pushRemote (this.issueName, this.productName, this.pageNumber);
		    }
		}
		
		(new Thread (new UploadTask (issueDate, productName2, sPageNumber))).start();
		
		// Background pushes always return false, because their outcome is not known yet.
		return retVal;
	}

	/** Parses "key=value|key2=value2" into Hashtable params. */
	public static Hashtable parseParams(String paramsText) {
		Hashtable result = null;
		if ( paramsText != null ) {
			// The "|" is quoted because split takes a regex, where "|" alone would mean
			// alternation.
			String[] arr = paramsText.split(Pattern.quote("|"));
			
			for (int i=0; i<arr.length; i++) {
				// create element
				String seg = arr[i];
			
				String[] arr2 = seg.split(Pattern.quote("="), 2);
				if ( arr2.length < 2 ) continue;
				String key = arr2[0];
				// A segment without "=" is skipped, and "a=b=c" keeps "b=c" as the value; an
				// empty input yields the single segment "", which is skipped.
				String value = arr2[1];
				
				if ( result == null ) result = new Hashtable();
				
				result.put (key, value);
			}
		}	
		
		return result;
	}
}

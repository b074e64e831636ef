/*
 * Reads an issue index XML into a list of IssueDocument entries and serves page lookups from the
 * first entry. parse resets documents and feeds the file through XmlParser; onElement starts a
 * document at each issue element and appends a page map to the latest one at each document
 * element. getThumbnailInfo and fillPageRequest turn a page index into the name, timestamp and
 * params for a thumbnail fetch. As a download listener, onResult reports each finished thumbnail
 * and either chains the next page or retries a failed @2x image at normal resolution.
 */
package com.lansano.newsstand.kiosk.issue;

import android.content.Context;

import com.lansano.download2.DownloadManager;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.PathUtil;
import com.lansano.fileio.ValueHolder;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.XmlParser;
import com.lansano.newsstand.XmlParser.XmlHandler;
import com.lansano.config.constants.PathConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PageIndex implements XmlHandler, DownloadManager.Listener
{
	/**
	 * Keys of the table returned by getThumbnailInfo and of the customDict table inside it.
	 */
	public static String DOCUMENT_FILE_NAME_KEY = "documentFileName";
	public static String DOCUMENT_CACHE_URL_KEY = "documentCacheUrl";
	public static String CUSTOM_DICT_KEY = "customDict";
	public static String TIME_STAMP_KEY = "timeStamp";
	public static String PREFIX_KEY = "prefix";
	public static String PASSWORD_KEY = "password";
	
	/**
	 * Keys of the params built by fillPageRequest and of the table handed to PageListener.
	 */
	public static String  THUMB_PATH_FILE_NAME_KEY = "thumbPathFileName";
	public static String  THUMB_INDEX_KEY = "thumbIndex";
	public static String  THUMB_DOC_ATTR_KEY = "thumbDocAttr";
	/**
	 * Same text as CUSTOM_DICT_KEY; the page's own attribute map is stored under it.
	 */
	public static String customDictEntry = "customDict";
	
	public interface PageListener
	{
		void onPageLoaded(DataRecord resultData, Hashtable params);
	}
	
	public PageListener listener = null;
	public String issueFile = null;
	public ArrayList<IssueDocument> documents = null;
	DownloadManager  downloader = null;
	Context context = null;
	
	public PageIndex(String aIssueFile, Context ctx)
	{
		issueFile = new String(aIssueFile);
		context = ctx;
	}
		
	@Override
	public void	onBatchProgress(float current, float max, DataRecord resultData)
	{
		
	}
	
	@Override
	public String  buildCacheKey(String url, Hashtable params, int urlIndex)
	{
		return null;
	}
	
	
	@Override
	public void	onItemProgress(int current, String fileName)
	{
		
	}	
	
	@Override
	public void	onAllDone(boolean errors)
	{
		
	}
	
	public static String	prefixOf(IssueDocument document)
	{
		return document.getPrefix();
	}
	
	public static String	idOf(IssueDocument document)
	{
		return document.getDecodedId();
	}
	
	/**
	 * Each call starts from an empty list, so documents holds only the latest file's entries.
	 */
	public boolean parse()
	{
		documents = new ArrayList<IssueDocument>();
		XmlParser parser = new XmlParser(issueFile);
		parser.handler = this;
		boolean result = parser.parse();
		
		return result;
	}
	

	/**
	 * 
	 * an issue is a collection of documents; collection of pages; collection of attributes
	 * to each page is associated a dictionary of other attributes 
	 */
	@Override
	public void	onElement(XmlParser parser, String elementName, String aNamespace,
			String qualifiedName, Map<String, String> attrs) 
	{
		if(elementName.equals(IssueDocument.ISSUE_TAG)) // start new issue document
		{
			// add a new issue document to our list
			IssueDocument issue = new IssueDocument();
			issue.attributes = new HashMap<String, String>(attrs);
			documents.add(issue);
		}
		else if(elementName.equals(IssueDocument.DOCUMENT_TAG)) // add a new page
		{
			// get pointer to currently loaded document
			int count = documents.size();
			// A document element before any issue element makes count - 1 negative and get throws,
			// so the file must open with an issue element.
			IssueDocument issue = (IssueDocument)documents.get(count - 1);
			if(issue != null)
				issue.pages.add(new HashMap<String, String>(attrs));
		}
	}

	@Override
	public void onEnd(XmlParser parser, String elementName, String aNamespace,
			String qualifiedName) 
	{
		
	}
	
	// accessor

	// accessor for pages
	public String	getDocumentAttr(int docIndex, String attrName)
	{
		// parse must have run first; an out-of-range index, a missing map or a missing attribute
		// gives null.
		if(docIndex< 0 || docIndex >= documents.size())
			return null;
		
		IssueDocument doc = documents.get(docIndex);
		if(doc == null || doc.attributes == null)
			return null;
		
		String value = doc.attributes.get(attrName);
		if(value == null)
			return null;
		
		return new String(value);
	}

	/**
	 * Uses only the first document. The result holds the page path, the local folder joined with a
	 * separator as cache url, the timestamp, and a customDict wrapping the page map itself, so
	 * edits to it reach the index, plus the prefix and decoded id as password when present.
	 */
	public Hashtable getThumbnailInfo(int index, String alocalPath)
	{
		if(documents == null || documents.size() <= 0)
			return null;
		IssueDocument document = (IssueDocument)documents.get(0);
		if(document == null)
			return null;
		
		int pageCount = document.pageCount();
		if(index < 0 || index >= pageCount)
			return null;
		
		Map dict = (Map)document.pages.get(index);
		String relativePath = (String)dict.get("path");
		String cacheUrl;
		
		String path = alocalPath;
		path = PathUtil.joinPaths(path, PathConstants.separator);
		cacheUrl = path;
		
		Hashtable customDict = new Hashtable();
		// customDict is the extra information that came with the xml entry
		//	for the page
		customDict.put(customDictEntry, dict);
			
		String timeStamp = (String)dict.get("timestamp");
		 
		String prefix = prefixOf(document);
		String password = idOf(document);
	
		Hashtable retval = new Hashtable(); 
		
		retval.put(DOCUMENT_FILE_NAME_KEY, relativePath);
		retval.put(DOCUMENT_CACHE_URL_KEY, cacheUrl);
		retval.put(CUSTOM_DICT_KEY, customDict);
		retval.put(TIME_STAMP_KEY, timeStamp);
		if(prefix != null)
			customDict.put(PREFIX_KEY, prefix);
		
		if(password != null)
			customDict.put(PASSWORD_KEY, password);
		
		
		return retval;
	}

	// fills the page's timestamp into loadedAttr and its thumbnail file name into cacheUrlData
	public Hashtable fillPageRequest(int index, ValueHolder<String> loadedAttr, ValueHolder<String> cacheUrlData, boolean granRes)
	{
		IssueDocument document = (IssueDocument)documents.get(0);
		Map dict = (Map)document.pages.get(index);
		String relativePath = (String)dict.get("path");

		cacheUrlData.set(relativePath);
		loadedAttr.set( (String)dict.get("timestamp"));
		
		cacheUrlData.set(PathUtil.removeExtension(cacheUrlData.toString()));
		
		if(DateUtils.isEnabled())
		{
			if(granRes == true)
			{
				cacheUrlData.set(cacheUrlData.toString() + "@2x");
			}
		}	
		
		cacheUrlData.set(PathUtil.qualifyName(cacheUrlData.toString(), "jpg"));
		
		Hashtable customDict = new Hashtable();
		// The page index travels in the params so onResult can find the next page.
		customDict.put(THUMB_INDEX_KEY, new Integer(index));
		customDict.put(THUMB_DOC_ATTR_KEY, dict);
		return customDict;
	}		
	
	@Override
	public void onResult(String fileName, String localPathFileName, boolean fileCached, boolean resultCheckSuccess, Hashtable params, DataRecord dr)
	{

		// params must hold THUMB_INDEX_KEY, as set by fillPageRequest.
		int index =  ((Integer)params.get(THUMB_INDEX_KEY)).intValue();			
		// Success, or any cached file even with an error record, reports the page and requests the
		// next one with @2x asked for, walking pages in order until the last.
		if(dr == null || fileCached)
		{	
			Hashtable retina = new Hashtable(params);
			retina.put(THUMB_PATH_FILE_NAME_KEY, localPathFileName);
			if(listener != null)
			{
				listener.onPageLoaded(dr, retina);
			}

			// load the next thumbnail 
			
			if(index +1 < (documents.get(0).pageCount()))
			{
				ValueHolder<String> cacheUrlData = new ValueHolder<>("");
				ValueHolder<String> loadedAttr = new ValueHolder<>("");
				Hashtable p = fillPageRequest( index+1 , loadedAttr, cacheUrlData, true);
				
				String cacheUrl  =  cacheUrlData.toString(); 
				String cacheUrlAttribute = loadedAttr.toString();			
				Hashtable cd = p;
				downloader.fetchWith(cacheUrl, cacheUrlAttribute, cd, true, null, null, false);
			}
		}
		else
		{
			// A failed @2x request is tried again for the same page without @2x; a failed image of
			// any other name ends the chain there.
			if(fileName.contains("@2x"))
			{

				// load nonretina
				ValueHolder<String> cacheUrlData = new ValueHolder<>("");
				ValueHolder<String> loadedAttr = new ValueHolder<>("");
				Hashtable p = fillPageRequest( index , loadedAttr, cacheUrlData, false);
				
				String cacheUrl;
				String cacheUrlAttribute;
				
				cacheUrl = cacheUrlData.toString();
				cacheUrlAttribute = loadedAttr.toString();
					
				Hashtable cd = p;
				
				downloader.fetchWith(cacheUrl, cacheUrlAttribute, cd, true, null, null, false);
			}
			
		}
		
	}
}

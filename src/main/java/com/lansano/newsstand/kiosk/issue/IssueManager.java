/*
 * Drives the download of one issue through a DownloadManager whose single onResult callback
 * dispatches on the requested item name. start2 fetches config.xml on a new thread; onResult
 * parses it with loadConfig, whose onElement records index file names, folders and timestamps, and
 * then requests the print-page index. That index is copied, parsed into issueIndex and followed by
 * a fetch of the files index, whose arrival reports onIssueReady to the listener. Results for
 * items whose names contain .pdf, HD_ or .jpg are reported through onDocument, onPage and
 * onThumbnail, and loadPreviewImage requests page preview images using issueIndex.
 */
package com.lansano.newsstand.kiosk.issue;

import android.content.Context;

import com.lansano.download2.DownloadManager;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.FileUtil;
import com.lansano.fileio.PathUtil;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.ItemAttributes;
import com.lansano.newsstand.NewsstandManager;
import com.lansano.newsstand.XmlParser;
import com.lansano.newsstand.XmlParser.XmlHandler;
import com.lansano.config.errors.ConfigException;

import java.util.Hashtable;
import java.util.Map;

public class IssueManager implements XmlHandler, DownloadManager.Listener
{
	/**
	 * Receives results of the issue download; a non-null DataRecord reports a failure, and the
	 * Hashtable handed over is extraParams.
	 */
	public interface Listener
	{
		void	onPage(DataRecord resultData, String localPathFileName, IssueManager t, Hashtable params);
		void	onIssueReady(DataRecord resultData, IssueManager t, Hashtable params);
		void onDocument(DataRecord dataResult, ItemAttributes attributes, IssueManager manager, Hashtable params);
		void onThumbnail(DataRecord dataResult, ItemAttributes attributes, IssueManager manager, Hashtable params);
	}

	/**
	 * Path segment joined onto the print-page index folder for its copy, and also the text
	 * searched for in that folder path to decide whether the copy happens.
	 */
	static String pathSeparator =  ".";
	/**
	 * Label of the DataRecord sent to the listener when config.xml fails to parse.
	 */
	static String configErrorName = "com.lansano.ConfigurationManagerIssuereader";
	
	public Listener listener = null;
	
	public String issueId= null;
	public String issueFolder = null;
	public String issueBasePath = null;
	public String issueLocalPath = null;
	
	public String apiKey = null;
	public String configData = null;
	ConfigException parser = null;

	/**
	 * Checked once the print-page index is parsed: when set, the chain ends with a null
	 * onIssueReady instead of fetching the files index.
	 */
	public boolean cancelled = false;
	public boolean ready = false;
	public boolean paused = false;
	/**
	 * While true, onResult returns at once and drops every download result.
	 */
	public  boolean stopped = false;
	
	
	int version = 0;
	String versionDescription = "";
	
	public int index = 0;
	/**
	 * Counts print-page indexes that parsed from a cached file; fresh downloads are not counted.
	 */
	public int loadedCount = 0;
	
	DownloadManager downloader = null;
	public PageIndex issueIndex = null;
	Context context = null;
	
	public String issuePath = null;
	
	/**
	 * Index names default to .err names until onElement replaces them from folder and index
	 * elements; loadConfig restores these defaults before each parse, so an entry missing from a
	 * config keeps its .err name.
	 */
	public String layoutIndex = "pages.err";
	public String contentIndex = "articles.err";
	public String printPageIndex = "issue.err";
	public String correlatesIndex = "correlates.err";
	public String keywordsIndex = "keywords.err";
	public String worldNewsIndex = "worldnews.err";
	public String primaIndex = "prima.err";
	public String filesIndex = "filesIndex.err";
	public String tagCloudIndex = "tagCloud.err";

	
	/**
	 * Timestamps passed to the downloader with each index fetch, reset by loadConfig and replaced
	 * from the config.
	 */
	public String layoutTimestamp =  "0";
	public String contentTimestamp = "0";
	public String printPageTimestamp = "0";
	public String correlatesTimestamp = "0";
	public String keywordsTimestamp = "0";
	public String worldNewsTimestamp = "0";
	public String primaTimestamp = "0";
	public String filesIndexTimestamp = "-1 ";
	public String tagCloudIndexTimestamp = "0";

	
	/**
	 * Server folders from config folder elements, given a trailing slash by joinPath, or null when
	 * the folder path is null, empty or ./.
	 */
	public String printPagePath = null;
	public String layoutPath = null;
	public String contentPath = null;
	
	public Hashtable extraParams = null;
	
	/**
	 * Builds the server folder as server/prodID/issueId/ and the cache folder as
	 * cacheRoot/prodID/issueId/; server srv, product P and issue 7 give srv/P/7/. aServerPath must
	 * not be null.
	 */
	public IssueManager(String aServerPath, String aCacheRoot, String aIssueId, String aProdID, String aApiKey, Context ctx)
	{
		String localCachePath = buildPath(aCacheRoot, aIssueId, aProdID);
		// Adding a missing slash keeps the format below from gluing the product id onto the last
		// path segment.
		if(!aServerPath.endsWith("/"))
		{
			aServerPath = aServerPath + "/";
		}
		
		aServerPath = String.format("%s%s/%s/", aServerPath, aProdID, aIssueId);
		
		issueId = new String(aIssueId);
		issueFolder = new String(aProdID);
		issueBasePath = aServerPath;
		issueLocalPath = localCachePath;
		apiKey = aApiKey;
		
		parser = new ConfigException(issueLocalPath);
		cancelled = false;
		
		version = 0;
		versionDescription = "";
		
		index = 0;
		loadedCount = 0;
		
		ready = false;
		paused = false;
		stopped = false;
		
		context = ctx;
		
	}

	/**
	 * Batch and per-item progress callbacks do nothing; each result is handled on its own in
	 * onResult.
	 */
	@Override
	public void	onBatchProgress(float current, float max, DataRecord batchReturnData)
	{
		
	}
	
	@Override
	public String  buildCacheKey(String url, Hashtable params, int urlIndex)
	{
		return null;
	}
	
	
	@Override
	public void	onItemProgress(int current, String urlItem)
	{
		
	}	
	
	@Override
	public void	onAllDone(boolean errors)
	{
		
	}
	
	/**
	 * Maps an archive name to the name expected after unpacking: an extension equal to zip in any
	 * case is replaced by newExtension through removeExtension and qualifyName, and any other name
	 * comes back unchanged.
	 */
	static String	resolveArchivePath(String filePath, String newExtension)
	{
		String ext;
		ext = PathUtil.getFileExtension(filePath);
		ext = ext.toLowerCase();
		 
		if(ext.equals("zip"))
		{
			filePath = PathUtil.removeExtension(filePath);
		
			filePath = PathUtil.qualifyName(filePath, newExtension);	
		}
		return filePath;
	}
	
	/**
	 * The product id comes before the issue id, the same order the constructor uses for the server
	 * folder.
	 */
	static String	buildPath(String aCacheRoot, String id, String aProdId)
	{
		return String.format("%s/%s/%s/", aCacheRoot, aProdId, id);
	}
	/**
	 * Creates the downloader with the issue's server and cache folders, this object as listener
	 * and the newsstand cookies, then fetches config.xml on a new thread with inxlData as the
	 * second fetch argument; from then on onResult drives every step. start2 must run before
	 * onResult or loadPreviewImage, since both use downloader.
	 */
	public void	start2(String inxlData)
	{
		
		downloader = new DownloadManager(issueBasePath, issueLocalPath, context);

		downloader.listener = this;
		downloader.cookies = NewsstandManager.buildCookies();	
		
		configData = inxlData;
		

		
		// The local class's own configData field shadows the outer one; the constructor stores the
		// value given below and run passes it to fetch.
		class ConfigStarter implements  Runnable
		{
			public ConfigStarter(String cd)
			{
				configData = cd;
			}

			@Override
			public void run() {
				downloader.fetch("config.xml", configData);
				
			}
			
			String configData;
		};
				
		ConfigStarter obj = new ConfigStarter(configData);
		new Thread(obj).start();	
		

	
	}		
	
	/**
	 * Resets every index name and timestamp to its default, then parses aConfigFile with this
	 * object as handler so onElement can overwrite them; returns the parser's result.
	 */
	boolean loadConfig(String aConfigFile)
	{
		layoutIndex = "pages.err";
		contentIndex = "articles.err";
		printPageIndex = "issue.err";
		correlatesIndex = "correlates.err";
		keywordsIndex = "keywords.err";
		worldNewsIndex = "worldnews.err";
		primaIndex = "prima.err";
		filesIndex = "filesIndex.err";
		tagCloudIndex = "tagCloud.err";

		
		layoutTimestamp =  "0";
		contentTimestamp = "0";
		printPageTimestamp = "0";
		correlatesTimestamp = "0";
		keywordsTimestamp = "0";
		worldNewsTimestamp = "0";
		primaTimestamp = "0";
		filesIndexTimestamp ="-1";
		tagCloudIndexTimestamp = "0";
		

		XmlParser parser = new XmlParser(aConfigFile);
		parser.handler = this;
		boolean result = parser.parse();
		
		return result;
	}
	
	
	@Override
	public void	onResult(	String urlItem, String localPathFileName, boolean fileCached, boolean resultCheckSuccess, 
			Hashtable params, DataRecord batchReturnData)
	{
		if (stopped)
			return;
		
		boolean  isCorrupt = false;
		
		// Any returned record marks the file corrupt, except DownloadManager code 2 for a cached
		// file; a corrupt file is deleted, and a document or page is reported with the record.
		if (batchReturnData != null)
		{
			String errorLabel =  batchReturnData.label;
			int code = batchReturnData.size;
			
			errorLabel = errorLabel != null ?  errorLabel : ""; 
			
			isCorrupt = true;
			if ( errorLabel.equals("DownloadManager") && code == 2 && fileCached == true  )
			{
				isCorrupt = false;
			}
		}

		// A corrupt download is deleted from the cache before its item is dispatched below.
		if (isCorrupt == true)
		{
			PathUtil.deleteRecursively(localPathFileName);
			batchReturnData.table.toString();
		}
		
		// A zip is unpacked into its own folder only when freshly downloaded, not when cached;
		// either way the path is then redirected to the xml file of the same base name.
		String ext = PathUtil.getFileExtension(localPathFileName);
		if(ext != null && ext.equals("zip"))
		{	
			if (fileCached == false)
			{
				// unzip it
				FileUtil.unzip(PathUtil.getParentPath(localPathFileName), PathUtil.getFileName(localPathFileName));	
			}
			localPathFileName = PathUtil.qualifyName(PathUtil.removeExtension(localPathFileName), "xml");
		}
		
		// Dispatch goes by the requested name, in this order: config, print-page index, files
		// index, then .pdf, HD_, .jpg and @2x by substring, so a name matching several is handled
		// by the first.
		if(urlItem.equals("config.xml") || urlItem.contains("config-test.xml"))
		{
			boolean val = loadConfig(localPathFileName);	
			// A config that fails to parse ends the chain with an error onIssueReady; on success
			// the print-page index named by the config is fetched from printPagePath.
			if(val == false)
			{
				DataRecord error = new DataRecord(configErrorName, NewsstandManager.errorValue, null);
				notifyListener(error, this, null);
				return;
			}
			else
			{
				issuePath = localPathFileName;
			}
			
			downloader.fetchWith(printPageIndex, printPageTimestamp, null, true, null, printPagePath, false);
			return;
		}
		if(printPageIndex != null &&  printPageIndex.contains(urlItem) )
		{
			// The index is copied to issue.xml inside the pathSeparator subfolder, replacing an
			// earlier copy, unless the parent path already contains that separator text; with a
			// single dot, any parent path holding a dot skips the copy.
			String path	= PathUtil.getParentPath(localPathFileName);
			
			if(!FileUtil.containsIgnoreCase(path, pathSeparator))
			{
				path = PathUtil.joinPaths(path, pathSeparator);
				
				if(!PathUtil.exists(path))
				{
					PathUtil.makeDirectories(path);
				}
				
				String newPath	= PathUtil.joinPaths(path, "issue.xml");
				
				if(PathUtil.exists(newPath))
				{
					PathUtil.deleteRecursively(newPath);
				}
			
					try
					{
						PathUtil.copyFile(localPathFileName, newPath);
					}	
					catch(Exception ex)
					{
						// a failed copy is ignored
					}
					
					// From here the index is read from the copy's path, even when copyFile failed.
					localPathFileName = new String(newPath);
			}
			
			// printPageIndex now names the xml, so later results are matched against that name.
			printPageIndex = resolveArchivePath(printPageIndex, "xml");
			issueIndex = new PageIndex(localPathFileName, this.context);
			boolean  retScale = (boolean)(issueIndex.parse());
			// A parse failure reports an error record labelled reader.example; on success only a
			// cached index adds to loadedCount.
			if(retScale == false)
			{
				DataRecord error = new DataRecord("reader.example", Integer.MAX_VALUE, null);
				notifyListener(error, this, extraParams);
				return;
			}
			else
			{
				if(fileCached == true)
					loadedCount++;
			}
			
			if(cancelled == true)
			{
				notifyListener(null, this, extraParams);
				return;
			}
			
			// The files index fetch, with its config timestamp, is the last step of the chain; its
			// result lands in the next branch.
			downloader.fetch(filesIndex, filesIndexTimestamp);
			
		}
		else if (filesIndex != null && filesIndex.contains(urlItem))
		{
			// With an error record the name falls back to filesIndex.xml; either way the listener
			// then gets a null onIssueReady, so a files index failure does not stop the issue.
			filesIndex = resolveArchivePath(filesIndex, "xml");
			if (batchReturnData != null)
				filesIndex = "filesIndex.xml";

			notifyListener(null, this, extraParams);
		}
		else if(FileUtil.containsIgnoreCase(urlItem, ".pdf"))
		{
			// Attributes come from the fetch params under PageIndex's keys: the page map, the
			// prefix and the password.
			ItemAttributes attributes = new ItemAttributes();
			attributes.url = new String(localPathFileName);
			if(params != null)
			{
				attributes.attributes = (Map<String, String>)params.get(PageIndex.CUSTOM_DICT_KEY);
				attributes.prefix = (String)params.get(PageIndex.PREFIX_KEY);
				attributes.password = (String)params.get(PageIndex.PASSWORD_KEY);
			}
			listener.onDocument(isCorrupt ? batchReturnData : null, attributes, this, extraParams);
		}
		else if (FileUtil.containsIgnoreCase(urlItem, "HD_")) // handle page
		{
			ItemAttributes attributes = new ItemAttributes();
			attributes.url = new String(localPathFileName);
			if(params != null)
			{
				attributes.attributes = (Map<String, String>)params.get(PageIndex.CUSTOM_DICT_KEY);
				attributes.prefix = (String)params.get(PageIndex.PREFIX_KEY);
				attributes.password = (String)params.get(PageIndex.PASSWORD_KEY);
			}

			if(listener != null)
			{
				// onPage gets the record only when the file was marked corrupt, else null.
				listener.onPage(isCorrupt ? batchReturnData : null, localPathFileName, this, extraParams);
			}
			
		}
			else if (FileUtil.containsIgnoreCase(urlItem, ".jpg") )
			{
				// A thumbnail is reported only when no record came back; a jpg with an error
				// record is dropped.
				if(batchReturnData == null)
				{
					ItemAttributes attributes = new ItemAttributes();
					attributes.url = new String(localPathFileName);
					if(params != null)
					{
						attributes.attributes = (Map<String, String>)params.get(PageIndex.CUSTOM_DICT_KEY);
					}

					listener.onThumbnail(null, attributes, this, extraParams);
				}
			}
			else if(FileUtil.containsIgnoreCase(urlItem, "@2x"))
			{
				// The page number comes from the name attribute of the page map under customDict,
				// less one for a zero-based index; name 3 gives index 2, which is then requested
				// again through loadPreviewImage with granRes true.
				if (params != null)
				{
					Map customDict = (Map)params.get("customDict");
					
					String nextCacheUrl = (String)customDict.get("name");
					int intValue = Integer.parseInt(nextCacheUrl) - 1;
					{
						loadPreviewImage(intValue, true);
					}
				}
			}
		}		

	public void		loadPreviewImage(int index, boolean granRes)
	{
		if (issueIndex == null) 
			return;

		Hashtable retinaDocument = null;
		String	fileName;
		String	cacheUrl;
		Hashtable cacheUrlData = null;	
		String cacheUrlAttribute = null;
	

		retinaDocument = issueIndex.getThumbnailInfo(index, issueLocalPath);
		if (retinaDocument == null)
			return;

		fileName = (String)retinaDocument.get(PageIndex.DOCUMENT_FILE_NAME_KEY) ;
		cacheUrl = (String)retinaDocument.get( PageIndex.DOCUMENT_CACHE_URL_KEY);
		cacheUrlData = (Hashtable)retinaDocument.get(PageIndex.CUSTOM_DICT_KEY);
		cacheUrlAttribute = (String)retinaDocument.get(PageIndex.TIME_STAMP_KEY);
		
		String thumbName = PathUtil.removeExtension(fileName);
	
		if(DateUtils.isEnabled())
		{
			if(granRes == false)
				thumbName = thumbName + "@2x"; // @2x suffix on file name
		}
		

		thumbName = PathUtil.qualifyName(thumbName, "jpg");
		

		

		// finally ask the downloader to load up the thumbnail
		
		((Map)cacheUrlData.get(PageIndex.customDictEntry)).put("path_preview", thumbName);
		// The put above stores the jpg name as path_preview in the page map itself, which
		// issueIndex shares, so the index sees it; the fetch then passes the page timestamp and
		// cache folder.
		downloader.fetchWith(thumbName, cacheUrlAttribute, cacheUrlData, true, cacheUrl, null, false);

	
	}
	
	/**
	 * Appends toAdd to basePath with no separator; a null, empty or ./ base gives null and a null
	 * toAdd adds nothing, so docs and / give docs/.
	 */
	public static String	joinPath(String basePath, String toAdd)
	{
		if(basePath == null || basePath.equals("") || basePath.equals("./"))
			return null;

		return String.format("%s%s", basePath, (toAdd == null)?"":toAdd);
	
	}

	/**
	 * Handles config elements: folder sets the layout, content or print-page folder, index name
	 * and timestamp; an index named filesIndex sets the files index; version sets the version
	 * number and description. A compress attribute of zip swaps the file extension for zip, so the
	 * archive is fetched and later unpacked in onResult.
	 */
	@Override
	public void	onElement(XmlParser parser, String elementName, String aNamespace, 
			String qualifiedName, Map<String, String> attrs) 
	{	
		String name;
		String path;
		String indexFileName;
		String timestamp;
		String fileLabel;
		String compressedAtt;
		
		if(elementName.equals("folder"))
		{
			name = (String)attrs.get("name");
			path = (String)attrs.get("path");
			indexFileName = (String)attrs.get("index");
			timestamp = (String)attrs.get("timestamp");
			
			compressedAtt = (String)attrs.get("compress");
			if(compressedAtt != null && compressedAtt.equals("zip"))
			{
				indexFileName = PathUtil.removeExtension(indexFileName);
				indexFileName = PathUtil.qualifyName(indexFileName, "zip");
			}
			
			// name must be present on a folder element, and index and timestamp on the three known
			// ones, because new String of null throws.
			if(name.equals("layout"))
			{
				layoutPath = joinPath(path, "/");
				layoutIndex = new String(indexFileName);
				layoutTimestamp = new String(timestamp);
				
				return;
			}
			if(name.equals("content"))
			{
				contentPath = joinPath(path, "/");
				contentIndex = new String(indexFileName);
				contentTimestamp = new String(timestamp);
				return;
			}
			if(name.equals("printpage"))
			{
				printPagePath = joinPath(path, "/");
				printPageIndex = new String(indexFileName);
				printPageTimestamp = new String(timestamp);
				return;
			}
		}
		
		// an index could be compressed
		if(elementName.equals("index"))
		{
			name = (String)attrs.get("name");
			path = (String)attrs.get("path");

		    
			timestamp = (String)attrs.get("timestamp");
			
			compressedAtt = (String)attrs.get("compress");
			if(compressedAtt != null && compressedAtt.equals("zip"))
			 {
				 path = PathUtil.removeExtension(path);
				 path  = PathUtil.qualifyName(path, "zip");
			 }
			
			// For index elements the file name comes from the path attribute, not an index
			// attribute.
			if(name.equals("filesIndex"))
			{
				filesIndex = new String(path);
				filesIndexTimestamp = new String(timestamp);
				return;
			}
			
		}
		
		if(elementName.equals("file"))
		{
		    fileLabel = new String((String)attrs.get("name"));
			path = new String((String)attrs.get("path"));
			timestamp = new String((String)attrs.get("timestamp"));
			
			return;
		}

		if(elementName.equals("version"))
		{
			String value = new String((String)attrs.get("value"));
			String description = new String((String)attrs.get("descr"));
			
			// value must be a decimal integer, or parseInt throws NumberFormatException out of the
			// parse.
			version = Integer.parseInt(value); 
			versionDescription = description;
			
			return;
		}
			
	}

	@Override
	public void	onEnd(XmlParser parser, String elementName, String aNamespace, String qualifiedName) 
	{
		
	}
	
	/**
	 * Forwards to onIssueReady when a listener is set; callers pass null on completion or
	 * cancellation and a record on failure.
	 */
	void	notifyListener(DataRecord resultData, IssueManager aManager, Hashtable params)
	{
		if(listener != null)
		{		
			listener.onIssueReady(resultData, aManager, params);
		}
	}
	
}

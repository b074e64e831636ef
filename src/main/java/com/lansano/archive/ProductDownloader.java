/*
 * Turns one page of a locally cached issue into a standalone single-page archive product and hands
 * it to an ArchiveManager. startDownload stores the page number, creates an IssueManager in local
 * mode with this object as its listener, and starts it with the issue's stored timestamp. When
 * that manager calls onThumbnail or onDocument with no data, writePublicationFiles copies the
 * page's PDF and preview into a folder named after the product plus page suffix and writes
 * issue.xml, filesIndex.xml and config.xml there. A product dictionary describing that folder then
 * goes to the optional listener and, unless skipDispatch is set, is queued on the ArchiveManager.
 * The callbacks read request and pageNumber, so startDownload must run first.
 */
package com.lansano.archive;

import android.content.Context;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.FileUtil;
import com.lansano.fileio.PathUtil;
import com.lansano.fileio.TextFileUtil;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.IssueEntry;
import com.lansano.newsstand.ItemAttributes;
import com.lansano.newsstand.NewsstandManager;
import com.lansano.config.catalog.CatalogEntry;
import com.lansano.config.catalog.CatalogLoader;
import com.lansano.newsstand.kiosk.issue.IssueDocument;
import com.lansano.newsstand.kiosk.issue.IssueManager;

import java.io.File;
import org.apache.commons.io.FileUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Serves as the IssueManager's listener; the one-page product name used throughout is productId
 * followed by pageSuffix(pageNumber), e.g. "ABC" and page 3 give "ABC_3".
 */
public class ProductDownloader implements IssueManager.Listener
{
	/**
	 * Builds the suffix that joins a page number to a product name: "_" followed by the text as
	 * given, so "12" gives "_12".
	 */
	public static String pageSuffix(String pageNumber) {
		return String.format("_%s", pageNumber);
	}
	
	public static String pageSuffix(int pageNumber) {
		return pageSuffix(String.valueOf(pageNumber));
	}
	
	/**
	 * Reverses pageSuffix for names that are not catalog products themselves: if CatalogLoader
	 * does not know the name and the text after its last underscore passes FileUtil.isNumeric,
	 * that tail and the underscore are dropped, e.g. "ABC_12" becomes "ABC". A catalog name, a
	 * name without an underscore, or one with a non-numeric tail comes back unchanged.
	 */
	public static String stripPageSuffix(String productName) {
		CatalogEntry product = CatalogLoader.productsByName.get(productName);
		if(product == null) {
			int suffixIndex = productName.lastIndexOf("_");
			if(suffixIndex >= 0) {
				String pageNum = productName.substring(suffixIndex + 1, productName.length());
				if(FileUtil.isNumeric(pageNum)) {
					productName = productName.substring(0, suffixIndex);
				}
			}
		}
		return productName;
		
	}
	
	/**
	 * Applies the same test as stripPageSuffix but returns the numeric tail, e.g. "ABC_12" gives
	 * "12". It returns null for catalog product names and for names without a numeric tail.
	 */
	public static String extractPageNumber(String productName) {
		CatalogEntry product = CatalogLoader.productsByName.get(productName);
		String result = null;
		if(product == null) {
			int suffixIndex = productName.lastIndexOf("_");
			if(suffixIndex >= 0) {
				String pageNum = productName.substring(suffixIndex + 1, productName.length());
				if(FileUtil.isNumeric(pageNum)) {
					result = pageNum;
				}
			}
		}
		return result;
	}
	
	/**
	 * Receives the product dictionary built in onThumbnail or onDocument before it is queued,
	 * including when skipDispatch stops the queuing.
	 */
	public interface ProductReadyListener {
		public void onProductReady(ProductDownloader prodDwl, Hashtable product);
	}
	
	public ProductReadyListener listener;
	/**
	 * When true, the product dictionary only reaches listener and is never queued on the
	 * ArchiveManager.
	 */
	public boolean skipDispatch;
	/**
	 * Marks the product as remote: the dictionary gets downloadStatus and dataSourceRemote, and it
	 * is queued with enqueueTasks(tasks, true) after one active slot on ArchiveManager.instance is
	 * released.
	 */
	public boolean remoteSource;
	public boolean forceRemoteSync;
	/**
	 * Created in startDownload; its issueIndex supplies the name, title, prefix and id of document
	 * 0 that the callbacks and writePublicationFiles read.
	 */
	IssueManager request;
	ArchiveManager publicationManager;
	String productId;
	String issueName;
	String mainIssueName;
	String issueId;
	/**
	 * Issue timestamp read in startDownload, passed to start2 and stored as productBaseTimeStamp;
	 * "-1" when no timestamp attribute exists.
	 */
	String timestamp;
	public int pageNumber;
	
	/**
	 * Each string argument is copied with new String, so none may be null or the constructor
	 * throws NullPointerException. All three flags start false, and callers set them before
	 * startDownload.
	 */
	public ProductDownloader( String productId, String issueName, String issueId, String mainIssueName, ArchiveManager pubManager )
	{
		this.productId = new String(productId);
		this.issueName = new String(issueName);
		this.mainIssueName = new String(mainIssueName);
		this.issueId = new String(issueId);
		publicationManager = pubManager;
		skipDispatch = false;
		remoteSource = false;
		forceRemoteSync = false;
	}
	
	
	public void startDownload(int pageNumber, Context context)
	{
		this.pageNumber = pageNumber;
		
		//producttype one page case
	    String baseURL = publicationManager.findBaseUrl(issueName, productId);
	    String productFilter = productId+ProductDownloader.pageSuffix(this.pageNumber);
	    
	    // The manager reads from NewsstandManager.cacheDir in local mode, using the base URL the
	    // ArchiveManager finds for this issue and product.
	    request = new IssueManager( baseURL, NewsstandManager.cacheDir, issueName, productId, IssueEntry.MODE_LOCAL, context);
	    
	    String basePath = NewsstandManager.instance.getIssueAttribute(issueName, productId, "timestamp");
	    if(basePath == null)
	    	basePath = "-1";
	    
	    // The listener is set before start2 so that any callback start2 issues reaches this
	    // object.
	    request.listener = this;
	    timestamp = basePath;
	    request.start2(timestamp);
	}
	
	@Override
	public void onIssueReady( DataRecord data, IssueManager manager, Hashtable mainDictionary) {
		// Only the no-data case is handled: the preview of the requested page is then loaded,
		// passing true.
		if (data == null){
			request.loadPreviewImage(pageNumber, true);
		}
	}
	
	
	@Override
	public void onPage( DataRecord data, String timeStamp, IssueManager manager, Hashtable mainDictionary) {
	}
	
	@Override
	public void onThumbnail( DataRecord data, ItemAttributes metaData, IssueManager manager, Hashtable mainDictionary) {
		
		// Work starts only when data is null; metaData.attributes must then be non-null because
		// writePublicationFiles reads from it.
		if (data == null) {
			writePublicationFiles(metaData.attributes);
			
			int givenPageNumber = pageNumber;
			// These locals shadow the fields: issueName here is the name from the issue index,
			// while this.issueName, the constructor argument, feeds mainIssueName and the source
			// folder.
			String issueName = this.request.issueIndex.getDocumentAttr(0, IssueDocument.NAME_KEY);
			String issueTitle = this.request.issueIndex.getDocumentAttr(0, IssueDocument.TITLE_KEY);
			String productFilter = this.productId+ProductDownloader.pageSuffix(givenPageNumber);
			String issueId = this.issueId;
			
			CatalogEntry requestedEntry = CatalogLoader.productsByName.get(this.productId);

			// When the product is not in the catalog, nothing is built or queued, although
			// writePublicationFiles has already written the files.
			if ( requestedEntry != null )
			{
				Hashtable productDictionary = new Hashtable();
				// The main issue key joins the issue name with mainIssueName for dailies, or with
				// the product id for magazines, which also switch productType to TYPE_MAGAZINE.
				String mainIssueName = ArchiveManager.joinKey(this.issueName, this.mainIssueName);
				productDictionary.put("productType", IssueEntry.TYPE_DAILY);
				if(requestedEntry.isMagazine()) {
					mainIssueName = ArchiveManager.joinKey(this.issueName, this.productId);
					productDictionary.put("productType", IssueEntry.TYPE_MAGAZINE);
				}
				productDictionary.put("ArchiveDataType","ArchiveDataTypeProduct");
				productDictionary.put("issueName", issueName);
				productDictionary.put("mainIssueName", mainIssueName);
				productDictionary.put("productName", productFilter);
				productDictionary.put("productBaseTimeStamp", timestamp);
				// "-2" matches the folder and index timestamps that writePublicationFiles writes
				// into config.xml.
				productDictionary.put("productTimeStamp", "-2");
				productDictionary.put("productMode", IssueEntry.MODE_LOCAL);
				//optional parameters
				if(this.remoteSource) {
					// A thumbnail callback marks a remote product "play", while onDocument marks
					// it "pause"; otherwise both callbacks build the same dictionary.
					productDictionary.put("downloadStatus", "play");
					productDictionary.put("dataSourceRemote", new Boolean(true));
				}
				
				if(this.forceRemoteSync) {
					productDictionary.put("forceRemoteSync", new Boolean(true));
				}
				// The page number as text marks this as a one-page product; prefix and id are
				// added below only when the issue index has them.
				productDictionary.put("archivioDataProductTypeOnePage", String.valueOf(givenPageNumber));
				Hashtable issueDictionary = new Hashtable();
				issueDictionary.put(IssueDocument.TITLE_KEY, issueTitle);
				issueDictionary.put("no_pubbl", "0");
				issueDictionary.put(IssueDocument.NAME_KEY, issueName);
				Hashtable productDictionaryGlobal = new Hashtable();
				productDictionaryGlobal.put(IssueEntry.ISSUE_NAME_KEY, issueId);
				productDictionaryGlobal.put("no_pubbl", "0");
				productDictionaryGlobal.put(IssueEntry.NAME_ATTR, productFilter);
				productDictionaryGlobal.put(IssueEntry.MODE_KEY, IssueEntry.MODE_LOCAL);
				productDictionaryGlobal.put(IssueEntry.TYPE_KEY,IssueEntry.TYPE_DAILY);
				productDictionaryGlobal.put(IssueEntry.TIMESTAMP_KEY, "-2");
				productDictionary.put("issueGlobalDict", issueDictionary);
				productDictionary.put("productGlobalDict", productDictionaryGlobal);
				
				String prefixValue = this.request.issueIndex.getDocumentAttr(0, IssueDocument.PREFIX_KEY);
				if(prefixValue != null)
					productDictionary.put("archivioDataProductTypeOnePage_prefix", prefixValue);
				String idValue = this.request.issueIndex.getDocumentAttr(0, IssueDocument.ID_KEY);
				if(idValue != null)
					productDictionary.put("archivioDataProductTypeOnePage_id", idValue);
				
				// The listener runs before the skipDispatch check, so it sees the dictionary even
				// when nothing is queued.
				if(this.listener != null)
					this.listener.onProductReady(this, productDictionary);
				if (skipDispatch)
					return;
				ArrayList<Hashtable> tasks = new ArrayList<Hashtable>();
				tasks.add(productDictionary);
				if(this.remoteSource) {
					// For remote products the archive's downloading flag is cleared and its active
					// count lowered by one before the task goes through enqueueTasks with true;
					// local products go through enqueue.
					ArchiveManager.instance.downloading = false;
					ArchiveManager.instance.activeCount -= 1;
					this.publicationManager.enqueueTasks(tasks, true);
				} else 
					this.publicationManager.enqueue(tasks);
			}	
		}
	}	
	
	@Override
	public void onDocument( DataRecord data, ItemAttributes metaData, IssueManager manager, Hashtable mainDictionary) {
		
		if (data == null) {
			writePublicationFiles(metaData.attributes);
			
			int givenPageNumber = pageNumber;
			String issueName = this.request.issueIndex.getDocumentAttr(0, IssueDocument.NAME_KEY);
			String issueTitle = this.request.issueIndex.getDocumentAttr(0, IssueDocument.TITLE_KEY);
			String productFilter = this.productId+ProductDownloader.pageSuffix(givenPageNumber);
			String issueId = this.issueId;
			
			CatalogEntry requestedEntry = CatalogLoader.productsByName.get(this.productId);

			if ( requestedEntry != null )
			{
				Hashtable productDictionary = new Hashtable();
				String mainIssueName = ArchiveManager.joinKey(this.issueName, this.mainIssueName);
				productDictionary.put("productType", IssueEntry.TYPE_DAILY);
				if(requestedEntry.isMagazine()) {
					mainIssueName = ArchiveManager.joinKey(this.issueName, this.productId);
					productDictionary.put("productType", IssueEntry.TYPE_MAGAZINE);
				}
				productDictionary.put("ArchiveDataType","ArchiveDataTypeProduct");
				productDictionary.put("issueName", issueName);
				productDictionary.put("mainIssueName", mainIssueName);
				productDictionary.put("productName", productFilter);
				productDictionary.put("productBaseTimeStamp", timestamp);
				productDictionary.put("productTimeStamp", "-2");
				productDictionary.put("productMode", IssueEntry.MODE_LOCAL);
				//optional parameters
				if(this.remoteSource) {
					productDictionary.put("downloadStatus", "pause");
					productDictionary.put("dataSourceRemote", new Boolean(true));
				}
				
				if(this.forceRemoteSync) {
					productDictionary.put("forceRemoteSync", new Boolean(true));
				}
				productDictionary.put("archivioDataProductTypeOnePage", String.valueOf(givenPageNumber));
				Hashtable issueDictionary = new Hashtable();
				issueDictionary.put(IssueDocument.TITLE_KEY, issueTitle);
				issueDictionary.put("no_pubbl", "0");
				issueDictionary.put(IssueDocument.NAME_KEY, issueName);
				Hashtable productDictionaryGlobal = new Hashtable();
				productDictionaryGlobal.put(IssueEntry.ISSUE_NAME_KEY, issueId);
				productDictionaryGlobal.put("no_pubbl", "0");
				productDictionaryGlobal.put(IssueEntry.NAME_ATTR, productFilter);
				productDictionaryGlobal.put(IssueEntry.MODE_KEY, IssueEntry.MODE_LOCAL);
				productDictionaryGlobal.put(IssueEntry.TYPE_KEY,IssueEntry.TYPE_DAILY);
				productDictionaryGlobal.put(IssueEntry.TIMESTAMP_KEY, "-2");
				productDictionary.put("issueGlobalDict", issueDictionary);
				productDictionary.put("productGlobalDict", productDictionaryGlobal);
				
				String prefixValue = this.request.issueIndex.getDocumentAttr(0, IssueDocument.PREFIX_KEY);
				if(prefixValue != null)
					productDictionary.put("archivioDataProductTypeOnePage_prefix", prefixValue);
				String idValue = this.request.issueIndex.getDocumentAttr(0, IssueDocument.ID_KEY);
				if(idValue != null)
					productDictionary.put("archivioDataProductTypeOnePage_id", idValue);
				
				if(this.listener != null)
					this.listener.onProductReady(this, productDictionary);
				if (skipDispatch)
					return;
				ArrayList<Hashtable> tasks = new ArrayList<Hashtable>();
				tasks.add(productDictionary);
				if(this.remoteSource) {
					ArchiveManager.instance.downloading = false;
					ArchiveManager.instance.activeCount -= 1;
					this.publicationManager.enqueueTasks(tasks, true);
				} else 
					this.publicationManager.enqueue(tasks);
			}	
		}
	}	
	
	/**
	 * Builds a one-document archive folder at cacheDir/<productId>_<page>/<index name>/ from the
	 * document in data and the attributes of index document 0. The PDF is read from
	 * cacheDir/productId/this.issueName/ plus the document path, and the preview from that file's
	 * folder plus path_preview. issue.xml goes into the "." subfolder beside the copied PDF;
	 * filesIndex.xml and config.xml go into the folder itself with timestamp "-2". It always
	 * returns true, and copy failures do not stop the XML files from being written.
	 */
	boolean writePublicationFiles(Map<String, String> data)
	{
		  String issueName = this.request.issueIndex.getDocumentAttr(0, IssueDocument.NAME_KEY);
		  String issueTitle = this.request.issueIndex.getDocumentAttr(0, IssueDocument.TITLE_KEY);
		  String prefix = this.request.issueIndex.getDocumentAttr(0, IssueDocument.PREFIX_KEY);
		  String id = this.request.issueIndex.getDocumentAttr(0, IssueDocument.ID_KEY);
		  String productFilter = this.productId+ProductDownloader.pageSuffix(this.pageNumber);
	    String folderTimeStamp = "-2";
	    String indexTimeStamp = folderTimeStamp;
	    String xmlHeaderPublication = new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    String xmlHeaderFiles = new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    String headerElement = new String("<publication>\n");
	    String filesElement = TextFileUtil.concat(xmlHeaderFiles, "<FILES count=\"1\">");
	    String closePublicationElement = new String("</publication>\n");
	    String closeFilesElement = new String("</FILES>");
	    String publicationDescription = TextFileUtil.concat(xmlHeaderPublication, headerElement);
	    
	    // The issue element carries id and prefix only when the index has both.
	    if(prefix != null && id != null){
	    	publicationDescription = TextFileUtil.appendFormatted(publicationDescription, "<issue title=\"%s\" name=\"%s\" id=\"%s\" prefix=\"%s\" >\n", issueTitle, this.issueName, id, prefix);
	    }else{
	    	publicationDescription = TextFileUtil.appendFormatted(publicationDescription, "<issue title=\"%s\" name=\"%s\">\n", issueTitle, this.issueName);
	    }
	    
	    String publicationName = data.get("name");
	    String publicationTimeStamp = data.get("timestamp");
	    String publicationSection = data.get("section");
	    String publicationDate = data.get("date");
	    String publicationSourcePath = data.get("path");
	    String publicationColor = data.get("color");
	    String previewPath = data.get("path_preview");
	    
	    // The document entry keeps the unprefixed path and the fixed index timestamp rather than
	    // the metadata timestamp; color is added only when present.
	    publicationDescription = TextFileUtil.appendFormatted(publicationDescription, "<document name=\"%s\" timestamp=\"%s\" section=\"%s\" date=\"%s\" path=\"%s\" %s/>\n",
	    													  publicationName, indexTimeStamp, publicationSection, publicationDate, publicationSourcePath,
	    													  ((publicationColor == null) ? "" : "color=\""+publicationColor+"\""));
	    // From here on the path includes the prefix, so the FILES entry, the source file and the
	    // copied file all use prefix + path; e.g. prefix "P" and path "p3.pdf" give "Pp3.pdf".
	    if(prefix != null){
	    	publicationSourcePath = prefix + publicationSourcePath;
	    }
	    filesElement = TextFileUtil.appendFormatted(filesElement, "<FILE ctrl=\"1\" timestamp=\"%s\" section=\"PDF\" path=\".\" nomefile=\"%s\"/>\n", indexTimeStamp, publicationSourcePath);
	    String issueDescription = TextFileUtil.concat(publicationDescription, "</issue>\n");
	    filesElement = TextFileUtil.concat(filesElement, closeFilesElement);
	    closePublicationElement = TextFileUtil.concat(issueDescription, closePublicationElement);
		String sourcePath = PathUtil.joinPaths(PathUtil.joinPaths(PathUtil.joinPaths(PathUtil.joinPaths(NewsstandManager.cacheDir, this.productId), this.issueName), "."), publicationSourcePath);
		// The preview is looked up beside the PDF: its parent folder, joined with path_preview
		// when that attribute is present.
		String sourceThumb = PathUtil.getParentPath(sourcePath);
		if (previewPath != null)
		{
			sourceThumb = PathUtil.joinPaths(sourceThumb, previewPath);
		}
		
		String destPath = null;
		String destRootPath = new String(NewsstandManager.cacheDir);
		String destFolderName = productFilter;
		String destFolderPath = PathUtil.joinPaths(PathUtil.joinPaths(destRootPath, destFolderName), issueName);
	    String destArchiveDataName =  new String(".");
		destPath = PathUtil.joinPaths(destFolderPath, destArchiveDataName);		
		String destDocPath = PathUtil.joinPaths(destPath, publicationSourcePath);
		String destDocThumbPath = PathUtil.joinPaths(destPath, previewPath);
		
		// Deleting the old folder first keeps files from an earlier run for the same product and
		// page from lingering next to the new ones.
		if (PathUtil.exists(destFolderPath)) {
			PathUtil.deleteRecursively(destFolderPath);
		}
		
		// The source folder is resolved through DateUtils.canonicalPath; when that yields null,
		// the unresolved source path is used instead.
		String resolvedSourceDir = DateUtils.canonicalPath(PathUtil.getParentPath(sourcePath));
	    String sourcePDFPath = null;
	    if (resolvedSourceDir != null)
	    {
	      sourcePDFPath = PathUtil.joinPaths(PathUtil.joinPaths(new String(resolvedSourceDir), "."), publicationSourcePath);
	    } else {
	    	sourcePDFPath = sourcePath;
	    }
	    try {
	    	// The destination folder is created before the copy; an error here or in the PDF copy
	    	// is ignored and the XML files are still written.
	    	FileUtils.forceMkdir(new File(destPath));
	    	FileUtils.copyFile(new File(sourcePDFPath), new File(destDocPath));
	    }catch (Exception e) {
	    }
	    try {
	    	// A failed preview copy is printed but does not stop the method.
	    	FileUtils.copyFile(new File(sourceThumb), new File(destDocThumbPath));
	    
	    }catch (Exception e) {
	    	e.printStackTrace();
	    	
		}
	    TextFileUtil.writeTextFile(closePublicationElement, PathUtil.joinPaths(new String(destPath), "issue.xml"));
	    TextFileUtil.writeTextFile(filesElement, PathUtil.joinPaths(new String(destFolderPath), "filesIndex.xml"));
	    
		String headerDescription = new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		headerDescription = TextFileUtil.concat(headerDescription, "<config>\n");
	    String foldersElement = new String("<folders>\n");
	    String indexesElement = new String("<indexes>\n");
		String closeIndexesElement = new String("</indexes>\n");
		String closeFoldersElement = new String("</folders>\n");
		String closeHeaderDescription = new String("</config>\n");
		// config.xml declares one folder "." indexed by issue.xml and one index filesIndex.xml,
		// both with timestamp "-2".
		String configDescription = TextFileUtil.appendFormatted(TextFileUtil.concat(headerDescription, foldersElement), "<folder compress=\"\" timestamp=\"%s\" index=\"issue.xml\" path=\".\" name=\"printpage\"/>\n", folderTimeStamp);
		configDescription = TextFileUtil.appendFormatted(TextFileUtil.concat(TextFileUtil.concat(configDescription, closeFoldersElement), indexesElement), "<index compress=\"\" timestamp=\"%s\" path=\"filesIndex.xml\" name=\"filesIndex\"/>\n",indexTimeStamp);
		configDescription = TextFileUtil.concat(TextFileUtil.concat(configDescription, closeIndexesElement), closeHeaderDescription);
	    
	  
		TextFileUtil.writeTextFile(configDescription, PathUtil.joinPaths(new String(destFolderPath), "config.xml"));
	    
	    return true;
	}
}

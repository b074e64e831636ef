package com.lansano.archive;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansano.archive.sync.ArchiveSyncClient;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.FileListCollector;
import com.lansano.newsstand.IssueEntry;
import com.lansano.newsstand.ItemAttributes;
import com.lansano.newsstand.NewsstandManager;
import com.lansano.config.catalog.CatalogEntry;
import com.lansano.config.catalog.CatalogLoader;
import com.lansano.newsstand.kiosk.issue.IssueDocument;
import com.lansano.newsstand.kiosk.issue.IssueManager;
import com.lansano.download2.DownloadManager;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.FileUtil;
import com.lansano.fileio.GridPoint;
import com.lansano.fileio.PathUtil;
import com.lansano.fileio.TextFileUtil;
import com.lansano.fileio.ValueHolder;

import java.io.File;
import org.apache.commons.io.FileUtils;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimerTask;

/**
 * The constructor publishes itself as the static instance, which thumbPath and ProductTask read.
 * Methods run on the queue, pump and notify threads this class starts as well as in the callbacks
 * of IssueManager, DownloadManager, ProductDownloader and ArchiveSyncClient, so queue, issues,
 * readyProducts, pageTasks and saveQueue are each locked on themselves at their main uses.
 */
public class ArchiveManager implements ArchiveSyncClient.SyncListener, ProductDownloader.ProductReadyListener,IssueManager.Listener, DownloadManager.Listener {

    /**
     * Holds the most recently constructed manager; static helpers such as thumbPath reach rootPath
     * through it, so one must exist before they run.
     */
    public static ArchiveManager instance = null;
    Context context = null;
    NewsstandManager host;

    /**
     * Base data folder; thumbnails and covers are stored relative to it as folderName/file.png,
     * which places them in baseDir.
     */
    public String rootPath;
    /**
     * baseDir is rootPath joined with folderName and holds the index, the PNGs and the archived
     * product copies; indexFile is the serialized issues list inside it.
     */
    String folderName, baseDir,indexFile;
    /**
     * overrides maps a file name to a table whose path and section, when set, replace the file
     * list values in downloadFile; when sectionMap has a file's section, downloadFile leaves url
     * null and uses timestamp "-3". Both start null.
     */
    public Hashtable overrides,sectionMap;
    public ArchiveListener listener;
    /**
     * Fallback base URL returned by findBaseUrl when no repository date range matches.
     */
    String defaultUrl;
    /**
     * Static, so one download pump runs per process; the constructor clears it and startIfNeeded
     * sets it.
     */
    static boolean started;
    /**
     * Each issue table has issueName (an issue_product key), issueDataProducts and
     * kArchivioDataProductsIndexByProductName; the whole list is what saveIndex writes.
     */
    ArrayList issues;
    ArchiveSyncClient sync;
    /**
     * Issue key to position in issues; sortIssues rebuilds it, so after a removal it is stale
     * until the following resort.
     */
    Hashtable issueIndex;
    /**
     * Products waiting for file download; pollReadyProduct hands out the first one with status
     * play and drops the done ones.
     */
    ArrayList readyProducts;
    /**
     * Product whose files are being fetched; while non-null, startNextDownload does nothing, so
     * files of only one product download at a time. Cleared on done, pause or error.
     */
    Hashtable currentDownload;
    DownloadManager downloader;
    /**
     * IssueManagers started by startProductDownload, created on first use; advanceQueue removes
     * one when it releases that manager's slot, and onQueueEmpty fires only once the list exists
     * and is empty.
     */
    ArrayList tasks;
    /**
     * ProductDownloaders from startPageDownload, kept until onProductReady removes them.
     */
    ArrayList<ProductDownloader> pageTasks;
    /**
     * advanceQueue dispatches plain tasks only while this is false; a task flagged forceRemoteSync
     * is dispatched either way.
     */
    public boolean running = true;
    boolean downloading;
    /**
     * Pending task tables; its monitor also guards each dispatch in advanceQueue and the running
     * switch in setEnabled.
     */
    ArrayList queue;
    /**
     * Dispatched tasks whose slot has not yet been released by advanceQueue(true, …) or
     * startProductDownload.
     */
    int activeCount;
    public static int maxConcurrentDownloads = 10;
    /**
     * largeSize is used for issue covers and smallSize for product thumbnails when createThumbnail
     * is asked for an image.
     */
    public GridPoint largeSize,smallSize;
    /**
     * With -1, notifyDownloaded calls onProductReady at once; any other value queues the
     * notification in saveQueue and delivers one per that many milliseconds.
     */
    public static long saveDelayMs = -1L;
    /**
     * Notifications waiting for the timer chain; saveRunning is true while a chain is draining it,
     * so only one chain is started.
     */
    ArrayList<Hashtable> saveQueue = new ArrayList<>();
    boolean saveRunning = false;
    static boolean initialized;

    /**
     * Static and cleared after the first sort, so only the first enqueueTasks batch after class
     * load sorts the queue; later batches keep insertion order.
     */
    static boolean sortPending = true;
    static boolean saving = false;

    /**
     * Text before the first underscore, or null when there is none: "A_B_C" gives "A". sortIssues
     * uses it to take the issue part of an issue_product key.
     */
    static String keyPrefix(String key) {
        int pos = key.indexOf("_");
        if (pos >= 0) {
            return new String(key.substring(0,pos));
        } else {
            return null;
        }
    }

    /**
     * Text after the first underscore, or null when there is none: "A_B_C" gives "B_C".
     */
    static String keySuffix(String key) {
        int pos = key.indexOf("_");
        if (pos >= 0) {
            return new String(key.substring(pos+1));
        } else {
            return null;
        }
    }

    /**
     * Local folder of one product of one issue under NewsstandManager.cacheDir, laid out product
     * first and issue second: basePath/productName/issueName.
     */
    public static String buildPath(String issueName,String productName) {
        // Same folder that startNextDownload downloads into and that deleteProductFiles and
        // archiveProduct read from.
        return String.format("%s/%s/%s", NewsstandManager.cacheDir,productName,issueName);
    }

    /**
     * A name found in the catalog comes back unchanged; otherwise a trailing segment after the
     * last underscore that is all digits is cut off: "mag_12" gives "mag", "mag_a1" and "mag" stay
     * as they are. An empty segment, as in "mag_", passes the digit loop with no characters and is
     * cut too, giving "mag".
     */
    public static String stripNumericSuffix(String productName) {
        CatalogEntry product = CatalogLoader.productsByName.get(productName);
        if (product == null) {
            String name = new String(productName);
            int pos = productName.lastIndexOf("_");
            if (pos >=0) {
                String key = new String(productName.substring(pos+1));
                boolean numeric = true;
                for (char c : key.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        numeric = false;
                        break;
                    }
                }
                if (numeric == true) {
                    name = new String(productName.substring(0,pos));
                }
            }
            return name;
        } else {
            return productName;
        }
    }

    /**
     * Joins with one underscore; String.format writes a null part as "null", so an unresolved
     * product name yields a key such as "issue_null".
     */
    public static String joinKey(String prefix,String suffix) {
        return String.format("%s%s%s",prefix,"_",suffix);
    }

    /**
     * Adds a product to the NewsstandManager catalog unless the catalog already has a section for
     * this issue and product. The catalog issue is found, or created from a copy of
     * issueGlobalDict and appended with an index entry equal to its new last position under the
     * name in its attributes. The product dictionary added is a copy, given an empty publication
     * value and, when present, the single-page number.
     */
    void registerIssue(Hashtable product) {
        Hashtable globalDict = (Hashtable)product.get("issueGlobalDict");
        // new Hashtable(null) throws, so productGlobalDict must be set; every caller here checks
        // both dictionaries before calling.
        Hashtable productDict = new Hashtable((Hashtable)product.get("productGlobalDict"));
        if (globalDict!=null) {
            String issueName = (String)product.get("issueName");
            String productName = (String)productDict.get(IssueEntry.NAME_ATTR);
            String key = (String)product.get("archivioDataProductTypeOnePage");
            if (NewsstandManager.instance.issueCatalog.getSection(issueName, productName)==null) {
                IssueEntry issue = NewsstandManager.instance.issueCatalog.findIssue(issueName);
                if (issue==null) {
                    issue = new IssueEntry();
                    issue.attributes = new Hashtable<>(globalDict);
                    String globalIssueName = (String)issue.attributes.get(IssueDocument.NAME_KEY);
                    NewsstandManager.instance.issueCatalog.issues.add(issue);
                    NewsstandManager.instance.issueCatalog.issueIndexByName.put(globalIssueName,new Integer(NewsstandManager.instance.issueCatalog.issues.size()-1));
                }
                // findBaseUrl returns the default early only when publication is null, so this
                // empty value sends the product through the repository date ranges.
                productDict.put(IssueEntry.PUBLICATION_KEY,"");
                if (key!=null&&!key.equals(-1)) {
                    productDict.put(IssueEntry.TYPE_ONE_PAGE_KEY, key);
                }
                NewsstandManager.instance.issueCatalog.addItem(issue,productDict);
                if (listener!=null) {
                    listener.onIssueRegistered(issue, productDict);
                }
            }
        }
    }

    public enum DownloadStatus {
        DownloadStatusType_done,
        DownloadStatusType_downloading,
        DownloadStatusType_pause,
        DownloadStatusType_play,
        DownloadStatusType_error,
        DownloadStatusType_none
    };

    /**
     * Maps the strings kept in downloadStatus; any other text gives DownloadStatusType_none, and a
     * null status throws because equals is called on it.
     */
    public static DownloadStatus parseStatus(String status) {
        DownloadStatus result;

        if (status.equals("done")) {
            result = DownloadStatus.DownloadStatusType_done;
        } else if (status.equals("downloading")) {
            result = DownloadStatus.DownloadStatusType_downloading;
        } else if (status.equals("pause")) {
            result = DownloadStatus.DownloadStatusType_pause;
        } else if (status.equals("play")) {
            result = DownloadStatus.DownloadStatusType_play;
        } else if (status.equals("error")) {
            result = DownloadStatus.DownloadStatusType_error;
        } else {
            result = DownloadStatus.DownloadStatusType_none;
        }
        return result;
    }

    /**
     * Sets the instance first, then paths and empty state, then loads the saved index. No sync
     * client is made here, so refreshProducts and resyncIssue may only run after startSession.
     */
    public ArchiveManager(String indexFileName, String downloadUrl, String baseDataPath,NewsstandManager newsstandManager, Context context) {
        instance = this;


        host = newsstandManager;
        this.context = context;
        rootPath = new String(baseDataPath);
        folderName = new String(indexFileName);
        baseDir = PathUtil.joinPaths(rootPath,folderName);
        indexFile = PathUtil.joinPaths(baseDir,"archive.plist");
        sectionMap = null;
        overrides = null;
        // A failure to create baseDir is ignored here; it shows up later when saveIndex cannot
        // open indexFile and prints the message.
        if (baseDir!=null&&!PathUtil.exists(baseDir)) {
            try {
                FileUtils.forceMkdir(new File(baseDir));
            } catch (Exception e) {

            }
        }
        defaultUrl = new String(downloadUrl);
        readyProducts = new ArrayList();
        currentDownload = null;
        pageTasks = new ArrayList<>();
        started = false;
        initialized = false;
        queue = new ArrayList();
        downloading = false;
        running = true;
        activeCount = 0;
        largeSize = new GridPoint(325,441);
        smallSize = new GridPoint(162,220);
        // Any read failure, whether the file is missing, damaged or of an incompatible class,
        // leaves issues null and falls through to an empty archive.
        try {
            File fi = new File(indexFile);
            if (issues==null && fi.exists()) {
                FileInputStream fis = new FileInputStream(fi);
                ObjectInputStream ois = new ObjectInputStream(fis);
                issues = (ArrayList)ois.readObject();
                ois.close();
                fis.close();
            }
        } catch (Exception e) {

        }
        // A loaded list is sorted, which also creates and fills issueIndex; an empty one gets an
        // empty map directly.
        if (issues!=null) {
            sortIssues();
        } else {
            issues = new ArrayList();
            issueIndex = new Hashtable();
        }
    }

    /**
     * Passes the credentials to the sync client; before startSession creates it this does nothing.
     */
    void notifyStore(String appName, String appGroup,String password) {
        if (sync != null) {
            sync.setIdentity(appName, appGroup, password);
        }
    }

    /**
     * Order matters: the client must exist with its listener set before refreshProducts resets it
     * and adds an entry per product; cleanupDone then copies finished products into baseDir, the
     * pump starts, and the client runs. Returns true in every case.
     */
    public boolean startSession(String appName, String appGroup,String password) {
        sync = new ArchiveSyncClient(host.issueCatalog.archiveUrl,host.issueCatalog.archiveParUrl,context);
        sync.listener = this;
        notifyStore(appName,appGroup,password);
        refreshProducts(true);
        cleanupDone();
        startIfNeeded();
        sync.runInBackground();
        return true;
    }

    /**
     * The parameter hides the sync field, which is reached as this.sync. With false, the client is
     * reset and products are only re-registered in the catalog; with true, unfinished products are
     * also requeued, sync entries rebuilt and marked deletions carried out.
     */
    public void refreshProducts(boolean sync) {
        this.sync.reset();
        for (int idx=0; issues!=null && idx<issues.size(); idx++) {
            ArrayList products = (ArrayList)((Hashtable)issues.get(idx)).get("issueDataProducts");
            for (int i=0; i<products.size(); i++) {
                Hashtable product = (Hashtable)products.get(i);
                String archiveDataType = (String)product.get("ArchiveDataType");
                if (archiveDataType.equals("ArchiveDataTypeProduct")) {
                    if (sync) {
                        String status = (String)product.get("downloadStatus");
                        // A product saved while downloading is reset to pause before it returns to
                        // readyProducts; products without a status stay off the list.
                        // pollReadyProduct picks only play, so paused ones wait for setStatusFor.
                        if (status!=null&&!status.equals("done")) {
                            if (status.equals("downloading")) {
                                product = setStatus(product, "pause");
                            }
                            readyProducts.add(product);
                        }
                    }
                    Hashtable issueGlobalDict = (Hashtable)product.get("issueGlobalDict");
                    Hashtable productDict = (Hashtable)product.get("productGlobalDict");
                    if (issueGlobalDict!=null&&productDict!=null) {
                        if (sync) {
                            String issueName = (String)product.get("issueName");
                            String productName = (String)productDict.get(IssueEntry.NAME_ATTR);
                            String toDelete = (String)product.get("toDelete");
                            if (toDelete == null || toDelete.equals("0")) {
                                this.sync.buildEntry(issueName, productName);
                            } else {
                                if (toDelete!=null&&toDelete.equals("1")) {
                                    // removeProduct returns true here only when the whole issue
                                    // was dropped; idx-- with break revisits the same position,
                                    // which now holds the next issue.
                                    if (removeProduct(product, false, false)) {
                                        idx--;
                                        break;
                                    }
                                    // If the product left the list, the next product now sits at
                                    // i, and i-- keeps the loop from skipping it.
                                    if (i<products.size()&&products.get(i)!=product) {
                                        i--;
                                    }
                                }
                            }
                        }
                        registerIssue(product);
                    }
                }
            }
        }
    }

    /**
     * Switching running off while nothing is dispatching starts a dispatch at once, since
     * advanceQueue takes plain tasks only while running is false.
     */
    public void setEnabled(boolean value) {
        synchronized (queue) {
            boolean previous = running;
            running = value;
            if (running==false&&previous!=running&&!downloading) {
                processQueue();
            }
        }
    }

    /**
     * Rebuilds one sync entry per live product as refreshProducts(true) does, without requeueing
     * or catalog registration, and performs deletions marked toDelete. When an issue and product
     * are named, their entry is built first and flagged forceRemoteSync. Finishes by running the
     * client in the background.
     */
    void resyncIssue(String issueName,String productName) {
        sync.reset();
        if (issueName!=null&&productName!=null) {
            Hashtable task = sync.buildEntry(issueName, productName);
            task.put("forceRemoteSync", new Boolean(true));
        }
        for (int idx=0; issues!=null && idx<issues.size(); idx++) {
            ArrayList products = (ArrayList)((Hashtable)issues.get(idx)).get("issueDataProducts");
            for (int i=0; i<products.size(); i++) {
                Hashtable product = (Hashtable)products.get(i);
                String archiveDataType = (String)product.get("ArchiveDataType");
                if (archiveDataType.equals("ArchiveDataTypeProduct")) {
                    Hashtable issueGlobalDict = (Hashtable)product.get("issueGlobalDict");
                    Hashtable productDict = (Hashtable)product.get("productGlobalDict");
                    if (issueGlobalDict!=null&&productDict!=null) {
                        String issueName2 = (String)product.get("issueName");
                        String productName2 = (String)productDict.get(IssueEntry.NAME_ATTR);
                        String toDelete = (String)product.get("toDelete");
                        if (toDelete == null || toDelete.equals("0")) {
                            sync.buildEntry(issueName2, productName2);
                        } else {
                            if (toDelete!=null&&toDelete.equals("1")) {
                                if (removeProduct(product,false, false)) {
                                    idx--;
                                    break;
                                }
                                if (i<products.size()&&products.get(i)!=product) {
                                    i--;
                                }
                            }
                        }
                    }
                }
            }
        }
        sync.runInBackground();
    }

    @Override
    public void onBatchResult(ArrayList results, DataRecord error) {
        if (listener!=null) {
            if (results!=null&&results.size()!=0) {
                listener.onBatchLoaded(results,error);
            } else {
                listener.onBatchLoaded(null,error);
            }
        }
    }

    /**
     * Overwrites indexFile with the whole issues list through Java serialization; errors are only
     * printed, so a failed write leaves the previous file. Sorting first also rebuilds issueIndex.
     */
    public void saveIndex(boolean sort) {
        if (sort) {
            resortIssues();
        }
        try {
            FileOutputStream fos = new FileOutputStream(new File(indexFile));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(issues);
            oos.close();
            fos.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void saveAll() {
        saveIndex(true);
    }

    /**
     * Because started is static, a second call starts no second pump until a new manager clears
     * the flag.
     */
    void startIfNeeded() {
        if (!started) {
            started = true;
            scheduleDownloadPump();
        }
    }

    /**
     * Each round tries startNextDownload, then arms a fresh one-shot Timer for 3000 ms; when it
     * fires, a new thread cancels that timer, ending its thread, and runs the next round. The
     * chain ends only when started is false.
     */
    void scheduleDownloadPump() {
        if (!started) {
            return;
        }
        startNextDownload();
        final java.util.Timer timer = new java.util.Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        timer.cancel();
                        timer.purge();
                        scheduleDownloadPump();
                    }
                }).start();
            }
        };
        timer.schedule(timerTask,3000L);
    }

    /**
     * Changes the status and notifies the listener without saving the index.
     */
    Hashtable setStatus(Hashtable product, String state) {
        return updateStatus(product,state,false,false);
    }

    /**
     * A null state leaves the status as it is and skips the listener but still saves when save is
     * set, which onResult uses to persist a shorter file list. Saving goes through saveAll, so the
     * index is also resorted.
     */
    Hashtable updateStatus(Hashtable product, String state, boolean persist, boolean save) {
        if (product!=null) {
            if (state!=null) {
                product.put("downloadStatus", state);
            }
            if (save) {
                saveAll();
            }
            if (state!=null) {
                if (listener!=null) {
                    DownloadStatus status = parseStatus(state);
                    listener.onStatusUpdate(status,product);
                }
            }
        }
        return product;
    }

    /**
     * Share of files already consumed: filesListCount 8 with 2 entries left in filesList gives (8
     * - 2) / 8 = 0.75. Returns 0 before the file list exists and when the count is 0;
     * downloadNextFile sets both keys together.
     */
    public static float progressOf(Hashtable product) {
        if (product!=null) {
            ArrayList files = (ArrayList)product.get("filesList");
            if (files!=null) {
                int remaining = files.size();
                int total = ((Integer)product.get("filesListCount")).intValue();
                if (total!=0) {
                    float progress = (total - remaining);
                    progress /= total;
                    return progress;
                }
            }
        }
        return 0;
    }

    /**
     * Computes the same share as progressOf, as 1 / count * (count - remaining), and passes it to
     * onProductProgress with the error; nothing is sent before filesList exists.
     */
    void reportProgress(Hashtable product,DataRecord error) {
        if (product!=null) {
            String state = (String)product.get("downloadStatus");
            String type = (String)product.get("ArchiveDataType");
            if (!state.equals("done")&&!state.equals("downloading")&&!state.equals("play")) {
                state.equals("pause");
            }
            ArrayList files = (ArrayList)product.get("filesList");
            if (files!=null) {
                float progress = 0;
                int remaining = files.size();
                int total = (Integer)product.get("filesListCount");
                if (total!=0) {
                    float count = total;
                    progress = 1.0F / count * (count - remaining);
                }
                if (listener!=null) {
                    listener.onProductProgress(error,product,progress);
                }
            }
        }
    }

    /**
     * productThumb is stored as folderName/name.png, so joining it with rootPath points into
     * baseDir, where onDocument and onThumbnail wrote the PNG.
     */
    public static String thumbPath(Hashtable product) {
        String result = null;
        String pngPath;
        if (product!=null) {
            pngPath = (String)product.get("productThumb");
            result = PathUtil.joinPaths(instance.rootPath,pngPath);
        }
        return result;
    }

    /**
     * The page is stored as text; when absent, the value formatted from -1 is parsed instead, and
     * non-numeric text throws NumberFormatException.
     */
    public static int pageOf(Hashtable item) {
        if (item!=null) {
            String page = (String)item.get("archivioDataProductTypeOnePage");
            return Integer.parseInt(page == null ? TextFileUtil.format("%d", Integer.valueOf(-1)) : page);
        }
        return -1;
    }

    public static Hashtable toDisplayItem(Hashtable product) {
        return buildDisplayItem(product,0);
    }

    /**
     * Flattens a product into the keys the listener reads; optional keys are set only when
     * present, while progress is always set. Progress is rounded up to two places, so 0.123
     * becomes ceil(12.3) / 100 = 0.13, and offset is added to the page, so page 4 with offset 1
     * gives 5.
     */
    public static Hashtable buildDisplayItem(Hashtable product, int offset) {
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        String mainIssueName = (String)product.get("mainIssueName");
        String thumbPath = thumbPath(product);
        String productPath = (String)product.get("relativeProductPath");
        double progress = ArchiveManager.progressOf(product);
        String status = (String)product.get("downloadStatus");
        int _pageNumber = pageOf(product);
        Boolean remote = (Boolean)product.get("dataSourceRemote");
        progress = Math.ceil(progress * 100) / 100;
        Hashtable result = new Hashtable();
        if (issueName!=null) {
            result.put("issueName", issueName);
        }
        if (productName!=null) {
            result.put("productName", productName);
        }
        if (mainIssueName!=null) {
            result.put("mainIssueName",mainIssueName);
        }
        if (thumbPath!=null) {
            result.put("thumbPathFileName",thumbPath);
        }
        if (productPath!=null) {
            result.put("relativePath",productPath);
        }
        if (status!=null) {
            result.put("status",status);
        }
        if (_pageNumber!=-1) {
            result.put("pageNumber",new Integer(_pageNumber + offset));
        }
        result.put("progress",new Double(progress));
        if (remote!=null) {
            result.put("remote",remote);
        }
        return result;
    }

    /**
     * Returns the live product tables, not copies, and only those whose thumbnail has been
     * written.
     */
    public ArrayList getThumbProducts() {
        ArrayList result = new ArrayList();
        if (issues!=null) {
            for (int idx=0; idx<issues.size(); idx++) {
                ArrayList products = (ArrayList)((Hashtable)issues.get(idx)).get("issueDataProducts");
                if (products!=null) {
                    for (int i=0; i<products.size(); i++) {
                        Hashtable product = (Hashtable)products.get(i);
                        String thumbPath = (String)product.get("productThumb");
                        if (thumbPath!=null) {
                            result.add(product);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * kind is passed on as the page offset. Archived products come first, then each queued task as
     * a paused entry flagged noSync.
     */
    public ArrayList getPageProducts(int kind) {
        ArrayList results = new ArrayList();
        ArrayList products = getThumbProducts();

        for (int i=0; i<products.size(); i++) {
            Hashtable item = (Hashtable)products.get(i);
            results.add(ArchiveManager.buildDisplayItem(item, kind));
        }
        if (queue!=null) {
            synchronized (queue) {
            for (int i=0; i<queue.size(); i++) {
                // Works on a copy so the queued task itself keeps its original keys.
                Hashtable task  = new Hashtable((Hashtable)queue.get(i));
                String page = (String)task.get("page");
                if (page!=null) {
                    // A page task is given the names its finished product will carry:
                    // mainIssueName issue_product and productName with the page suffix appended.
                    String suffix = ProductDownloader.pageSuffix(Integer.parseInt(page));
                    String issueName = (String)task.get("issueName");
                    String productName = (String)task.get("productName");
                    String mainIssueName = ArchiveManager.joinKey(issueName,productName);
                    String archiveProductName = TextFileUtil.concat(productName,suffix);
                    task.put("archivioDataProductTypeOnePage", page);
                    task.put("mainIssueName", mainIssueName);
                    task.put("productName",archiveProductName);
                    task.put("downloadStatus","pause");
                }
                Hashtable product = buildDisplayItem(task, kind);
                product.put("noSync", new Boolean(true));
                results.add(product);
            }
            }
            // Resorted only when the list has more entries than sync.results, using issueName and
            // pageNumber.
            if (sync!=null&&sync.results!=null&&results.size()>sync.results.size()) {
                sortByIssueAndPage(results);
            }
        }
        return new ArrayList(results);
    }

    /**
     * Sorts newest issue first by the date parsed from issueName. Page numbers are compared only
     * when both items have one, and that result counts only for items of the same date. An
     * issueName that parses to null makes the compare throw.
     */
    void sortByIssueAndPage(ArrayList items) {
        Collections.sort(items, new Comparator() {
            public int compare(Object a,Object b) { return compareEntries((Hashtable)a,(Hashtable)b); }

            public int compareEntries(Hashtable a,Hashtable b) {
                String issueName_1 = (String)a.get("issueName");
                Integer page_1 = (Integer)a.get("pageNumber");
                String issueName_2 = (String)b.get("issueName");
                Integer page_2 = (Integer)b.get("pageNumber");
                int result = 0;
                Date dt_1 = DateUtils.parseDate(issueName_1);
                Date dt_2 = DateUtils.parseDate(issueName_2);
                if (page_1!=null&&page_2!=null) {
                    result = page_1.compareTo(page_2);
                }

                int kind = dt_1.compareTo(dt_2);
                if (kind>0) {
                    result = -1;
                } else {
                    if (kind!=0) {
                        result = 1;
                    }
                }
                return result;
            }
        });
    }

    /**
     * One dispatch attempt without releasing a slot.
     */
    boolean processQueue() {
        return advanceQueue(false,null);
    }

    /**
     * With done set, one slot is released first: activeCount drops and the manager leaves tasks.
     * The task chosen is the first flagged forceRemoteSync or, while running is false, the head.
     * If a slot is free it leaves the queue and sync.results and runs on its own ProductTask
     * thread; otherwise it stays queued. Example: max 10, 9 active, 3 queued gives one start, 10
     * active, result true and no pump, so the next release dispatches the next task.
     */
    boolean advanceQueue(boolean done,IssueManager manager) {
        synchronized (queue) {
            boolean result = false;
            if (done) {
                downloading = false;
                activeCount--;
                if (manager!=null) {
                    tasks.remove(manager);
                }
            }
            int size = queue.size();
            int idxPre = indexOfForceSync(queue);
            if (size>0&&(!running||idxPre>=0)) {
                if (idxPre<0) {
                    idxPre = 0;
                }
                Hashtable task = (Hashtable)queue.get(idxPre);
                if (listener!=null) {
                    // Reports activeCount + 1 before the capacity check, so a full queue reports
                    // one more than the limit.
                    listener.onQueueSlots(activeCount+1,maxConcurrentDownloads);
                }
                if (activeCount<maxConcurrentDownloads) {
                    if (listener!=null) {
                        listener.onPageReady(task,size);
                    }
                    downloading = true;
                    activeCount+=1;
                    queue.remove(idxPre);
                    if (sync.results!=null) {
                        sync.results.remove(task);
                    }
                    new Thread(new ProductTask(task)).start();
                }
                // True while tasks stay queued; callers treat false as the end of queued work.
                if (queue.size()>0) {
                    result = true;
                }
            } else {
                if (size==0) {
                    if (tasks!=null&&tasks.size()==0) {
                        if (listener!=null) {
                            listener.onQueueEmpty();
                        }
                    }
                }
            }
            if (result == true) {
                // Chains the next dispatch on a fresh thread while slots remain, so a batch drains
                // one thread hop per task.
                if (activeCount<maxConcurrentDownloads) {
                    new Thread(new QueuePump()).start();
                }
            }
            return result;
        }
    }

    /**
     * Newest issue date first; the page order only decides between entries of the same date. Pages
     * are strings here and compare by characters, so "10" sorts before "9". enqueueTasks calls
     * this outside the queue lock.
     */
    void sortQueue() {
        Collections.sort(queue, new Comparator() {
            public int compare(Object a,Object b) { return compareEntries((Hashtable)a,(Hashtable)b); }

            public int compareEntries(Hashtable a,Hashtable b) {
                String issueName_1 = (String)a.get("issueName");
                String page_1 = (String)a.get("page");
                String issueName_2 = (String)b.get("issueName");
                String page_2 = (String)b.get("page");
                int result = 0;
                Date dt_1 = DateUtils.parseDate(issueName_1);
                Date dt_2 = DateUtils.parseDate(issueName_2);
                if (page_1!=null&&page_2!=null) {
                    result = page_1.compareTo(page_2);
                }

                int kind = dt_1.compareTo(dt_2);
                if (kind>0) {
                    result = -1;
                } else {
                    if (kind!=0) {
                        result = 1;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Runs processQueue on a separate thread, which lets advanceQueue start the next dispatch
     * without calling itself while it holds the queue lock.
     */
    class QueuePump implements Runnable {

        @Override
        public void run() {
            processQueue();
        }
    }

    /**
     * With front set, each task is inserted at position 0 in turn, so a batch [a, b] ahead of x
     * ends up as b, a, x. A null list adds nothing but still triggers a dispatch.
     */
    public void enqueueTasks(ArrayList newTasks,boolean front) {
        synchronized (queue) {
            for (int i=0; newTasks!=null&&i<newTasks.size(); i++) {
                Hashtable task = (Hashtable)newTasks.get(i);
                if (front) {
                    queue.add(0,task);
                } else {
                    queue.add(task);
                }
            }
        }

        if (sortPending) {
            sortQueue();
            sortPending = false;
        }

        processQueue();
    }

    public void enqueue(ArrayList newTasks) {
        enqueueTasks(newTasks,false);
    }

    /**
     * Position of the first task whose forceRemoteSync is true, or -1 when there is none.
     */
    int indexOfForceSync(ArrayList queue) {
        for (int i=0; queue!=null&&i<queue.size(); i++) {
            Hashtable task = (Hashtable)queue.get(i);
            boolean value = false;
            if (task.get("forceRemoteSync")!=null) {
                value = (Boolean)task.get("forceRemoteSync");
            }
            if (value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the sync client only when the product is not yet remote; the flag is set and the index
     * saved only when syncPage reports a change. pageOf gives -1 for whole products.
     */
    public void markRemote(Hashtable product) {
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        int page = pageOf(product);
        Boolean remote = (Boolean)product.get("dataSourceRemote");
        boolean changed = false;
        if (remote==null||remote==false) {
            changed = sync.syncPage(issueName,productName,page, true);
        }
        if (changed) {
            product.put("dataSourceRemote", new Boolean(true));
            saveAll();
        }
    }

    /**
     * Runs on a ProductTask thread with the manager locked. A new issue gets an empty product list
     * and map, and its index is the list size before the add, which is the position it takes.
     */
    void addProductToIssue(Hashtable current) {
        synchronized (this) {
            saving = true;
            if (issues==null) {
                issues = new ArrayList();
                issueIndex = new Hashtable();
            }
            String mainIssueName = (String)current.get("mainIssueName");
            Integer issueNumber = (Integer)issueIndex.get(mainIssueName);
            Hashtable issue;
            if (issueNumber ==null) {
                issue = new Hashtable();
                ArrayList issueDataProducts = new ArrayList();
                Hashtable kArchivioDataProductsIndexByProductName = new Hashtable();
                issue.put("issueName", mainIssueName);
                issue.put("issueDataProducts", issueDataProducts);
                issue.put("kArchivioDataProductsIndexByProductName", kArchivioDataProductsIndexByProductName);
                issueNumber = new Integer(issues.size());
                issueIndex.put(mainIssueName,issueNumber);
                synchronized (issues) {
                    issues.add(issue);
                }
            }
            if (issueNumber!=null) {
                issue =(Hashtable)issues.get(issueNumber);
                String cover = (String)issue.get("issuePathFileNameThumb");
                attachProduct(current,issue);
            }
        }
    }

    /**
     * relativeProductPath follows the same product/issue layout as buildPath, but under
     * folderName. Only ArchiveDataTypeProduct entries go on to a download.
     */
    void attachProduct(Hashtable product,Hashtable issue) {
        if (product!=null) {
            String archiveType = (String)product.get("ArchiveDataType");
            String issueName = (String)product.get("issueName");
            String productName = (String)product.get("productName");
            String relativePath = String.format("%s/%s/%s",folderName,productName,issueName);
            product.put("relativeProductPath", relativePath);
            if (archiveType.equals("ArchiveDataTypeProduct")) {
                startProductDownload(product,issue);
            }
        }
    }

    /**
     * A copy of the product is what goes into the issue and becomes the IssueManager's
     * extraParams, so the callbacks change the stored entry. A new name is indexed at the end of
     * the list and an IssueManager is started with the URL from findBaseUrl and the product
     * timestamp, keeping the slot until a callback releases it. A name already in the issue
     * releases the slot here and dispatches the next task.
     */
    void startProductDownload(Hashtable product,Hashtable issue) {
        Hashtable current = new Hashtable(product);
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        String productTimeStamp = (String)product.get("productTimeStamp");
        String productMode = (String)product.get("productMode");
        if (issueName!=null&&productName!=null) {
            product.put("progressDownload", new Integer(0));
            ArrayList issueDataProducts = (ArrayList)issue.get("issueDataProducts");
            Hashtable kArchivioDataProductsIndexByProductName = (Hashtable)issue.get("kArchivioDataProductsIndexByProductName");
            Integer productIndex = (Integer)kArchivioDataProductsIndexByProductName.get(productName);
            if (productIndex ==null) {
                kArchivioDataProductsIndexByProductName.put(productName,new Integer(issueDataProducts.size()));
                issueDataProducts.add(current);
                String baseUrl = findBaseUrl(issueName,productName);
                if (tasks==null) {
                    tasks = new ArrayList();
                }
                IssueManager manager = new IssueManager(baseUrl,NewsstandManager.cacheDir,issueName,productName,productMode,context);
                tasks.add(manager);
                manager.listener = this;
                manager.extraParams = current;
                manager.start2(productTimeStamp);
                return;
            } else {
                downloading = false;
                activeCount--;
            }
        }
        if (!processQueue()) {
            saving = false;
        }
    }

    // Fallback issue dictionary for products whose issue is not in the catalog.
    static Hashtable defaultIssueDict(Hashtable product) {
        String issueName = (String)product.get("issueName");
        String title = DateUtils.formatItalianDate(issueName);
        Hashtable result = new Hashtable();
        result.put("name", issueName);
        result.put("title", title);
        result.put("no_pubbl", "0");
        return result;
    }

    // Fallback product dictionary for products not found in the catalog.
    static Hashtable defaultProductDict(Hashtable product) {
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        String productType = (String)product.get("productType");
        String collectionName = stripNumericSuffix(productName);
        String title = (String)CatalogLoader.productsByName.get(collectionName).attributes.get("title");
        String issueDate = DateUtils.formatDateTime(issueName);
        Hashtable result = new Hashtable();
        result.put(IssueEntry.DATE_KEY, issueDate);
        result.put(IssueEntry.ENABLED_KEY, "1");
        result.put(IssueEntry.PRICE_KEY, "0");
        result.put(IssueEntry.NAME_ATTR, productName);
        result.put(IssueEntry.TEST_MODE_KEY, "0");
        result.put(IssueEntry.DOWNLOADABLE_KEY, "1");
        result.put(IssueEntry.POSITION_KEY, "-2");
        result.put(IssueEntry.TITLE_KEY, title);
        result.put(IssueEntry.TYPE_KEY, productType);
        return result;
    }

    @Override
    public void onIssueReady(DataRecord error, IssueManager manager, Hashtable args) {
        Hashtable current = manager.extraParams;
        if (error == null) {
            current.put("filesIndexFileName", manager.filesIndex);
            current.put("filesIndexFileTimeStamp", manager.filesIndexTimestamp);
            String mainCover = (String)current.get("mainCover");
            IssueEntry entry = host.issueCatalog.findIssue(manager.issueId);
            Hashtable issueGlobalDict;
            Hashtable productDict;
            if (entry != null) {
                issueGlobalDict = entry.attributes;
                productDict = entry.findItemByName(manager.issueFolder);
            } else {
                issueGlobalDict = defaultIssueDict(current);
                productDict = defaultProductDict(current);
            }
            if (productDict == null) {
                productDict = defaultProductDict(current);
            }
            if (productDict != null && mainCover == null) {
                current.put("issueGlobalDict", issueGlobalDict);
                current.put("productGlobalDict", productDict);
            }
            manager.loadPreviewImage(0, true);
        } else {
            notifyDownloaded(manager.issueId, current, false, error);
            if (!advanceQueue(true, manager)) {
                saving = false;
            }
        }
    }

    /**
     * Two passes share this callback. With mainCover set, the preview becomes the issue cover at
     * largeSize, named after the source file; mainCover is then removed and attachProduct runs
     * again for the product. Without it, the preview becomes the product thumbnail at smallSize,
     * named productName_issue_base_product.png, and the product goes on the ready list.
     */
    @Override
    public void onDocument(DataRecord error, ItemAttributes item, IssueManager manager, Hashtable args) {
        Hashtable current = manager.extraParams;
        String mainCover = (String)current.get("mainCover");
        if (error == null) {
            String issueName = manager.issueId;
            String fileName = PathUtil.getFileName(item.url);
            String baseName = PathUtil.removeExtension(fileName);
            String pngFileName = PathUtil.qualifyName(TextFileUtil.format("%s_%s_%s_product", new Object[]{manager.issueFolder, manager.issueId, baseName}), "png");
            String pngPathFileName = PathUtil.joinPaths("", pngFileName);
            GridPoint size = this.smallSize;
            if (mainCover != null) {
                pngFileName = PathUtil.qualifyName(PathUtil.removeExtension(fileName), "png");
                pngPathFileName = PathUtil.joinPaths("", pngFileName);
                size = largeSize;
            }
            String outputPath = PathUtil.joinPaths(new String(baseDir), pngFileName);
            Bitmap bitmap = null;
            if (this.listener != null) {
                String collectionName = stripNumericSuffix(manager.issueFolder);
                // A null bitmap, because there is no listener or rendering failed, writes nothing
                // and keeps the product off readyProducts, though the slot is still released on
                // the product pass.
                bitmap = this.listener.createThumbnail(item.url, item.type, size, collectionName, null);
            }
            String relativePath = PathUtil.joinPaths(folderName, pngPathFileName);
            if (bitmap != null) {
                // Saved as PNG at quality 100; productThumb and the ready list are updated only
                // for a successful save on the product pass.
                if (FileUtil.saveBitmap(bitmap, outputPath, Bitmap.CompressFormat.PNG, 100) && mainCover == null) {
                    current.put("productThumb", relativePath);
                    String downloadStatus = (String)current.get("downloadStatus");
                    // A product already paused stays paused; otherwise play makes it eligible for
                    // the download pump.
                    if (downloadStatus == null || !downloadStatus.equals("pause")) {
                        current = setStatus(current, "play");
                    }
                    saveIndex(false);
                    synchronized (readyProducts) {
                        readyProducts.add(current);
                    }
                }
                // The manager recycles the bitmap after saving, on both passes.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            if (mainCover == null) {
                if (this.listener != null) {
                    Hashtable issueGlobalDict = (Hashtable)current.get("issueGlobalDict");
                    Hashtable productDict = (Hashtable)current.get("productGlobalDict");
                    Boolean remoteValue = (Boolean)current.get("dataSourceRemote");
                    boolean remote;
                    if (remoteValue == null || !remoteValue) {
                        remote = false;
                    } else {
                        remote = true;
                    }
                    if (issueGlobalDict != null && productDict != null) {
                        registerIssue(current);
                    }
                    // For a remote product, an empty sync.results list is reported through
                    // onBatchLoaded with that same list.
                    if (remote) {
                        sync.results.size();
                        if (sync.results.size() == 0) {
                            if (listener != null) {
                                listener.onBatchLoaded(sync.results, error);
                            }
                        }
                    }
                    notifyDownloaded(issueName, current, remote, error);
                }
                // The slot is released here, as in onThumbnail.
                if (!advanceQueue(true, manager)) {
                    saving = false;
                }
            }
            // Cover pass: the issue keeps the cover path and mainCover is removed before
            // attachProduct runs again. Since the first pass already indexed this product name,
            // startProductDownload takes its already-present branch, which releases the slot and
            // dispatches the next task instead of starting a second IssueManager.
            if (mainCover != null) {
                String mainIssueName = (String)current.get("mainIssueName");
                Integer issueNumber = (Integer)issueIndex.get(mainIssueName);
                Hashtable issue = (Hashtable)issues.get(issueNumber);
                issue.put("issuePathFileNameThumb", relativePath);
                current.remove("mainCover");
                attachProduct(current, issue);
            }
        } else {
            notifyDownloaded(manager.issueId, current, false, error);
            if (!advanceQueue(true, manager)) {
                saving = false;
            }
        }
    }

    @Override
    public void onThumbnail(DataRecord error, ItemAttributes item, IssueManager manager, Hashtable args) {
        Hashtable current = manager.extraParams;
        String mainCover = (String)current.get("mainCover");
        if (error == null) {
            String issueName = manager.issueId;
            String fileName = PathUtil.getFileName(item.url);
            String baseName = PathUtil.removeExtension(fileName);
            String pngFileName = PathUtil.qualifyName(TextFileUtil.format("%s_%s_%s_product", new Object[]{manager.issueFolder, manager.issueId, baseName}), "png");
            String pngPathFileName = PathUtil.joinPaths("", pngFileName);
            GridPoint size = this.smallSize;
            if (mainCover != null) {
                pngFileName = PathUtil.qualifyName(PathUtil.removeExtension(fileName), "png");
                pngPathFileName = PathUtil.joinPaths("", pngFileName);
                GridPoint coverSize = this.largeSize;
            }
            String outputPath = PathUtil.joinPaths(new String(baseDir), pngFileName);
            String sourcePath = PathUtil.joinPaths(PathUtil.getParentPath(item.url), PathUtil.getFileName(item.url));
            boolean copied;
            try {
                FileUtils.copyFile(new File(sourcePath), new File(outputPath));
                copied = true;
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }
            String relativePath = PathUtil.joinPaths(folderName, pngPathFileName);
            // A failed copy sends an error record with a description to the listener, releases the
            // slot and stops here, so neither the thumbnail nor the ready list is updated.
            if (!copied) {
                Hashtable info = new Hashtable();
                info.put("description", "Error generating preview");
                notifyDownloaded(issueName, current, false, new DataRecord("publisher.example", -1, info));
                if (!advanceQueue(true, manager)) {
                    saving = false;
                }
                return;
            }
            if (mainCover == null) {
                current.put("productThumb", relativePath);
                String downloadStatus = (String)current.get("downloadStatus");
                if (downloadStatus == null || !downloadStatus.equals("pause")) {
                    current = setStatus(current, "play");
                }
                saveIndex(false);
                synchronized (readyProducts) {
                    readyProducts.add(current);
                }
            }
            if (mainCover == null) {
                if (this.listener != null) {
                    Hashtable issueGlobalDict = (Hashtable)current.get("issueGlobalDict");
                    Hashtable productDict = (Hashtable)current.get("productGlobalDict");
                    Boolean remoteValue = (Boolean)current.get("dataSourceRemote");
                    boolean remote;
                    if (remoteValue == null || !remoteValue) {
                        remote = false;
                    } else {
                        remote = true;
                    }
                    if (issueGlobalDict != null && productDict != null) {
                        registerIssue(current);
                    }
                    if (remote) {
                        sync.results.size();
                        if (sync.results.size() == 0) {
                            if (listener != null) {
                                listener.onBatchLoaded(sync.results, error);
                            }
                        }
                    }
                    notifyDownloaded(issueName, current, remote, error);
                }
                if (!advanceQueue(true, manager)) {
                    saving = false;
                }
            }
            if (mainCover != null) {
                String mainIssueName = (String)current.get("mainIssueName");
                Integer issueNumber = (Integer)issueIndex.get(mainIssueName);
                Hashtable issue = (Hashtable)this.issues.get(issueNumber);
                issue.put("issuePathFileNameThumb", relativePath);
                current.remove("mainCover");
                attachProduct(current, issue);
            }
        } else {
            notifyDownloaded(manager.issueId, current, false, error);
            if (!advanceQueue(true, manager)) {
                saving = false;
            }
        }
    }

    /**
     * A catalog product without a publication value returns defaultUrl before any scan. Otherwise
     * repositories are checked in order and the first whose inclusive start to end range holds the
     * issue date and has a url wins. The issue name must parse to a date once a repository has
     * both bounds.
     */
    public String findBaseUrl(String issueName,String productName) {
        String result = defaultUrl;
        Date dtIssue = DateUtils.parseDate(issueName);
        if (host!=null&&host.issueCatalog!=null) {
            IssueEntry entry = host.issueCatalog.findIssue(issueName);
            if (entry!=null) {
                Hashtable product = entry.findItemByName(productName);
                if (product!=null) {
                    String publication = (String)product.get(IssueEntry.PUBLICATION_KEY);
                    if (publication==null) {
                        return result;
                    }
                }
            }

            for (int i=0; i<host.issueCatalog.repositories.size(); i++) {
                Map section = (Map)host.issueCatalog.repositories.get(i);
                String startIssue = (String)section.get("startIssue");
                String endIssue = (String)section.get("endIssue");
                if (startIssue!=null&&endIssue!=null) {
                    Date dt1 = DateUtils.parseDate(startIssue);
                    Date dt2 = DateUtils.parseDate(endIssue);
                    if (dtIssue.getTime()>=dt1.getTime()&&dtIssue.getTime()<=dt2.getTime()) {
                        String sectionUrl = (String)section.get("url");
                        if (sectionUrl!=null) {
                            result = sectionUrl;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The user's delete: a DEL is stored for the remote archive and the product is marked, then
     * the resync removes it here and sends the DEL if the server still lists it.
     */
    public void deleteProduct(String issueName,String productName) {
        Hashtable product = getProduct(issueName,productName);
        if (product!=null) {
            // Page "-1" records the delete for the whole product.
            ArchiveSyncClient.recordPersistAction(issueName, productName, "-1", ArchiveSyncClient.PersistAction.PersistProductsActionType_DEL);
            // With flag set, removeProduct only marks toDelete and saves; the resync loop that
            // follows finds the mark and removes files and entry.
            removeProduct(product, true, false);
            resyncIssue(null, null);
        }
    }

    public boolean fetchProduct(String issueName,String productName,int page,ValueHolder<Boolean> removedHolder) {
        return fetchProductCore(issueName,productName,page,removedHolder, true);
    }

    /**
     * Searches every issue for the stored product with this issue name and product name, the name
     * taking the page suffix when a page is given and it has no page number yet. A match has its
     * local files and entry removed, with a forced resync for it when reset is set; the holder
     * receives whether the whole issue was dropped. Returns whether a match was found.
     */
    public boolean fetchProductCore(String issueName, String productName,int page,ValueHolder<Boolean> removedHolder, boolean reset) {
        synchronized (issues) {
            String name = productName;
            if (page!=-1) {
                String pageName = ProductDownloader.extractPageNumber(name);
                if (pageName==null) {
                    String suffix = ProductDownloader.pageSuffix(page);
                    name = name + suffix;
                }
            }
            for (int i = 0; issues!=null&&i<issues.size(); i++) {
                ArrayList products = (ArrayList)((Hashtable)issues.get(i)).get("issueDataProducts");
                for (int j=0; j<products.size(); j++) {
                    Hashtable current = (Hashtable)products.get(j);
                    String archiveDataType = (String)current.get("ArchiveDataType");
                    if (archiveDataType.equals("ArchiveDataTypeProduct")) {
                        String issueName2 = (String)current.get("issueName");
                        String productName2 = (String)current.get("productName");
                        if (issueName2 != null && productName2 != null && issueName2.equals(issueName) && productName2.equals(name)) {
                            Boolean removed = new Boolean(removeProduct(current, false, reset));
                            removedHolder.set(removed);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }


    @Override
    public void onRemoteResult(String issueName,String productName,String pageNumber,DataRecord error) {
        Hashtable product = findProduct(issueName,productName,Integer.parseInt(pageNumber));
        if(product!=null) {
            float progress = progressOf(product);
            String downloadStatus = (String)product.get("downloadStatus");
            Boolean remote = (Boolean)product.get("dataSourceRemote");
            if (progress == 0&&downloadStatus!=null&&remote!=null&&downloadStatus.equals("pause")&&remote==true) {
                ValueHolder<Boolean> holder = new ValueHolder<>(false);
                fetchProduct(issueName, productName, Integer.parseInt(pageNumber), holder);
            }
        }
    }

    /**
     * Runs one dispatched task; a task without onePage is registered through addProductToIssue,
     * one with it has its page string parsed and a page download started with remote sync.
     */
    class ProductTask implements Runnable {
        Hashtable product;
        public ProductTask(Hashtable product) {
            this.product = product;
        }

        @Override
        public void run() {
            if (product.get("onePage")==null) {
                ArchiveManager.instance.addProductToIssue(product);
            } else {
                String productName = (String)product.get("productName");
                String issueName = (String)product.get("issueName");
                String page = (String)product.get("page");
                ArchiveManager.instance.startPageDownload(Integer.parseInt(page),issueName,productName,true);
            }
        }
    }

    /**
     * Returns null for an unknown name or a position past the end; issueIndex must exist, which
     * the constructor ensures.
     */
    Hashtable findIssue(String issueName) {
        Integer idx = (Integer)issueIndex.get(issueName);
        if (issues!=null) {
            if (idx!=null&&idx !=null) {
                if (idx.intValue() < issues.size()) {
                    return (Hashtable) issues.get(idx);
                }
            }
        }
        return null;
    }

    /**
     * With flag set, the product is only marked toDelete and saved, and true is returned.
     * Otherwise its files and entry are removed; if the issue is then empty, its cover under
     * cacheDir is deleted, the issue dropped and the list resorted, which rebuilds issueIndex, and
     * true is returned. The issue is found by the product's mainIssueName.
     */
    boolean removeProduct(Hashtable product,boolean flag,boolean reset) {
        synchronized (issues) {
            String issueName = (String)product.get("mainIssueName");
            Hashtable issue = findIssue(issueName);
            boolean result = false;
            if (issue!=null && product!=null) {
                String productType = (String)product.get("ArchiveDataType");
                if (productType.equals("ArchiveDataTypeProduct")) {
                    if (!flag) {
                        deleteProductFiles(product, issue, reset);
                    } else {
                        markToDelete(product, issue);
                        saveAll();
                        return true;
                    }
                }

                if (isIssueEmpty(issueName)&&issue!=null) {
                    String issueCoverPath = (String)issue.get("issuePathFileNameThumb");
                    if (issueCoverPath!=null) {
                        String issueCoverPath2 = PathUtil.joinPaths(NewsstandManager.cacheDir,issueCoverPath);
                        PathUtil.deleteRecursively(issueCoverPath2);
                    }
                    issues.remove(issue);
                    resortIssues();
                    result = true;
                }
                // The index is saved whether or not the issue was dropped.
                saveAll();
            }

            return result;
        }
    }

    /**
     * Sets the mark on the stored entry found by product name, which refreshProducts and
     * resyncIssue act on; an unknown name is ignored.
     */
    void markToDelete(Hashtable product,Hashtable issue) {
        String productName = (String)product.get("productName");
        ArrayList issueDataProducts = (ArrayList)issue.get("issueDataProducts");
        Hashtable kArchivioDataProductsIndexByProductName = (Hashtable)issue.get("kArchivioDataProductsIndexByProductName");
        Integer productIndexRef = (Integer)kArchivioDataProductsIndexByProductName.get(productName);
        if (productIndexRef!=null) {
            Hashtable productRef = (Hashtable)issueDataProducts.get(productIndexRef);
            productRef.put("toDelete", "1");
        }
    }

    /**
     * Deletes up to three places: the thumbnail under rootPath, the working folder from buildPath,
     * and the archived copy baseDir/product/issue when a files index was recorded. The entry then
     * leaves map and list, and the map is rebuilt because later products shift down one position.
     */
    void deleteProductFiles(Hashtable product,Hashtable issue,boolean reset) {
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        ArrayList issueDataProducts = (ArrayList)issue.get("issueDataProducts");
        Hashtable kArchivioDataProductsIndexByProductName = (Hashtable)issue.get("kArchivioDataProductsIndexByProductName");
        Integer productIndex = (Integer)kArchivioDataProductsIndexByProductName.get(productName);
        if (productIndex!=null) {
            Hashtable productRef = (Hashtable)issueDataProducts.get(productIndex);
            String productPathFileNameThumb = (String)productRef.get("productThumb");
            if (productPathFileNameThumb!=null) {
                String productThumb2 = PathUtil.joinPaths(rootPath,productPathFileNameThumb);
                PathUtil.deleteRecursively(productThumb2);
            }
            String productDirectoryName = buildPath(issueName,productName);
            if (productDirectoryName!=null) {
                PathUtil.deleteRecursively(productDirectoryName);
            }

            String filesIndexFileName = (String)product.get("filesIndexFileName");
            if (filesIndexFileName!=null) {
                String filesIndexPath = TextFileUtil.format("%s/%s", new Object[]{baseDir, productName});
                String filesIndexPath2 = TextFileUtil.format("%s/%s", new Object[]{filesIndexPath, issueName});
                PathUtil.deleteRecursively(filesIndexPath2);
            }
            kArchivioDataProductsIndexByProductName.remove(productName);
            issueDataProducts.remove(productRef);

            rebuildProductIndex(issue);
            if (reset) {
                resyncIssue(issueName,productName);
            }
        }
    }

    /**
     * An issue that cannot be found counts as empty.
     */
    boolean isIssueEmpty(String issueName) {
        Hashtable issue = findIssue(issueName);
        if (issue!=null) {
            ArrayList products = (ArrayList)issue.get("issueDataProducts");
            if (products!=null&&products.size()!=0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Positions follow the list order; a duplicate name keeps the later position.
     */
    void rebuildIssueIndex() {
        if (issues!=null) {
            if (issueIndex==null) {
                issueIndex = new Hashtable();
            }

            issueIndex.clear();
            for (int i=0; i<issues.size(); i++) {
                Hashtable issue = (Hashtable)issues.get(i);
                String issueName = (String)issue.get("issueName");
                issueIndex.put(issueName,new Integer(i));
            }
        }
    }

    /**
     * Same rebuild for one issue's products; a duplicate name keeps the later position.
     */
    void rebuildProductIndex(Hashtable issue) {
        ArrayList products = (ArrayList)issue.get("issueDataProducts");
        Hashtable productIndex = (Hashtable)issue.get("kArchivioDataProductsIndexByProductName");
        productIndex.clear();
        for (int i=0; i<products.size(); i++) {
            Hashtable product = (Hashtable)products.get(i);
            String productName = (String)product.get("productName");
            productIndex.put(productName,new Integer(i));
        }
    }

    /**
     * Newest first by the date parsed from the part of the issue key before the first underscore;
     * Collections.sort is stable, so equal dates keep their order. The index is rebuilt afterwards
     * because positions moved.
     */
    void sortIssues() {
        synchronized (issues) {
            Collections.sort(issues, new Comparator() {
                public int compare(Object a, Object b) {
                    return compareIssues((Hashtable) a, (Hashtable) b);
                }

                public int compareIssues(Hashtable _a, Hashtable _b) {
                    int result = 0;
                    String issueName_1 = (String) _a.get("issueName");
                    String issueName_2 = (String) _b.get("issueName");
                    String str1 = keyPrefix(issueName_1);
                    String str2 = keyPrefix(issueName_2);
                    Date dt_1 = DateUtils.parseDate(str1);
                    Date dt_2 = DateUtils.parseDate(str2);
                    result = dt_1.compareTo(dt_2);
                    if (result > 0) {
                        result = -1;
                    } else {
                        if (result < 0) {
                            result = 1;
                        }
                    }
                    return result;
                }
            });
        }
        rebuildIssueIndex();
    }

    void resortIssues() {
        sortIssues();
    }

    public Hashtable getProduct(String issueName,String productName) {
        return findProduct(issueName,productName,-1);
    }

    /**
     * First finds the issue under issueName joined with the resolved product name, then the
     * product inside it by name, with the page suffix added when page is not -1. A product name
     * that resolves to null looks up issueName_null.
     */
    public Hashtable findProduct(String issueName,String productName,int page) {
        String mainIssueName = joinKey(issueName,resolveProductName(productName));
        Integer issueNumber = (Integer)issueIndex.get(mainIssueName);
        if (issues!=null&&issueNumber !=null) {
            if (issueNumber.intValue()<issues.size()) {
                Hashtable issue = (Hashtable)issues.get(issueNumber);
                Hashtable idx = (Hashtable)issue.get("kArchivioDataProductsIndexByProductName");
                String name = new String(productName);
                if (page!=-1) {
                    String suffix = ProductDownloader.pageSuffix(page);
                    name = TextFileUtil.concat(name,suffix);
                }
                Integer pos = (Integer)idx.get(name);
                if (pos!=null) {
                    ArrayList products = (ArrayList)issue.get("issueDataProducts");
                    Hashtable product = (Hashtable)products.get(pos);
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Products in the catalog that are neither main products nor magazines are filed under the
     * name attribute from CatalogLoader; a name whose collection is not in the catalog resolves to
     * null.
     */
    public static String resolveProductName(String productName) {
        String name = stripNumericSuffix(productName);
        CatalogEntry product = CatalogLoader.productsByName.get(name);
        if (product!=null) {
            if (!product.isMainProduct && !product.isMagazine()) {
                name = CatalogLoader.getAttribute("name");
            }
        } else {
            name = null;
        }
        return name;
    }

    /**
     * The first play product is returned and stays on the list; done products are removed; any
     * other status stays untouched.
     */
    Hashtable pollReadyProduct() {
        ArrayList completed = new ArrayList();
        synchronized (readyProducts) {
            Hashtable result = null;
            for (int i=0; i<readyProducts.size(); i++) {
                Hashtable current = (Hashtable)readyProducts.get(i);
                String downloadStatus = (String)current.get("downloadStatus");
                if (downloadStatus!=null) {
                    boolean playing = downloadStatus.equals("play");
                    if (result==null&&playing) {
                        result = current;
                    } else {
                        if (downloadStatus.equals("done")) {
                            completed.add(current);
                        }
                    }
                }
            }
            for (int i=0; i<completed.size(); i++) {
                Hashtable product = (Hashtable)completed.get(i);
                readyProducts.remove(product);
            }
            return result;
        }
    }

    /**
     * Called each pump round. The chosen product becomes downloading and is saved; one whose
     * progress is already 1 is marked done at once. The remote folder is baseUrl with one trailing
     * slash, then collection and issue, so "base" gives "base/coll/iss/"; the local folder matches
     * buildPath. The files index is fetched first, and the product travels in the request as
     * ArchivedData so onResult can find it.
     */
    void startNextDownload() {
        if (readyProducts==null||currentDownload!=null) {
            return;
        }
        Hashtable current = pollReadyProduct();
        if (current!=null) {
            current = updateStatus(current,"downloading",false, true);
            currentDownload = current;
            String productName = (String)current.get("productName");
            String issueName = (String)current.get("issueName");
            float progress = progressOf(current);
            if (progress==1) {
                current = updateStatus(current,"done",true, true);
                currentDownload = null;
                notifyStatus(DownloadStatus.DownloadStatusType_done,current);
                return;
            }
            String collectionName = stripNumericSuffix(productName);
            String baseUrl = findBaseUrl(issueName,collectionName);
            String fullPath = TextFileUtil.format("%s%s/%s/", new Object[]{baseUrl.lastIndexOf("/")!= baseUrl.length()-1 ? baseUrl + "/" : baseUrl, collectionName, issueName});
            String outPath = TextFileUtil.format("%s/%s/%s", new Object[]{NewsstandManager.cacheDir,productName,issueName});
            downloader = new DownloadManager(fullPath,outPath,context);
            downloader.listener = this;
            downloader.cookies = NewsstandManager.buildCookies();
            Hashtable request = new Hashtable();
            request.put("ArchivedData", current);
            String url = (String)current.get("filesIndexFileName");
            String timestamp = (String)current.get("filesIndexFileTimeStamp");
            downloader.fetchWith(url,timestamp, request,true, null, null,false);
        }
    }

    void notifyStatus(DownloadStatus state,Hashtable product) {
        if (listener!=null) {
            listener.onStatusChanged(state,product);
        }
    }

    /**
     * Copies each done product's folder into baseDir unless already there; startSession runs it
     * once per session.
     */
    public void cleanupDone() {
        for (int idx=0; issues!=null&&idx<issues.size(); idx++) {
            Hashtable issue = (Hashtable)issues.get(idx);
            ArrayList products = (ArrayList)issue.get("issueDataProducts");
            for (int i=0; i<products.size(); i++) {
                Hashtable current = (Hashtable)products.get(i);
                String archiveDataType = (String)current.get("ArchiveDataType");
                if (archiveDataType.equals("ArchiveDataTypeProduct")) {
                    String downloadStatus = (String)current.get("downloadStatus");
                    if (downloadStatus!=null&&downloadStatus.equals("done")) {
                        archiveProduct(current, true);
                    }
                }
            }
        }
    }

    /**
     * Needs both status done and progress exactly 1; a done product without a file list reports
     * false.
     */
    public boolean isProductDone(String productName,String issueName) {
        Hashtable product = getProduct(issueName,productName);
        if (product!=null) {
            String downloadStatus = (String)product.get("downloadStatus");
            float progress = progressOf(product);
            if (downloadStatus!=null&&downloadStatus.equals("done")&&progress==1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResult(String url,String localPath,boolean success,boolean error,Hashtable context,DataRecord data) {
        if (data!=null) {
            if (PathUtil.exists(localPath)) {
                PathUtil.deleteRecursively(localPath);
            }
            Hashtable current = (Hashtable)context.get("ArchivedData");
            current = updateStatus(current, "pause", true, true);
            notifyStatus(DownloadStatus.DownloadStatusType_error,current);
            currentDownload = null;
        } else {
            Hashtable current = null;
            String url2 = null;
            if (context!=null) {
                current = (Hashtable)context.get("ArchivedData");
                if (current!=null) {
                    url2 = (String)current.get("filesIndexFileName");
                }
            }
            // A url equal to the product's filesIndexFileName is the files index, which
            // downloadNextFile parses before starting the first file; any other url is a listed
            // file.
            if (url.equals(url2)) {
                if (data==null) {
                    current = (Hashtable)context.get("ArchivedData");
                    downloadNextFile(current);
                } else {
                    current = (Hashtable)context.get("ArchivedData");
                    current = updateStatus(current, "pause", true, true);
                    currentDownload = null;
                    notifyStatus(DownloadStatus.DownloadStatusType_pause,current);
                }
            } else {
                // downloadFile sets fileIndex to 0, matching the head of filesList it downloaded.
                int fileIndex = (Integer)context.get("fileIndex");
                Hashtable dataProduct = (Hashtable)context.get("ArchivedData");
                ArrayList filesList = (ArrayList)dataProduct.get("filesList");
                String downloadStatus = (String)dataProduct.get("downloadStatus");
                Hashtable fileItem = (Hashtable)filesList.get(fileIndex);
                String ty_file = (String)fileItem.get("ty_file");
                // A pagzip file is unpacked in the folder it was saved to.
                if (ty_file!=null&&ty_file.equals("pagzip")) {
                    String destinationPath = PathUtil.getParentPath(localPath);
                    FileUtil.unzip(destinationPath,new java.io.File(localPath).getName()) ;
                }
                // Removing the entry is what moves progress forward; updateStatus with a null
                // state only saves the shortened list.
                filesList.remove(fileIndex);

                current = updateStatus(dataProduct,null,true,true);
                reportProgress(current,data);

                // Last file: the product is marked done, copied into baseDir and released from
                // currentDownload.
                if (filesList.size() == 0) {
                    current = updateStatus(current,"done",true, true);
                    finishProduct(current);
                    currentDownload = null;
                    notifyStatus(DownloadStatus.DownloadStatusType_done,current);
                } else {
                    // The status read before this file's update decides; a product paused
                    // meanwhile through setStatusFor stops after this file and frees the pump. It
                    // keeps its filesList, so after play is set again the files index result sends
                    // downloadNextFile straight to the next remaining file.
                    if (downloadStatus.equals("pause")) {
                        currentDownload = null;
                        notifyStatus(DownloadStatus.DownloadStatusType_pause,current);
                    } else {
                        fileItem = (Hashtable)filesList.get(0);
                        String nomefile = (String)fileItem.get("nomefile");
                        String section = (String)fileItem.get("section");
                        String timestamp = (String)fileItem.get("timestamp");
                        String ty_file2 = (String)fileItem.get("ty_file");
                        String path = (String)fileItem.get("path");
                        // The next file starts on a new thread, so this callback returns before
                        // the next request begins.
                        Runnable download = new Runnable() {
                            public String fileName,section,path,ty_file,timestamp;
                            Hashtable dataProduct;
                            public Runnable init(String fileName,String section,String path,String timestamp,String ty_file,Hashtable dataProduct) {
                                this.fileName = fileName;
                                this.section = section;
                                this.path = path;
                                this.timestamp = timestamp;
                                this.ty_file = ty_file;
                                this.dataProduct = dataProduct;
                                return this;
                            }

                            public void run() {
                                downloadFile(fileName,section,path,timestamp,ty_file,dataProduct);
                            }
                        }.init(nomefile,section,path,timestamp,ty_file2,current);
                        Thread downloadThread = new Thread(download);
                        downloadThread.start();
                    }
                }
            }
        }
    }

    void finishProduct(Hashtable product) {
        archiveProduct(product,false);
        saveAll();
    }

    /**
     * Builds filesList once from the files index in cacheDir/product/issue and records
     * filesListCount as the total for progress; an unreadable index pauses the product and frees
     * currentDownload. An existing list from an earlier pass is reused, and an empty one pauses
     * the product.
     */
    void downloadNextFile(Hashtable current) {
        String productName = (String)current.get("productName");
        String issueName = (String)current.get("issueName");
        String archiveDataType = (String)current.get("ArchiveDataType");
        ArrayList filesList = (ArrayList)current.get("filesList");
        if (archiveDataType.equals("ArchiveDataTypeProduct")) {
            if (filesList==null) {
                String fileName = (String)current.get("filesIndexFileName");
                String _path = TextFileUtil.format("%s/%s/%s/%s",new Object[]{NewsstandManager.cacheDir,productName,issueName,fileName});
                FileListCollector fileList = new FileListCollector(_path);
                if (!fileList.collect()) {
                    current = updateStatus(current,"pause",true, true);
                    currentDownload = null;
                } else {
                    filesList = new ArrayList(fileList.files);
                    current.put("filesList", filesList);
                    current.put("filesListCount", new Integer(filesList.size()));
                }
            }
            if (filesList!=null&&filesList.size()>0) {
                Hashtable fileItem = (Hashtable)filesList.get(0);
                String nomefile = (String)fileItem.get("nomefile");
                String section = (String)fileItem.get("section");
                String timestamp = (String)fileItem.get("timestamp");
                String ty_file = (String)fileItem.get("ty_file");
                this.downloadFile(nomefile,section,(String)fileItem.get("path"),timestamp,ty_file,current);
            } else {
                updateStatus(current,"pause",true, true);
                currentDownload = null;
            }
        }
    }

    /**
     * Works out where DownloadManager fetches the file from: a url path or marker and whether it
     * counts as absolute.
     */
    void downloadFile(String fileName,String section,String path,String timestamp,String ty_file,Hashtable current) {
        String url = null;
        String dirPath = null;
        String layoutPath = null;
        String timeStamp = timestamp;
        // A missing timestamp is replaced by a fixed default.
        if (timeStamp==null) {
            timeStamp = "0000000000";
        }

        String _section = section;
        String _path = path;
        // Overrides are looked up by file name and replace path or section only where set.
        if (overrides!=null) {
            Hashtable override = (Hashtable)overrides.get(fileName);
            if (override!=null) {
                String override_path = (String)override.get("path");
                String override_section = (String)override.get("section");
                if (override_path!=null) {
                    _path = override_path;
                }
                if (override_section!=null) {
                    _section = override_section;
                }
            }
        }

        // Sections known to sectionMap skip this mapping entirely: url stays null and the
        // timestamp becomes "-3".
        if (sectionMap==null||_section==null||sectionMap.get(_section)==null) {
            // A file without a section takes the layout path.
            if ("PDF".equalsIgnoreCase(_section)) {
                // PDF files use "/path/", so path "a/b" gives "/a/b/".
                url = TextFileUtil.format("/%s/",new Object[]{_path});
            } else if ("PDI".equalsIgnoreCase(_section)) {
                // PDI files use a PDI folder under the downloader's cacheDir, followed by the
                // timestamp.
                dirPath = PathUtil.joinPaths(downloader.cacheDir,"PDI");
                url = PathUtil.joinPaths(dirPath,timeStamp);
            } else if ("EMBEDDED".equalsIgnoreCase(_section)) {
                // For EMBEDDED files, in_video and layer both map to "PDI" and info_gr to
                // "INFOGR"; other types leave url null.
                if (ty_file!=null) {
                    if (ty_file.equalsIgnoreCase("in_video")) {
                        url = "PDI";
                    } else if (ty_file.equalsIgnoreCase("info_gr")) {
                        url = "INFOGR";
                    } else if (ty_file.equalsIgnoreCase("layer")) {
                        url = "PDI";
                    }
                }
            } else {
                layoutPath = TextFileUtil.format("%s/",new Object[]{_path});
            }
        } else {
            timeStamp = "-3";
        }
        boolean asAbsolute = false;
        // layoutPath is built only in the fallback branch above, so a LAYOUT section listed in
        // sectionMap gets no url here; path "L" gives "L/" fetched as absolute.
        if ("LAYOUT".equalsIgnoreCase(_section)) {
            if (layoutPath!=null&&!layoutPath.equals("")&&!layoutPath.equals("/")) {
                url = new String(layoutPath);
                asAbsolute = true;
            }
        }
        // When DateUtils.isEnabled, thumbnails are fetched as the name from removeExtension with
        // "@2x.jpg" appended.
        if (ty_file!=null&&ty_file.equals("thumb")&&DateUtils.isEnabled()){
            String basePath = PathUtil.removeExtension(fileName);
            fileName = TextFileUtil.appendFormatted(basePath,"@2x.jpg",new Object[0]);
        }
        Hashtable request = new Hashtable();
        request.put("fileIndex", new Integer(0));
        request.put("ArchivedData", current);
        if (fileName.toLowerCase().indexOf("http://")==0) {
            downloader.fetchWith(fileName,timeStamp,request,true,null,url,false);
        } else {
            downloader.fetchWith(fileName,timeStamp,request,true,null,url,asAbsolute);
        }
    }

    /**
     * Copies cacheDir/product/issue into baseDir/product/issue, creating baseDir/product first;
     * nothing happens when the source is missing or the target already exists, so the first copy
     * is kept. For single-page products the source folder is deleted after copying. Failures are
     * only printed.
     */
    void archiveProduct(Hashtable product, boolean errorOccurred) {
        String issueName = (String)product.get("issueName");
        String productName = (String)product.get("productName");
        String relativePath = (String)product.get("relativeProductPath");
        String fileName = buildPath(issueName,productName);
        String _path = TextFileUtil.format("%s/%s",new Object[]{baseDir,productName});
        String _issue = TextFileUtil.format("%s/%s/%s",new Object[]{baseDir,productName,issueName});
        lookupKey(_issue);
        boolean exists = PathUtil.exists(fileName);
        if (exists&&errorOccurred) {
            String parentPath = PathUtil.getParentPath(fileName);
            if (!PathUtil.exists(parentPath)) {
                try {
                    FileUtils.forceMkdir(new File(parentPath));
                } catch (Exception e) {
                    System.out.print(e.getMessage());
                }
            }
            exists = true;
        }
        if (exists) {
            boolean target_exists = PathUtil.exists(_path);
            try {
                if (!target_exists) {
                    FileUtils.forceMkdir(new File(_path));
                }
                if (!PathUtil.exists(_issue)) {
                    FileUtils.copyDirectory(new File(fileName),new File(_issue));
                    if (product.get("archivioDataProductTypeOnePage")!=null) {
                        File fi = new File(fileName);
                        FileUtils.deleteDirectory(fi);
                        fi.delete();
                    }
                }
            } catch (Exception e) {

                System.out.print(e.getMessage());
            }
        }
    }

    public static String lookupKey(String path) {
        return null;
    }

    /**
     * With saveDelayMs at -1, the listener is called at once on the calling thread; otherwise the
     * call is queued and a timer chain is started if none is running.
     */
    void notifyDownloaded(String name,Hashtable product,boolean isRemote,DataRecord error) {
        if (saveDelayMs ==-1) {
            if (listener!=null) {
                listener.onProductReady(name,product,isRemote,error);
            }
        } else {
            synchronized (saveQueue) {
                Hashtable task = new Hashtable();
                task.put("issueName",name);
                task.put("dataProduct",product);
                task.put("isRemote",new Boolean(isRemote));
                if (error!=null) {
                    task.put("error",error);
                }
                saveQueue.add(task);
                if (saveRunning == false) {
                    startNotifyThread();
                }
            }
        }
    }

    /**
     * The listener runs while saveQueue is locked, so notifyDownloaded on other threads waits
     * until it returns. Returns true while items remain.
     */
    boolean dispatchNextNotify() {
        synchronized (saveQueue) {
            boolean remaining = false;
            if (saveQueue!=null&&saveQueue.size()>0) {
                Hashtable task = saveQueue.get(0);
                if (task!=null) {
                    String _issueName = (String)task.get("issueName");
                    Hashtable _dataProduct = (Hashtable)task.get("dataProduct");
                    boolean _isRemote = ((Boolean)task.get("isRemote")).booleanValue();
                    DataRecord _error = (DataRecord)task.get("error");
                    if (listener!=null) {
                        listener.onProductReady(_issueName,_dataProduct,_isRemote,_error);
                    }
                    saveQueue.remove(task);
                    if (saveQueue.size()>0) {
                        remaining = true;
                    }
                    return remaining;
                }
            }
            return false;
        }
    }

    void stopNotify() {
        saveRunning = false;
    }

    /**
     * Schedules without dispatching, so the first delivery comes one delay after the first queued
     * item.
     */
    void startNotifyThread() {
        if (saveRunning==false) {
            System.out.println("Archive products queued :: start_dataIssueWillSaveThread!!");
            saveRunning = true;
            scheduleNotify(false);
        }
    }

    /**
     * Each timer firing delivers one item on a new thread and rearms the timer. With saveDelayMs
     * 500 and three items queued, deliveries fall at about 500, 1000 and 1500 ms, and the third
     * returns false and stops the chain; a later item starts a new one.
     */
    void scheduleNotify(boolean wait) {
        if (!saveRunning) {
            return;
        }
        if (wait) {
            boolean result = dispatchNextNotify();
            if (!result) {
                stopNotify();
                System.out.println("Archive products queued :: stop_dataIssueWillSaveThread!!");
                return;
            }
        }
        final java.util.Timer timer = new java.util.Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        timer.cancel();
                        timer.purge();
                        scheduleNotify(true);
                    }
                }).start();
            }
        };
        timer.schedule(timerTask,ArchiveManager.saveDelayMs);
    }

    /**
     * Only changes the table and notifies; no save. A product set to play is picked up by the pump
     * only if it is still on readyProducts.
     */
    public void setStatusFor(String issueName,String productName,String status) {
        Hashtable product = getProduct(issueName,productName);
        if (product!=null) {
            setStatus(product,status);
        }
    }

    /**
     * productName must be in the catalog, or the title lookup throws; the main product name is
     * taken from the catalog issue attribute at index 0. The downloader always forces remote sync,
     * is tracked in pageTasks until onProductReady, and with synchronize set reads from the remote
     * source.
     */
    void startPageDownload(int pageNumber, String issueName, String productName, boolean synchronize) {
        String title = (String)CatalogLoader.productsByName.get(productName).attributes.get("title");
        String mainProductName = host.issueCatalog.getIssueCustomAttribute(0,IssueEntry.NAME_ATTR);
        ProductDownloader downloader = new ProductDownloader(productName, issueName, title, mainProductName, this);
        downloader.forceRemoteSync = true;
        synchronized (pageTasks) {
            pageTasks.add(downloader);
        }
        downloader.listener = this;
        if (synchronize==true) {
            downloader.remoteSource = true;
        }
        downloader.startDownload(pageNumber, context);
    }

    @Override
    public void onProductReady(ProductDownloader task,Hashtable product) {
        synchronized (pageTasks) {
            pageTasks.remove(task);
        }
    }

    @Override
    public String buildCacheKey(String issueName, Hashtable item, int type) {
        return null;
    }

    @Override
    public void onBatchProgress(float v, float v1, DataRecord error) {

    }

    @Override
    public void onItemProgress(int i, String s) {

    }

    @Override
    public void onPage(DataRecord error,String localPath,IssueManager manager,Hashtable args) {

    }

    @Override
    public void onAllDone(boolean value) {

    }

    /**
     * Callbacks can arrive on the queue, pump and notify threads this class starts, as well as in
     * the download and sync callbacks.
     */
    public interface ArchiveListener {
        /**
         * Called from onDocument with smallSize for thumbnails or largeSize for covers and sizes
         * set to null; the manager saves the returned bitmap as PNG and then recycles it.
         */
        Bitmap createThumbnail(String path, String type, GridPoint size, String collectionName, int[] sizes);

        /**
         * Sent by advanceQueue when the queue is empty and the IssueManager list exists and is
         * empty.
         */
        void onQueueEmpty();

        /**
         * active is activeCount + 1, reported before the capacity check.
         */
        void onQueueSlots(int active, int max);

        /**
         * Sent through notifyStatus when a product's file download reaches done, pause or error.
         */
        void onStatusChanged(DownloadStatus status, Hashtable product);

        /**
         * Sent after each file with the share of files consumed.
         */
        void onProductProgress(DataRecord error, Hashtable product, float progress);

        /**
         * productDict is the copy that was added to the catalog.
         */
        void onIssueRegistered(IssueEntry issue, Map<String, String> productDict);

        /**
         * Sent once per product pass of an IssueManager, and on its errors, either at once or
         * spaced by saveDelayMs.
         */
        void onProductReady(String issueName, Hashtable product, boolean isRemote, DataRecord error);

        /**
         * results is null when the sync client returned an empty batch.
         */
        void onBatchLoaded(ArrayList results, DataRecord error);

        /**
         * queueSize is the queue size before this task was removed.
         */
        void onPageReady(Hashtable task, int queueSize);

        /**
         * Sent by updateStatus on each status write, whether or not the index is saved.
         */
        void onStatusUpdate(DownloadStatus status, Hashtable product);
    }
}

/*
 * Keeps the reader's shared state behind one eager singleton: screen flags, fonts, bookmark
 * bitmaps, configuration paths and the current issue. initLicense must run before initialize,
 * since initialize checks the license first, and most public entry points throw until initialize
 * has set loadedTrigger. setIssueCallback starts a full configuration load through
 * ProductFileLoader, with this object as listener; each onResourceTypeLoaded call sets one of five
 * flags, the archive manager is built once four are in, and the map of products is reported once
 * all five are in. A 30 s timer thread reports failure instead if the load stalls. Results reach
 * callbacks through a short-lived thread that posts to the main-looper handler, and page numbers
 * are 1-based for callers but 0-based for the PDF controller.
 */
package com.lansano.config;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lansano.manager.ArchiveManager;
import com.lansano.content.AppBootstrap;
import com.lansano.content.ConfigListener;
import com.lansano.content.EditionList;
import com.lansano.content.GlobalFile;
import com.lansano.content.IconsFile;
import com.lansano.content.Issue;
import com.lansano.content.Page;
import com.lansano.content.PageArticleStatusColor;
import com.lansano.content.ProductFileLoader;
import com.lansano.content.ResourceType;
import com.lansano.content.UpdateInfo;
import com.lansano.net.DebugLog;
import com.lansano.pdf.view.PDFViewController;
import com.lansano.pdf.view2.PdfFragment;
import com.radaee.pdf.Global;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own ConfigListener: initialize stores this in configListener, and that listener is
 * what every configuration and update load is given.
 */
public class PublicationManager implements ConfigListener {
    /**
     * Built eagerly when the class loads; the private constructor makes this the only instance, so
     * synchronized methods and the block in shutdown all lock the same object.
     */
    private static final PublicationManager instance = new PublicationManager();
    /**
     * Every callback to an ArchiveCallback goes through this handler, so callers receive results
     * on the UI thread whatever thread produced them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Seconds a page must stay in view before onPageViewed is reported; 0 or less turns the report
     * off in trackPageVisited.
     */
    private static int trackDelaySeconds = 0;
    /**
     * Parses the links string passed to trackPageLoad and answers getPageVisitCount lookups per
     * page key.
     */
    private static PageArticleStatusColor productStore = new PageArticleStatusColor();
    /**
     * configDirectory and configFileName come from splitting the server file name; configPath
     * keeps the cache directory exactly as passed to initialize.
     */
    private static String configDirectory = "", configUrl = "", configPath = "";
    /**
     * The cache directory relative to the app's files directory, as produced by relativePath.
     */
    private static String cacheDirectory = "";
    private static String configFileName = "";
    /**
     * Loop condition for the repeating update runnable; interruptLoadThread clears it so that loop
     * stops after its current pass.
     */
    static AtomicBoolean updateRunning = new AtomicBoolean(false);
    /**
     * Pause in milliseconds between polls of the repeating update loop (300000 ms is five
     * minutes), read again on each pass; it does not change the fixed 30 s load timer.
     */
    private static int configTimeoutMs = 300000;
    /**
     * Set by the timer thread when a load stalls; while it is true a late completion is not
     * reported, and resetLoadFlags clears it for the next load.
     */
    static AtomicBoolean configTimedOut = new AtomicBoolean(false);
    /**
     * Created by initLicense and consulted only in initialize.
     */
    private static LicenseChecker licenseChecker;
    public static boolean highDensity = false;
    public static boolean flagM = false;
    /** A large screen (smallest width 600 dp or more): bigger reference sizes for icons. */
    public static boolean isTablet = false;
    /** The download box asks for the platform's default spinner style explicitly. */
    public static boolean useLegacyStyle = false;
    /** The readers show no page arrows. */
    public static boolean arrowsDisabled = false;
    /**
     * Both advanced flags start false and the setters below can only switch them on.
     */
    public static boolean advPdiAndroidEnabled = false;
    public static boolean advPdiSmartphoneEnabled = false;
    /**
     * Stays "0" until setConfigDirectory stores a value.
     */
    private static String platformVersion = "0";
    private static boolean recentlyLoaded = true;
    private static boolean flagS = false;
    private static boolean flagT = false;
    /**
     * The video offsets and delay are parsed from strings; input that is not an int is logged and
     * leaves the previous value.
     */
    private static int videoThumbOffsetX = 0;
    private static int videoThumbOffsetY = 0;
    private static int videoPdiDelayMs = 0;
    private static ArchiveCallback.ViewMode autoPlayMode = ArchiveCallback.ViewMode.PDIAutoPlayMode_setByServer;
    private static int defaultColor = Color.BLACK;
    /**
     * Built in onResourceTypeLoaded; until then the archive methods below return their defaults.
     */
    private static ArchiveManager archiveManager;
    /**
     * Application context stored by initialize; relativePath, getDisplayMetrics, the font and
     * image loaders and the loaders created here all read it.
     */
    private static Context context;
    private static String basePath;
    private static Typeface typefaceLight;
    private static Typeface typefaceLightItalic;
    private static Typeface typefaceBold;
    private static Typeface typefaceThin;
    private static Typeface typefaceRegular;
    private static Typeface typefaceThinItalic;
    /**
     * Both bitmaps are decoded once by loadBookmarkImages during initialize and are null before
     * that or if decoding failed.
     */
    private static Bitmap bookmarkBitmap;
    private static Bitmap placeholderBitmap;
    public static Bitmap getBookmarkBitmap() {
        return bookmarkBitmap;
    }
    public static Bitmap getPlaceholderBitmap() {
        return placeholderBitmap;
    }
    public static PublicationManager getInstance() { return instance; }
    private PublicationManager() {}
    public static Handler getMainHandler() { return mainHandler; }
    public static void setTrackDelay(int delay) {
        trackDelaySeconds = delay;
    }
    public static int getTrackDelay() {
        return trackDelaySeconds;
    }
    /**
     * Set as the last step of initialize, so it is true only after a run of initialize that did
     * not throw; most public methods refuse to work while it is false.
     */
    AtomicBoolean loadedTrigger = new AtomicBoolean(false);
    private Issue currentIssue;
    /**
     * Created on the first full load and reused by every later full load and update poll.
     */
    private ProductFileLoader issueStore;
    private AppBootstrap configLoader;
    /**
     * Set from outside through setProductList; buildConfigMap iterates it when a load completes,
     * so it must be filled by then.
     */
    private CopyOnWriteArrayList<EditionList> productList;
    /**
     * One flag per resource type (product, global, arrangement, extra product, archive);
     * resetLoadFlags clears all five at the start of each full load.
     */
    AtomicBoolean configStatusFlag = new AtomicBoolean(false);
    AtomicBoolean structureFlag = new AtomicBoolean(false);
    AtomicBoolean arrangementFlag = new AtomicBoolean(false);
    AtomicBoolean extraProductFlag = new AtomicBoolean(false);
    AtomicBoolean archivioFlag = new AtomicBoolean(false);
    /**
     * Only the repeating update runnable registers itself here, so interruptLoadThread can wake it
     * from its sleep.
     */
    private Thread loadThread;
    /**
     * Receives configuration and update results; it is set by setIssueCallback.
     */
    ArchiveCallback iSingle = null;
    /**
     * Receives issue, page-view and search events; set by the issue loaders and
     * setIssueCallbackField.
     */
    ArchiveCallback iSingleField = null;
    /**
     * Stored 0-based, one less than the page the caller asked for.
     */
    private int pagePosition;
    private boolean isFromCache;
    private String issueSessionId = "";
    private String issueDate = "";
    /**
     * Stays null until initialize stores this; loads started later use it as their listener.
     */
    ConfigListener configListener = null;
    /**
     * Returns the flag object itself, so a caller can both read and change the initialized state.
     */
    public AtomicBoolean getAtomicStarted() {
        return loadedTrigger;
    }

    public static int getConfigTimeout() {
        return configTimeoutMs;
    }
    public static void setConfigTimeout(int timeout) {
        configTimeoutMs = timeout;
    }
    private void setLoadThread(Thread loadThread) {
        this.loadThread = loadThread;
    }

    public static String getConfigDirectory() {
        return configDirectory;
    }
    public static String getConfigUrl() {
        return configUrl;
    }
    /**
     * Strips the files-directory path wherever it appears and then one leading slash; with files
     * dir "/data/app/files", "/data/app/files/issues" becomes "issues", while a bare "/" is kept
     * as it is.
     */
    private String relativePath(String path) {
        String str = path.replace(context.getFilesDir().getAbsolutePath(), "");
        if (str.startsWith("/") && str.length() > 1)
            str = str.substring(1);
        return str;
    }

    /**
     * Appends the fixed folder name to the relative cache path: "issues" gives
     * "issues/cacheArchivio", and an empty path gives just "cacheArchivio".
     */
    public static String getCacheDirectory() {
        if (cacheDirectory.length() > 0) {
            return cacheDirectory + "/cacheArchivio";
        }
        return "cacheArchivio";
    }
    /**
     * Must be called before initialize, which calls isValid on the checker built here.
     */
    public static void initLicense(String license) {
        licenseChecker = new LicenseChecker( license, "DaisyPageViewer", "1.0");
    }
    public static String getPlatformVersion() {
        return platformVersion;
    }
    public static String getBasePathStatic() {
        return basePath;
    }
    public static void setBasePathStatic(String path) {
        basePath = path;
    }
    public static void setRecentlyLoaded(boolean loaded) {
        recentlyLoaded = loaded;
    }
    public static boolean isRecentlyLoaded() {
        return recentlyLoaded;
    }
    public static boolean isFlagS() {
        return flagS;
    }
    public static boolean isFlagT() {
        return flagT;
    }
    /**
     * Scales by the display density and adds 0.5 before truncating, so the result is rounded: 11
     * dp at density 1.5 gives 16.5 + 0.5 = 17 px; needs the context set by initialize.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }
    /**
     * Non-numeric or null input is logged and leaves the old offset in place.
     */
    public void setVideoThumbOffsetX(String xStr) {
        try {
            videoThumbOffsetX = Integer.parseInt(xStr);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.setVideoThumbOffsetX()", 64, t);
        }
    }
    public void setVideoThumbOffsetY(String yStr) {
        try {
            videoThumbOffsetY = Integer.parseInt(yStr);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.setVideoThumbOffsetY()", 64, t);
        }
    }
    public static void setVideoPdiDelayMs(String val) {
        try {
            videoPdiDelayMs = Integer.parseInt(val);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager#setVideoPDI_delay_ms", 64, t);
        }
    }
    public static ArchiveCallback.ViewMode getAutoPlayMode() { return autoPlayMode; }
    /**
     * Initializes the PDF library's Global with the given activity.
     */
    public static void openPdfWithActivity(Activity activity, String pdfFile) {
        WeakReference<Activity> weakRef = new WeakReference<>(activity);

        Activity ctx = weakRef.get();

        Global.Init(ctx);
    }
    public synchronized void initialize(Context context,String serverFileName,String serverUrl,String cacheDir) throws Exception{
        if (!loadedTrigger.get()) {
            if (!licenseChecker.isValid(context))
                throw new Exception("Not a valid license.");
            Log.d("DEPublicationManager", "ver 1.0.0");
            PublicationManager.context = context;
            splitConfigFile(serverFileName);
            configUrl = serverUrl;
            configPath  = cacheDir;
            cacheDirectory = relativePath(cacheDir);
            configLoader = new AppBootstrap(PublicationManager.context);
            configLoader.loadConfiguration();
            configListener = this;
            computeDensityFlag();
            loadTypefaces();
            loadBookmarkImages();

            loadedTrigger.set(true);
        }
    }
    /**
     * Typeface.createFromAsset throws when a font asset is missing, and that exception leaves
     * initialize before loadedTrigger is set.
     */
    private void loadTypefaces() {
        AssetManager assetManager = context.getAssets();
        typefaceLight = Typeface.createFromAsset(assetManager, "fonts/BreCnLt.otf");
        typefaceLightItalic = Typeface.createFromAsset(assetManager, "fonts/BreCnLtIt.otf");
        typefaceRegular = Typeface.createFromAsset(assetManager, "fonts/BreCnRg.otf");
        typefaceBold = Typeface.createFromAsset(assetManager, "fonts/BreCnBd.otf");
        typefaceThin = Typeface.createFromAsset(assetManager, "fonts/BreCnTh.otf");
        typefaceThinItalic = Typeface.createFromAsset(assetManager, "fonts/BreCnThIt.otf");
    }
    public static Typeface getTypefaceLight() {
        return typefaceLight;
    }
    public static Typeface getTypefaceLightItalic() {
        return typefaceLightItalic;
    }
    public static Typeface getTypefaceBold() {
        return typefaceBold;
    }
    public static Typeface getTypefaceThin() {
        return typefaceThin;
    }
    public static Typeface getTypefaceRegular() {
        return typefaceRegular;
    }
    public static Typeface getTypefaceThinItalic() {
        return typefaceThinItalic;
    }
    /**
     * Splits at the last slash: "conf/prod.json" gives directory "conf/" and file name
     * "prod.json". A name with no slash leaves both fields as they were, and a null name throws
     * out of initialize.
     */
    private void splitConfigFile(String configFile) throws Exception{
        try {
            int index = configFile.lastIndexOf("/");
            if ( index >= 0 ) {
                configDirectory = configFile.substring(0, index+1);
                configFileName = configFile.substring(index+1);
            }
        } catch (Throwable th) {
            throw th;
        }
    }
    /**
     * Requires initialize; stores the configuration callback and starts a full load whose outcome
     * arrives later through onConfigurationLoaded.
     */
    public void setIssueCallback(ArchiveCallback iSingle) throws Exception{
        if (!loadedTrigger.get())
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");

        this.iSingle = iSingle;
        loadConfig(configListener, true);
    }

    /**
     * A full load (true) clears the five flags, restarts the 30 s timer and loads through the
     * stored loader, creating it on first use. An update poll (false) runs only when a loader
     * already exists; before the first full load it does nothing.
     */
    private void loadConfig(ConfigListener cListener, boolean aBool){
        if (aBool) {
            resetLoadFlags();
            if ( getIssueStore() != null ) {
                getIssueStore().loadProductFile(configFileName, cListener);
            }  else {
                ProductFileLoader str = new ProductFileLoader(context);
                str.loadProductFile(configFileName, cListener);
                setIssueStore(str);
            }
        } else {
            if (getIssueStore() != null)
                getIssueStore().loadProductFileForUpdate(configFileName, cListener);
        }
    }

    private void setIssueStore(ProductFileLoader aStore) {
        this.issueStore = aStore;
    }
    public ProductFileLoader getIssueStore() {
        return issueStore;
    }

    /**
     * The old timer gets both the cancel flag and an interrupt, so it cannot report a failure for
     * a load that has been replaced.
     */
    private void resetLoadFlags() {
        configStatusFlag.set(false);
        structureFlag.set(false);
        arrangementFlag.set(false);
        extraProductFlag.set(false);
        archivioFlag.set(false);
        configTimedOut.set(false);
        if (timeoutThread != null) {
            timeoutThread.cancelTimeout();
            timeoutThread.interrupt();
        }
        // A new timer is started for each full load, on a low-priority thread with a fixed name.
        timeoutThread = new ConfigTimeoutThread();
        timeoutThread.setName("config_load_failed_thread");
        timeoutThread.setPriority(Thread.MIN_PRIORITY);
        timeoutThread.start();
    }
    /**
     * Takes a 1-based page and rejects anything below 1; page 1 is sent to the controller as 0.
     * The previous issue is cleared first. The bookmark list is changed in place to 0-based, so
     * [3, 5] becomes [2, 4] in the caller's list as well.
     */
    public PDFViewController loadIssueWithDate(String aSessionId,String aIssueDate, int aPagePosition, boolean fromCache, ArchiveCallback iSingle, List<Integer> pagesToBookmark) throws Exception {
        if (!loadedTrigger.get()) {
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");
        }
        if (aPagePosition < 1)
            throw new Exception("DEPublicationManagerSingleton#loadIssueWithDate pagePosition can't be < 1");
        this.iSingleField = iSingle;
        resetIssue();
        this.issueSessionId = aSessionId;
        this.issueDate = aIssueDate;
        this.isFromCache = fromCache;
        pagePosition = aPagePosition-1;
        PDFViewController p = PDFViewController.show(issueSessionId, issueDate, pagePosition);
        decrementPages(pagesToBookmark);
        p.setBookmarkPages(pagesToBookmark);
        return p;
    }
    /**
     * Subtracts one from every entry in place; null is ignored.
     */
    private void decrementPages(List<Integer> pagesToBookmark) {
        if (pagesToBookmark != null)
            for (int i = 0; i < pagesToBookmark.size(); i++) {
                pagesToBookmark.set(i, pagesToBookmark.get(i) - 1);
            }
    }

    /**
     * Does nothing when no PDF controller exists; failures are logged, not thrown.
     */
    public void openCoversInView(View aView, RectF aBounds) {
        try {
            if (PDFViewController.getInstance() != null)
                PDFViewController.getInstance().showThumbnails(aView, aBounds);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.openCoversInView",64,t);
        }
    }
    /**
     * The three page-load reports act only on an existing controller: all loaded removes the
     * thumbnail view, none loaded disables arrows, some loaded enables them.
     */
    public void onPageLoadedAll() {
        if(PDFViewController.getInstance() != null)
            PDFViewController.getInstance().removeThumbnailView();
    }
    public void onPageLoadedNone(){
        if(PDFViewController.getInstance() != null)
            PDFViewController.getInstance().disableArrows();
    }
    public void onPageLoadedPartial(){
        if(PDFViewController.getInstance() != null)
            PDFViewController.getInstance().enableArrows();
    }
    public ArchiveCallback getIssueCallback() {
        return iSingleField;
    }
    public boolean isFromCacheFlag() {
        return isFromCache;
    }
    /**
     * The new thread only posts to the main handler, so the callback runs on the UI thread; the
     * callback is looked up when the post runs, not when it is queued. An empty error string is
     * used for success.
     */
    private void fireIssueInitError(final String aProduct,final String aIssueDate ,final String error) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getIssueCallback() != null) {
                                getIssueCallback().onIssueInitResult(aProduct,aIssueDate,error);
                            }
                        }
                    });
                }
            }).start();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.firedidInitIssueWithDate ",64,t);
        }
    }
    /**
     * Same thread-then-post delivery as fireIssueInitError, but reaches onIssueInitEvent and can
     * be called from outside.
     */
    public void fireIssueInitEvent(final String aProduct, final String aIssueDate,final String aError){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getIssueCallback() != null) {
                                getIssueCallback().onIssueInitEvent(aProduct,aIssueDate,aError);
                            }
                        }
                    });
                }
            }).start();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.firedidInitIssueWithDate ",64,t);
        }
    }
    /**
     * Asks GlobalFile for the issue and reports the outcome. A null result reads "Issue not
     * present" when GlobalFile exists but has no such issue, and "Network error" otherwise,
     * including when GlobalFile is missing; success reports an empty error. If loading throws, the
     * error is logged, null is returned and no callback is made.
     */
    public Issue loadIssueFromServer(String aProduct, String aIssueDate, int aPagePosition) throws Exception {
        if (!loadedTrigger.get()) {
            DebugLog.logDebug("DEPublicationManagerSingleton#createWithUrl was not called", 64);
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");
        }
        try {
            GlobalFile sFile = GlobalFile.getInstance();
            if ( sFile != null)
                currentIssue = sFile.loadProduct(aProduct, aIssueDate, aPagePosition);
            else
                currentIssue = null;
            if ( currentIssue  == null) {
                String theError = (sFile != null) && !sFile.hasIssue(aProduct, aIssueDate) ?  "Issue not present" : "Network error";
                fireIssueInitError(aProduct, aIssueDate, theError);
            } else {
                fireIssueInitError(aProduct, aIssueDate, "");
            }
            return currentIssue;
        }  catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.loadnewissue", 64, t);
        }
        return null;
    }
    /**
     * Needs configLoader from initialize. Tracking is enabled only around clearing the old issue
     * and disabled again afterwards.
     */
    public synchronized void resetIssue() {
        configLoader.enableTracking();
        if (currentIssue != null)
            currentIssue.clearIssue();
        currentIssue = null;
        configLoader.disableTracking();
    }
    public synchronized Issue getCurrentIssue() {
        try {
            return currentIssue;
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.getcurrentIssue()", 64, th);
        }
        return null;
    }
    /**
     * Does nothing unless initialize has completed; it does not reset loadedTrigger.
     */
    public void destroy() {
        if (loadedTrigger.get()) {
            try {
                shutdown();
            } catch (Throwable t) {
                DebugLog.logError("DEPublicationManager.destroy()", 64, t);
            }
        }
    }
    /**
     * Locking the instance keeps the shutdown steps from overlapping the synchronized methods,
     * which lock the same singleton.
     */
    private void shutdown() {
        try {
            synchronized (instance) {
                interruptLoadThread();
                System.gc();
                Thread.yield();
            }

        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.shutdown()", 64, t);
        }
    }
    /**
     * Interrupting wakes the update loop from its sleep; clearing updateRunning keeps it from
     * starting another pass.
     */
    private void interruptLoadThread() {
        if (loadThread != null) {
            loadThread.interrupt();
        }
        updateRunning.set(false);
    }
    /**
     * Runs a single update poll (delay 0, one pass) on a minimum-priority background thread; the
     * result comes back through onInfoLoaded.
     */
    public void startUpdate() throws Exception {
        if (!loadedTrigger.get())
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");

        try {
            Thread thread = new Thread(new StartUpdateRunnable(0, true));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.startUpdate()", 64, t);
        }
    }
    public void setIssueCallbackField(ArchiveCallback delegate){
        this.iSingleField = delegate;
    }
    public synchronized CopyOnWriteArrayList<EditionList> getProductList() {
        try {
            return productList;
        } catch (Throwable th) {
            throw th;
        }
    }
    public synchronized void setProductList(CopyOnWriteArrayList<EditionList> aProductList) {
        this.productList = aProductList;
    }

    @Override
    public void onResourceTypeLoaded(ResourceType resourceType) {
        if (ResourceType.PRODUCT == resourceType)
            configStatusFlag.set(true);
        if (ResourceType.GLOBAL == resourceType)
            structureFlag.set(true);
        if (ResourceType.ARRANGEMENT == resourceType)
            arrangementFlag.set(true);
        if (ResourceType.EXTRAPRODUCT == resourceType)
            extraProductFlag.set(true);
        if (ResourceType.ARCHIVIO == resourceType)
            archivioFlag.set(true);
        // Everything except the archive is loaded: the archive manager can be created
        boolean configComplete = (configStatusFlag.get() && structureFlag.get() && arrangementFlag.get() && extraProductFlag.get() && !archivioFlag.get());
        if (configComplete) {
            try {
                archiveManager = new ArchiveManager(configDirectory + configFileName, configUrl, configPath, context,iSingle, configListener, highDensity);
            } catch (Throwable th) {
                DebugLog.logError("DEPublicationManager.ConfigurationLoaded ", 64, th);
            }
       }

        // Reports only when all five are in and the timer has not already reported failure; an
        // error while building the map is sent as the error string with a null map.
        if (isConfigComplete() && !configTimedOut.get()) {
            LinkedHashMap configMap = null;
            String myError = "";
            try {
                configMap = buildConfigMap();
            } catch (Exception e){
                myError = e.getMessage();
            }
            fireConfigLoaded(configMap, myError);
            // Old issues are removed only after a successful completion, in GlobalFile's own
            // asynchronous call.
            deleteOldIssues();
        }
    }

    private void deleteOldIssues() {
        try {
            if (GlobalFile.getInstance() != null)
                GlobalFile.getInstance().deleteOldIssuesAsync();
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.ConfigurationLoaded.deleteOldIssues ", 64, th);
        }
    }

    /**
     * Reached from the timer thread when a load stalls; it sends a null map with a connectivity
     * message.
     */
    public void onConfigFailed() {
        fireConfigLoaded(null, "Failed to load configuration (is connectivity on?).");
    }
    /**
     * A null map means failure, and the error string says why.
     */
    private void fireConfigLoaded(final LinkedHashMap<String, String[]> configMap,final String error) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (iSingle != null) {
                                iSingle.onConfigurationLoaded(configMap, error);
                            }
                        }
                    });
                }
            }).start();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.firedidLoadMainConfigurationWithError ",64,t);
        }
    }

    @Override
    public void onInfoLoaded(UpdateInfo object) {
        LinkedHashMap<String, ArrayList<String>> updateList = null;
        String error = null;
        if (object != null) {
            updateList = object.getEntries();
            error = object.getName();
            fireUpdateAvailable(updateList,error);
            try {
                if (archiveManager != null)
                    archiveManager.refreshGlobal();
            } catch (Throwable th) {
                DebugLog.logError("DEPublicationManager.UpdateAvailable ", 64, th);
            }
        }  else {
            fireUpdateAvailable(updateList,error);
        }
    }
    private void fireUpdateAvailable(final LinkedHashMap<String, ArrayList<String>> updateList,final String error) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (iSingle != null) {
                                iSingle.onUpdateAvailable(updateList,error);
                            }
                        }
                    });
                }
            }).start();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.fireonUpdateAvailable ", 64, t);
        }
    }
    /**
     * Maps each edition list's product name to the names of its entries, in list order: a list "A"
     * holding "A1" and "A2" becomes "A" -> ["A1", "A2"]. A later list with the same name replaces
     * the earlier one. A null product list throws, and the caller turns that into the error
     * string.
     */
    private LinkedHashMap<String, String[]> buildConfigMap(){
        LinkedHashMap<String, String[]> returnMap = null;
        try {
            returnMap = new LinkedHashMap<String, String[]>();
            CopyOnWriteArrayList<EditionList> eList = getProductList();
            for (int i = 0; i < eList.size(); i++) {
                String key = eList.get(i).getProductName();
                String[] value = new String[eList.get(i).size()];
                for (int j = 0; j < eList.get(i).size(); j++)
                    value[j] = eList.get(i).get(j).getProductName();

                returnMap.put(key, value);
            }
        } catch (Throwable th) {
            throw th;
        }
        return returnMap;
    }
    /**
     * Besides answering, a true result stops and drops the timer, so a finished load is not also
     * reported as failed.
     */
    private boolean isConfigComplete(){
        if ( (configStatusFlag.get()) && (structureFlag.get()) && (arrangementFlag.get()) && (extraProductFlag.get()) && (archivioFlag.get()) ) {
            if (  (timeoutThread != null) && (timeoutThread.isAlive()) ) {
                timeoutThread.cancelTimeout();
                timeoutThread.interrupt();
            }
            timeoutThread = null;
            return  true;
        }
        return false;
    }
    /**
     * Null until the first full load has created the loader.
     */
    public IconsFile getConfigItems(){
        if (getIssueStore() != null)
            return getIssueStore().getIconsFile();
        return null;
    }

    /**
     * Returns null when the window service is missing or the lookup throws, so callers must check
     * the result.
     */
    public static DisplayMetrics getDisplayMetrics() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                return displayMetrics;
            }
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.startUpdate()", 64, t);
        }
        return null;
    }

    /**
     * Only "1" switches the flag on; any other value leaves it as it was, and null is logged.
     */
    public void setAdvPdiAndroidEnabled(String isEnabled) {
        try {
            if (isEnabled.equals("1")) {
                advPdiAndroidEnabled = true;
            }
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.setadvPDIAndroidEnabled()", 64, th);
        }
    }

    public void setAdvPdiSmartphoneEnabled(String isEnabled) {
        try {
            if (isEnabled.equals("1")) {
                advPdiSmartphoneEnabled = true;
            }
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.setadvPDIonSmartphoneEnabled()", 64, th);
        }
    }

    /**
     * Stores the value as the platform version returned by getPlatformVersion; no directory is
     * changed.
     */
    public void setConfigDirectory(String aPlatform) {
        String str = aPlatform;
        platformVersion = str;
    }

    // Reports a configuration failure if loading has not completed within 30 seconds
    private static class ConfigTimeoutThread extends Thread {
        /**
         * Checked after the sleep, so a cancel that lands just as the sleep ends still stops the
         * failure report.
         */
        boolean cancelled = false;

        public void cancelTimeout() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                synchronized (this) {
                    sleep(30000);
                    if (!cancelled) {
                        // configTimedOut is set before failure is reported, so a completion
                        // arriving later is ignored by onResourceTypeLoaded.
                        PublicationManager.configTimedOut.set(true);
                        if ( PublicationManager.getInstance() != null)
                            PublicationManager.getInstance().onConfigFailed();
                    }
                }
            }  catch (InterruptedException t) {

            }  catch (Throwable t) {
                DebugLog.logError("DEPublicationManager.timeOutConfigurationth", 64, t);
            } finally {
                // Clears any pending interrupt status before the thread ends.
                interrupted();
            }
        }
    }

    /**
     * One timer per full load: replaced by resetLoadFlags and set to null once the load completes.
     */
    private ConfigTimeoutThread timeoutThread = null;

    public static int getDefaultColor() {
        return defaultColor;
    }

    public static void setFlagM(boolean value) {
        flagM = value;
    }
    /**
     * 240 dpi is the platform's high-density bucket and 600 dp smallest width marks a tablet; both
     * flags can only be switched on, never back off.
     */
    private void computeDensityFlag() {
        try {
            DisplayMetrics displayMetrics = getDisplayMetrics();
            if ((displayMetrics != null) && (displayMetrics.densityDpi >= 240))
                highDensity = true;
            if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600)
                isTablet = true;
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.startUpdate()", 64, th);
        }
    }
    /**
     * Requires initialize; stops retries on the current issue, if any, and re-enables tracking.
     */
    public void cancelDownload() throws Exception{
        if (!loadedTrigger.get())
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");
        DebugLog.logDebug("DEPublicationManager.cancelDownload() ==> ", 64);
        if (currentIssue != null)
            currentIssue.stopRetry();
        configLoader.enableTracking();
        DebugLog.logDebug("DEPublicationManager.cancelDownload() <== ", 64);
    }

    /**
     * The same stream variable is reused for both images. It is set to null after the second close
     * so the finally block does not close it again, while a failure partway leaves the open stream
     * for finally to close. If the bookmark image fails, the placeholder is not loaded.
     */
    private void loadBookmarkImages() {
        InputStream is = null;
        try {
            AssetManager assetManager = context.getAssets();
            if (highDensity)
                is = assetManager.open("images/bookmark@2x.png");
            else
                is  = assetManager.open("images/bookmark.png");
            bookmarkBitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (highDensity)
                is = assetManager.open("images/page_placeholder@2x.png");
            else
                is  = assetManager.open("images/page_placeholder.png");
            placeholderBitmap = BitmapFactory.decodeStream(is);
            is.close();
            is = null;
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.loadBookmarkImage() images/bookmark.png",64,t);
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (Throwable t) {
                DebugLog.logError("DEPublicationManager.loadBookmarkImage() error closing stream images/bookmark.png",64,t);
            }
        }
    }

    /**
     * Converts the controller's 0-based pages to 1-based in the list it returns, so [0, 4] becomes
     * [1, 5]; null when no controller exists.
     */
    public List<Integer> getBookmarkPages() { //getPageNumbersForBookmark
        List<Integer> returnValue = null;
        try {
            if(PDFViewController.getInstance() != null) {
                returnValue = PDFViewController.getInstance().getCurrentPages();
                incrementPages(returnValue);
            }
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.getPageNumbersForBookmark",64,t);
        }
        return returnValue;
    }

    private void incrementPages(List<Integer> returnValue) {
        if (returnValue != null) {
            for (int i = 0; i < returnValue.size(); i++) {
                returnValue.set(i, returnValue.get(i) + 1);
            }
        }
    }

    /**
     * Converts the caller's list to 0-based in place before handing it over; with no controller
     * the list is left unchanged.
     */
    public void setBookmarkPages(List<Integer> pageNumbers) {
        try {
            DebugLog.logDebug("DEPublicationManager.getPageNumbersWithSuccess ==>",64);
            if( PDFViewController.getInstance() != null) {
                decrementPages(pageNumbers);
                PDFViewController.getInstance().setBookmarkPages(pageNumbers);
            }
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.getPageNumbersWithSuccess",64,t);
        }
        DebugLog.logDebug("DEPublicationManager.getPageNumbersWithSuccess <==",64);
    }

    /**
     * Returns an empty string for a null or empty id, before the archive manager exists, or when
     * the lookup throws.
     */
    public String getProductTitle(String productId) {
        String returnValue = "";
        try {
            if (productId != null && (!productId.isEmpty())) {
                if (archiveManager != null) {
                    returnValue = archiveManager.getProductTitle(productId);
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.productTitleByProductName",64, t);
        }
        return returnValue;
    }

    public String getProductTipo(String productId) {
        String returnValue = "";
        try {
            if (productId != null && (!productId.isEmpty())) {
                if (archiveManager != null) {
                    returnValue = archiveManager.getProductTipoEd(productId);
                }
            }
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.productTipoEdByProductName",64, t);
        }
        return returnValue;
    }

    /**
     * The current issue's local folder, or an empty string when no issue is loaded.
     */
    public String getBasePath() {
        String returnValue = "";
        try {
            if (getCurrentIssue() != null)
                returnValue = getCurrentIssue().getLocalFolder();
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.getBasePath",64, t);
        }
        return returnValue;
    }

    /**
     * Converts the 1-based page to the controller's 0-based index: page 1 goes to 0.
     */
    public void setPagePosition(int aPage) {
        try {
            if(PDFViewController.getInstance() != null)
                PDFViewController.getInstance().goToPage(aPage - 1);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.setPagePosition",64, t);
        }
    }

    public void trackPageLoad(String linksList) {
        productStore.parseStatusColors(linksList);
    }

    /**
     * Returns the int that productStore holds for the page key.
     */
    public int getPageVisitCount(String thePage) {
        return productStore.getStatusColor(thePage);
    }

    /**
     * Debounces page views on the main handler: each call cancels the pending report and schedules
     * a new one, so only a page that stays in view for the full delay is reported. With a delay of
     * 3 the post waits 3000 ms. Nothing is scheduled when tracking is off or the current issue has
     * no such page.
     */
    public void trackPageVisited(int pageNum) {
        try {
            if (trackDelaySeconds <= 0)
                return;
            Page page = null;
            if (getCurrentIssue() != null)
                page = getCurrentIssue().getPage(pageNum);
            if (page == null)
                return;

            if (pageVisitedTask == null) {
                pageVisitedTask = new PageVisitedRunnable(page.pageNumber(), page.getRemoteFolder());
            } else {
                mainHandler.removeCallbacks(pageVisitedTask);
                pageVisitedTask = new PageVisitedRunnable(page.pageNumber(), page.getRemoteFolder());
            }
            mainHandler.postDelayed(pageVisitedTask, trackDelaySeconds * 1000);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.trackPageVisited",64, t);
        }
    }
    /**
     * At most one report is pending at a time; stopTrackPageVisited cancels it and drops it.
     */
    private PageVisitedRunnable pageVisitedTask;
    public void stopTrackPageVisited() {
        try {
            if (pageVisitedTask != null)
                mainHandler.removeCallbacks(pageVisitedTask);
        } catch ( Throwable t) {
            DebugLog.logError("DEPublicationManager.stoptrackPageVisited",64, t);
        } finally {
            pageVisitedTask = null;
        }
    }


    /**
     * Holds the page number and remote folder taken when the report was scheduled; the callback is
     * looked up on the manager only when the report fires.
     */
    private static class PageVisitedRunnable implements Runnable {
        private int pageNumber;
        private String folder;

        public PageVisitedRunnable(int pNumber, String pFolder) {
            this.pageNumber = pNumber;
            this.folder = pFolder;
        }
        @Override
        public void run() {
            try {
                if (PublicationManager.getInstance().getIssueCallback() != null)
                    PublicationManager.getInstance().getIssueCallback().onPageViewed(pageNumber, folder);
            } catch (Throwable t) {
                DebugLog.logError("PDFViewController#PageVisitedRunnable#run",64,t);
            }
        }
    }

    /**
     * Passes the search method to the issue callback if one is set; failures are logged.
     */
    public void trackSearch(String aMethod) {
        try {
            if (getIssueCallback() != null)
                getIssueCallback().onSearch(aMethod);
        } catch (Throwable t) {
            DebugLog.logError("DEPublicationManager.trackSearch",64,t);
        }
    }

    /**
     * Converts the 1-based page to 0-based for the fragment and clears the previous issue first;
     * the caller must attach the returned fragment.
     */
    public PdfFragment loadIssueByName(String aName, int aPage, String aLocalFileName, ArchiveCallback iSingle) throws Exception{
        if (!loadedTrigger.get())
            throw new Exception("DEPublicationManagerSingleton#createWithUrl was not called.");
        this.resetIssue();
        this.iSingleField = iSingle;
        PdfFragment f = PdfFragment.newInstance(aLocalFileName, aPage - 1, aName);
        return f;
    }

    /**
     * Starts a download-manager session for the user with a fixed client id string; nothing
     * happens before the archive manager exists.
     */
    public void initArchiveForUser(String aUserName, String aWLC) {
        try {
            if (archiveManager != null)
                archiveManager.getDownloadManager().startSession(aUserName, "corseraipad", aWLC);
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.initArchiveForUser ", 64, th);
        }
    }

    /**
     * Passes the flag on as the archive's remote-sync pause state; ignored before the archive
     * manager exists.
     */
    public void setArchiveFlag(boolean aFlag) {
        if (archiveManager != null)
            archiveManager.setRemoteSyncPaused(aFlag);
    }

    /**
     * An empty list stands for no archive manager or a failed lookup.
     */
    public ArrayList getArchivedProducts() {
        ArrayList returnValue = new ArrayList();
        try {
            if (archiveManager != null)
                returnValue = archiveManager.getDownloadManager().getPageProducts(1);
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.getArchivedProducts ", 64, th);
        }
        return returnValue;
    }

    /**
     * Pauses only entries whose status is "play" or "downloading", saves all entries and returns
     * true; any other status, a missing entry or a failure returns false. A record without a
     * downloadStatus key throws, which is logged as a failure.
     */
    public boolean archivePauseIssue(String aName, String aPosition) {
        boolean returnValue = false;
        try {
            if (archiveManager != null) {
                Hashtable record = archiveManager.getDownloadManager().getProduct(aPosition, aName);
                if (record != null) {
                    String downloadStatus = record.get("downloadStatus").toString();
                    if ( (downloadStatus != null) && (downloadStatus.equals("play") || (downloadStatus.equals("downloading")))) {
                        archiveManager.getDownloadManager().setStatusFor(aPosition, aName, "pause");
                        archiveManager.getDownloadManager().saveAll();
                        returnValue = true;
                    }
                }
            }
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.archivePauseIssue ", 64, th);
        }
        return returnValue;
    }

    /**
     * False until the archive manager and its download manager exist, or when the check throws.
     */
    public static boolean isProductArchivedDone(String aName, String aPosition) {
        boolean returnValue = false;
        try {
            if (archiveManager != null && (archiveManager.getDownloadManager() != null))
                returnValue = archiveManager.getDownloadManager().isProductDone(aName, aPosition);
        } catch (Throwable th) {
            DebugLog.logError("DEPublicationManager.isProductArchivedDoneWithName ", 64, th);
        }
        return returnValue;
    }

    /**
     * Adds the controller's pages to the caller's list as 1-based numbers; with no controller the
     * list is left unchanged.
     */
    public void appendBookmarkPages(List<Integer> aPages) throws Exception{
        List<Integer> returnValue = null;
        try {
            if(PDFViewController.getInstance() != null) {
                returnValue = PDFViewController.getInstance().getCurrentPages();
                incrementPages(returnValue);
                aPages.addAll(returnValue);
            }
        } catch (Exception ae){
            throw ae;
        }
    }

    public static String getCurrentDirectory(){
        return ".";
    }

    /**
     * Two modes: a single update poll, or a loop that polls every configTimeoutMs while
     * updateRunning is true. In loop mode the thread registers itself as loadThread so
     * interruptLoadThread can wake it, and clears that entry in finally.
     */
    private class StartUpdateRunnable implements Runnable {
        private int delayMs= 0;
        private boolean runOnce= true;

        private StartUpdateRunnable(int delay, boolean etrim) {
            this.delayMs = delay;
            this.runOnce = etrim;
        }

        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    if (!this.runOnce) {
                        setLoadThread(Thread.currentThread());
                        while (PublicationManager.updateRunning.get()) {
                            // A new timeout set through setConfigTimeout takes effect at the next
                            // sleep; with the default 300000 the loop polls every five minutes.
                            if (delayMs != PublicationManager.getConfigTimeout()) {
                                delayMs = PublicationManager.getConfigTimeout();
                            }
                            loadConfig(configListener,false);
                            Thread.sleep((long) delayMs);
                        }
                        return;
                    }
                    loadConfig(configListener,false);
                }  catch (InterruptedException t) {
                    DebugLog.logError("DEPublicationManager.startUpdate#run ", 64, t);
                } catch (Throwable t) {
                    DebugLog.logError("DEPublicationManager.startUpdate#run", 64, t);
                } finally {
                    if (!this.runOnce) {
                        setLoadThread(null);
                    }
                    // Clears the interrupt status, including one left by interruptLoadThread,
                    // before the thread ends.
                    Thread.interrupted();
                }
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}

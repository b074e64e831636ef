/*
 * Runs the configuration download chain and relays its results to a ManagerListener. startWith
 * spawns a thread, and that thread queues a RemoteConfigTask and makes the DownloadManager fetch
 * it. Each download reaches onResult, which extracts fresh zips and hands the file to
 * ConfigLoader. ConfigLoader calls back into onTaskFailed, which, after the remote config, queues
 * the main config, product, catalog, image and settings tasks. Outcomes go to listener on the main
 * looper, or to pendingListener while a sync is pending. Static fields hold the shared base URL,
 * environment, cache directory and last instance.
 */
package com.lansano.newsstand;

import android.content.Context;
import android.os.Handler;

import com.lansano.fileio.DataRecord;
import com.lansano.fileio.FileUtil;
import com.lansano.fileio.PathUtil;
import com.lansano.config.catalog.CatalogLoader;
import com.lansano.config.loader.ConfigLoader;
import com.lansano.config.loader.tasks.CatalogTask;
import com.lansano.config.loader.tasks.ImageTask;
import com.lansano.config.loader.tasks.MainConfigTask;
import com.lansano.config.loader.tasks.ProductTask;
import com.lansano.config.loader.tasks.RemoteConfigTask;
import com.lansano.config.loader.tasks.SettingsTask;
import com.lansano.config.loader.tasks.Task;
import com.lansano.newsstand.kiosk.issue.IssueManager;
import com.lansano.newsstand.kiosk.issue.PageIndex;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Hashtable;

public class NewsstandManager implements IssueManager.Listener, ConfigLoader.Listener, com.lansano.download2.DownloadManager.Listener {
    ManagerListener pendingListener;
    public static int unsetValue = -1;
    public static int errorValue = -2;
    /** DataRecord sizes of lastError: a remote config parse failure, a main config load failure. */
    public static final int ERROR_SOFT = 1;
    public static final int ERROR_HARD = 2;

    public static String baseUrl;
    /**
     * IssueCatalog reads this to decide which archive URLs to keep, comparing it with "PROD" and
     * "STAGE".
     */
    public static String environment;
    public static String cacheDir;
    public static String preferencesPath;
    /**
     * The most recent manager built with setInstance true.
     */
    public static NewsstandManager instance;
    /**
     * The table read from the local parameters file, or null if that file could not be read.
     */
    public static Hashtable localParams;
    public boolean initialized;
    public String currentIssueId;
    /**
     * While true, results go to pendingListener through notifyLoadFinished instead of to listener.
     * Each such branch then clears the flag.
     */
    public boolean syncPending;
    public boolean failed;
    public boolean suspended;
    public boolean offline;
    public boolean aborted;
    public DataRecord lastError;
    public String sessionId;
    public String deviceId;
    public String userName;
    public String cachePath;
    public String language;
    public String region;
    public String clientName;
    public String cookieName;
    public String lastIssueUrl;
    public String lastCatalogUrl;
    public String lastProductUrl;

    public CatalogLoader catalogLoader;
    ConfigLoader configLoader;
    com.lansano.download2.DownloadManager downloader = null;
    public CatalogReader catalogReader;
    public IssueCatalog issueCatalog;
    public IssueCatalog previewCatalog;
    public IssueCatalog settingsCatalog;
    /** Names of the files of the config chain, and the main config timestamp, set by the tasks. */
    public String mainConfigName;
    public String productName;
    public String arrangementName;
    public String issueName;
    public String imageName;
    public String imageBaseName;
    public String settingsName;
    public String configTimestamp;
    public String coverName;
    public ManagerListener listener;
    public enum SyncMode {
        ASMInstall,
        ASMUpdate,
        ASMNormal,
        ASMNone
    }

    static SyncMode syncMode = SyncMode.ASMNone;

    /**
     * Holds the record of the last error handled in onTaskFailed. Cleared on every start.
     */
    public DataRecord lastRecord;

    public NewsstandManager(String remoteUrl, String cacheRoot, Context context_) {
        this(remoteUrl, cacheRoot, true, context_);
    }

    Context context;
    /**
     * baseUrl and cacheDir are static, so each new manager replaces the values used by every other
     * instance.
     */
    public NewsstandManager(String remoteUrl, String cacheRoot, boolean setInstance, Context context_) {
        if (setInstance) {
            instance = this;
        }
        context = context_;
        initialized = false;
        syncPending = false;
        failed = false;
        suspended = false;
        offline = false;
        aborted = false;
        lastError = null;
        baseUrl = new String(remoteUrl);
        cacheDir = new String(cacheRoot);
        preferencesPath = PathUtil.joinPaths(context.getFilesDir()
                .getAbsolutePath(), "/Preferences");

        // Has to run after cacheDir is assigned, because it builds the file path from cacheDir.
        NewsstandManager.loadLocalParams();
    }

    public void start(String issueId, String remoteConfig) {
        startWith(issueId, false, false, remoteConfig);
    }

    /**
     * recovery is passed as the sync flag, and no remote config is given.
     */
    public void startOptions(final String issueId, boolean recovery, boolean offline_) {
        startWith(issueId, recovery, offline_, null);
    }


    /**
     * When sync is true, this clears syncPending and the last issue, catalog and product URLs
     * before the new run.
     */
    public void startWith(final String issueId, boolean sync, boolean offlineMode, final String remoteConfig) {
        offline = offlineMode;

        if (sync) {
            syncPending = false;
            lastIssueUrl = null;
            lastCatalogUrl = null;
            lastProductUrl = null;
        }
        lastRecord = null;

        class StartTask implements Runnable {

            public void run() {
                startDownload(issueId, remoteConfig);
            }
        }
        // The download runs off the caller's thread, so startWith returns at once.
        Thread t = new Thread(new StartTask());
        t.start();
    }

    void startDownload(String issueId, String remoteConfig) {
        // Holding the manager's lock keeps two overlapping starts from interleaving their loader
        // and downloader setup.
        synchronized (this) {
            currentIssueId = new String(issueId);
            RemoteConfigTask task = loadRemoteConfig(remoteConfig);
            downloader = new com.lansano.download2.DownloadManager(baseUrl, cacheDir, context);
            downloader.listener = this;
            downloader.cookies = buildCookies();
            // Fetches the remote config file named by the new task, with the task's timestamp. The
            // result arrives in onResult.
            downloader.fetch(task.name, task.timestamp);
        }
    }

    /**
     * A linear scan over issueCatalog by name attribute, returning the first match. issueCatalog
     * must already be loaded.
     */
    public IssueEntry findIssue(String issue) {
        for (int i = 0, n = issueCatalog.count(); i < n; i++) {
            String name = issueCatalog.getIssueAttribute(i, "name");
            if (name.equals(issue)) {
                return issueCatalog.getIssue(i);
            }
        }
        return null;
    }

    /**
     * Returns the key's value from the named item of the named issue, or null if the issue or item
     * is missing.
     */
    public String getIssueAttribute(String issue, String section, String key) {
        IssueEntry entry = findIssue(issue);
        if (entry != null) {
            Hashtable item = entry.findItemByName(section);
            if (item != null)
                return (String) item.get(key);
        }
        return null;
    }
    /**
     * Each call replaces configLoader, dropping tasks queued on the previous one.
     */
    public RemoteConfigTask loadRemoteConfig(String timestamp) {
        configLoader = new ConfigLoader();
        configLoader.listener = this;
        RemoteConfigTask task = new RemoteConfigTask(this, timestamp);
        configLoader.addTask(task);
        return task;
    }
    // ConfigLoader.Listener
    @Override
    public boolean onTaskFailed(final DataRecord record, Task task) {
        // The remote config step either redirects, reports an error, or queues the rest of the
        // chain.
        if (task instanceof RemoteConfigTask) {
            final RemoteConfigTask remoteTask = (RemoteConfigTask) task;
            // The error message is used as the issue id for a new start in offline mode.
            if (remoteTask.errorMessage != null) {
                startOptions(remoteTask.errorMessage, false, true);
                return false;
            }
            // The listener hears about the remote config result, possibly a null loadError, before
            // the aborted check.
            if (listener != null) {
                listener.onCatalogReady(remoteTask.loadError, catalogReader);
            }
            if (aborted) {
                return false;
            }
            // On a load error the record is kept, then reported to listener, or to pendingListener
            // with the error flag set when a sync is pending.
            if (remoteTask.loadError != null) {
                lastRecord = record;
                if (!syncPending)
                    notifyCatalog(record, catalogReader, issueCatalog);
                else {
                    notifyLoadFinished(true, record);
                    syncPending = false;
                }
            } else {
                // The tasks are queued in a fixed order: main config, product, catalog, image,
                // settings.
                MainConfigTask mainConfigTask = new MainConfigTask(this);
                ProductTask productTask = new ProductTask(this);
                CatalogTask catalogTask = new CatalogTask(this);
                ImageTask imageTask = new ImageTask(this);
                SettingsTask settingsTask = new SettingsTask(this);
                configLoader.addTask(mainConfigTask);
                configLoader.addTask(productTask);
                configLoader.addTask(catalogTask);
                configLoader.addTask(imageTask);
                configLoader.addTask(settingsTask);
                // A sync whose remote config is unchanged is reported as finished without error.
                // The tasks just queued stay on the loader.
                if (syncPending && !remoteTask.changed) {
                    notifyLoadFinished(false, null);
                    syncPending = false;
                    return false;
                }
            }
        } else if (task instanceof MainConfigTask) {
            // A null record from the main config step falls through and returns true.
            if (record != null) {
                lastRecord = record;
                if (syncPending) {
                    notifyLoadFinished(true, record);
                    syncPending = false;
                    return false;
                } else {
                    notifyCatalog(record, catalogReader, issueCatalog);
                }
            }
        } else if (task instanceof ImageTask) {
            // The image step reports a null record to listener, or ends a pending sync with the
            // error flag set.
            if (!syncPending) {
                notifyCatalog(null, catalogReader, issueCatalog);
            } else {
                notifyLoadFinished(true, null);
                syncPending = false;
            }
        }

        return true;
    }

    // ShowPageTask runs on main thread
    void notifyCatalog(final DataRecord record, final CatalogReader reader, final IssueCatalog catalog) {
        // The callback is posted to a Handler on the main looper, so onCatalogLoaded runs on the
        // UI thread. With no listener set, nothing is posted.
        if (listener != null) {
            class ShowPageTask implements Runnable {
                public ShowPageTask(DataRecord record_, CatalogReader reader_,  IssueCatalog issueCatalog_) {
                    record = record_;
                    reader = reader_;
                    catalog = issueCatalog_;
                }
                public void run() {
                    listener.onCatalogLoaded(record, reader, catalog);
                }
                DataRecord record;
                CatalogReader reader;
                IssueCatalog catalog;
            }
            ShowPageTask task = new ShowPageTask(record, reader, catalog);
            Handler handler = new Handler(context.getMainLooper());
            handler.post(task);
        }
    }

    // com.lansano.download2.DownloadManager.Listener

    @Override
    public String buildCacheKey(String url, Hashtable params, int options) {
        return null;
    }

    @Override
    public void onBatchProgress(float current, float max, DataRecord record) {

    }

    @Override
    public void onItemProgress(int row, String key) {

    }

    /**
     * Each task that becomes ready is fetched through the same downloader.
     */
    @Override
    public void onTaskReady(String url, String timestamp) {
        downloader.fetch(url, timestamp);
    }

    @Override
    public void onResult(String url, String cachePath, boolean fromCache, boolean schedule, Hashtable request, DataRecord record) {
        if (record != null) {
            String s = record.table.toString();
        }
        // unzip freshly downloaded zip archives next to the file
        String ext = PathUtil.getFileExtension(cachePath);
        if (ext != null && ext.equals("zip") && !fromCache) {
            String parent = PathUtil.getParentPath(cachePath);
            String filename = PathUtil.getFileName(cachePath);
            FileUtil.unzip(parent, filename);
        }
        // When ConfigLoader accepts the file, processing stops here. Otherwise the cached file or
        // folder is deleted so a bad copy is not reused.
        if (configLoader.load(cachePath, record)) return;
        if (PathUtil.exists(cachePath)) {
            PathUtil.deleteRecursively(cachePath);
        }
        Hashtable table = new Hashtable();
        table.put("configurationManagerErrorDictPath", cachePath);
        // The error record carries Integer.MAX_VALUE as its code and the failed cache path in its
        // table.
        DataRecord errorRecord = new DataRecord("appmaker.example", Integer.MAX_VALUE, table);
        if (!syncPending) {
            notifyCatalog(errorRecord, catalogReader, issueCatalog);
        } else {
            notifyLoadFinished(true, errorRecord);
            syncPending = false;
        }
    }

    @Override
    public void onAllDone(boolean allOk) {

    }

    void notifyLoadFinished(boolean error_, DataRecord record_) {
        if (pendingListener != null) {
            pendingListener.onLoadFinished(error_, record_);
        }
    }
    /**
     * The expiry is the current time in milliseconds plus 3,600,000. If now is t, the cookie
     * carries t + 3600000, as a Long under "expired".
     */
    public static Hashtable buildCookies() {
        Hashtable table = new Hashtable();
        table.put("name", "beNewsApps");
        table.put("value", "NewsApps");
        table.put("domain", "newspaper.example");
        Date date = new Date();
        long expires = date.getTime() + 3600000;  // one hour
        table.put("expired", new Long(expires));
        table.put("path", "/");
        return table;
    }
    // IssueManager.Listener
    @Override
    public void onIssueReady(DataRecord record, IssueManager issueManager, Hashtable table) {
        // Forwards the issue's index, id and folder from the IssueManager. listener must be set,
        // because it is not checked for null.
        listener.onIndexReady(record, issueManager.issueIndex, issueManager.issueId, issueManager.issueFolder);
    }

    @Override
    public void onDocument(DataRecord record, ItemAttributes attributes, IssueManager issueManager, Hashtable table) {
        listener.onItemReady(record, attributes, issueManager);
    }

    @Override
    public void onPage(DataRecord record, String url, IssueManager issueManager, Hashtable table) {

    }

    @Override
    public void onThumbnail(DataRecord record, ItemAttributes attributes, IssueManager issueManager, Hashtable table) {

    }

    // local parameters

    public static Hashtable loadLocalParams() {
        // Deserializes a Hashtable from localAppParams.plist in cacheDir. Any exception, including
        // a missing file, leaves localParams null.
        String filename = PathUtil.joinPaths(cacheDir, "localAppParams.plist");
        Hashtable table = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            table = (Hashtable) ois.readObject();
            ois.close();
        }  catch(Exception e) {
        }
        localParams = table;
        return localParams;
    }

    public interface ManagerListener {
        void onCatalogReady(DataRecord record, CatalogReader reader);
        void onCatalogLoaded(DataRecord record, CatalogReader reader, IssueCatalog catalog);
        void onItemReady(DataRecord record, ItemAttributes item, IssueManager issueManager);
        void onLoadFinished(boolean error, DataRecord record);
        void onIndexReady(DataRecord record, PageIndex index, String issueId, String folder);
    }
}

/*
 * Connects a newsstand queue, a remote downloader and an archive-level download manager for one
 * archive, and relays their callbacks to an ArchiveCallback on the main thread. The constructor
 * stores the issue date, product name and path, builds the remote DownloadManager, writes
 * process-wide settings into AppConstants, then builds and starts the NewsstandManager queue. The
 * archive-level manager is created only when the catalog finishes loading, so several entry points
 * guard against it being null. Most relayed callbacks start a short thread whose only work is to
 * post a Runnable to the main handler, and that Runnable checks the listener again before calling
 * it.
 */
package com.lansano.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansano.archive.ProductDownloader;
import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.content.ConfigListener;
import com.lansano.content.Edition;
import com.lansano.content.EditionList;
import com.lansano.content.GlobalFile;
import com.lansano.content.ResourceType;
import com.lansano.core.AppConstants;
import com.lansano.core.DateUtils;
import com.lansano.newsstand.CatalogReader;
import com.lansano.newsstand.IssueCatalog;
import com.lansano.newsstand.IssueEntry;
import com.lansano.newsstand.ItemAttributes;
import com.lansano.newsstand.NewsstandManager;
import com.lansano.config.catalog.CatalogEntry;
import com.lansano.config.catalog.CatalogLoader;
import com.lansano.newsstand.kiosk.issue.IssueManager;
import com.lansano.newsstand.kiosk.issue.PageIndex;
import com.lansano.download2.DownloadManager;
import com.lansano.fileio.DataRecord;
import com.lansano.fileio.GridPoint;
import com.lansano.fileio.PathUtil;
import com.lansano.net.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Registers itself as the listener of all three workers, so every callback below arrives from one
 * of them; many interface methods are deliberately empty.
 */
public class ArchiveManager implements com.lansano.archive.ArchiveManager.ArchiveListener, NewsstandManager.ManagerListener, DownloadManager.Listener {

    /**
     * Built in the constructor with this object as its listener and cookies from NewsstandManager.
     */
    DownloadManager remoteSync = null;
    /**
     * Built and started in createQueue; it is also handed to the archive-level manager.
     */
    NewsstandManager downloadQueue = null;
    com.lansano.archive.ArchiveManager downloadManager = null;
    private String issueDate = "";
    private String productName = "";
    private String archivePath = "";
    private ArchiveCallback listener;
    private ConfigListener statusListener;
    private Context context;
    /**
     * Holds the most recently constructed object; each construction replaces it.
     */
    private static ArchiveManager instance;

    public com.lansano.archive.ArchiveManager getDownloadManager() {
        return this.downloadManager;
    }

    public ArchiveManager(
            String archiveDate,
            String archiveName,
            String path,
            Context context1, ArchiveCallback listener,
            ConfigListener statusListener,
            boolean dateEnabled) {
        issueDate = archiveDate;
        productName = archiveName;
        archivePath = path;
        context = context1;
        // Reads the productName field assigned just above, so the assignments must stay before
        // this line.
        remoteSync = new DownloadManager(archiveDate, productName, context);
        remoteSync.listener = this;
        remoteSync.cookies = NewsstandManager.buildCookies();
        this.listener = listener;
        this.statusListener = statusListener;
        // Sets a static flag, so the value affects every DateUtils user in the process, not just
        // this object.
        DateUtils.enabled = dateEnabled;

        // Must run before createQueue, which reads basePath, productName, currentDir and
        // issueFileName from AppConstants.
        configureSettings();
        createQueue();

        instance = this;
    }

    private void configureSettings() {
        // The issue date argument is treated as a path and split into its file name and parent
        // directory.
        String filename = PathUtil.getFileName(issueDate);
        String base = PathUtil.getParentPath(issueDate);

        final String arhiveName = filename;
        final String basePath = base;
        final String currentDir = ".";
        final String productName = this.productName;
        final String stage = "STAGE";
        final String cacheFolder = "cacheArchivio";
        // These are static fields, so constructing a second manager overwrites the settings of the
        // first.
        AppConstants.basePath = basePath;
        AppConstants.issueFileName = arhiveName;
        AppConstants.productName = productName;
        AppConstants.archivePath = archivePath;
        AppConstants.stage = stage;
        AppConstants.currentDir = currentDir;
        AppConstants.cacheFolder = cacheFolder;

        // The environment depends only on whether the publication was recently loaded; the stage
        // value written above stays "STAGE" either way.
        if (PublicationManager.isRecentlyLoaded()) {
            NewsstandManager.environment = "PROD";
        } else {
            NewsstandManager.environment = "STAGE";
        }
    }

    private void createQueue() {
        // This local shadows the field of the same name and holds the product name joined with the
        // current directory, not the path given to the constructor.
        final String archivePath = PathUtil.joinPaths(AppConstants.productName, AppConstants.currentDir);
        downloadQueue = new NewsstandManager(AppConstants.basePath, archivePath, context);
        downloadQueue.listener = this;
        downloadQueue.start(AppConstants.issueFileName, "-2");
    }

    /**
     * Called from onCatalogLoaded, so downloadManager stays null until the first sync finishes;
     * callers below check for null.
     */
    void createDownloadManager() {
        final String name = AppConstants.cacheFolder;
        final String path = AppConstants.basePath;
        final String archive = AppConstants.archivePath;
        final NewsstandManager sync = this.downloadQueue;

        // The archive-level manager receives the cache folder, base path and archive path from
        // AppConstants plus the already running queue.
        downloadManager = new com.lansano.archive.ArchiveManager(name, path, archive, sync, context);
        downloadManager.listener = this;
        // Each call replaces both the manager and its section map; the map starts with two keys
        // mapped to empty strings.
        downloadManager.sectionMap = new Hashtable<String, String>();
        downloadManager.sectionMap.put("LAYOUT", "");
        downloadManager.sectionMap.put("CONTENT", "");
    }

    @Override
    public String buildCacheKey(String archiveName, Hashtable args, int pageNumber) {
        return null;
    }

    @Override
    public void onResult(String archiveName, String cacheKey, boolean complete, boolean valid, Hashtable args, DataRecord record) {

    }

    /**
     * Chooses among three cases: a null batch sends a pending-products callback with null and then
     * an archive-ready callback, a non-empty batch sends only the pending-products callback, and
     * an empty batch sends only the archive-ready callback.
     */
    @Override
    public void onBatchLoaded(final ArrayList batch, final DataRecord request) {
        if (batch == null) {
            if (listener != null) {
                // The two null-batch notifications are posted from separate threads, so this code
                // does not fix which one reaches the main thread first.
                new Thread(new Runnable() {
                    public void run() {
                        PublicationManager.getMainHandler().post(new Runnable() {
                            public void run() {
                                if (ArchiveManager.this.listener != null) {
                                    ArchiveManager.this.listener.onRemotePendingProductsLoaded(null, request);
                                }
                            }
                        });
                    }
                }).start();
            }


            if (listener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        PublicationManager.getMainHandler().post(new Runnable() {
                            public void run() {
                                if (ArchiveManager.this.listener != null) {
                                    ArchiveManager.this.listener.onArchiveReady();
                                }
                            }
                        });
                    }
                }).start();
            }
        } else if (batch.size() > 0) {
            if (listener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        PublicationManager.getMainHandler().post(new Runnable() {
                            public void run() {
                                if (ArchiveManager.this.listener != null) {
                                    ArchiveManager.this.listener.onRemotePendingProductsLoaded(batch, request);
                                }
                            }
                        });
                    }
                }).start();
            }
        } else {
            if (listener != null) {
                new Thread(new Runnable() {
                    public void run() {
                        PublicationManager.getMainHandler().post(new Runnable() {
                            public void run() {
                                if (ArchiveManager.this.listener != null) {
                                    ArchiveManager.this.listener.onArchiveReady();
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    private String buildArchivePath(String issueDate, String archive, boolean isCache) {

        final StringBuffer path = new StringBuffer();

        path.append(PublicationManager.getCurrentDirectory());

        // the cache directory replaces the default base directory
        if (isCache) {
            // Clearing the buffer discards the current directory appended just above, so only the
            // cache directory remains as the prefix.
            path.setLength(0);
            path.append(PublicationManager.getCacheDirectory());
        }

        path.append("/" + archive + "/" + issueDate);
        return path.toString();
    }

    private String buildArchiveRoot(String issueDate, String archive, boolean isCache) {
        // Adds the config URL in front and a trailing slash, for example "U/C/A/I/" for cache
        // directory C.
        return PublicationManager.getConfigUrl() + "/" + buildArchivePath(issueDate, archive, isCache) + "/";

    }

    private void writeCompletionFile(String issue, String production) {
        try {

            // The cache form of the path is always used here, whatever directory the download was
            // written to.
            String xmlfullPath = buildArchiveRoot(issue, production, true);

            if (new File(xmlfullPath).exists()) {
                // Because the root ends with a slash, the marker is a file named "_done" inside
                // that directory, for example "U/C/A/I/_done"; nothing is created if the directory
                // is missing.
                String doneFullPath = xmlfullPath + "_done";
                // createNewFile returns false when the marker already exists, which is only
                // logged.
                if (!new File(doneFullPath).createNewFile()) {
                    DebugLog.logDebug("writecompletionfile not Created", 4);
                }
            }
        } catch (Throwable e) {
            // Every failure is logged and swallowed, so a missing marker never interrupts status
            // reporting.
            DebugLog.logError("writecompletionfile", 4, e);
        }
    }

    @Override
    public void onAllDone(boolean isEnabled) {

    }

    @Override
    public void onIndexReady(DataRecord issueRecord,
                                PageIndex pageInfo, String eventType, String message) {

    }

    @Override
    public void onItemReady(DataRecord issueRecord, ItemAttributes attributes, IssueManager issueManager) {

    }

    @Override
    public void onProductProgress(final DataRecord issueId, final Hashtable pageIndex, final float progress) {
        if (listener != null) {
            // The display item is built on the calling thread before the hand-off, so later
            // changes to the source table do not reach the posted Runnable through it.
            final Hashtable pageDict = com.lansano.archive.ArchiveManager.buildDisplayItem(pageIndex, 1);

            new Thread(new Runnable() {
                public void run() {
                    PublicationManager.getMainHandler().post(new Runnable() {
                        public void run() {
                            // Only this relay swallows exceptions thrown by the listener; the
                            // other relays let them propagate on the main thread.
                            try {
                                if (ArchiveManager.this.listener != null) {
                                    ArchiveManager.this.listener.onArchiveProgress(issueId, pageDict, progress);
                                }
                            } catch (Throwable cause) {

                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onItemProgress(int priority, String pageURL) {

    }

    @Override
    public void onProductReady(final String productName, final Hashtable pageIndex, boolean isEved, final DataRecord currentIssue) {
        // A null current issue makes this call downloadManager, which is null until
        // onCatalogLoaded has run.
        if (currentIssue == null) {
            downloadManager.markRemote(pageIndex);
        }
        // Converted with toDisplayItem rather than buildDisplayItem, and computed even when no
        // listener is set.
        final Hashtable pageDict = com.lansano.archive.ArchiveManager.toDisplayItem(pageIndex);

        if (listener != null) {
            new Thread(new Runnable() {
                public void run() {
                    PublicationManager.getMainHandler().post(new Runnable() {
                        public void run() {
                            if (ArchiveManager.this.listener != null) {
                                ArchiveManager.this.listener.onProductReady(pageDict, currentIssue);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onLoadFinished(boolean isPath, DataRecord currentIssue) {

    }

    @Override
    public void onBatchProgress(float count, float total, DataRecord request) {

    }

    @Override
    public Bitmap createThumbnail(String primaryKey, String secondaryKey, GridPoint point, String archivePath, int[] attributes) {
        return null;
    }

    @Override
    public void onCatalogReady(DataRecord issueId, CatalogReader reader) {
    }

    @Override
    public void onPageReady(Hashtable header, int index) {
        // Both header values are cast to String, so a non-string value throws ClassCastException;
        // the method only logs.
        String type = (String) header.get("productName");
        String folder = (String) header.get("issueName");
        System.out.printf("Archive products queued : %d - %s : %s\n", index, folder, type);
    }

    @Override
    public void onStatusChanged(final com.lansano.archive.ArchiveManager.DownloadStatus progress, Hashtable productsDict) {
        try {
            // Only the done status writes the completion marker, using the issue and product names
            // from the dictionary.
            if (progress == com.lansano.archive.ArchiveManager.DownloadStatus.DownloadStatusType_done) {
                writeCompletionFile(productsDict.get("issueName").toString(), productsDict.get("productName").toString());
            }
        } catch (final Throwable thr) {
            // A missing key makes toString throw, which is caught here so the listener below is
            // still notified.
            DebugLog.logError("ArchiveManager#writecompletefile", 4, thr);
        }

        if (listener != null) {
            final Hashtable pageDict = com.lansano.archive.ArchiveManager.buildDisplayItem(productsDict, 1);

            new Thread(new Runnable() {
                public void run() {
                    PublicationManager.getMainHandler().post(new Runnable() {
                        public void run() {
                            if (ArchiveManager.this.listener != null) {
                                ArchiveManager.this.listener.onDownloadFinished(progress, pageDict);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onStatusUpdate(final com.lansano.archive.ArchiveManager.DownloadStatus status, Hashtable productsDict) {
        // Relays progress to the listener's onStatusChanged, while onStatusChanged above relays to
        // onDownloadFinished.
        if (listener != null) {
            final Hashtable pageDict = com.lansano.archive.ArchiveManager.buildDisplayItem(productsDict, 1);

            new Thread(new Runnable() {
                public void run() {
                    PublicationManager.getMainHandler().post(new Runnable() {
                        public void run() {
                            if (ArchiveManager.this.listener != null) {
                                ArchiveManager.this.listener.onStatusChanged(status, pageDict);
                            }
                        }
                    });
                }
            }).start();
        }
    }


    @Override
    public void onIssueRegistered(IssueEntry issue, Map<String, String> status) {
        Vector<EditionList> editionList = new Vector<EditionList>();
        // Builds a one-element edition list whose name, title and publication values come from the
        // issue attributes.
        EditionList newsEdition = new EditionList((String) issue.attributes.get(IssueEntry.NAME_ATTR), (String) issue.attributes.get(IssueEntry.TITLE_KEY), (String) issue.attributes.get(IssueEntry.NO_PUBL_KEY));
        editionList.add(newsEdition);
        // Any value under the preview key, even an empty one, marks the edition as a preview.
        boolean isPreview = status.get(IssueEntry.PREVIEW_KEY) != null;
        // The edition fields come from the status map; the name value is passed twice, and the "0"
        // and true arguments are fixed.
        newsEdition.add(new Edition(context, status.get(IssueEntry.NAME_ATTR),
                status.get(IssueEntry.TITLE_KEY),
                status.get(IssueEntry.SIZE_KEY),
                status.get(IssueEntry.TIMESTAMP_KEY),
                status.get(IssueEntry.DATE_KEY),
                status.get(IssueEntry.COMPRESSION_KEY),
                status.get(IssueEntry.NO_PUBL_KEY),
                status.get(IssueEntry.WIDTH_KEY),
                newsEdition.getProductName(),
                "0",
                true,
                isPreview,
                status.get(IssueEntry.NAME_ATTR)));

        // Without a GlobalFile instance the edition list is built and then dropped.
        if (GlobalFile.getInstance() != null) {
            GlobalFile.getInstance().addIssues(editionList);
        }
    }

    @Override
    public void onCatalogLoaded(DataRecord issueId, CatalogReader reader, IssueCatalog issue) {
        // Each catalog load builds a new archive-level manager before the ARCHIVIO resource type
        // is reported.
        createDownloadManager();
        if (statusListener != null) {
            statusListener.onResourceTypeLoaded(ResourceType.ARCHIVIO);
        }
    }

    @Override
    public void onQueueSlots(int batchSize, int queueSize) {
        // Only logs the batch and queue sizes.
        System.out.printf("Archive products queued statistics : current_count %d - max count %d\n", batchSize, queueSize);
    }

    @Override
    public void onQueueEmpty() {
        // Only logs that the sync finished.
        System.out.println("*** ArchiveManager_remoteSyncDone!!!");
    }

    /**
     * Strips the page suffix, looks the product up in the static catalog map and returns its
     * title; an unknown product, a missing title attribute or any other error yields an empty
     * string.
     */
    public String getProductTitle(String productName) {
        try {
            String product = ProductDownloader.stripPageSuffix(productName);
            CatalogEntry entry = CatalogLoader.productsByName.get(product);
            if (entry != null) {
                return (entry.attributes.get("title")).toString();
            }
        } catch (final Throwable thr) {
            DebugLog.logError("DEArchiveManager.productTitleByProductName ", 64, thr);
        }
        return "";
    }

    /**
     * Same lookup as getProductTitle, but returns the "tipo_ed" attribute.
     */
    public String getProductTipoEd(String productName) {
        try {
            String product = ProductDownloader.stripPageSuffix(productName);
            CatalogEntry entry = CatalogLoader.productsByName.get(product);
            if (entry != null) {
                return (entry.attributes.get("tipo_ed")).toString();
            }
        } catch (final Throwable thr) {
            DebugLog.logError("DEArchiveManager.productTipoEdByProductName ", 64, thr);
        }
        return "";
    }


    /**
     * Does nothing until the catalog has loaded and the archive-level manager exists.
     */
    public void refreshGlobal() {
        try {
            if (downloadManager != null) {
                downloadManager.refreshProducts(false);
            }
        } catch (final Throwable thr) {
            DebugLog.logError("DEArchiveManager.updatedglobal ", 64, thr);
        }
    }

    /**
     * Passes the flag to setEnabled unchanged, and does nothing before the archive-level manager
     * exists.
     */
    public void setRemoteSyncPaused(final boolean isPaused) {
        try {
            if (downloadManager != null) {
                downloadManager.setEnabled(isPaused);
            }
        } catch (final Throwable thr) {
            DebugLog.logError("DEArchiveManager.setRemoteSyncPause ", 64, thr);
        }
    }
}

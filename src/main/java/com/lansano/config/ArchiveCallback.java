package com.lansano.config;

import com.lansano.archive.ArchiveManager.DownloadStatus;
import com.lansano.fileio.DataRecord;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Events of the SDK to its host: configuration, update check, issue download and viewer, and the
 * offline archive. Registered through PublicationManager.setIssueCallback (configuration, update
 * and archive) and setIssueCallbackField (viewer); the viewer's host activity implements it too.
 */
public interface ArchiveCallback {

    enum ViewMode { PDIAutoPlayMode_setByServer, PDIAutoPlayMode_OFF, PDIAutoPlayMode_ON }

    enum VideoPDIState { VideoPDIStateMinimized, VideoPDIStateMaximized, VideoPDIStateNormal, VideoPDIStateClosed }

    enum EnrichmentType {
        EnrichmentTypeGallery, EnrichmentTypeAdvGallery, EnrichmentTypeAdvPGallery,
        EnrichmentTypeVideo, EnrichmentTypeAdvVideo, EnrichmentTypeAdvPVideo,
        EnrichmentTypeInfografica,
        EnrichmentTypeRemoteUrlPopUpWebView, EnrichmentTypeAdvRemoteUrlPopUpWebView,
        EnrichmentTypeRemoteUrlFullWebView, EnrichmentTypeAdvRemoteUrlFullWebView, EnrichmentTypeAdvPRemoteUrlFullWebView
    }

    enum GestureType { GestureTypeTap }

    enum ArticleType { ArticleTypeUpdate, ArticleTypeVicenda, ArticleTypeTextual }

    /** Main configuration loaded: issue name to its edition ids; error is null or a message. */
    void onConfigurationLoaded(LinkedHashMap<String, String[]> data, String error);

    /** Editions whose content changed, by issue name, and the latest issue name. */
    void onUpdateAvailable(LinkedHashMap<String, ArrayList<String>> availUpd, String error);

    /** Result of opening an issue: "" when ready, else "Issue not present" or "Network error". */
    default void onIssueInitResult(String product, String issueDate, String error) {}

    /** An event while an issue downloads, such as the first network error. */
    default void onIssueInitEvent(String product, String issueDate, String error) {}

    void onFileDownloadProgress(int progress);

    void onPageViewed(int pageNumber, String section);

    void onSearch(String text);

    void onPageChanged(int pageNumber);

    void onScrolledToPage(int fromPageNumber, int toPageNumber);

    void onLastPageOpened();

    void onCoversClosed();

    void onActionNotPermitted();

    void onAbortPressed();

    void onVideoStateChanged(VideoPDIState videoState);

    void onVideoOpened(String subtype, String videoId, String timeString);

    void onVideoClosed(String subtype, String videoId, String timeString);

    void onOpenArticle(String runaId, ArticleType article, GestureType gesture, int pagesCount);

    void onOpenCorrierepediaTerms(String pageType, GestureType gesture, int pagesCount);

    void onOpenEnrichmentFromInfo(String runaId, EnrichmentType info, GestureType gesture, int pagesCount);

    /** Archive: products pending on the remote archive. */
    void onRemotePendingProductsLoaded(ArrayList pendingProductIDs, DataRecord error);

    /** Archive: the download queue is empty, the archive is ready. */
    void onArchiveReady();

    void onArchiveProgress(DataRecord error, Hashtable userInfo, float fileSize);

    void onProductReady(Hashtable userData, DataRecord error);

    /** Archive: a product is done, paused or failed. */
    void onDownloadFinished(DownloadStatus status, Hashtable userInfo);

    /** Archive: every status change of a product. */
    void onStatusChanged(DownloadStatus status, Hashtable userInfo);
}

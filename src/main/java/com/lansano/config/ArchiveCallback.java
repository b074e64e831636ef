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
 * Every event does nothing unless the implementer overrides it.
 */
public interface ArchiveCallback {

    /**
     * Enums nested in an interface are implicitly public and static; implementers refer to them as
     * ArchiveCallback.ViewMode and so on.
     */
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
    default void onConfigurationLoaded(LinkedHashMap<String, String[]> data, String error) {}

    /** Editions whose content changed, by issue name, and the latest issue name. */
    default void onUpdateAvailable(LinkedHashMap<String, ArrayList<String>> availUpd, String error) {}

    /** Result of opening an issue: "" when ready, else "Issue not present" or "Network error". */
    default void onIssueInitResult(String product, String issueDate, String error) {}

    /** An event while an issue downloads, such as the first network error. */
    default void onIssueInitEvent(String product, String issueDate, String error) {}

    /**
     * Every event is a default no-op, so an implementer overrides only what it needs. An event
     * added later must also be a default method, or existing implementers stop compiling.
     */
    default void onFileDownloadProgress(int progress) {}

    default void onPageViewed(int pageNumber, String section) {}

    default void onSearch(String text) {}

    default void onPageChanged(int pageNumber) {}

    default void onScrolledToPage(int fromPageNumber, int toPageNumber) {}

    default void onLastPageOpened() {}

    default void onCoversClosed() {}

    default void onActionNotPermitted() {}

    default void onAbortPressed() {}

    default void onVideoStateChanged(VideoPDIState videoState) {}

    default void onVideoOpened(String subtype, String videoId, String timeString) {}

    default void onVideoClosed(String subtype, String videoId, String timeString) {}

    default void onOpenArticle(String runaId, ArticleType article, GestureType gesture, int pagesCount) {}

    default void onOpenCorrierepediaTerms(String pageType, GestureType gesture, int pagesCount) {}

    default void onOpenEnrichmentFromInfo(String runaId, EnrichmentType info, GestureType gesture, int pagesCount) {}

    /** Archive: products pending on the remote archive. */
    default void onRemotePendingProductsLoaded(ArrayList pendingProductIDs, DataRecord error) {}

    /** Archive: the download queue is empty, the archive is ready. */
    default void onArchiveReady() {}

    /**
     * Here the error comes first, unlike the other archive events, which take it after their data;
     * keep this order when overriding.
     */
    default void onArchiveProgress(DataRecord error, Hashtable userInfo, float fileSize) {}

    /**
     * The error comes after the data, the same as in onRemotePendingProductsLoaded.
     */
    default void onProductReady(Hashtable userData, DataRecord error) {}

    /** Archive: a product is done, paused or failed. */
    default void onDownloadFinished(DownloadStatus status, Hashtable userInfo) {}

    /** Archive: every status change of a product. */
    default void onStatusChanged(DownloadStatus status, Hashtable userInfo) {}
}

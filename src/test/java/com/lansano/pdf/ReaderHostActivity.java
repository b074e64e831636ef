package com.lansano.pdf;

import android.support.v4.app.FragmentActivity;

import com.lansano.archive.ArchiveManager.DownloadStatus;
import com.lansano.config.ArchiveCallback;
import com.lansano.fileio.DataRecord;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host for the SDK's readers, as the app's PdfViewerActivity would be; it records the callbacks. */
public class ReaderHostActivity extends FragmentActivity implements ArchiveCallback {
    /**
     * Static, so tests can read it without the activity. It outlives each activity and each test,
     * so a test that needs only new events clears it. Being copy-on-write, it lets callbacks add
     * while a check iterates over it.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the value set in onConfigurationLoaded is seen by a check polling from another
     * thread.
     */
    public static volatile LinkedHashMap<String, String[]> configuration;

    /**
     * Events are "name:value" strings. This matches on the name alone when the value isn't known.
     */
    public static boolean saw(String prefix) {
        for (String e : events) if (e.startsWith(prefix)) return true;
        return false;
    }

    @Override public void onConfigurationLoaded(LinkedHashMap<String, String[]> data, String error) {
        configuration = data;
        events.add("config:" + error);
    }
    @Override public void onUpdateAvailable(LinkedHashMap<String, ArrayList<String>> a, String e) { events.add("update"); }
    @Override public void onIssueInitResult(String p, String d, String e) { events.add("init:" + e); }
    @Override public void onFileDownloadProgress(int progress) { events.add("progress:" + progress); }
    @Override public void onPageViewed(int page, String section) { events.add("viewed:" + page); }
    @Override public void onSearch(String text) {}
    @Override public void onPageChanged(int page) { events.add("page:" + page); }
    @Override public void onScrolledToPage(int from, int to) { events.add("scrolled:" + from); }
    @Override public void onLastPageOpened() { events.add("lastPage"); }
    @Override public void onCoversClosed() {}
    @Override public void onActionNotPermitted() { events.add("blocked"); }
    @Override public void onAbortPressed() {}
    @Override public void onVideoStateChanged(VideoPDIState state) { events.add("video:" + state); }
    @Override public void onVideoOpened(String s, String v, String t) {}
    @Override public void onVideoClosed(String s, String v, String t) {}
    @Override public void onOpenArticle(String tag, ArticleType type, GestureType g, int page) { events.add("article:" + type + ":" + page); }
    @Override public void onOpenCorrierepediaTerms(String t, GestureType g, int page) {}
    @Override public void onOpenEnrichmentFromInfo(String x, EnrichmentType t, GestureType g, int page) {}
    @Override public void onRemotePendingProductsLoaded(ArrayList ids, DataRecord error) {}
    @Override public void onArchiveReady() {}
    @Override public void onArchiveProgress(DataRecord error, Hashtable info, float size) {}
    @Override public void onProductReady(Hashtable data, DataRecord error) {}
    @Override public void onDownloadFinished(DownloadStatus status, Hashtable info) {}
    @Override public void onStatusChanged(DownloadStatus status, Hashtable info) {}
}

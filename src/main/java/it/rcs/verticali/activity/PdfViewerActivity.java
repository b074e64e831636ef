package it.rcs.verticali.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lansano.archive.ArchiveManager.DownloadStatus;
import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.fileio.DataRecord;
import com.lansano.pdf.view.PDFViewController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * The screen of the PDF newspaper reader, opened from the archive with the extras issueDate,
 * issueName and issuePAge.
 */
public class PdfViewerActivity extends AppCompatActivity implements ArchiveCallback {

    public static final String SCREEN_NAME = "PdfViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        // The extras cross over (see IssueAdapter): issueDate holds the issue name (yyyyMMdd),
        // issueName the product name; issuePAge, the first bookmarked page, is 1-based.
        try {
            PDFViewController reader = PublicationManager.getInstance().loadIssueWithDate(
                    getIntent().getStringExtra("issueDate"), getIntent().getStringExtra("issueName"),
                    getIntent().getIntExtra("issuePAge", 1), true, this, null);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commit();
        } catch (Exception e) {
            Log.e(SCREEN_NAME, "the reader cannot open the issue", e);
            finish();
        }
    }

    @Override public void onAbortPressed() { finish(); }
    @Override public void onOpenArticle(String runaId, ArticleType article, GestureType gesture, int pagesCount) {}
    @Override public void onOpenEnrichmentFromInfo(String runaId, EnrichmentType info, GestureType gesture, int pagesCount) {}
    @Override public void onOpenCorrierepediaTerms(String pageType, GestureType gesture, int pagesCount) {}
    @Override public void onScrolledToPage(int fromPageNumber, int toPageNumber) {}
    @Override public void onPageChanged(int pageNumber) {}
    @Override public void onPageViewed(int pageNumber, String section) {}
    @Override public void onActionNotPermitted() {}
    @Override public void onLastPageOpened() {}
    @Override public void onVideoStateChanged(VideoPDIState videoState) {}
    @Override public void onVideoOpened(String subtype, String videoId, String timeString) {}
    @Override public void onVideoClosed(String subtype, String videoId, String timeString) {}
    @Override public void onCoversClosed() {}
    @Override public void onSearch(String text) {}
    @Override public void onFileDownloadProgress(int progress) {}
    @Override public void onConfigurationLoaded(LinkedHashMap<String, String[]> data, String error) {}
    @Override public void onUpdateAvailable(LinkedHashMap<String, ArrayList<String>> availUpd, String error) {}
    @Override public void onRemotePendingProductsLoaded(ArrayList pendingProductIDs, DataRecord error) {}
    @Override public void onArchiveReady() {}
    @Override public void onArchiveProgress(DataRecord error, Hashtable userInfo, float fileSize) {}
    @Override public void onProductReady(Hashtable userData, DataRecord error) {}
    @Override public void onDownloadFinished(DownloadStatus status, Hashtable userInfo) {}
    @Override public void onStatusChanged(DownloadStatus status, Hashtable userInfo) {}
}

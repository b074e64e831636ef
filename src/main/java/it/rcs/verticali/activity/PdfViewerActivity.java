package it.rcs.verticali.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.pdf.view.PDFViewController;

import it.rcs.oggi.R;
import it.rcs.verticali.dialog.CorrierepediaDialog;
import it.rcs.verticali.analytics.AnalyticsTracker;
import it.rcs.verticali.application.VerticaliDEApplication;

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

    /** An issue that cannot open ("Issue not present", "Network error") is told with the app's message and closes. */
    @Override
    public void onIssueInitResult(String product, String issueDate, String error) {
        if (error != null && !error.isEmpty()) {
            Toast.makeText(this, R.string.connection_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /** A Corrierepedia term's tap carries the term page's address (the page's Pedia Url). */
    @Override
    public void onOpenCorrierepediaTerms(String url, GestureType gesture, int pagesCount) {
        CorrierepediaDialog.newInstance(url).show(getSupportFragmentManager(), CorrierepediaDialog.TAG);
    }

    /** A page shown for the issue's PageViewedEventAfterSS seconds: the reader's page view is tracked. */
    @Override
    public void onPageViewed(int pageNumber, String section) {
        ((AnalyticsTracker) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("omnitureTracker")).trackPageView(
                String.valueOf(pageNumber), getIntent().getStringExtra("issueDate"), getIntent().getStringExtra("issueName"));
    }
}

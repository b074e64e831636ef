package it.rcs.verticali.activity;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.pdf.view.PDFViewController;
import com.lansano.search.SearchManager;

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
        // On re-creation the fragment manager restores the reader it holds, so adding another
        // would stack a second one.
        if (savedInstanceState != null) {
            return;
        }
        // The extras cross over (see IssueAdapter): issueDate holds the issue name (yyyyMMdd),
        // issueName the product name; issuePAge, the first bookmarked page, is 1-based.
        try {
            // A missing issuePAge opens page 1.
            PDFViewController reader = PublicationManager.getInstance().loadIssueWithDate(
                    getIntent().getStringExtra("issueDate"), getIntent().getStringExtra("issueName"),
                    getIntent().getIntExtra("issuePAge", 1), true, this, null);
            // The reader fills the activity's content root; the screen sets no layout of its own.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commit();
        } catch (Exception e) {
            // Any failure opening the issue is logged and closes the screen.
            Log.e(SCREEN_NAME, "the reader cannot open the issue", e);
            finish();
        }
    }

    @Override public void onAbortPressed() { finish(); }

    /** The bar's search (its hits laid over the pages, gone when the search closes) and its page grid. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_viewer, menu);
        MenuItem search = menu.findItem(R.id.pdf_viewer_search);
        ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Product and issue follow the crossed extras: issueName is the product, issueDate
                // the issue.
                SearchManager.getInstance().search(text, getIntent().getStringExtra("issueName"), getIntent().getStringExtra("issueDate"), () -> {
                    // done runs later on the main thread, when the reader may be gone or the
                    // screen closing; the results show only if neither holds.
                    if (PDFViewController.getInstance() != null && !isFinishing()) {
                        PDFViewController.getInstance().showSearchResults();
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing starts no search; false leaves each change to the SearchView's own
                // handling.
                return false;
            }
        });
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // true lets the search expand and collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search takes its hits off the pages.
                PDFViewController.getInstance().removeSearchResultView();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pdf_viewer_pages) {
            // The item's view is found by the item's id; its bounds within its parent anchor the
            // page grid.
            View button = findViewById(R.id.pdf_viewer_pages);
            PublicationManager.getInstance().openCoversInView(button,
                    new RectF(button.getLeft(), button.getTop(), button.getRight(), button.getBottom()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An issue that cannot open ("Issue not present", "Network error") is told with the app's message and closes. */
    @Override
    public void onIssueInitResult(String product, String issueDate, String error) {
        // A null or empty error means the issue opened, and nothing happens.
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

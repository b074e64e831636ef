package it.rcs.verticali.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen of the PDF newspaper reader, opened from the archive with the extras issueDate,
 * issueName and issuePAge.
 */
public class PdfViewerActivity extends AppCompatActivity {

    public static final String SCREEN_NAME = "PdfViewerActivity";
}

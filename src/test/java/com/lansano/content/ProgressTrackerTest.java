package com.lansano.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An issue's download counts the bytes of its files and marks the issue done. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTrackerTest {

    @Test
    public void aFileFetchedAgainByARetryStillLetsTheIssueFinish() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "20240105/");
        assertTrue(folder.mkdirs());
        ProgressTracker tracker = new ProgressTracker(1000, folder.getPath() + "/");
        tracker.onSize(600);
        assertFalse(tracker.isDone());
        // the retried page's 600 bytes come again, past the issue's total
        tracker.onSize(600);
        assertTrue(tracker.isDone());
        assertTrue(new File(folder, "_done").exists());
    }
}

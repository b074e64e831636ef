package it.rcs.verticali.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnodex.platform.db.providers.ProviderUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rcs.verticali.Host;
import it.rcs.verticali.storage.KeyValueSaveTask;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    @Test
    public void savedBookmarksAreFoundAgainAfterARestart() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            // The sync puts the cache database in place.
            Host.openSyncedLauncher();
        } finally {
            // Stopped right after the sync, because saving and reading bookmarks are purely local.
            server.stop();
        }
        final KeyValueSaveTask save = new KeyValueSaveTask(RuntimeEnvironment.getApplication(), "allBookmarkIdentifier",
                "{\"oggi\":{\"20240105\":[3,7],\"20240112\":[1]}}", null);
        save.execute();
        // The task runs asynchronously, so the wait keeps the read from overtaking the write.
        Host.waitFor(() -> save.getStatus() == android.os.AsyncTask.Status.FINISHED);

        // A new manager stands for a restart: it sees only what was stored.
        BookmarkManager restarted = new BookmarkManager(RuntimeEnvironment.getApplication());
        restarted.loadBookmarks();
        assertTrue(restarted.isBookmarked("oggi", "20240105"));
        assertTrue(restarted.isBookmarked("oggi", "20240112"));
        assertFalse(restarted.isBookmarked("oggi", "20240119"));
        // The first, and only, bookmark of 20240112 is 1.
        assertEquals(1, restarted.getFirstBookmarkId("oggi", "20240112"));
        // One entry per issue gives 2, whatever the number of pages each holds.
        assertEquals(2, restarted.toJson().getJSONObject("oggi").length());
    }
}

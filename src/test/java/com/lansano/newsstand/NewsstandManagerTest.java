package com.lansano.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lansano.config.catalog.CatalogEntry;
import com.lansano.config.catalog.CatalogLoader;
import com.lansano.fileio.DataRecord;
import com.lansano.newsstand.kiosk.issue.IssueManager;
import com.lansano.newsstand.kiosk.issue.PageIndex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** The newsstand config chain and one product of one issue, fetched from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsstandManagerTest {

    private final StandInServer server = new StandInServer(0);
    private Context context;
    private File cache;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        cache = new File(context.getFilesDir(), "newsstand");
        cache.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no answer in 10 s", ref.get());
    }

    @Test
    public void configChainLoadsCatalogProductsArrangementAndIcons() throws Exception {
        final AtomicReference<Object[]> loaded = new AtomicReference<>();
        NewsstandManager manager = new NewsstandManager(server.getBaseUrl() + "/newsstand/", cache.getPath(), context);
        manager.listener = new NewsstandManager.ManagerListener() {
            public void onCatalogReady(DataRecord record, CatalogReader reader) {}
            public void onCatalogLoaded(DataRecord record, CatalogReader reader, IssueCatalog catalog) {
                loaded.set(new Object[] {record == null ? "" : record, catalog});
            }
            public void onItemReady(DataRecord record, ItemAttributes item, IssueManager issueManager) {}
            public void onLoadFinished(boolean error, DataRecord record) {}
            public void onIndexReady(DataRecord record, PageIndex index, String issueId, String folder) {}
        };
        manager.start("product.xml", "-1");
        waitFor(loaded);

        assertEquals("", loaded.get()[0]);
        IssueCatalog catalog = (IssueCatalog) loaded.get()[1];
        // The main config gave the daily issue, the extra products file the special one.
        assertNotNull(catalog.findIssue("20240105").findItemByName("oggi"));
        assertNotNull(catalog.findIssue("20231220").findItemByName("oggiextra"));
        assertEquals("1704412800000", manager.configTimestamp);
        assertEquals("200,30,30", CatalogLoader.productsByName.get("oggi").attributes.get("color"));
        // The icons zip was unzipped beside it; the Content-length header the server sends kept the files.
        assertTrue(new File(cache, "bookmark.png").exists());
    }

    @Test
    public void issueManagerFetchesConfigIssueIndexAndThumbnail() throws Exception {
        final AtomicReference<Object> ready = new AtomicReference<>();
        final AtomicReference<ItemAttributes> thumb = new AtomicReference<>();
        IssueManager manager = new IssueManager(server.getBaseUrl() + "/newsstand", cache.getPath(), "20240105", "oggi", null, context);
        manager.listener = new IssueManager.Listener() {
            public void onPage(DataRecord r, String path, IssueManager t, Hashtable p) {}
            public void onIssueReady(DataRecord r, IssueManager t, Hashtable p) { ready.set(r == null ? "" : r); }
            public void onDocument(DataRecord r, ItemAttributes a, IssueManager m, Hashtable p) {}
            public void onThumbnail(DataRecord r, ItemAttributes a, IssueManager m, Hashtable p) { thumb.set(a); }
        };
        manager.start2("-1");
        waitFor(ready);

        assertEquals("", ready.get());
        assertEquals(3, manager.issueIndex.documents.get(0).pageCount());
        assertEquals("123", manager.issueIndex.documents.get(0).getDecodedId());
        assertEquals("filesIndex.xml", manager.filesIndex);

        manager.loadPreviewImage(1, true);
        waitFor(thumb);
        assertTrue(thumb.get().url.endsWith("p2.jpg"));
        assertTrue(new File(thumb.get().url).length() > 0);
        assertEquals("2", thumb.get().attributes.get("name"));

        // A server error is retried from the thumbnail's own address into its own folder.
        String folder = new File(thumb.get().url).getParent();
        thumb.set(null);
        server.setResponse("/newsstand/oggi/20240105/p3.jpg", 500, "");
        manager.loadPreviewImage(2, true);
        assertNotNull(server.awaitRequest("/newsstand/oggi/20240105/p3.jpg", 10000));
        server.removeResponse("/newsstand/oggi/20240105/p3.jpg");
        waitFor(thumb);
        assertEquals(new File(folder, "p3.jpg").getPath(), thumb.get().url);
        assertEquals(new File(thumb.get().url).length(), new File("stubs/server/files/newsstand/oggi/20240105/p3.jpg").length());
    }

    @Test
    public void missingIssueConfigIsReportedAsError() throws Exception {
        final AtomicReference<Object> ready = new AtomicReference<>();
        IssueManager manager = new IssueManager(server.getBaseUrl() + "/newsstand", cache.getPath(), "20991231", "oggi", null, context);
        manager.listener = new IssueManager.Listener() {
            public void onPage(DataRecord r, String path, IssueManager t, Hashtable p) {}
            public void onIssueReady(DataRecord r, IssueManager t, Hashtable p) { ready.set(r == null ? "" : r); }
            public void onDocument(DataRecord r, ItemAttributes a, IssueManager m, Hashtable p) {}
            public void onThumbnail(DataRecord r, ItemAttributes a, IssueManager m, Hashtable p) {}
        };
        manager.start2("-1");
        waitFor(ready);
        assertTrue(ready.get() instanceof DataRecord);
        assertNull(manager.issueIndex);
    }
}

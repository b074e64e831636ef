package com.belnodex.platform.cor.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.conf.CleanerIntentService;
import com.belnodex.platform.conf.SyncService;
import com.belnodex.platform.cor.CompletionCallback;
import com.belnodex.platform.cor.TaskManager;
import com.belnodex.platform.cor.cache.ProcessingItem;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    private final StandInServer server = new StandInServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<RenderState> completed = Collections.synchronizedList(new ArrayList<>());
    private boolean synced;

    @Before
    public void setUp() throws Exception {
        server.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // the same action also tells that the app's UI file is there, before the structure
                synced |= intent.hasExtra("belnoDexPlatformConfigurationCompleteWithSuccessIntentExtra");
            }
        }, new IntentFilter("belnoDexPlatformConfigurationStatusIntentAction"));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed.add((RenderState) intent.getSerializableExtra("belnoDexPlatformActivityConnectorSectionIndexExtra"));
            }
        }, new IntentFilter("belnoDexPlatformActivityConnectorCompletedSectionIntentAction"),
                AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a full sync, then the JobService it starts, as the host would. */
    private void syncAndStartJobService() throws InterruptedException {
        synced = false;
        SyncService sync = Robolectric.buildService(SyncService.class, new Intent(context, SyncService.class)
                .putExtra("actionToSync", "syncAllData")).create().startCommand(0, 1).get();
        // This sync's own end (an earlier test's sync may still report to the process-wide local
        // broadcasts), before the main thread runs: there the running JobService reloads the saved
        // state for each command, and the sync saves its new structure only at its end.
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(sync).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitFor(() -> synced && shadowOf(sync).isStoppedBySelf());
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !JobService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        Robolectric.buildService(JobService.class, started).create().startCommand(0, 1);
    }

    private SectionDto section(String id) {
        return PlatformState.getInstance().getSection(PlatformState.getInstance().indexOfSection(id));
    }

    private void download(String id) throws InterruptedException {
        int before = completed.size();
        new PlatformBroadcaster(context).queueSectionHigh(section(id), true);
        waitFor(() -> completed.size() > before);
        assertEquals(id, completed.get(before).getSection().getId());
    }

    private static int rows(String sectionId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderUris.PageInfoUri.CONTENT_URI,
                null, "section_id = ? AND content_etag IS NOT NULL AND resources_etag IS NOT NULL", new String[]{sectionId}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void queuedSectionIsDownloadedThenRevalidatedWith304() throws Exception {
        syncAndStartJobService();
        download("sport");

        LocalPageLoader pages = new LocalPageLoader(context);
        SectionDto sport = section("sport");
        File s1 = pages.getPageHtmlFile(sport, sport.getPages().get(0));
        String html = new String(Files.readAllBytes(s1.toPath()), "UTF-8");
        assertTrue(html, html.contains("<h1>Calcio</h1>"));
        assertTrue(pages.getNamedPageFile(sport, sport.getPages().get(1), "style.css").exists());
        assertEquals(2, rows("sport"));
        long written = s1.lastModified();

        download("sport");
        for (String path : new String[]{"/pages/sport/s1.xml", "/pages/res.zip", "/templates/article.xsl"}) {
            List<StandInServer.Request> requests = server.getRequests(path);
            assertNotNull(path, requests.get(requests.size() - 1).header("If-None-Match"));
        }
        assertEquals(html, new String(Files.readAllBytes(s1.toPath()), "UTF-8"));
        assertEquals(written, s1.lastModified());
    }

    @Test
    public void sectionsAreDownloadedAgainOnceALostConnectionComesBackOverMobileData() throws Exception {
        syncAndStartJobService();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        download("sport");
    }

    @Test
    public void cleanerRemovesTheSectionThatLeftItsDateRange() throws Exception {
        syncAndStartJobService();
        download("home");
        download("sport");
        File production = new LocalPageLoader(context).getFolder(AppConstants.Folders.Folder.FOLDER_PRODUCTION);
        assertTrue(new File(production, "news/sport").isDirectory());

        String structure = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/structure.xml")), "UTF-8");
        server.setResponse("/structure/structure.xml", 200, structure.replace("endDate=\"1924991999000\"", "endDate=\"1600000000000\""));
        syncAndStartJobService();

        CleanerIntentService cleaner = Robolectric.buildService(CleanerIntentService.class,
                new Intent(context, CleanerIntentService.class)).create().startCommand(0, 1).get();
        // its pass ends with stopSelf; the files go before the rows
        waitFor(() -> shadowOf(cleaner).isStoppedBySelf());
        assertFalse(new File(production, "news/sport").exists());
        assertEquals(0, rows("sport"));
        assertEquals(2, rows("home"));
        assertTrue(new File(production, "news/home/p1/p1.html").exists());
    }

    @Test
    public void batchLargerThanTheProcessorCountStillCompletes() throws Exception {
        syncAndStartJobService();
        SectionDto home = section("home");
        PageDto page = home.getPages().get(0);
        int size = Runtime.getRuntime().availableProcessors() + 1;
        CountDownLatch done = new CountDownLatch(1);
        TaskManager.getInstance().prepareBarrier(size, new CompletionCallback() {
            @Override
            public void onComplete(RenderState results) {
                done.countDown();
            }
        });
        for (int i = 0; i < size; i++) {
            TaskManager.getInstance().startTask(new CommandRunner<>(home, page,
                    new ArrayList<ProcessingItem<ProcessingState>>()), Collections.emptyMap());
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(TaskManager.getInstance().isRunning());
    }
}

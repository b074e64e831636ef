package com.belnodex.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCoverActivityTest {

    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openingSectionShowsItsCoverAndTheCloseLinkReopensTheSection() throws Exception {
        // The served structure with its first section made an opening.
        String structure = new String(Files.readAllBytes(Paths.get("stubs/server/files/structure/structure.xml")),
                StandardCharsets.UTF_8).replace("<section id=\"home\" ", "<section id=\"home\" type=\"opening\" ");
        server.setResponse("/structure/structure.xml", 200, structure, "application/xml");
        // Sport's first page is not on the server yet, so the engine cannot download sport.
        server.setResponse("/pages/sport/s1.xml", 404, "");
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        assertEquals(AppConstants.SectionState.opening, home.getType());
        LocalPageLoader loader = new LocalPageLoader(activity);
        PageDto cover = home.getPages().get(0);
        Files.write(loader.getStoredPageFile(home, cover).toPath(), "<html><body>cover</body></html>".getBytes(StandardCharsets.UTF_8));

        // The section is ready: the launcher shows it in the cover screen, request 1001.
        Host.completeSection(activity, home);
        ShadowActivity launcher = shadowOf(activity);
        Host.waitFor(() -> launcher.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = launcher.getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(VideoCoverActivity.class.getName(), started.intent.getComponent().getClassName());

        VideoCoverActivity coverScreen = Robolectric.buildActivity(VideoCoverActivity.class, started.intent).setup().get();
        WebView webView = (WebView) coverScreen.findViewById(R.id.web_overlay_view);
        Host.idleFor(200);
        assertEquals("file://" + loader.getStoredPageFile(home, cover).getAbsolutePath(),
                shadowOf(webView).getLastLoadedUrl());

        // The page reports its load complete, as a device's WebView does, then its close link
        // ends the cover with 1002.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(coverScreen.handleUrl("platformde://cover/close"));
        Host.idleFor(200);
        assertTrue(coverScreen.isFinishing());
        assertEquals(1002, shadowOf(coverScreen).getResultCode());

        // The launcher then frees disk space (the free-space service reports its first pass) and
        // reopens the current section, the first one that is no opening: not downloaded yet, it
        // is queued for download.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        List<String> diskReports = new ArrayList<>();
        IntentFilter reports = new IntentFilter("action_sufficient_disk_space_reached");
        reports.addAction("action_insufficient_disk_space");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                diskReports.add(intent.getAction());
            }
        }, reports);
        // the section reopened is told to the free-space service as opening, so it keeps its files
        List<String> opening = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opening.add(intent.getStringExtra("keySectionId"));
            }
        }, new IntentFilter("actionOpeningSectionStarted"));
        launcher.receiveResult(started.intent, 1002, null);
        // (the host has no /data, so the service finds no free space there)
        Host.waitFor(() -> !diskReports.isEmpty());
        assertEquals("action_insufficient_disk_space", diskReports.get(0));
        assertEquals("[sport]", opening.toString());
        Intent queued = Host.lastQueuedHigh();
        assertNotNull(queued);
        assertEquals("sport", ((SectionDto) queued.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId());
    }
}

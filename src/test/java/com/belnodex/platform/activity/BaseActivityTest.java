package com.belnodex.platform.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.storage2.LocalPageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import standin.server.StandInServer;

/** A section chosen from the drawer opens in its own pager. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Each test starts its own server, and tearDown stops it even when the test fails.
     */
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks every drawer entry whose menu title equals the key. Entries that are not menus are
     * skipped. If nothing matches, nothing is clicked and the caller's wait runs out.
     */
    private static void choose(VerticaliDEActivity activity, String key) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof IDrawerMenu && key.equals(((IDrawerMenu) item).getTitle())) {
                // The view is null and both position and id are the index. A second entry with the
                // same title would be clicked too.
                drawer.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void aSectionOfOnlyAWebPageOpens() throws Exception {
        server.start();
        // One section with a single webview page whose path starts with "{base}".
        Host.serveStructureWith(server, "<section id=\"web\" groupId=\"news\" showOnMenu=\"true\"><sectionTitle>Web</sectionTitle><pages>"
                + "<page id=\"w1\" type=\"webview\"><pageTitle>Sito</pageTitle>"
                + "<content url=\"pdeip://web/w1\" path=\"{base}/pages/home/p1.html\" name=\"p1.html\"/></page>"
                + "</pages></section>");
        VerticaliDEActivity activity = Host.openSyncedLauncher();

        choose(activity, "web");
        Host.waitFor(() -> Host.shownFirstPage(activity) != null);
        assertNotNull(Host.shownFirstPage(activity));
        WebView webView = (WebView) Host.shownFirstPage(activity).getView().findViewById(R.id.webView1);
        // The "{base}" in the page path is expected to have become the server's base URL.
        assertEquals(server.getBaseUrl() + "/pages/home/p1.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void offlineAStoredSectionOpens() throws Exception {
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        LocalPageLoader loader = new LocalPageLoader(activity);
        for (PageDto page : home.getPages()) {
            // The page files are written where the loader looks for them, so the section can open
            // from disk once the network is gone.
            Files.write(loader.getStoredPageFile(home, page).toPath(), "<html></html>".getBytes("UTF-8"));
        }
        // No active network info makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        choose(activity, "home");
        Host.waitFor(() -> Host.shownFirstPage(activity) != null);
        assertNotNull(Host.shownFirstPage(activity));
        // The top of the history is named after the section key.
        assertEquals("home", NavigationHistory.getInstance().peek().getName());
    }
}

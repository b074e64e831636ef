package it.rcs.verticali.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import it.rcs.verticali.section.fragment.SectionFragment;
import it.rcs.verticali.section.fragment.SectionWebFragment;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SectionWebFragmentTest {

    private final StandInServer server = new StandInServer();
    private VerticaliDEActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Host.openSyncedLauncher();
        Host.waitFor(() -> firstPage() != null && firstPage().getView() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ViewPager sections() {
        return (ViewPager) activity.findViewById(R.id.section_pager);
    }

    private SectionFragment currentSection() {
        SectionPagerAdapter adapter = (SectionPagerAdapter) sections().getAdapter();
        // The sections pager turns round: the first section stands at position 1.
        return adapter == null ? null : (SectionFragment) adapter.getFragment(sections().getCurrentItem() + 1);
    }

    private SectionWebFragment firstPage() {
        return firstPage(currentSection());
    }

    private static SectionWebFragment firstPage(Fragment section) {
        if (section == null || section.getView() == null) {
            return null;
        }
        ViewPager pages = (ViewPager) section.getView().findViewById(R.id.pager);
        return pages.getAdapter() == null ? null : (SectionWebFragment) ((PageFragmentAdapter) pages.getAdapter()).getFragment(0);
    }

    private WebView finishedWebView() {
        WebView webView = (WebView) firstPage().getView().findViewById(R.id.webView1);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    @Test
    public void sectionsStandSideBySideEachAPagerOfItsLocalPages() throws Exception {
        assertEquals(3, sections().getAdapter().getCount());
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        WebView webView = (WebView) firstPage().getView().findViewById(R.id.webView1);
        assertEquals("file://" + new LocalPageLoader(activity).getStoredPageFile(home, home.getPages().get(0)).getAbsolutePath(),
                shadowOf(webView).getLastLoadedUrl());
        ViewPager pages = (ViewPager) currentSection().getView().findViewById(R.id.pager);
        assertEquals(home.getPages().size(), pages.getAdapter().getCount());
    }

    @Test
    public void pageAdRequestGetsTheGptTagOfItsMappedSlot() throws Exception {
        WebView webView = finishedWebView();
        assertTrue(firstPage().handleUrl("platformde://requestADV?ad_type=position1&ad_position=box"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:setADV("));
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script, script.replace("\\/", "/").contains("'/1000/oggi_app/smartphone/magazine/position1'") && script.endsWith(", \"box\");"));

        // An unmapped slot gives the page nothing.
        assertTrue(firstPage().handleUrl("platformde://requestADV?ad_type=unmapped&ad_position=box"));
        Host.idleFor(300);
        assertEquals(script, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageContextCarriesTheBookmarksAndTheTopbar() throws Exception {
        WebView webView = finishedWebView();
        assertTrue(firstPage().handleUrl("platformde://initializeContext?data=bookmarks,topbar"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:contextInitialized("));
        String context = URLDecoder.decode(shadowOf(webView).getLastLoadedUrl(), "UTF-8");
        assertTrue(context, context.contains("\"bookmarks\":{}") && context.contains("\"topbar\":{\"height\":"));
    }

    /** A web view that notes whether the local file it is asked to load is there yet. */
    @Implements(WebView.class)
    public static class FileWebView extends ShadowWebView {
        private boolean fileThere;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            fileThere = url.startsWith("file://") && new File(url.substring(7)).exists();
            super.loadUrl(url, headers);
        }
    }

    /** The address of the section's first page, once it has loaded its downloaded file. */
    private static String filledPage(Fragment section) {
        SectionWebFragment page = firstPage(section);
        WebView webView = page == null || page.getView() == null ? null : (WebView) page.getView().findViewById(R.id.webView1);
        return webView != null && ((FileWebView) Shadow.extract(webView)).fileThere ? shadowOf(webView).getLastLoadedUrl() : null;
    }

    /** A swipe a page on (-1) or back (1), and the frames drawn while the pager settles. */
    private void swipe(int direction) {
        sections().beginFakeDrag();
        sections().fakeDragBy(direction * sections().getWidth() * 0.7f);
        sections().endFakeDrag();
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            sections().computeScroll();
        }
    }

    @Test
    @Config(shadows = FileWebView.class)
    public void swipingGoesRoundEverySectionEachPageFilledOnceItsSectionIsDownloaded() throws Exception {
        List<SectionDto> sides = SectionRepository.getInstance().getSections();
        SectionPagerAdapter adapter = (SectionPagerAdapter) sections().getAdapter();
        // At first start the engine downloads the sections, and every page the pager already
        // holds, the turning pager's first twin too, fills when its own section is in.
        Host.waitFor(() -> {
            for (int position = 0; position < adapter.getCount() + 2; position++) {
                if (adapter.getFragment(position) != null && filledPage(adapter.getFragment(position)) == null) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 0; i <= sides.size(); i++) {
            if (i > 0) {
                swipe(-1);
            }
            String page = filledPage(currentSection());
            assertTrue(i + ": " + page, page != null && page.contains("/" + sides.get(i % sides.size()).getId() + "/"));
        }
        // Back from the first section comes the last one.
        swipe(1);
        String page = filledPage(currentSection());
        assertTrue(page, page != null && page.contains("/" + sides.get(sides.size() - 1).getId() + "/"));
    }
}

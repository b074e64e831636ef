package it.rcs.verticali.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.storage2.LocalPageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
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
import it.rcs.verticali.activity.VideoActivity;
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
    }

    /** Opens the launcher on the structure served, until the first section shows its first page. */
    private void open() throws Exception {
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
        return (SectionWebFragment) Host.firstPage(section);
    }

    private WebView finishedWebView() {
        WebView webView = (WebView) firstPage().getView().findViewById(R.id.webView1);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    @Test
    public void sectionsStandSideBySideEachAPagerOfItsLocalPages() throws Exception {
        open();
        assertEquals(3, sections().getAdapter().getCount());
        SectionDto home = PlatformState.getInstance().getSectionByKey("home");
        WebView webView = (WebView) firstPage().getView().findViewById(R.id.webView1);
        assertEquals("file://" + new LocalPageLoader(activity).getStoredPageFile(home, home.getPages().get(0)).getAbsolutePath(),
                shadowOf(webView).getLastLoadedUrl());
        ViewPager pages = (ViewPager) currentSection().getView().findViewById(R.id.pager);
        assertEquals(home.getPages().size(), pages.getAdapter().getCount());
    }

    @Test
    public void finishedPageAsksTheToggleWhichAnswers() throws Exception {
        open();
        boolean[] performed = new boolean[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                performed[0] = true;
            }
        }, new IntentFilter("toggle_off_performed"));
        finishedWebView();
        Host.waitFor(() -> performed[0]);
        assertTrue(performed[0]);
    }

    @Test
    public void pageAdRequestGetsTheGptTagOfItsMappedSlot() throws Exception {
        open();
        WebView webView = finishedWebView();
        assertTrue(firstPage().handleUrl("platformde://requestADV?ad_type=position1&ad_position=box"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:setADV("));
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script, script.replace("\\/", "/").contains("'/1000/oggi_app/smartphone/magazine/position1'") && script.endsWith(", \"box\");"));

        // An unmapped slot, or a request without a type, gives the page nothing.
        assertTrue(firstPage().handleUrl("platformde://requestADV?ad_type=unmapped&ad_position=box"));
        assertTrue(firstPage().handleUrl("platformde://requestADV?ad_position=box"));
        Host.idleFor(300);
        assertEquals(script, shadowOf(webView).getLastLoadedUrl());
    }

    /** What the page's script calls on its "Android" object; on a device only annotated methods are there. */
    private static void pageCalls(WebView webView, String method, String arg) throws Exception {
        Object android = shadowOf(webView).getJavascriptInterface("Android");
        Method m = android.getClass().getMethod(method, String.class);
        assertTrue(method + " is visible to the page", m.isAnnotationPresent(JavascriptInterface.class));
        m.invoke(android, arg);
    }

    @Test
    public void videoLinkAsksThePageForItsVideoWhichOpensTheVideoScreen() throws Exception {
        open();
        WebView webView = finishedWebView();
        assertTrue(firstPage().handleUrl("platformde://video/clip"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().equals("javascript:Android.JSplayVideo(getPathVideo())"));
        pageCalls(webView, "JSplayVideo", "http://127.0.0.1/clip.mp4");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1/clip.mp4", video.getStringExtra("videoUrl"));
    }

    @Test
    public void pageContextCarriesTheBookmarksAndTheTopbar() throws Exception {
        open();
        WebView webView = finishedWebView();
        assertTrue(firstPage().handleUrl("platformde://initializeContext?data=bookmarks,topbar"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:contextInitialized("));
        String context = URLDecoder.decode(shadowOf(webView).getLastLoadedUrl(), "UTF-8");
        assertTrue(context, context.contains("\"bookmarks\":{}") && context.contains("\"topbar\":{\"height\":"));
    }

    /** A web view that counts its loads and notes whether the file of the last one was there. */
    @Implements(WebView.class)
    public static class FileWebView extends ShadowWebView {
        private int loads;
        private boolean fileThere;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            loads++;
            fileThere = url.startsWith("file://") && new File(url.substring(7)).exists();
            super.loadUrl(url, headers);
        }
    }

    private static FileWebView firstPageView(Fragment section) {
        SectionWebFragment page = firstPage(section);
        return page == null || page.getView() == null ? null : (FileWebView) Shadow.extract(page.getView().findViewById(R.id.webView1));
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

    private void assertShownFilled(SectionDto section) {
        FileWebView page = firstPageView(currentSection());
        String url = page == null ? null : page.getLastLoadedUrl();
        assertTrue(section.getId() + ": " + url, page != null && page.fileThere && url.contains("/" + section.getId() + "/"));
    }

    @Test
    @Config(shadows = FileWebView.class)
    public void swipingGoesRoundEverySectionTwiceEachPageFilledOnceItsSectionIsDownloaded() throws Exception {
        // A fourth section side by side (home's first page again): on the second lap the pager
        // makes sport's section again from its saved state.
        Host.serveStructureWith(server, "<section id=\"moda\" groupId=\"magazine\" showOnMenu=\"true\" showOnSwipe=\"true\"><sectionTitle>Moda</sectionTitle><pages>"
                + "<page id=\"m1\" type=\"template_precompiled\"><pageTitle>Sfilate</pageTitle><content url=\"pdeip://home/p1\" path=\"p1.html\""
                + " name=\"p1.html\"/><resources source=\"pdeip://home/res\"/><template path=\"article.xsl\"/></page></pages></section>");
        open();
        // The launcher is open and the engine has downloaded the sections side by side.
        List<SectionDto> sides = SectionRepository.getInstance().getSections();
        assertEquals(4, sides.size());
        for (int i = 0; i <= 2 * sides.size(); i++) {
            if (i > 0) {
                swipe(-1);
            }
            assertShownFilled(sides.get(i % sides.size()));
        }
        // Back from the first section comes the last one.
        swipe(1);
        assertShownFilled(sides.get(sides.size() - 1));
    }

    @Test
    public void theStartAndASwipeTellTheSectionShownAndItsFirstPageThatTheyAreVisibleAndTheSectionLeftThatItIsNot() throws Exception {
        open();
        // the pager holds its section and one each side, and no other section is made
        assertEquals(3, sections().getChildCount());
        SectionFragment home = currentSection();
        // home's first page, shown at the start, runs its tracking once it has loaded
        WebView homePage = finishedWebView();
        Host.idleFor(100);
        assertEquals("javascript:tracciamenti();", shadowOf(homePage).getLastLoadedUrl());
        SectionFragment sport = (SectionFragment) ((SectionPagerAdapter) sections().getAdapter()).getFragment(2);
        // sport's first page, beside home, has loaded
        WebView sportPage = (WebView) firstPage(sport).getView().findViewById(R.id.webView1);
        shadowOf(sportPage).getWebViewClient().onPageFinished(sportPage, shadowOf(sportPage).getLastLoadedUrl());
        Host.idleFor(100);
        assertTrue(home.isPageVisible());
        assertFalse(sport.isPageVisible());
        assertNotEquals("javascript:tracciamenti();", shadowOf(sportPage).getLastLoadedUrl());

        swipe(-1);
        assertTrue(sport.isPageVisible());
        assertFalse(home.isPageVisible());
        // the page shown runs its tracking
        assertEquals("javascript:tracciamenti();", shadowOf(sportPage).getLastLoadedUrl());
    }

    @Test
    public void aSectionsPageLeftForTheFirstPageIsToldThatItIsHidden() throws Exception {
        open();
        ViewPager pages = (ViewPager) currentSection().getView().findViewById(R.id.pager);
        pages.setCurrentItem(1);
        Fragment second = ((PageFragmentAdapter) pages.getAdapter()).getFragment(1);
        Host.waitFor(() -> second.getView() != null);
        WebView secondPage = (WebView) second.getView().findViewById(R.id.webView1);
        assertFalse(shadowOf(secondPage).wasOnPauseCalled());

        pages.setCurrentItem(0);
        assertTrue(shadowOf(secondPage).wasOnPauseCalled());
        assertTrue(currentSection().isPageVisible());
    }

    @Test
    public void eachArrowKeyTurnsOneSection() throws Exception {
        open();
        // The pager's own key handling, which runs once no focused page inside it takes the key.
        sections().executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, sections().getCurrentItem());
        sections().executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, sections().getCurrentItem());
        // Left of the first section is the last.
        sections().executeKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, sections().getCurrentItem());
    }

    @Test
    @Config(shadows = FileWebView.class)
    public void aSectionsPagesReloadWhenThatSectionIsDownloaded() throws Exception {
        open();
        List<SectionDto> sides = SectionRepository.getInstance().getSections();
        // The turning pager's first position holds the last section.
        FileWebView last = firstPageView(((SectionPagerAdapter) sections().getAdapter()).getFragment(0));
        FileWebView first = firstPageView(currentSection());
        int lastLoads = last.loads;
        int firstLoads = first.loads;
        Host.completeSection(activity, sides.get(sides.size() - 1));
        Host.waitFor(() -> last.loads > lastLoads);
        assertEquals(lastLoads + 1, last.loads);
        assertEquals(firstLoads, first.loads);
    }
}

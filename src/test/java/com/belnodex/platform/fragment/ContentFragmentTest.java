package com.belnodex.platform.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.fragment.dialog.LoadingDialogFragment;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.pager.SectionPagerAdapter;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.webview.JsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.activity.VideoActivity;
import it.rcs.verticali.jsbridge.BaseJsBridge;
import it.rcs.verticali.model.LoginHolder;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    private final StandInServer server = new StandInServer();
    private VerticaliDEActivity activity;
    private SectionDto home;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Host.openSyncedLauncher();
        // The page files where the download engine stores them.
        home = PlatformState.getInstance().getSectionByKey("home");
        LocalPageLoader loader = new LocalPageLoader(activity);
        for (PageDto page : home.getPages()) {
            Files.write(loader.getStoredPageFile(home, page).toPath(),
                    ("<html><body>" + page.getId() + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        Host.completeSection(activity, home);
        Host.waitFor(() -> currentPage(0) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ViewPager pager() {
        Fragment section = activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG);
        return section == null || section.getView() == null ? null : (ViewPager) section.getView().findViewById(R.id.pager);
    }

    private ContentFragment currentPage(int position) {
        ViewPager pager = pager();
        return pager == null ? null : (ContentFragment) ((SectionPagerAdapter) pager.getAdapter()).getFragment(position);
    }

    private WebView webView(int position) {
        return (WebView) currentPage(position).getView().findViewById(R.id.webView1);
    }

    /** The page follows a link: its WebView's client hands it on. */
    private boolean link(String url) {
        WebView webView = webView(0);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private WebView finishedWebView() {
        WebView webView = webView(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    private static String last(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void openedSectionShowsItsPagesInOrderFromTheirLocalFiles() throws Exception {
        assertEquals(home.getPages().size(), pager().getAdapter().getCount());
        assertEquals("home", NavigationHistory.getInstance().peek().getName());
        Object opened = NavigationHistory.getInstance().peek();
        LocalPageLoader loader = new LocalPageLoader(activity);
        assertEquals("file://" + loader.getStoredPageFile(home, home.getPages().get(0)).getAbsolutePath(),
                shadowOf(webView(0)).getLastLoadedUrl());

        pager().setCurrentItem(1);
        Host.waitFor(() -> currentPage(1) != null && currentPage(1).getView() != null);
        assertEquals("file://" + loader.getStoredPageFile(home, home.getPages().get(1)).getAbsolutePath(),
                shadowOf(webView(1)).getLastLoadedUrl());
        assertEquals(home.getPages().get(1).getId(), NavigationHistory.getInstance().peek().getTitle());

        // Back on the first page, the second page's entry is gone again.
        pager().setCurrentItem(0);
        assertSame(opened, NavigationHistory.getInstance().peek());
    }

    @Test
    public void sharePreferencesAddThenFindCallsThePageBack() throws Exception {
        ContentFragment page = currentPage(0);
        WebView webView = webView(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.handleUrl("platformde://sharePreferences/add?sp_key=font&sp_value=large"));
        Host.idleFor(300);
        assertTrue(page.handleUrl("platformde://sharePreferences/find?sp_key=font"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("large"));
        assertTrue(shadowOf(webView).getLastLoadedUrl(),
                shadowOf(webView).getLastLoadedUrl().startsWith("javascript:callbackSharePreferences("));
    }

    @Test
    public void videoLinkAsksThePageForItsVideoWhichOpensTheVideoScreen() throws Exception {
        WebView webView = webView(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertTrue(currentPage(0).handleUrl("platformde://video/clip"));
        Host.waitFor(() -> shadowOf(webView).getLastLoadedUrl().equals("javascript:Android.JSplayVideo(getPathVideo())"));
        assertEquals("javascript:Android.JSplayVideo(getPathVideo())", shadowOf(webView).getLastLoadedUrl());

        // What the page's script then calls on its "Android" object.
        currentPage(0).bridge.JSplayVideo("http://127.0.0.1/clip.mp4");
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1/clip.mp4", video.getStringExtra("videoUrl"));
    }

    @Test
    public void openSectionLinkQueuesThatSection() throws Exception {
        assertTrue(currentPage(0).handleUrl("platformde://opensection/cultura"));
        Host.idleFor(300);
        Intent queued = Host.lastQueuedHigh();
        assertEquals("cultura", ((SectionDto) queued.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId());
    }

    @Test
    public void loginPostedByThePageIsKeptAndShownOnTheAccountScreen() throws Exception {
        // What the page's script calls on its "Android" object: a refused login, then a login.
        JsBridge android = (JsBridge) shadowOf(webView(0)).getJavascriptInterface("Android");
        android.JSgetLoginResult("{\"login\":null}");
        ValueHolder users = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        assertFalse(users.hasValue());
        android.JSgetLoginResult("{\"login\":{\"name\":\"Mario\",\"surname\":\"Rossi\",\"username\":\"mario@example.com\","
                + "\"password\":\"secret\",\"idUser\":\"42\"}}");
        assertEquals("Mario Rossi", accountName());
        StorageManager storage = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
        assertEquals("42", storage.getString("runaid"));
    }

    /** The name the account screen shows, opened from the drawer's user header once that is shown. */
    private String accountName() throws Exception {
        Host.waitFor(() -> Host.userHeader(activity) != null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(Host.userHeader(activity), 0, 0);
        Host.idleFor(300);
        View account = activity.getSupportFragmentManager().findFragmentByTag("account").getView();
        return ((TextView) account.findViewById(R.id.tv_account_username)).getText().toString();
    }

    @Test
    public void registrationPostedByThePageIsKeptLikeALogin() throws Exception {
        // A registration without a login keeps the user a guest; one with a login is kept as a login.
        JsBridge android = (JsBridge) shadowOf(webView(0)).getJavascriptInterface("Android");
        android.JSgetRegistrationDoneResult("{\"login\":null}");
        assertFalse(((ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager")).hasValue());
        android.JSgetRegistrationDoneResult("{\"login\":{\"name\":\"Anna\",\"surname\":\"Bianchi\",\"username\":\"anna@example.com\","
                + "\"password\":\"secret\",\"idUser\":\"43\"}}");
        assertEquals("Anna Bianchi", accountName());
    }

    @Test
    public void closeSectionLinkGoesBackToTheSectionsSideBySide() throws Exception {
        assertTrue(link("platformde://closesection"));
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG));
        assertNull(NavigationHistory.getInstance().peek());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void structureLinkLoadingDialogGoesOnSuccessAndOn404() throws Exception {
        server.setResponse("/structure/speciali.xml", 200, "<structure><sections><section id=\"speciali\" groupId=\"news\">"
                + "<sectionTitle>Speciali</sectionTitle><pages><page id=\"w1\" type=\"webview\"><pageTitle>Web</pageTitle>"
                + "<content url=\"pdeip://speciali/w1\" path=\"{base}/pages/home/p1.html\" name=\"p1.html\"/></page></pages></section></sections></structure>");
        // A key the index does not know is taken as the structure's address.
        assertTrue(link("platformde://structure/" + server.getBaseUrl() + "/structure/speciali.xml"));
        Host.waitFor(() -> "speciali".equals(NavigationHistory.getInstance().peek().getName()) && !loading());
        assertEquals("speciali", NavigationHistory.getInstance().peek().getName());
        assertFalse(loading());

        assertTrue(link("platformde://structure/" + server.getBaseUrl() + "/structure/missing.xml"));
        Host.waitFor(() -> !server.getRequests("/structure/missing.xml").isEmpty() && !loading());
        assertFalse(loading());
    }

    private boolean loading() {
        return activity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG) != null;
    }

    @Test
    public void sharePreferencesNotifyAndRemoveGiveThePageValidCalls() throws Exception {
        WebView webView = finishedWebView();
        assertTrue(link("platformde://sharePreferences/add?sp_key=font&sp_notify=true&sp_value="
                + URLEncoder.encode("{\"size\":\"large\"}", "UTF-8")));
        Host.waitFor(() -> last(webView).startsWith("javascript:callbackSharePreferencesNotify("));
        assertEquals("javascript:callbackSharePreferencesNotify(\"add\", \"font\", \"{\\\"size\\\":\\\"large\\\"}\")", last(webView));

        assertTrue(link("platformde://sharePreferences/remove?sp_key=font"));
        Host.waitFor(() -> last(webView).contains("\"remove\""));
        assertEquals("javascript:callbackSharePreferences(\"remove\", \"true\", \"\", \"font\")", last(webView));
    }

    @Test
    public void mailCallsOfThePageOpenTheMailChooser() throws Exception {
        JsBridge android = (JsBridge) shadowOf(webView(0)).getJavascriptInterface("Android");
        android.JSsendMailSharing("lettore@example.it", "Oggetto", "Testo");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lettore@example.it", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        android.JSsendSelfcareMail("{'toRecipients':'aiuto@example.it','subject':'Problema','idProblem':'7'}");
        chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("aiuto@example.it", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pageInItsOwnPagerGetsItsAdAndItsContext() throws Exception {
        WebView webView = finishedWebView();
        assertTrue(link("platformde://requestADV?ad_type=position1&ad_position=box"));
        Host.waitFor(() -> last(webView).startsWith("javascript:setADV("));
        assertTrue(last(webView), last(webView).replace("\\/", "/").contains("/1000/oggi_app/smartphone/magazine/position1"));

        ((BaseJsBridge) shadowOf(webView).getJavascriptInterface("Android")).initializeContext("bookmarks");
        Host.waitFor(() -> last(webView).startsWith("javascript:contextInitialized("));
        assertTrue(last(webView), URLDecoder.decode(last(webView), "UTF-8").contains("\"bookmarks\":{}"));
    }

    @Test
    public void pageContextGivesTheHeightOfTheStyledBar() throws Exception {
        WebView webView = finishedWebView();
        assertTrue(link("platformde://initializeContext?data=topbar"));
        Host.waitFor(() -> last(webView).startsWith("javascript:contextInitialized("));
        int height = activity.getSupportActionBar().getHeight();
        assertTrue(height > 0);
        assertTrue(last(webView), URLDecoder.decode(last(webView), "UTF-8").contains("{\"topbar\":{\"height\":" + height + "}}"));
    }

    @Test
    public void openAppLinkOpensTheAppBySchemaElseItsStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles(new ComponentName("it.example.browser", "it.example.browser.Browse"), "https");
        String app = "platformde://openApp?appStoreURL=" + URLEncoder.encode("https://play.google.com/store/apps/details?id=it.example", "UTF-8")
                + "&appURLSchema=" + URLEncoder.encode("exampleapp://launch", "UTF-8") + "&appName=";
        assertTrue(link(app + "Example"));
        assertEquals("https://play.google.com/store/apps/details?id=it.example",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        handles(new ComponentName("it.example", "it.example.Launch"), "exampleapp");
        assertTrue(link(app + "Example2"));
        assertEquals("exampleapp://launch", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A link that names no app opens nothing.
        assertTrue(link("platformde://openApp"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** An installed app that views the scheme's addresses. */
    private void handles(ComponentName component, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}

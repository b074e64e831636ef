package com.belnodex.platform.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.activity.VideoActivity;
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

    @Test
    public void openedSectionShowsItsPagesInOrderFromTheirLocalFiles() throws Exception {
        assertEquals(home.getPages().size(), pager().getAdapter().getCount());
        assertEquals("home", NavigationHistory.getInstance().peek().getName());
        LocalPageLoader loader = new LocalPageLoader(activity);
        assertEquals("file://" + loader.getStoredPageFile(home, home.getPages().get(0)).getAbsolutePath(),
                shadowOf(webView(0)).getLastLoadedUrl());

        pager().setCurrentItem(1);
        Host.waitFor(() -> currentPage(1) != null && currentPage(1).getView() != null);
        assertEquals("file://" + loader.getStoredPageFile(home, home.getPages().get(1)).getAbsolutePath(),
                shadowOf(webView(1)).getLastLoadedUrl());
        assertEquals(home.getPages().get(1).getId(), NavigationHistory.getInstance().peek().getTitle());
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
        Intent queued = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction".equals(intent.getAction())) {
                queued = intent;
            }
        }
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
        Host.waitFor(() -> Host.userHeader(activity) != null);
        StorageManager storage = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
        assertEquals("42", storage.getString("runaid"));

        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(Host.userHeader(activity), 0, 0);
        Host.idleFor(300);
        View account = activity.getSupportFragmentManager().findFragmentByTag("account").getView();
        assertEquals("Mario Rossi", ((TextView) account.findViewById(R.id.tv_account_username)).getText().toString());
    }
}

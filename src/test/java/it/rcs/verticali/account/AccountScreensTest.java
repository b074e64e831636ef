package it.rcs.verticali.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.util.XmlDtoReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.application.SubscriptionManagerTest;
import it.rcs.verticali.jsbridge.BaseJsBridge;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import it.rcs.verticali.section.fragment.SectionFragment;
import standin.server.StandInServer;

/**
 * A fresh Robolectric application per test, so singletons and broadcasts do not carry over.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final StandInServer server = new StandInServer();
    private VerticaliDEActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started before the launcher opens, since openSyncedLauncher waits for the sync to end.
        server.start();
        activity = Host.openSyncedLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Null until the second section (index 1), its pager, its first page and that page's view all
     * exist; tests poll it.
     */
    private WebView firstPageWebView() {
        ViewPager sections = (ViewPager) activity.findViewById(R.id.section_pager);
        SectionFragment section = (SectionFragment) ((SectionPagerAdapter) sections.getAdapter()).getFragment(1);
        if (section == null || section.getView() == null) {
            return null;
        }
        ViewPager pages = (ViewPager) section.getView().findViewById(R.id.pager);
        Fragment page = pages.getAdapter() == null ? null : ((PageFragmentAdapter) pages.getAdapter()).getFragment(0);
        return page == null || page.getView() == null ? null : (WebView) page.getView().findViewById(R.id.webView1);
    }

    @Test
    public void loginPostedByThePageShowsTheUserOnTheAccountScreenUntilLogout() throws Exception {
        Host.waitFor(() -> firstPageWebView() != null);
        // Without this, the analytics library never sends the login hit asserted below.
        Host.connectAnalytics();
        // What the page's script calls on its "Android" object.
        BaseJsBridge android = (BaseJsBridge) shadowOf(firstPageWebView()).getJavascriptInterface("Android");
        // A complete login object; the refused case passes "login":null.
        android.JSgetLoginResult("{\"login\":{\"name\":\"Mario\",\"surname\":\"Rossi\",\"username\":\"mario@example.com\","
                + "\"password\":\"secret\",\"idUser\":\"42\"}}");
        // The subscription the login brought, as the subscription check keeps it.
        StorageManager storage = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        storage.put("multiSubscriptionData", XmlDtoReader.parseXml(Subscriptions.class,
                SubscriptionManagerTest.subscription(-day, day).getBytes(StandardCharsets.UTF_8)));

        // The header row appears only once the user is logged in.
        Host.waitFor(() -> Host.userHeader(activity) != null);
        View header = Host.userHeader(activity);
        assertNotNull(header);
        // the login kept is tracked
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:login:ok"));
        // waitFor does not fail by itself; this assertion reports the missing hit.
        assertTrue(Host.analyticsHit(server, "oggi:edicola:login:ok"));
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(header, 0, 0);
        // Lets the click's fragment transaction run so the "account" fragment exists.
        Host.idleFor(300);

        AccountFragment account = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("account");
        View screen = account.getView();
        assertEquals("Mario Rossi", ((TextView) screen.findViewById(R.id.tv_account_username)).getText().toString());
        assertEquals(activity.getString(R.string.account_subscription_active),
                ((TextView) screen.findViewById(R.id.tv_subscription_status)).getText().toString());

        screen.findViewById(R.id.vg_logout).performClick();
        ValueHolder user = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        // Checked right after the click, with no idling: logout clears the user synchronously.
        assertFalse(user.hasValue());
        assertEquals(View.GONE, screen.findViewById(R.id.vg_logout).getVisibility());
        // The page is no longer told of the subscription.
        android.manageSetExtraData();
        // The page call can be posted, so the test polls for the next setExtraData URL.
        Host.waitFor(() -> shadowOf(firstPageWebView()).getLastLoadedUrl().startsWith("javascript:setExtraData("));
        // After logout the data sent to the page carries no "pid".
        assertFalse(shadowOf(firstPageWebView()).getLastLoadedUrl().contains("pid"));
    }

    @Test
    public void refusedLoginLeavesTheUserLoggedOut() throws Exception {
        Host.waitFor(() -> firstPageWebView() != null);
        // The same WebView is kept, so the later checks read the page that received the login.
        WebView page = firstPageWebView();
        BaseJsBridge android = (BaseJsBridge) shadowOf(page).getJavascriptInterface("Android");
        android.JSgetLoginResult("{\"login\":null}");
        ValueHolder user = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        assertFalse(user.hasValue());
        android.manageSetExtraData();
        Host.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:setExtraData("));
        // A refused login sends the page no "user_email".
        assertFalse(shadowOf(page).getLastLoadedUrl().contains("user_email"));
    }

    @Test
    public void browserLoadsThePageWithTheAppCookies() throws Exception {
        String url = server.getBaseUrl() + "/pages/home/p1.html";
        HttpRequestManager network = (HttpRequestManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNetworkManager");
        network.setCookie(url, "sid", "abc", "127.0.0.1", "/");

        activity.onOpenUrl(url);
        // Opening the browser is a fragment transaction; this lets it run.
        Host.idleFor(300);
        InternalBrowserFragment browser = (InternalBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser");
        WebView webView = (WebView) browser.getView().findViewById(R.id.rcsVerticaliDeWebView);
        // The message argument shows the URL actually loaded when the check fails.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(url));
        // The cookie set through the app's network manager must reach the WebView's CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(url), CookieManager.getInstance().getCookie(url).contains("sid=abc"));
    }
}

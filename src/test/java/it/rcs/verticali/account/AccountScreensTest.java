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
import com.belnodex.platform.callback3.ValueHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.jsbridge.BaseJsBridge;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import it.rcs.verticali.section.fragment.SectionFragment;
import it.rcs.verticali.ui.customview.VerticaliDeUserHeaderDrawer;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final StandInServer server = new StandInServer();
    private VerticaliDEActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Host.openSyncedLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        Host.connectAnalytics();
        // What the page's script calls on its "Android" object.
        BaseJsBridge android = (BaseJsBridge) shadowOf(firstPageWebView()).getJavascriptInterface("Android");
        android.JSgetLoginResult("{\"login\":{\"name\":\"Mario\",\"surname\":\"Rossi\",\"username\":\"mario@example.com\","
                + "\"password\":\"secret\",\"idUser\":\"42\"}}");

        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        Host.waitFor(() -> drawer.getChildCount() > 0 && drawer.getChildAt(0) instanceof VerticaliDeUserHeaderDrawer
                || drawerHeader(drawer) != null);
        View header = drawerHeader(drawer);
        assertNotNull(header);
        // the login kept is tracked
        Host.waitFor(() -> Host.analyticsHit(server, "oggi:edicola:login:ok"));
        assertTrue(Host.analyticsHit(server, "oggi:edicola:login:ok"));
        drawer.performItemClick(header, 0, 0);
        Host.idleFor(300);

        AccountFragment account = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("account");
        View screen = account.getView();
        assertEquals("Mario Rossi", ((TextView) screen.findViewById(R.id.tv_account_username)).getText().toString());
        assertEquals(activity.getString(R.string.account_subscription_not_active),
                ((TextView) screen.findViewById(R.id.tv_subscription_status)).getText().toString());

        screen.findViewById(R.id.vg_logout).performClick();
        ValueHolder user = (ValueHolder) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformUserManager");
        assertFalse(user.hasValue());
        assertEquals(View.GONE, screen.findViewById(R.id.vg_logout).getVisibility());
    }

    private static View drawerHeader(ListView drawer) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i) instanceof VerticaliDeUserHeaderDrawer) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void browserLoadsThePageWithTheAppCookies() throws Exception {
        String url = server.getBaseUrl() + "/pages/home/p1.html";
        HttpRequestManager network = (HttpRequestManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNetworkManager");
        network.setCookie(url, "sid", "abc", "127.0.0.1", "/");

        activity.onOpenUrl(url);
        Host.idleFor(300);
        InternalBrowserFragment browser = (InternalBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser");
        WebView webView = (WebView) browser.getView().findViewById(R.id.rcsVerticaliDeWebView);
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(url));
        assertTrue(CookieManager.getInstance().getCookie(url), CookieManager.getInstance().getCookie(url).contains("sid=abc"));
    }
}

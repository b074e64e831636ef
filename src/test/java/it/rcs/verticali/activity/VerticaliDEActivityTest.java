package it.rcs.verticali.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.credentials.Credentials;

import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.ads.SplashDialogFragment;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VerticaliDEActivityTest {

    /**
     * Each test starts the server itself, because launcherOpensWithTheServerDownAndSaysSo needs it
     * never started.
     */
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherSyncsAndFillsTheDrawerWithTheSections() throws Exception {
        server.start();
        final VerticaliDEActivity activity = Host.openLauncher();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashDialogFragment.TAG));

        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // More than 2 items means more than just the header and the footer, so the sections have
        // arrived.
        Host.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 2);
        // The guest header, the groups with their sections, the footer.
        assertTrue(drawer.getHeaderViewsCount() == 1 && drawer.getFooterViewsCount() == 1);
        // The titles are gathered into one string so that a failed assertion shows everything the
        // drawer held.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof IDrawerMenu) {
                titles.append(((IDrawerMenu) item).getTitle()).append(' ');
            }
        }
        assertTrue(titles.toString(), titles.toString().contains("sport"));
        // The start's lifecycle hit reaches the analytics server (the stand-in).
        Host.connectAnalytics();
        Host.waitFor(() -> Host.analyticsHit(server, "ADBINTERNAL:Lifecycle"));
        assertTrue(Host.analyticsHit(server, "ADBINTERNAL:Lifecycle"));
        // No ad is mapped yet, so the splash is gone once the config is in.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SplashDialogFragment.TAG) == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SplashDialogFragment.TAG));

        // Choosing the sport entry queues that section for download, to be shown when ready.
        int position = position(drawer, "sport");
        drawer.performItemClick(null, position, position);
        // Runs the work the click posted, so the download is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent queued = Host.lastQueuedHigh();
        assertNotNull(queued);
        // The extra key must match the one the job service connector writes.
        assertEquals("sport", ((SectionDto) queued.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId());
    }

    @Test
    public void launcherRunsTheStoredLoginWhoseUserTheAccountScreenShows() throws Exception {
        server.start();
        // Credentials an earlier login kept; the login service knows the user only as a test sets it.
        StorageManager storage = (StorageManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformStoreCredentialsManager");
        Credentials credentials = new Credentials();
        credentials.setUsername("mario@example.com");
        credentials.setPassword("secret");
        storage.saveEntry(credentials);
        Map<String, String> profile = new HashMap<>();
        // "42" matches the idUser in the login answer below. SubscriptionManagerTest shows that a
        // different id is refused.
        profile.put("runaid", "42");
        profile.put("name", "Mario");
        profile.put("surname", "Rossi");
        storage.saveAll(profile);
        server.setResponse("/runa4/login", 200, "{\"user\":{\"idUser\":\"42\"}}");

        VerticaliDEActivity activity = Host.openSyncedLauncher();
        Host.waitFor(() -> !server.getRequests("/runa4/login").isEmpty() && Host.userHeader(activity) != null);
        // Lets the header's new rows and listeners settle before it is clicked.
        Host.idleFor(300);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(Host.userHeader(activity), 0, 0);
        Host.idleFor(300);
        View account = activity.getSupportFragmentManager().findFragmentByTag("account").getView();
        assertEquals("Mario Rossi", ((TextView) account.findViewById(R.id.tv_account_username)).getText().toString());
    }

    @Test
    public void launcherOpensWithTheServerDownAndSaysSo() throws Exception {
        // The server is not started here, so every request fails to connect.
        VerticaliDEActivity activity = Host.openLauncher();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_unavailable), ShadowToast.getTextOfLatestToast());
        // A failed launch keeps the screen open and only shows a toast.
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SplashDialogFragment.TAG));
    }

    @Test
    public void guestButtonsOpenTheirSectionsAndAnUnknownKeyOpensNothing() throws Exception {
        server.start();
        // A deep link to a section the structure does not hold.
        VerticaliDEActivity activity = Robolectric.buildActivity(VerticaliDEActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("platformde://openPlatformReader/20240105/meteo/1"))).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        Host.waitFor(() -> drawer.getAdapter() != null);

        // The guest header's buttons: the first row of the drawer.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.tv_login).performClick();
        Host.waitFor(() -> NavigationHistory.getInstance().peek() != null);
        assertEquals("idLoginSection", NavigationHistory.getInstance().peek().getName());
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.tv_register).performClick();
        Host.waitFor(() -> "idRegistrationSection".equals(NavigationHistory.getInstance().peek().getName()));
        assertEquals("idRegistrationSection", NavigationHistory.getInstance().peek().getName());

        // A page's link to a section the structure does not hold leaves the shown section.
        WebView page = (WebView) Host.shownFirstPage(activity).getView().findViewById(R.id.webView1);
        // True means the app takes the link itself and the WebView does not load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "platformde://opensection/meteo"));
        shadowOf(Looper.getMainLooper()).idle();
        // The unknown section leaves navigation where it was, on the registration section.
        assertEquals("idRegistrationSection", NavigationHistory.getInstance().peek().getName());
    }

    @Test
    public void chosenSectionIsHighlightedInTheDrawer() throws Exception {
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        int home = position(drawer, "home");
        int sport = position(drawer, "sport");
        assertTrue(highlighted(drawer, home));
        // Positions come from position(), which gives -1 when a title is missing.
        drawer.performItemClick(null, sport, sport);
        // The selected row wears its plain selected colour, the others their selector.
        assertTrue(highlighted(drawer, sport));
        assertFalse(highlighted(drawer, home));
    }

    private static int position(ListView drawer, String section) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof IDrawerMenu && section.equals(((IDrawerMenu) item).getTitle())) {
                return i;
            }
        }
        // -1 when no drawer item has that title.
        return -1;
    }

    private static boolean highlighted(ListView drawer, int position) {
        // A row counts as selected only when its background is a plain ColorDrawable. Any other
        // background counts as not selected.
        return drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.vg_parent).getBackground() instanceof ColorDrawable;
    }
}

package it.rcs.verticali.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.application.MembershipMeter;
import it.rcs.verticali.application.SubscriptionManagerTest;
import it.rcs.verticali.model.ReaderBean;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own server, and tearDown
     * stops it afterwards.
     */
    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readerLinkOpensTheSectionItNames() throws Exception {
        server.start();
        // After the prefix come a date, the section id and the page position; the query gives the
        // price type.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("platformde://openPlatformReader/20240105/cultura/2?DE_priceType=free"));
        VerticaliDEActivity activity = Robolectric.buildActivity(VerticaliDEActivity.class, link).setup().get();
        // Services the launcher started run only when the test runs them.
        Host.runStartedServices();

        Intent[] opened = new Intent[1];
        // The assignment inside the condition keeps the intent the wait saw.
        Host.waitFor(() -> (opened[0] = Host.lastQueuedHigh()) != null);
        assertNotNull(opened[0]);
        // The queued intent carries the section as a serialized SectionDto under this extra.
        assertEquals("cultura", ((SectionDto) opened[0].getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId());
        // Downloaded, the section is shown: it tops the navigation history.
        Host.waitFor(() -> NavigationHistory.getInstance().peek() != null);
        assertEquals("cultura", NavigationHistory.getInstance().peek().getName());
        assertNotNull(((ListView) activity.findViewById(R.id.left_drawer)).getAdapter());
    }

    @Test
    public void readerLinkWithoutPositionStartsAtTheFirstPageAndABadOneGivesNothing() {
        ReaderBean bean = (ReaderBean) DeepLinkParser.getInstance()
                .parseLink("platformde://openPlatformReader/", "platformde://openPlatformReader/20240105/sport");
        assertEquals("sport", bean.getSection());
        // With no position segment the reader starts at page 1.
        assertEquals(1, bean.getPosition());
        // A link holding only a date names no section, so the parser gives null, not a bean.
        assertEquals(null, DeepLinkParser.getInstance()
                .parseLink("platformde://openPlatformReader/", "platformde://openPlatformReader/20240105"));
    }

    @Test
    public void pricedLinkGoesThroughTheMeterTheLoginOrTheSubscriptionCheck() throws Exception {
        server.start();
        String link = "platformde://openPlatformReader/20240105/cultura/1?DE_priceType=";
        // Metered content opens and is counted.
        assertEquals("cultura", openLink(link + "OGGI_METERED&DE_registered=false"));
        MembershipMeter meter = (MembershipMeter) AppContext.getInstance().getComponentRegistry().getComponent("verticaliDeDRMManager");
        // The meter keeps its count as a string; after the one metered opening it reads "1".
        assertEquals("1", meter.getMeteredCount());
        // Content for registered users asks a guest to log in.
        assertEquals("idLoginSection", openLink(link + "OGGI_METERED&DE_registered=true"));
        // Paid content runs the subscription check: the stand-in answers none, so nothing opens.
        assertNull(openLink(link + "OGGI_PREMIUM&DE_registered=false"));
        // The request shows the check ran, so the null above means refused, not skipped.
        assertFalse(server.getRequests("/subscription/membership.xml").isEmpty());
        // With the subscription a test sets, the check opens the content.
        server.setResponse("/subscription/membership.xml", 200, SubscriptionManagerTest.subscription(-86400000L, 86400000L));
        assertEquals("cultura", openLink(link + "OGGI_PREMIUM&DE_registered=false"));
    }

    /**
     * Opens the launcher with the link and gives the id of the section it queues, if any, once the
     * link is opened or its subscription check has answered.
     */
    private String openLink(String link) throws Exception {
        // Broadcasts from earlier openings are cleared, so the result belongs to this link alone.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        boolean[] checked = new boolean[1];
        // A successful subscription check also ends the wait below, even if nothing has been
        // queued yet.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked[0] = true;
            }
        }, new IntentFilter("runaSubscriptionSuccess"));
        ActivityController<VerticaliDEActivity> launcher = Robolectric.buildActivity(VerticaliDEActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Host.runStartedServices();
        Host.waitFor(() -> Host.lastQueuedHigh() != null || checked[0]);
        // The extra 300 ms lets a queue that follows the check's answer arrive.
        Host.idleFor(300);
        // Pause, idle, then stop and destroy: work posted on pause runs first, and the next
        // opening builds a fresh launcher.
        launcher.pause();
        Host.idleFor(0);
        launcher.stop().destroy();
        Intent queued = Host.lastQueuedHigh();
        return queued == null ? null : ((SectionDto) queued.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId();
    }
}

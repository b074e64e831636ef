package it.rcs.verticali.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.model.ReaderBean;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readerLinkOpensTheSectionItNames() throws Exception {
        server.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("platformde://openPlatformReader/20240105/cultura/2?DE_priceType=free"));
        VerticaliDEActivity activity = Robolectric.buildActivity(VerticaliDEActivity.class, link).setup().get();
        Host.runStartedServices();

        Intent[] opened = new Intent[1];
        Host.waitFor(() -> (opened[0] = lastQueuedHigh()) != null);
        assertNotNull(opened[0]);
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
        assertEquals(1, bean.getPosition());
        assertEquals(null, DeepLinkParser.getInstance()
                .parseLink("platformde://openPlatformReader/", "platformde://openPlatformReader/20240105"));
    }

    private static Intent lastQueuedHigh() {
        Intent queued = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction".equals(intent.getAction())) {
                queued = intent;
            }
        }
        return queued;
    }
}

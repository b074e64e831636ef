package it.rcs.verticali.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import com.belnodex.platform.callback3.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.rcs.verticali.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DfpManagerTest {

    private final StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The launcher sets the ad manager up from the mapping the sync stores.
        Host.openSyncedLauncher();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bannerGoesOutWithTheMappedUnitAndSizesAndAnUnmappedSlotGetsNone() throws Exception {
        DfpManager dfp = (DfpManager) AppContext.getInstance().getComponentRegistry().getComponent("googleDFPManager");
        final int[] failure = {-1};
        PublisherAdView banner = dfp.loadBanner("MAG_OGGI", "frame1", new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                failure[0] = errorCode;
            }
        });
        // The unit id comes from the mapping for the MAG_OGGI page and the frame1 slot.
        assertEquals("/1000/oggi_app/smartphone/magazine/frame1", banner.getAdUnitId());
        // List equality is order-sensitive: the sizes must come in the mapped order, 300x50 before
        // 300x250.
        assertEquals(Arrays.asList(new AdSize(300, 50), new AdSize(300, 250)), Arrays.asList(banner.getAdSizes()));
        // The stand-in ad service has no ad to give.
        Host.waitFor(() -> failure[0] != -1);
        // 3 is AdRequest's no-fill error code.
        assertEquals(3, failure[0]);

        // A slot that has no mapping gives null instead of a banner.
        assertNull(dfp.loadBanner("MAG_OGGI", "unmapped", new AdListener() {
        }));
        assertNull(dfp.buildGptTag("NO_PAGE", "position1", null));
    }
}

package it.rcs.verticali.application;

import static org.junit.Assert.assertEquals;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.util.XmlDtoReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.rcs.verticali.Host;
import it.rcs.verticali.model.Subscriptions;
import it.rcs.verticali.util.AppUtils.Navigation.OpenType;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MembershipMeterTest {

    private final StandInServer server = new StandInServer();
    private MembershipMeter meter;
    private OpenType result;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The synced config meters 5 items ("meteredCount") of product OGGI_METERED.
        Host.openSyncedLauncher();
        meter = (MembershipMeter) AppContext.getInstance().getComponentRegistry().getComponent("verticaliDeDRMManager");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OpenType open(String id, Subscriptions subscriptions) throws Exception {
        // Reset first, so the wait sees this call's answer and not the previous one.
        result = null;
        meter.openContent(id, "OGGI_METERED", "false", new MembershipMeter.AccessCallback() {
            @Override
            public void onAccessResult(OpenType type) {
                result = type;
            }
        }, subscriptions, null, new Subscriptions(), "");
        Host.waitFor(() -> result != null);
        // Committed after every open, so the count read next includes this item.
        meter.commitPendingMeter();
        return result;
    }

    @Test
    public void meterOpensItsCountOfItemsThenAsksForASubscription() throws Exception {
        // Articles 1 to 5 use up the meter of 5.
        for (int i = 1; i <= 5; i++) {
            assertEquals(OpenType.OPEN, open("pdeip://article/" + i, null));
        }
        // The count is returned as a string.
        assertEquals("5", meter.getMeteredCount());
        assertEquals(OpenType.OPEN_SUBSCRIPTION, open("pdeip://article/6", null));
        // An item already counted stays open.
        assertEquals(OpenType.OPEN, open("pdeip://article/3", null));

        Subscriptions entitled = XmlDtoReader.parseXml(Subscriptions.class,
                "<root><subscription pid=\"OGGI_METERED\" canAccess=\"true\" startDate=\"Mon, 01 Jan 2024 00:00:00 +01:00\" expirationDate=\"Mon, 01 Jan 2024 00:00:00 +01:00\"/></root>".getBytes("UTF-8"));
        // An entitlement with canAccess="true" for the metered product opens the item without
        // counting it, so the count stays at 5.
        assertEquals(OpenType.OPEN, open("pdeip://article/7", entitled));
        assertEquals("5", meter.getMeteredCount());
    }

    @Test
    public void clearingTheMeterDeletesItsFiles() throws Exception {
        open("pdeip://article/1", null);
        assertEquals("1", meter.getMeteredCount());
        meter.clearMeterFiles();
        // Clearing brings the count back to "0", not to an empty value.
        assertEquals("0", meter.getMeteredCount());
    }
}

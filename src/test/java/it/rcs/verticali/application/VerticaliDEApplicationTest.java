package it.rcs.verticali.application;

import android.app.Application;
import android.content.Intent;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.ConfigurationManager;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.callback3.UpdateManager;
import com.belnodex.platform.callback3.ValueHolder;
import com.belnodex.platform.conf.BreraFonts;
import com.belnodex.platform.conf.FontRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import it.rcs.verticali.Host;
import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.analytics.AnalyticsTracker;

@RunWith(RobolectricTestRunner.class)
public class VerticaliDEApplicationTest {

    @Test
    public void startAnswersEveryManagerByName() {
        VerticaliDEApplication app = (VerticaliDEApplication) RuntimeEnvironment.getApplication();
        // The application must register itself as the platform's context, or the lookups below
        // would reach some other instance.
        assertSame(app, AppContext.getInstance());
        // Every name below, the platform's and the app's own, is answered by this one registry.
        AppContext.ComponentRegistry registry = app.getComponentRegistry();

        // A name with no component gives null, which also fails the instanceof check, so a renamed
        // key fails here.
        assertTrue(registry.getComponent("belnoDexPlatformLogManager") instanceof LogManager);
        assertTrue(registry.getComponent("belnoDexPlatformConfigurationManager") instanceof ConfigurationManager);
        assertTrue(registry.getComponent("belnoDexPlatformNavigationManager") instanceof NavigationManager);
        assertTrue(registry.getComponent("belnoDexPlatformUpdaterManager") instanceof UpdateManager);
        assertTrue(registry.getComponent("belnoDexPlatformStoreCredentialsManager") instanceof StorageManager);
        assertTrue(registry.getComponent("belnoDexPlatformNetworkManager") instanceof HttpRequestManager);
        assertTrue(registry.getComponent("belnoDexPlatformUserManager") instanceof ValueHolder);

        // The app's own managers answer through the same registry and through the app's own.
        VerticaliDEApplication.ManagerRegistry managers = app.getManagers();
        assertTrue(registry.getComponent("verticaliDeRuna4Manager") instanceof SubscriptionManager);
        assertTrue(registry.getComponent("verticaliDeDRMManager") instanceof MembershipMeter);
        assertTrue(registry.getComponent("verticaliDeBookmarkManager") instanceof BookmarkManager);
        assertTrue(registry.getComponent("googleDFPManager") instanceof DfpManager);
        assertTrue(registry.getComponent("omnitureTracker") instanceof AnalyticsTracker);
        // The upper-case name still finds the tracker, and it is the very object the app's own
        // registry holds.
        assertSame(managers.getManager("omnitureTracker"), registry.getComponent("OMNITURETRACKER"));

        // The start loaded the Brera fonts.
        assertTrue(BreraFonts.getBreraInstance().getFont(FontRegistry.selectedItemFont).endsWith("BreraBd.otf"));
    }

    @Test
    public void pushMessageDeliveredReachesTheAppsHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system hands the message to the service that declares the messaging event.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtra("from", "/topics/news");
        // Since Android 5 a service intent must be explicit. The class is read from the manifest
        // entry that declares the messaging action, not written here.
        message.setClassName(app, app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        app.startService(message);

        // The handler logs the message's sender (the debug build logs).
        Host.waitFor(() -> ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.endsWith("onMessageReceived trigger: /topics/news")));
        assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.endsWith("onMessageReceived trigger: /topics/news")));
    }
}

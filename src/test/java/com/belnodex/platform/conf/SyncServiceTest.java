package com.belnodex.platform.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.ConfigurationStatusReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.rcs.verticali.dialog.AppBlockingDialog;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final StandInServer server = new StandInServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private String outcome;

    private final ConfigurationStatusReceiver receiver = new ConfigurationStatusReceiver() {
        @Override
        public void onConfigurationSuccess() {
            outcome = "success";
        }

        @Override
        public void onConfigurationFailedWithCode(int errorCode) {
            outcome = "code " + errorCode;
        }

        @Override
        public void onConfigurationFailed(String errorMessage) {
            outcome = "failed " + errorMessage;
        }

        @Override
        public void onAppUiAvailable() {
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("belnoDexPlatformConfigurationStatusIntentAction"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs a full sync and waits for the status broadcast, or for the given time to pass.
     */
    static String sync(Context context, SyncServiceTest test, long waitMillis) throws InterruptedException {
        test.outcome = null;
        Intent intent = new Intent(context, SyncService.class).putExtra("actionToSync", "syncAllData");
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + waitMillis;
        while (test.outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return test.outcome;
    }

    @Test
    public void fullSyncStoresConfigAndStructureAndReportsSuccess() throws Exception {
        assertEquals("success", sync(context, this, 20000));

        PlatformState state = PlatformState.getInstance();
        assertEquals(server.getBaseUrl() + "/ui/app_ui.xml", state.getConfigProp("appUiUrl"));
        assertTrue(state.getStructure().getSections().size() >= 2);
        assertNotNull(state.getPdeip());
        // The conditional requests went out, the prebuilt database is in place.
        assertNotNull(server.getRequests("/structure/structure.xml"));
        assertTrue(new java.io.File(com.belnodex.platform.i.file.FsUtils.getPreDatabasePath(context)).exists());
    }

    @Test
    public void offlineSyncRestoresTheStoredFilesOrFails() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("code 0", sync(context, this, 5000));

        shadowOf(connectivity).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals("success", sync(context, this, 20000));
        int sections = PlatformState.getInstance().getStructure().getSections().size();

        // Offline, with the server gone too, the state comes back from the stored files.
        server.stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("success", sync(context, this, 5000));
        assertEquals(sections, PlatformState.getInstance().getStructure().getSections().size());
    }

    @Test
    public void blockRuleForThisVersionStopsTheSyncAndShowsTheDialog() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        String rules = new String(java.nio.file.Files.readAllBytes(
                server.getFilesRoot().resolve("version/rules.xml")), "UTF-8");
        // The rule is for this version on Android 5.0 and up (minos as the rules write it, without
        // its dot), which takes in the host's Android 15.
        server.setResponse("/version/rules.xml", 200, rules.replace("version=\"0.9\"", "version=\"1.0\" minos=\"50\""));

        assertNull(sync(context, this, 3000));
        shadowOf(Looper.getMainLooper()).idle();
        AppBlockingDialog dialog = (AppBlockingDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(AppBlockingDialog.TAG);
        assertNotNull(dialog);
        assertTrue(server.getRequests("/structure/spy.xml").isEmpty());
    }
}

package it.rcs.verticali.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belnodex.platform.model.dto.drawer.IDrawerMenu;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.ads.SplashDialogFragment;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VerticaliDEActivityTest {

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
        Host.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 2);
        // The guest header, the groups with their sections, the footer.
        assertTrue(drawer.getHeaderViewsCount() == 1 && drawer.getFooterViewsCount() == 1);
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
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof IDrawerMenu && "sport".equals(((IDrawerMenu) item).getTitle())) {
                position = i;
            }
        }
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        Intent queued = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction".equals(intent.getAction())) {
                queued = intent;
            }
        }
        assertNotNull(queued);
        assertEquals("sport", ((SectionDto) queued.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra")).getId());
    }

    @Test
    public void launcherOpensWithTheServerDownAndSaysSo() throws Exception {
        VerticaliDEActivity activity = Host.openLauncher();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.connection_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SplashDialogFragment.TAG));
    }
}

package it.rcs.verticali.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.belnodex.platform.PlatformState;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.rcs.oggi.R;
import it.rcs.verticali.Host;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.section.adapter.SectionPagerAdapter;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlarmTest {

    private final StandInServer server = new StandInServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void timerAlarmSyncsAChangedStructureAndQueuesItsSections() throws Exception {
        server.start();
        Host.openSyncedLauncher();
        Context context = RuntimeEnvironment.getApplication();

        // A reboot clears the alarms (the launcher armed one); the boot arms the timer alarm again,
        // aimed at this app and immutable (API 31+).
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // The list is copied because cancel removes entries from the scheduled alarms while they
        // are being walked.
        new ArrayList<>(alarms.getScheduledAlarms()).forEach(scheduled -> alarmManager.cancel(scheduled.operation));
        assertNull(alarms.getNextScheduledAlarm());
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleFor(100);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        PendingIntent operation = alarm.operation;
        // The saved intent names this package, so no other app receives the alarm.
        assertEquals(context.getPackageName(), shadowOf(operation).getSavedIntent().getPackage());
        // From API 31 a PendingIntent must state FLAG_IMMUTABLE or FLAG_MUTABLE, or creating it
        // throws.
        assertTrue((shadowOf(operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        serveChangedStructure();
        // find takes the first broadcast of an action, so earlier ones from the launcher's sync
        // must be cleared.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The alarm goes off.
        operation.send();

        Intent[] queued = new Intent[1];
        Host.waitFor(() -> (queued[0] = find("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction")) != null);
        assertNotNull(queued[0]);
        // Sport, at position 1, no longer shows on swipe, so only positions 0 and 2 are queued.
        assertEquals(Arrays.asList(0, 2), queued[0].getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra"));
        // Timer trigger (2); the new structure is the one kept for the update.
        assertEquals(2, queued[0].getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", 0));
        assertFalse(PlatformState.getInstance().getStructureForUpdate().getSections().get(1).isShowOnSwipe());
        // The receiver armed the timer again, in place of the one that went off.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void launcherArmsTheTimerWhoseAlarmRunsTheUpdateInANewProcess() throws Exception {
        server.start();
        Host.openSyncedLauncher();
        Application app = RuntimeEnvironment.getApplication();

        // The launcher's sync armed the timer with the config's interval.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 3590000 ms is 59 min 50 s after now.
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 3590000);
        // Inexact: exact alarms are denied, as on a new install on Android 14, where setExact throws.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());

        // The app's process ends; the alarm wakes a new one.
        Host.newProcess();
        // Cleared so find sees only what the alarm's new process sends.
        shadowOf(app).clearBroadcastIntents();
        alarm.operation.send();

        // The structure is unchanged: the saved swipe sections are queued for the engine, which
        // runs and fetches each to tell what changed.
        Host.waitFor(() -> Host.broadcasts("belnoDexPlatformUpdateAvailableIntentAction").size() == 3);
        assertNotNull(find("belnoDexPlatformUpdateAvailableIntentAction"));
        Intent queued = find("belnoDexPlatformJobServiceConnectorAddSectionsForPreProcessUpdateIntentAction");
        // The structure is unchanged, so all three swipe positions are queued.
        assertEquals(Arrays.asList(0, 1, 2), queued.getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra"));
        // The receiver armed the timer again from the saved config.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void updateFoundOnReturnOnMobileDataReachesThePageShown() throws Exception {
        String config = new String(Files.readAllBytes(server.getFilesRoot().resolve("config.xml")), "UTF-8");
        // The config is changed before the server starts, so the launcher's first sync already
        // reads background updates as on.
        server.setResponse("/config.xml", 200, config.replace("\"autoUpdateFromBackground\">false", "\"autoUpdateFromBackground\">true"));
        server.start();
        VerticaliDEActivity activity = Host.openSyncedLauncher();
        ViewPager sections = (ViewPager) activity.findViewById(R.id.section_pager);
        Host.waitFor(() -> shownPage(sections) != null);

        // On mobile data the app goes to the background and comes back, and the structure and
        // the home page changed.
        Fragment shown = shownPage(sections);
        // The new home page is served before the trip to the background, so the update fetches it.
        server.setResponse("/pages/home/p1.html", 200, "<html><body><h1>Nuova prima pagina</h1></body></html>", "text/html");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        serveChangedStructure();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The lifecycle calls run in the system's order, so the activity sees a stop and then a
        // return.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);

        // The section shown is queued for the update (background trigger 1, new data 1).
        Intent[] queued = new Intent[1];
        Host.waitFor(() -> (queued[0] = find("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction")) != null);
        assertNotNull(queued[0]);
        // Only the section shown, at position 0, is queued.
        assertEquals(Arrays.asList(0), queued[0].getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra"));
        assertEquals(1, queued[0].getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", 0));
        // The engine fetches it and has it ready to install; the section shown swaps it in.
        Host.waitFor(() -> shownPage(sections) != shown && shownPage(sections) != null && shownPage(sections).getView() != null);
        String url = shadowOf((WebView) shownPage(sections).getView().findViewById(R.id.webView1)).getLastLoadedUrl();
        // The file behind the loaded URL holds the new text, so the fetched page was installed.
        assertTrue(url, new String(Files.readAllBytes(Paths.get(url.substring("file://".length()))), "UTF-8").contains("Nuova prima pagina"));
    }

    /** The first page of the section the launcher shows side by side, once it is there. */
    private static Fragment shownPage(ViewPager sections) {
        // The sections pager turns round: the first section stands at position 1.
        return Host.firstPage(sections.getAdapter() == null ? null : ((SectionPagerAdapter) sections.getAdapter()).getFragment(sections.getCurrentItem() + 1));
    }

    /**
     * The server now has a structure in which sport no longer shows on swipe.
     */
    private void serveChangedStructure() throws Exception {
        String structure = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/structure.xml")), "UTF-8");
        // The match needs the exact attribute text; if structure.xml differs, nothing changes and
        // the old structure is served.
        server.setResponse("/structure/structure.xml", 200,
                structure.replace("id=\"sport\" groupId=\"news\" showOnMenu=\"true\" showOnSwipe=\"true\"",
                        "id=\"sport\" groupId=\"news\" showOnMenu=\"true\" showOnSwipe=\"false\""));
    }

    private static Intent find(String action) {
        List<Intent> sent = Host.broadcasts(action);
        // The first broadcast of the action, or null when none was sent.
        return sent.isEmpty() ? null : sent.get(0);
    }
}

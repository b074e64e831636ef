package it.rcs.verticali.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.belnodex.platform.PlatformState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.util.Arrays;

import it.rcs.verticali.Host;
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

        // The boot arms the timer alarm again, aimed at this app and immutable (API 31+).
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleFor(100);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        PendingIntent operation = alarm.operation;
        assertEquals(context.getPackageName(), shadowOf(operation).getSavedIntent().getPackage());
        assertTrue((shadowOf(operation).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // The server now has a structure in which sport no longer shows on swipe.
        String structure = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/structure.xml")), "UTF-8");
        server.setResponse("/structure/structure.xml", 200,
                structure.replace("id=\"sport\" groupId=\"news\" showOnMenu=\"true\" showOnSwipe=\"true\"",
                        "id=\"sport\" groupId=\"news\" showOnMenu=\"true\" showOnSwipe=\"false\""));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The alarm goes off.
        operation.send();

        Intent[] queued = new Intent[1];
        Host.waitFor(() -> (queued[0] = find("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction")) != null);
        assertNotNull(queued[0]);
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
        assertTrue(alarm.triggerAtTime > SystemClock.elapsedRealtime() + 3590000);

        // The app's process ends; the alarm wakes a new one.
        Host.newProcess();
        shadowOf(app).clearBroadcastIntents();
        alarm.operation.send();

        // The structure is unchanged: the saved swipe sections are queued for the engine, which
        // runs and fetches them to tell what changed.
        Host.waitFor(() -> find("belnoDexPlatformUpdateAvailableIntentAction") != null);
        assertNotNull(find("belnoDexPlatformUpdateAvailableIntentAction"));
        Intent queued = find("belnoDexPlatformJobServiceConnectorAddSectionsForPreProcessUpdateIntentAction");
        assertEquals(Arrays.asList(0, 1, 2), queued.getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra"));
        // The receiver armed the timer again from the saved config.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    private static Intent find(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}

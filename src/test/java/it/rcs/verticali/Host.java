package it.rcs.verticali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.fragment.pager.PagerFragmentFactory;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.pager.SectionPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import it.rcs.oggi.R;
import it.rcs.verticali.activity.VerticaliDEActivity;
import it.rcs.verticali.ui.customview.VerticaliDeUserHeaderDrawer;
import standin.server.StandInServer;
import it.rcs.verticali.section.SectionRepository;
import it.rcs.verticali.section.adapter.PageFragmentAdapter;

/**
 * What the system does for the app under Robolectric: it runs the services the app starts and
 * the work posted to the main thread.
 */
public final class Host {

    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    /**
     * Opens the launcher screen.
     */
    public static VerticaliDEActivity openLauncher() throws Exception {
        // setup() takes the activity through create, start and resume. Services it starts are only
        // queued, so they are run right after.
        launcher = Robolectric.buildActivity(VerticaliDEActivity.class).setup();
        // The launcher's onCreate can start services; they run here so tests see their work before
        // the first waitFor.
        runStartedServices();
        return launcher.get();
    }

    /**
     * Replaced by each openLauncher; null until the first one.
     */
    private static ActivityController<VerticaliDEActivity> launcher;

    /**
     * The lifecycle of the launcher opened last, as the system drives it (rotation, leaving the app).
     */
    public static ActivityController<VerticaliDEActivity> launcherController() {
        // Null if no launcher has been opened yet. recreate() on it gives a new activity, while
        // this controller stays the one returned.
        return launcher;
    }

    /**
     * Opens the launcher and waits for its config sync to end, and for the page engine to
     * download the sections the launcher shows side by side.
     */
    public static VerticaliDEActivity openSyncedLauncher() throws Exception {
        VerticaliDEActivity activity = openLauncher();
        // The drawer is filled once the sync has reported its end.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // waitFor gives up silently after 20 s, so a sync that never ends shows up later, as a
        // failing assertion or a missing view.
        waitFor(() -> drawer.getAdapter() != null);
        // The engine announces each section it has downloaded; the launcher then hears of it.
        waitFor(() -> broadcasts("belnoDexPlatformActivityConnectorCompletedSectionIntentAction").size()
                >= SectionRepository.getInstance().getSections().size());
        // One more pass runs what the receivers posted for the last completed section before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The broadcasts sent so far with the action, oldest first. Robolectric's list of them is a
     * synchronized list that the engine's threads add to while the test reads it, so it is copied
     * under its own lock.
     */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            // Returns a copy, so broadcasts sent afterwards never show up in it. The action must
            // not be null.
            return sent.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
        }
    }

    /**
     * The last section queued for the engine at high priority (one to open), or null.
     */
    public static Intent lastQueuedHigh() {
        List<Intent> sent = broadcasts("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction");
        // The last entry is the newest one, since the list is oldest first.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * What the page engine announces once a section is downloaded: the launcher then shows it.
     */
    public static void completeSection(Context context, SectionDto section) {
        // Each completion starts from an empty navigation history, whatever the test navigated
        // before.
        NavigationHistory.getInstance().clear();
        RenderState completed = new RenderState();
        completed.setSection(section);
        completed.setCached(true);
        // Only receivers holding the connector permission get it, as with the engine's own
        // announcement.
        context.sendBroadcast(new Intent("belnoDexPlatformActivityConnectorCompletedSectionIntentAction")
                .putExtra("belnoDexPlatformActivityConnectorSectionIndexExtra", completed),
                AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION);
    }

    /**
     * Has the stand-in serve the sample structure with one more section, written as the structure
     * writes one.
     */
    public static void serveStructureWith(StandInServer server, String section) throws IOException {
        // The sample must contain "</sections>", or the structure is served unchanged. Every
        // occurrence gets the section, placed as the last one.
        String structure = new String(Files.readAllBytes(server.getFilesRoot().resolve("structure/structure.xml")), "UTF-8");
        server.setResponse("/structure/structure.xml", 200, structure.replace("</sections>", section + "</sections>"));
    }

    /**
     * Gives the section's first page the kind, as a structure could give it.
     */
    public static void setFirstPageKind(SectionDto section, AppConstants.SectionKind kind) throws Exception {
        // The field is private, so it is set by reflection. The same PageDto object is changed, so
        // every holder of this section sees the new kind. The section needs at least one page.
        Field type = PageDto.class.getDeclaredField("type");
        type.setAccessible(true);
        type.set(section.getPages().get(0), kind);
    }

    /**
     * The first page of the section the launcher shows in its own pager, once it has its view.
     */
    public static Fragment shownFirstPage(VerticaliDEActivity activity) {
        // Null until the section fragment is attached and has its view; callers poll it with
        // waitFor.
        Fragment section = activity.getSupportFragmentManager().findFragmentByTag(PagerFragmentFactory.TAG);
        if (section == null || section.getView() == null) return null;
        // The page can still be missing, or have no view yet; both give null.
        Fragment first = ((SectionPagerAdapter) ((ViewPager) section.getView().findViewById(R.id.pager)).getAdapter()).getFragment(0);
        return first == null || first.getView() == null ? null : first;
    }

    /**
     * A section's first page, once the section's own pager has made it.
     */
    public static Fragment firstPage(Fragment section) {
        // Same rule as shownFirstPage: null until the section has its view.
        if (section == null || section.getView() == null) {
            return null;
        }
        ViewPager pages = (ViewPager) section.getView().findViewById(R.id.pager);
        // The pager gets its adapter after the view exists, so a null adapter means the page is
        // not made yet.
        return pages.getAdapter() == null ? null : ((PageFragmentAdapter) pages.getAdapter()).getFragment(0);
    }

    /**
     * The drawer's header of a logged user, once it is shown.
     */
    public static View userHeader(VerticaliDEActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Only the rows currently laid out are children, so a header scrolled out of view gives
        // null.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (drawer.getChildAt(i) instanceof VerticaliDeUserHeaderDrawer) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The app's process ends and a new one starts: what the process registered at run time is
     * gone, the app starts again with empty singletons, and only what was saved is there.
     */
    public static void newProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<String> declared = new HashSet<>();
        // Receivers declared in the manifest survive a process end; only those registered at run
        // time go.
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            declared.add(receiver.name);
        }
        // distinct(): a receiver registered with several filters shows once per filter, and
        // unregistering it twice would throw IllegalArgumentException.
        shadowOf(app).getRegisteredReceivers().stream().map(receiver -> receiver.broadcastReceiver).distinct()
                .filter(receiver -> !declared.contains(receiver.getClass().getName())).forEach(app::unregisterReceiver);
        // What the old process had posted to its main thread (a broadcast its engine sent before
        // its receivers went) runs in that process, not in the new one.
        shadowOf(Looper.getMainLooper()).idle();
        // onCreate runs again on the same Application object, as a fresh process start would run
        // it.
        app.onCreate();
    }

    /**
     * The system's connectivity broadcast, which a device hands a receiver of it as soon as it is
     * registered and Robolectric never sends: here only to the analytics library's receiver (it
     * sends its hits once it has had it), so the app's own receivers keep their test's state.
     */
    public static void connectAnalytics() throws Exception {
        // Each call delivers at most one broadcast and is true once the library's receiver is
        // registered. waitFor polls until it has registered.
        BooleanSupplier received = () -> {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (w.broadcastReceiver.getClass().getName().startsWith("com.adobe.mobile.")
                        && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // onReceive is called directly rather than through sendBroadcast, so no other
                    // receiver gets the intent.
                    w.broadcastReceiver.onReceive(w.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                    return true;
                }
            }
            return false;
        };
        waitFor(received);
    }

    /**
     * Whether an analytics hit naming the page or action (e.g. "oggi:edicola:login:ok") has reached
     * the stand-in server.
     */
    public static boolean analyticsHit(StandInServer server, String name) {
        for (StandInServer.Request r : server.getRequests()) {
            // The body is URL-decoded before searching. For example, "oggi%3Aedicola" decodes to
            // "oggi:edicola", so names with colons match.
            if (r.path.startsWith("/b/ss/") && URLDecoder.decode(r.bodyAsString(), StandardCharsets.UTF_8).contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static void runStartedServices() throws Exception {
        Intent intent;
        // Each call takes an intent off the queue. Services started by a running service join it
        // and run in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The intent must name its component; an implicit one fails here.
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A new instance per start, created and then given one start command (flags 0, startId
            // 1). It is never destroyed.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Runs the main thread and the started services until the condition holds, 20 s at most.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        waitFor(condition, 20000);
    }

    /**
     * Runs the main thread and the started services for the given time.
     */
    public static void idleFor(long millis) throws Exception {
        // The condition never holds, so this runs for the whole time.
        waitFor(() -> false, millis);
    }

    /**
     * Wall-clock time, not Robolectric's clock. The looper only runs tasks that are already due.
     */
    private static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked first: if it already holds, nothing runs. At the deadline this
        // returns without failing.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            // The pause lets the app's background threads progress between rounds.
            Thread.sleep(20);
        }
    }
}

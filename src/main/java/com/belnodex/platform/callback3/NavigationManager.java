/*
 * Tracks the app's activities through Application lifecycle callbacks and keeps a stack of
 * NavigationListeners whose top entry alone receives UI events; it also wraps fragment
 * transactions and NavigationHistory lookups for callers. Most dispatches are posted through a
 * Handler, so the listener runs later on that Handler's thread and is chosen at run time;
 * dispatchCustomAction is the one call that reaches the listener directly. Activity start and stop
 * counts decide when the app goes to background and back, and coming back may start SyncService. A
 * local broadcast receiver, registered in the constructor, follows free-disk-space work and
 * releases FreeSpaceCallbacks that invokeFreeSpaceCallback parked for the section being freed.
 */
package com.belnodex.platform.callback3;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.conf.SyncService;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.HistoryEntry;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.util.SectionHelper;
import com.belnodex.platform.util.ServiceChecker;
import com.belnodex.platform.webview.WebViewController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;

/**
 * Manages the navigation and UI updates of the platform.
 */
public class NavigationManager implements Application.ActivityLifecycleCallbacks, Serializable {

    /**
     * Handles four local actions. The done action clears the ids of the section being freed before
     * it looks up a parked callback, so a later invokeFreeSpaceCallback for that section runs its
     * callback at once instead of parking it again.
     */
    private BroadcastReceiver freeSpaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("action_free_disk_space_done")) {
                freeSpaceSectionId = null;
                freeSpaceGroupId = null;

                String sectionId = intent.getStringExtra("keySectionId");
                String groupId = intent.getStringExtra("keyGroupId");

                // Callbacks are keyed "groupId/sectionId", e.g. group "news" and section "7" give
                // "news/7"; missing extras give "null/null". A done broadcast with nothing parked
                // does nothing more. The entry stays in the map after it runs and is removed by
                // handleSectionUpdate once that section reports zero pages.
                if (pendingCallbacks != null && pendingCallbacks.get(groupId + "/" + sectionId) != null) {
                    broadcastHelper.notifySectionOpeningStarted(sectionId, groupId);
                    pendingCallbacks.get(groupId + "/" + sectionId).onFreeDiskSpaceDone();
                }
            } else if (intent.getAction().equals("action_free_disk_space_started")) {
                // Records the section being freed now, so invokeFreeSpaceCallback can decide
                // whether to park its callback.
                freeSpaceSectionId = intent.getStringExtra("keySectionId");
                freeSpaceGroupId = intent.getStringExtra("keyGroupId");

            } else if (intent.getAction().equals("action_insufficient_disk_space")) {
                // Both space-level actions go to the single DiskSpaceListener and are dropped
                // while that field is null.
                if (insufficientSpaceListener != null) {
                    insufficientSpaceListener.onInsufficientDiskSpace();
                }

            } else if (intent.getAction().equals("action_sufficient_disk_space_reached")) {
                if (insufficientSpaceListener != null) {
                    insufficientSpaceListener.onSufficientDiskSpace();
                }

            }
        }
    };

    private PlatformBroadcaster broadcastHelper;
    /**
     * Parked FreeSpaceCallbacks keyed "groupId/sectionId"; each section holds one callback, so
     * parking a second replaces the first.
     */
    private HashMap<String, FreeSpaceCallback> pendingCallbacks;
    private Context context;
    /**
     * Bound to the Looper of the thread that constructs the manager; every posted dispatch below
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Keyed by activity class name, so two instances of one class share a slot and the later put
     * wins. Putting a key that is already present keeps its old position in the insertion order,
     * which getResumedActivity relies on.
     */
    private LinkedHashMap<String, Activity> activities = new LinkedHashMap<>();
    /**
     * Number of activities between onStart and onStop; dropping to zero marks the app as
     * backgrounded.
     */
    private int startedCount;
    /**
     * Only the top entry receives events; pushListener adds to it and removeListenerForActivity
     * pops from it.
     */
    private Stack<NavigationListener> listeners = new Stack<>();
    /**
     * Ids of the section being freed, set by the started broadcast and cleared by the done
     * broadcast.
     */
    private String freeSpaceSectionId;
    private String freeSpaceGroupId;
    private DiskSpaceListener insufficientSpaceListener;
    /**
     * Holds the DirtyJobListener set by setDirtyJobListener; runDirtyJob uses it only while
     * offline.
     */
    private DirtyJobListener diskSpaceListener;
    /**
     * Activities created minus activities destroyed; with exitOnEmpty set, reaching zero ends the
     * process.
     */
    private int liveActivityCount;
    /**
     * Set when the last started activity stops without a configuration change; the next
     * onActivityStarted consumes it.
     */
    private boolean pendingSync;
    private boolean exitOnEmpty;

    protected NavigationManager(Context context) {
        this.context = context;
        this.pendingCallbacks = new HashMap<>();
        broadcastHelper = new PlatformBroadcaster(context);
        IntentFilter freeSpaceFilter = new IntentFilter("action_free_disk_space_done");
        freeSpaceFilter.addAction("action_free_disk_space_started");
        freeSpaceFilter.addAction("action_insufficient_disk_space");
        freeSpaceFilter.addAction("action_sufficient_disk_space_reached");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(freeSpaceReceiver, freeSpaceFilter);
    }

    public void setExitOnEmpty(boolean exitOnEmpty) {
        this.exitOnEmpty = exitOnEmpty;
    }

    public boolean isExitOnEmpty() {
        return exitOnEmpty;
    }

    public boolean isPhone(Context context) {
        return DeviceUtils.isPhone(context);
    }

    public boolean isUserLoggedIn() {
        // Logged-in status here is only whether NavigationHistory has any entries.
        return NavigationHistory.getInstance().hasEntries();
    }

    public int replaceFragment(int resourceId, Fragment fragment,
                               String tag, FragmentActivity activity) {
        // Stays -1 when the activity is null. Without addToBackStack, commit also returns a
        // negative number, so this value does not tell a null activity from a committed replace.
        int result = -1;

        FragmentTransaction fragmentTransaction = getFragmentTransaction(activity);

        if (fragmentTransaction != null) {
            fragmentTransaction.replace(resourceId, fragment, tag);
            // commit is not guarded, so an IllegalStateException from committing after the
            // activity saved its state reaches the caller.
            result = fragmentTransaction.commit();
        }


        return result;
    }

    public void clearSession() {
        NavigationHistory.getInstance().clear();
    }

    /**
     * Posts an event to the top listener.
     *
     * @param event the event to post
     */
    public <T extends BaseEvent> void postEvent(final T event) {

        // The listener is read when the runnable runs, not when it is posted; if the stack is
        // empty by then the event is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationManager.NavigationListener listener = listeners.peek();
                    if (listener != null){
                        listener.onGenericEvent(event);
                    }
                }
            }
        });

    }

    /**
     * Posts a WebViewController to the top listener on the handler's thread.
     */
    public void postAlternateEventToTopListener(final WebViewController webViewController) {
        // Same deferred top-listener dispatch as postEvent, but calls onAlternateEvent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationManager.NavigationListener listener = listeners.peek();
                    if (listener != null){
                        listener.onAlternateEvent(webViewController);
                    }
                }
            }
        });
    }

    /**
     * Lifecycle callback to be used to receive callbacks from the Activity
     *
     * @param activity           the activity
     * @param savedInstanceState the bundle instance state
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("TAG_NAVIGATION", "onActivityCreated: " + activity.getClass().getName());
        activities.put(activity.getClass().getName(), activity);
        // Paired with the decrement in onActivityDestroyed; the counter is per instance, unlike
        // the class-keyed map.
        liveActivityCount++;

        // Any exception here, including a null manager from the registry or a failed cast, lands
        // in the catch and leaves the orientation unspecified.
        try {
            ConfigurationManager configurationManager =
                    (ConfigurationManager) AppContext.getInstance().getComponentRegistry().
                            getComponent("belnoDexPlatformConfigurationManager");

            // without a loaded configuration, or when the orientation flag is not set,
            // the orientation is chosen from the device type
            if (!configurationManager.isConfigLoaded()
                    || !configurationManager.getConfig().isOrientationLocked()) {
                // Phones are locked to portrait and tablets follow the user's rotation setting; a
                // device that is neither keeps its current request.
                if (DeviceUtils.isPhone(context)) {
                    activity.setRequestedOrientation
                            (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                } else if (DeviceUtils.isTablet(context)) {
                    activity.setRequestedOrientation
                            (ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            }
        } catch (Exception ex) {
            Logger.debug("TransparentActivity", "Transparent activity detected, orientation not modified");
            // Resets the orientation request whatever the exception was.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug("TAG_NAVIGATION", "onActivityStarted: " + activity.getClass().getName());

        // Only the first start after a background stop enters this branch, because the flag is
        // cleared at once; a rotation never sets it.
        if (pendingSync) {
            pendingSync = false;
            notifyTopOnForeground();

            ConfigurationManager configurationManager =
                    (ConfigurationManager) AppContext.getInstance().getComponentRegistry()
                            .getComponent("belnoDexPlatformConfigurationManager");

            // A missing configuration manager counts as sync enabled; otherwise the config flag
            // decides.
            if (configurationManager == null
                    || configurationManager.getConfig().isSyncFromBackgroundEnabled()) {

                // SyncService is not started again while it is already running, so repeated
                // returns to foreground do not stack sync starts.
                if (!ServiceChecker.isServiceRunning(context, SyncService.class)) {
                    Bundle extras = new Bundle();
                    extras.putString("actionToSync", "syncForUpdatesFromBackground");

                    ForegroundServiceHelper.startServiceWithExtras(context, SyncService.class, extras);
                }
            }
        }

        startedCount++;
        activities.put(activity.getClass().getName(), activity);
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug("TAG_NAVIGATION", "onActivityResumed: " + activity.getClass().getName());
        activities.put(activity.getClass().getName(), activity);
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug("TAG_NAVIGATION", "onActivityPaused: " + activity.getClass().getName());
        // Once paused, an activity drops out of the map, so getResumedActivity no longer returns
        // it; the removes on stop, save-state and destroy find nothing unless it was put back.
        activities.remove(activity.getClass().getName());
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug("TAG_NAVIGATION", "onActivityStopped: " + activity.getClass().getName());
        startedCount--;

        // Example: A starts (count 1), B starts (2), A stops (1, flag false), B stops (0, flag
        // true, listeners told of background). If B stops for a rotation, isChangingConfigurations
        // is true and the flag stays false. The flag is reassigned on every stop.
        pendingSync = (startedCount == 0 && !activity.isChangingConfigurations());

        if (pendingSync) {
            notifyTopOnBackground();
        }

        activities.remove(activity.getClass().getName());
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     * @param bundle   the bundle instance state
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.debug("TAG_NAVIGATION", "onActivitySaveInstanceState: " + activity.getClass().getName());
        activities.remove(activity.getClass().getName());
    }

    /**
     * Lifecycle callback intercepted by the Activity.
     *
     * @param activity the activity
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("TAG_NAVIGATION", "onActivityDestroyed: " + activity.getClass().getName());
        // Pops the listener before the exit check, so it is removed even when the process ends
        // below.
        removeListenerForActivity(activity);
        liveActivityCount--;

        // With exitOnEmpty set, destroying the last created activity ends the process with status
        // 0 and the remove below never runs.
        if (liveActivityCount == 0 && isExitOnEmpty()) {
            System.exit(0);
        }

        activities.remove(activity.getClass().getName());
    }

    public int addFragment(int resourceId, Fragment fragment, String tag,
                           final FragmentActivity activity) {
        int result = -1;

        FragmentTransaction fragmentTransaction = getFragmentTransaction(activity);

        if (fragmentTransaction != null) {
            fragmentTransaction.add(resourceId, fragment, tag);
            result = fragmentTransaction.commit();
        }
        return result;
    }

    public int addFragmentToBackStack(int resourceId, Fragment fragment, String tag,
                                      FragmentActivity activity) {
        int result = -1;

        FragmentTransaction fragmentTransaction = getFragmentTransaction(activity);

        if (fragmentTransaction != null) {
            fragmentTransaction.add(resourceId, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            result = fragmentTransaction.commit();
        }
        return result;
    }

    private FragmentTransaction getFragmentTransaction(FragmentActivity activity) {
        if (activity == null) {
            return null;
        }

        // A null activity yields null, which the add and replace methods turn into -1.
        return activity.getSupportFragmentManager().beginTransaction();
    }

    public Fragment findFragmentById(int id, FragmentActivity activity) {
        // Unlike findFragmentByTag, a null activity here throws NullPointerException.
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    public void dismissDialogIfShowing(DialogFragment dialog) {
        // Dismisses only a dialog that is attached and visible; one that is added but hidden is
        // left alone.
        if (dialog != null && dialog.isAdded() && dialog.isVisible()) {
            dialog.dismiss();
        }
    }

    public Fragment findFragmentByTag(String tag, FragmentActivity activity) {
        if (activity != null) {
            return activity.getSupportFragmentManager().findFragmentByTag(tag);
        }

        return null;
    }

    public HistoryEntry getCurrentSection() {
        return NavigationHistory.getInstance().peek();
    }

    public int getSectionCount() {
        if (NavigationHistory.getInstance().hasEntries()) {
            // Returns the sequence of the top history entry, not the number of entries; empty
            // history gives 0.
            return NavigationHistory.getInstance().peek().getSequence();
        }

        return 0;
    }

    public HistoryEntry getNextSection() {
        return NavigationHistory.getInstance().findVisible();
    }

    public HistoryEntry getPreviousSection() {
        return NavigationHistory.getInstance().pop();
    }

    public HistoryEntry getFirstSection() {
        return NavigationHistory.getInstance().popToRoot();
    }

    public HistoryEntry getLastSection() {
        return NavigationHistory.getInstance().pushNew();
    }

    public boolean popBackStackSafely(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }

        try {
            // popBackStackImmediate throws IllegalStateException once the activity has saved its
            // state, which returns false. True only means no exception was thrown: an empty back
            // stack still returns true.
            activity.getSupportFragmentManager().popBackStackImmediate();
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    public boolean popBackStackToId(int id, FragmentActivity activity) {
        if (activity == null) {
            return false;
        }

        try {
            activity.getSupportFragmentManager()
                    .popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    public HistoryEntry getSectionById(String id) {
        return NavigationHistory.getInstance().popUntil(id);
    }

    public void runDirtyJob(int sectionId, boolean active, boolean incrementSequence) {
        Logger.debug("AcmeNavigationManager", "doDirtyJobbb");
        // Online, the change goes to SectionHelper; offline, it goes to the DirtyJobListener if
        // set and is otherwise dropped. active and incrementSequence are used only on the online
        // path.
        boolean isOnline = NetworkUtils.isOnline(context);

        if (isOnline) {
            SectionHelper.notifySectionChange(sectionId, active, incrementSequence);
        } else {
            if (diskSpaceListener != null) {
                diskSpaceListener.onDirtyJob(sectionId);
            }
        }
    }

    /**
     * The activity resumed last, or null when none is in the foreground.
     */
    public Activity getResumedActivity() {
        // Walks the insertion-ordered map and keeps the last value, so the result is the activity
        // whose class name entered the map most recently; an empty map gives null.
        Activity resumed = null;
        for (Activity activity : activities.values()) {
            resumed = activity;
        }
        return resumed;
    }

    public void showDialog(DialogFragment dialog, String tag, FragmentActivity activity) {
        if (activity != null) {
            try {
                // Showing after the activity saved its state throws IllegalStateException, which
                // is logged and the dialog is not shown; a null activity is skipped without a log.
                dialog.show(activity.getSupportFragmentManager(), tag);
            } catch (IllegalStateException ex) {
                Logger.error("TAG_FRONT_END", ex);
            }
        }
    }

    public void pushListener(Activity activity, NavigationListener navigationListener) {
        // The activity argument is not stored; listeners are later matched by stack order and by
        // identity with an activity.
        listeners.push(navigationListener);
    }

    public void removeListenerForActivity(Activity activity) {
        // An activity with simple class name AdActivity always pops the top listener, whatever it
        // is. Any other activity pops only if it is itself on the stack, meaning it was pushed as
        // a listener, and the top is popped even if that activity sits lower down.
        if (activity.getClass().getSimpleName().equals("AdActivity")) {
            if (listeners.size() > 0) {
                listeners.pop();
            }
        } else {
            if (listeners.contains(activity)) {
                if (listeners.size() > 0) {
                    listeners.pop();
                }
            }
        }
    }

    /**
     * Posts a WebViewController to the top listener.
     */
    public void postEventToTopListener(final WebViewController webViewController) {
        // Same deferred dispatch as postEvent, but calls onEvent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationListener listener = listeners.peek();
                    if (listener != null){
                        listener.onEvent(webViewController);
                    }
                }
            }
        });
    }

    /**
     * Notifies the top listener that the app went to background.
     */
    public void notifyTopOnBackground() {
        // Posted, so a stop followed quickly by a start delivers onBackground and then
        // onForeground in that order on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationListener listener = listeners.peek();
                    if (listener != null) {
                        listener.onBackground();
                    }
                }
            }
        });
    }

    /**
     * Notifies the top listener that the app came back to foreground.
     */
    public void notifyTopOnForeground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationListener listener = listeners.peek();
                    if (listener != null) {
                        listener.onForeground();
                    }
                }
            }
        });
    }

    /**
     * Dispatches a custom action to the top listener.
     */
    public boolean dispatchCustomAction(String customAction) {
        // Runs on the caller's thread, unlike the posted dispatches, and returns the listener's
        // answer; an empty stack or a null top entry gives false.
        if (listeners != null && !listeners.isEmpty()) {
            NavigationListener listener = listeners.peek();

            if (listener != null) {
                return listener.onCustomAction(customAction);
            }
        }

        return false;
    }

    /**
     * Called from worker threads in order to update the UI. Makes sure that a message
     * is enqueued on the handler's event loop.
     *
     * @param newSection    the section that has been updated
     * @param viewSupported passed on to the listener
     */
    public void handleSectionUpdate(final RenderState newSection,
                                    final boolean viewSupported) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Zero pages ends the section's opening: the opening-done broadcast goes out and
                // any parked free-space callback is dropped. A section missing from PlatformState
                // uses group "DefaultGroup", giving a key such as "DefaultGroup/7".
                if (newSection.getPageCount() == 0) {
                    String sectionId = newSection.getSection().getId();
                    SectionDto section = PlatformState.getInstance().getSectionByKey(sectionId);
                    String groupId = section != null ? section.getGroupId() : "DefaultGroup";
                    broadcastHelper.notifySectionOpeningDone(
                            sectionId, section != null ?
                                    section.getGroupId() : "DefaultGroup");

                    pendingCallbacks.remove(groupId + "/" + sectionId);
                }

                // The top listener is told of every update, whatever the page count.
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationListener listener = listeners.peek();
                    if (listener != null) {
                        listener.onSectionUpdated(newSection, viewSupported);
                    }
                }
            }
        });
    }

    /**
     * Same deferred dispatch as postEvent, calling onGenericEvent on the top listener.
     */
    public <T extends BaseEvent> void postEventAlt(final T newEvent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners != null && !listeners.isEmpty()) {
                    NavigationListener listener = listeners.peek();

                    if (listener != null) {
                        listener.onGenericEvent(newEvent);
                    }
                }
            }
        });
    }

    public void setDirtyJobListener(DirtyJobListener diskSpaceListener) {
        this.diskSpaceListener = diskSpaceListener;
    }

    /**
     * sectionId and groupId are compared with equals and must not be null; the free-space
     * broadcast is sent on every call, before the check.
     */
    public void invokeFreeSpaceCallback(String sectionId, String groupId, FreeSpaceCallback callback) {
        // The app's FreeDiskSpaceReceiver is asked to free disk space (its package named, so the
        // manifest receiver gets it on API 26+).
        context.sendBroadcast(new Intent("action_free_disk_space").setPackage(context.getPackageName()));
        // Parking needs both ids equal to those from the last started broadcast; after a done
        // broadcast both are null, so nothing parks until the next start.
        if (sectionId.equals(freeSpaceSectionId) && groupId.equals(freeSpaceGroupId)) {
            // The section is being freed now: its callback waits for the done broadcast.
            pendingCallbacks.put(groupId + "/" + sectionId, callback);
        } else {
            // The opening-started broadcast keeps the service from freeing the section opened;
            // the callback then runs at once on the caller's thread.
            broadcastHelper.notifySectionOpeningStarted(sectionId, groupId);
            callback.onFreeDiskSpaceDone();
        }
    }

    /**
     * Receives the int section id of a change made while offline.
     */
    public interface DirtyJobListener {
        void onDirtyJob(int id);
    }

    /**
     * Runs once free-space work for a section is settled, either directly in
     * invokeFreeSpaceCallback or from the done broadcast.
     */
    public interface FreeSpaceCallback {
        void onFreeDiskSpaceDone();
    }

    /**
     * The navigation listener is used to trigger UI updates. Implement this interface to receive
     * callbacks when the system needs to perform a UI action.
     */
    public interface NavigationListener {
        /**
         * Called when a section has been updated.
         *
         * @param section the updated section
         */
        void onSectionUpdated(final RenderState section, final boolean viewSupported);

        /**
         * Called when an event needs to be dispatched to the user interface.
         *
         * @param alert the event to dispatch
         */
        void onEvent(final WebViewController alert);

        /**
         * Called when an event needs to be dispatched to the user interface.
         *
         * @param event the event to dispatch
         */
        <T extends BaseEvent> void onGenericEvent(final T event);

        /**
         * Called when an event needs to be dispatched to the user interface.
         *
         * @param alert the event to dispatch
         */
        void onAlternateEvent(final WebViewController alert);


        /**
         * Called when the app goes to background.
         */
        void onBackground();


        /**
         * Called when the app is restored from background.
         */
        void onForeground();

        /**
         * Called when a custom action needs to be dispatched to the user interface.
         *
         * @param customAction the custom action to perform
         */
        boolean onCustomAction(String customAction);
    }

    /**
     * Receives the two space-level broadcasts handled by freeSpaceReceiver.
     */
    public interface DiskSpaceListener {
        void onInsufficientDiskSpace();
        void onSufficientDiskSpace();
    }

}

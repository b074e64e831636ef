/*
 * Runs as a foreground service that keeps free space on the data partition at or above 15728640
 * bytes by deleting section folders from the production folder. The first intent starts an endless
 * loop on the worker thread. Each pass deletes sections group by group until enough space is free
 * or no deletable section is left, broadcasts whether enough space was reached, waits two minutes,
 * then scans again. A local broadcast receiver tracks which section is opening; neither that
 * section nor the one named by the top of the navigation history is deleted. Each deletion removes
 * the section directory and its PageInfo rows.
 */
package com.belnodex.platform.conf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.db.providers.ProviderUris;
import com.belnodex.platform.storage2.LocalPageLoader;
import com.belnodex.platform.util.ForegroundServiceHelper;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.navigation.HistoryEntry;
import com.belnodex.platform.navigation.NavigationHistory;

import java.io.File;

public class FreeDiskSpaceIntentService extends IntentService {

    private File dataDirectory;
    private BroadcastReceiver sectionReceiver;
    /**
     * Section named by the last ACTION_OPENING_SECTION_STARTED broadcast; written by the receiver,
     * read by the cleaning loop, and cleared by ACTION_OPENING_SECTION_DONE.
     */
    private String openingGroupId;
    private String openingSectionId;
    private String productionFolder;
    private LocalPageLoader pathResolver;
    private PlatformBroadcaster statusReporter;
    /**
     * Static, so it outlives a single instance; it is set when the loop starts and reset in
     * onDestroy, and it keeps a further intent from starting a second loop.
     */
    private static boolean cleaning;
    private static int counter;

    public FreeDiskSpaceIntentService() {
        super("FreeDiskSpaceIntentService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(AppConstants.TAG_MEMORY, "FreeDiskSpaceIntentService created");
        // Started as a foreground service by FreeDiskSpaceReceiver, so it must say so at once.
        ForegroundServiceHelper.createDefaultChannel(this, AppConstants.ServiceChannels.BACKGROUND_CHANNEL_ID);
        ForegroundServiceHelper.startForegroundNotification(this, this, AppConstants.ServiceChannels.BACKGROUND_CHANNEL_ID, 0);

        statusReporter = new PlatformBroadcaster(getApplicationContext());
        pathResolver = new LocalPageLoader(getApplicationContext());
        dataDirectory = new File(Environment.getDataDirectory().getAbsolutePath());
        // Resolved once here; the loop lists this folder's contents again on every pass.
        productionFolder = pathResolver.getFolder(AppConstants.Folders.Folder.FOLDER_PRODUCTION).getPath();

        registerSectionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // freeUpDiskSpace never returns, so the worker thread stays inside it and later intents
        // wait behind it.
        if (!cleaning)
            freeUpDiskSpace();
    }

    /**
     * Frees up disk space if required, until the application runs safely (15 MB of free space).
     */
    private void freeUpDiskSpace() {
        cleaning = true;

        while (true) {
            // Group folders come in the order FsUtils.sortByLastModified gives, and the listing is
            // redone after every wait.
            File[] rootFolders = FsUtils.sortByLastModified(new File(productionFolder).listFiles());

            // For each group folder
            int i = 0;
            // The group index advances only when a group has no deletable section left, so a group
            // loses one section per iteration. For example, [s1 opening, s2, s3] loses s2, then
            // s3, and then the loop moves on to the next group.
            for (; getFreeSpace() < 15728640L && rootFolders != null && i < rootFolders.length;) {

                Log.d(AppConstants.TAG_MEMORY, "free space: " + getFreeSpace() + " min: 15728640");
                File group = rootFolders[i];
                Log.d(AppConstants.TAG_MEMORY, "analyzing group id " + group.getName());

                File[] file = FsUtils.sortByLastModified(group.listFiles());

                int j = 0;
                // Skips leading sections that are currently opening; j stops at the first section
                // that is not opening.
                for (; file != null && j < file.length;) {
                    if (isOpeningSection(group.getName(), file[j].getName())) {
                        Log.d(AppConstants.TAG_MEMORY, group.getName() + "/" + file[j].getName() + " is opening");
                        j++;
                    } else
                        break;
                }
                // The opening test is repeated just before deleting, because the receiver can
                // change the opening section between the two checks.
                if (file != null && j < file.length && !isOpeningSection(group.getName(), file[j].getName())) {
                    Log.d(AppConstants.TAG_MEMORY, "deleting " + group.getName() + "/" + file[j].getName());
                    statusReporter.notifyFreeDiskSpaceStarted(file[j].getName(), group.getName());
                    FsUtils.deleteRecursively(file[j]);
                    // Start and done broadcasts bracket the deletion, naming the section and group
                    // being removed; the PageInfo rows are removed after the directory.
                    deleteSectionRows(group.getName(), file[j].getName());
                    statusReporter.notifyFreeDiskSpaceDone(file[j].getName(), group.getName());

                } else {
                    i++;
                }
            }

            // The loop above ends either with enough space or with every group exhausted; only the
            // first case reports sufficient space.
            if (getFreeSpace() < 15728640L) {
                if (rootFolders != null && i < rootFolders.length)
                    Log.d(AppConstants.TAG_MEMORY, "insufficient disk space to run the app (no groups)");
                else
                    Log.d(AppConstants.TAG_MEMORY, "insufficient disk space to run the app");

                statusReporter.notifyInsufficientDiskSpace();
            } else {
                Log.d(AppConstants.TAG_MEMORY, "sufficient disk space reached");
                statusReporter.notifySufficientDiskSpaceReached();
            }

            // stop for a while, then try again.
            try {
                // Object.wait must hold the monitor it waits on, hence the synchronized block. The
                // wait lasts 120000 ms unless the thread is interrupted or notified, and an
                // interrupt only prints its trace before the next pass.
                synchronized (this){
                    this.wait(120000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(AppConstants.TAG_MEMORY, "FreeDiskSpaceIntentService destroyed");
        // Resetting the static flag lets a later instance start its own loop.
        cleaning = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sectionReceiver);
        super.onDestroy();
    }

    private long getFreeSpace() {
        // Bytes free on the partition holding Environment.getDataDirectory(), as File.getFreeSpace
        // reports them.
        return dataDirectory.getFreeSpace();
    }

    private void registerSectionReceiver(){
        sectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    // DONE clears the tracked section; the ids carried by this intent are only
                    // logged.
                    if (intent.getAction().equals(AppConstants.Receivers.ACTION_OPENING_SECTION_DONE)) {
                        openingGroupId = null;
                        openingSectionId = null;
                        String openingSectionId = intent.getStringExtra(AppConstants.Receivers.EXTRA_KEY_SECTION_ID);
                        String openingGroupId = intent.getStringExtra(AppConstants.Receivers.EXTRA_KEY_GROUP_ID);
                        Log.d(AppConstants.TAG_MEMORY, "received action: ACTION_OPENING_SECTION_DONE (" + openingGroupId + "/" + openingSectionId + ")");
                    } else if (intent.getAction().equals(AppConstants.Receivers.ACTION_OPENING_SECTION_STARTED)) {
                        openingSectionId = intent.getStringExtra(AppConstants.Receivers.EXTRA_KEY_SECTION_ID);
                        openingGroupId = intent.getStringExtra(AppConstants.Receivers.EXTRA_KEY_GROUP_ID);
                        Log.d(AppConstants.TAG_MEMORY, "received action: ACTION_OPENING_SECTION_STARTED (" + openingGroupId + "/" + openingSectionId + ")");
                    }
                }
            }
        };

        IntentFilter sectionFilter = new IntentFilter();
        sectionFilter.addAction(AppConstants.Receivers.ACTION_OPENING_SECTION_STARTED);
        sectionFilter.addAction(AppConstants.Receivers.ACTION_OPENING_SECTION_DONE);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(sectionReceiver, sectionFilter);
    }

    /**
     * True when the pair matches the section announced as opening, or matches the top navigation
     * entry. For the top entry, its URL is compared to groupId (DEFAULT_GROUP_ID when the URL is
     * null) and its name to sectionId, e.g. a top entry with a null URL and name "s1" protects
     * DefaultGroup/s1.
     */
    private boolean isOpeningSection(String groupId, String sectionId){
        HistoryEntry current = NavigationHistory.getInstance().peek();
        String base = (current != null && current.getUrl() != null) ? current.getUrl() : AppConstants.DEFAULT_GROUP_ID;
        return (openingGroupId != null && openingGroupId.equals(groupId) && openingSectionId != null && openingSectionId.equals(sectionId)) || current != null && base.equals(groupId) && current.getName().equals(sectionId);
    }

    private void deleteSectionRows(String groupId, String sectionId) {
        String[] selectionArgs = {groupId, sectionId};
        getContentResolver().delete(ProviderUris.PageInfoUri.CONTENT_URI, "group_id = ? AND section_id = ?", selectionArgs);
    }
}

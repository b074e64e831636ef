/*
 * Runs a background service that turns section jobs into per-page command chains and executes them
 * one job at a time through TaskManager. Broadcasts from the rest of the app reach a
 * JobCommandReceiver, which loads PlatformState and calls an enqueue method that fills one of
 * three priority queues: sections (level 1), update (level 2) or pre-process (level 3).
 * processQueue polls one job, builds one CommandRunner per page and arms a TaskManager barrier;
 * the barrier's callback broadcasts the result and polls the next job from the same queue. When a
 * queue drains, processing moves to the next non-empty level in that order, and when all are empty
 * the service goes idle and leaves the foreground state. Losing the network parks the current
 * level's jobs in a deferred twin queue and pauses; a reconnect merges them back and restarts.
 */
package com.belnodex.platform.cor.job;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.NetworkStateListener;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.conf.CleanerIntentService;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.TaskManager;
import com.belnodex.platform.cor.CompletionCallback;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.cor.factory.HandlerChainFactory;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.StructureDto;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.navigation.NavigationHistory;
import com.belnodex.platform.storage.StoredFileManager;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.util.ForegroundServiceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * State shared between the enqueue paths, the connectivity callbacks and the barrier callback
 * lives in plain fields. currentLevel decides which queue may start, and currentJob is what the
 * callback reports on.
 */
public class JobService extends Service {
    /**
     * Each active queue holds jobs ready to run at its level, and each deferred twin holds jobs
     * parked by moveToDeferred until takeQueue merges them back. All six are created in onCreate
     * as PriorityBlockingQueue with JobComparator, so poll returns the lowest priority number
     * first.
     */
    private Queue<JobService.JobItem> sectionQueue;
    private Queue<JobService.JobItem> deferredSectionQueue;
    private Queue<JobService.JobItem> updateQueue;
    private Queue<JobService.JobItem> deferredUpdateQueue;
    private Queue<JobService.JobItem> preProcessQueue;
    private Queue<JobService.JobItem> deferredPreProcessQueue;

    // 0 = idle, 1 = sections, 2 = update, 3 = pre-process
    private int currentLevel;
    /**
     * The barrier callback reads this field rather than a captured copy, so it must still refer to
     * the polled job when that callback runs.
     */
    private JobItem currentJob;

    /**
     * Every high job shares -1, which sorts ahead of every low job because backPriority starts at
     * 0 and only grows. Ties among several -1 jobs come out in no fixed order, because
     * PriorityBlockingQueue does not break ties.
     */
    private int frontPriority = -1;
    /**
     * Next low priority number. It is taken and incremented for each low, update and pre-process
     * job, so those run in the order they were enqueued. Nothing in the service resets it.
     */
    private int backPriority = 0;
    /**
     * Set on connection loss. While it is set, processQueue starts no job, and at level 0 it
     * empties the active queues.
     */
    private boolean paused;

    private PlatformBroadcaster resultDispatcher;
    /**
     * Filled once in onCreate and passed with every command that TaskManager starts, enqueues or
     * schedules.
     */
    private Map<String, String> extraParams = new HashMap<>();

    /**
     * Binds the receiver's abstract callbacks to this service's queues. It is registered in
     * onCreate for every job action, so these methods run on the main thread as matching
     * broadcasts arrive.
     */
    private JobService.JobCommandReceiver commandReceiver = new JobService.JobCommandReceiver() {
        @Override
        public void addLowSection(SectionDto section, boolean onDemand) {
            Logger.logMessage("TAG_COR_PROCESSING", "ADDED HIGH PRIORITY JOB TO QUEUE FOR SECTION " + section.getId());
            // The onDemand argument fills the job's urgent slot, and the three-argument
            // constructor sets the job's own onDemand flag to true. Each low job takes the next
            // backPriority, so later arrivals run later.
            JobService.JobItem job = new JobService.JobItem(section, backPriority++, onDemand);
            enqueueJob(job);
        }

        @Override
        public void addHighSection(SectionDto section, boolean onDemand) {
            Logger.logMessage("TAG_COR_PROCESSING", "ADDED HIGH PRIORITY JOB TO QUEUE FOR SECTION " + section.getId());
            // All high jobs get the same front priority and so sort ahead of every low job.
            // enqueueJob then replaces any queued job for the same section id.
            JobService.JobItem job = new JobService.JobItem(section, frontPriority, onDemand);
            enqueueJob(job);
        }

        @Override
        public void addAllSectionsAsLow(int positionToShow) {
            Logger.logMessage("TAG_COR_PROCESSING", "ADDED ALL SECTIONS AS LOW TO QUEUE");

            // Nothing is queued unless PlatformState reports a loaded structure.
            if (PlatformState.getInstance().isLoaded()) {
                List<SectionDto> sections = PlatformState.getInstance().getStructure().getSections();
                enqueueLowSections(sections, positionToShow);
            }
        }

        @Override
        public void addSectionsAsLow(ArrayList<Integer> positions, int positionToShow) {
            Logger.logMessage("TAG_COR_PROCESSING", "ADDED SECTIONS AS LOW TO QUEUE");

            if (PlatformState.getInstance().isLoaded()) {
                SectionDto section;
                List<SectionDto> sections = new ArrayList<>();
                // positionToShow is a structure position, but enqueueLowSections needs an index
                // into the list built here. For positions [4, 7, 9] and positionToShow 7, the loop
                // sets indexToShow to 1. If positionToShow is not among the positions, its raw
                // value is kept as the index: positionToShow 2 would promote the section taken
                // from position 9.
                int indexToShow = positionToShow;
                for (int i=0; i<positions.size(); i++) {
                    Integer pos = positions.get(i);
                    section = PlatformState.getInstance().getSection(pos);
                    sections.add(section);

                    if (pos == positionToShow) {
                        indexToShow = i;
                    }
                }
                enqueueLowSections(sections, indexToShow);
            }
        }

        @Override
        public void resetJobService() {
            Logger.logMessage("TAG_COR_PROCESSING", "RESET JOB SERVICE");
            // Acts only while connected; offline, the section queues are left untouched. The
            // update and pre-process queues and their deferred twins are kept either way.
            if (NetworkUtils.isConnected(getApplicationContext())) {
                cancelAll();
                sectionQueue.clear();
                deferredSectionQueue.clear();
            }
        }

        @Override
        public void addAllSectionsForPreProcess(int probableUpdateCheckType, int updateCheckType) {
            // Unlike the section paths, pre-process and update jobs read the pending update
            // structure, and nothing is queued when there is none.
            StructureDto structureDto = PlatformState.getInstance().getStructureForUpdate();
            if (structureDto != null) {
                List<SectionDto> sections = structureDto.getSections();
                enqueuePreProcessSections(sections, probableUpdateCheckType, updateCheckType);
            }
        }

        @Override
        public void addSectionsForPreProcess(ArrayList<Integer> positions,
                                             int probableUpdateCheckType, int updateCheckType) {
            // This path checks the loaded structure and reads sections from it by position, not
            // from the update structure used by addAllSectionsForPreProcess.
            if (PlatformState.getInstance().isLoaded()) {
                SectionDto section;
                List<SectionDto> sections = new ArrayList<>();
                for (int i=0; i<positions.size(); i++) {
                    Integer pos = positions.get(i);
                    section = PlatformState.getInstance().getSection(pos);
                    sections.add(section);
                }
                enqueuePreProcessSections(sections, probableUpdateCheckType, updateCheckType);
            }
        }

        @Override
        public void addAllSectionsForUpdate(int probableUpdateCheckType, int updateCheckType) {
            StructureDto structureDto = PlatformState.getInstance().getStructureForUpdate();
            if (structureDto != null) {
                List<SectionDto> sections = structureDto.getSections();
                // Whole-structure updates are always queued with onDemand false.
                enqueueUpdateSections(sections, false,
                        probableUpdateCheckType, updateCheckType);
            }
        }

        @Override
        public void addSectionsForUpdate(ArrayList<Integer> positions, boolean onDemand,
                                         int probableUpdateCheckType, int updateCheckType) {
            StructureDto structureDto = PlatformState.getInstance().getStructureForUpdate();
            if (structureDto != null) {
                SectionDto section;
                List<SectionDto> sections = new ArrayList<>();
                for (int i=0; i<positions.size(); i++) {
                    Integer pos = positions.get(i);
                    // Positions index the update structure's section list directly, so each must
                    // be below that list's size.
                    section = structureDto.getSections().get(pos);
                    sections.add(section);
                }
                enqueueUpdateSections(sections, onDemand, probableUpdateCheckType, updateCheckType);
            }
        }
    };

    /**
     * Registered in onCreate for the connectivity-change broadcast.
     */
    private NetworkStateListener connectivityReceiver = new NetworkStateListener() {
        @Override
        public void onMobileConnected() {
            Logger.logMessage("TAG_COR_PROCESSING", "RUNNING 3G CONNECTION");

            // A mobile connection that comes back after a loss resumes the jobs as wifi does.
            if (isPaused()) {
                resume();
                // takeQueue merges the level's deferred jobs back first. At level 0 it returns
                // null, so processQueue falls through to the first non-empty active queue.
                processQueue(takeQueue(currentLevel), currentLevel);
            }
        }

        @Override
        public void onWifiConnected() {
            Logger.logMessage("TAG_COR_PROCESSING", "RUNNING WIFI CONNECTION");

            // Unlike the mobile callback, this resumes and restarts processing whether or not the
            // service was paused.
            resume();

            Queue<JobItem> queue = takeQueue(currentLevel);
            processQueue(queue, currentLevel);
        }

        @Override
        public void onNoConnection() {
            Logger.logMessage("TAG_COR_PROCESSING", "NO INTERNET CONNECTION");

            // Only the current level's jobs are parked, and at level 0 nothing moves. Jobs at
            // other levels stay in their active queues but cannot start while paused.
            moveToDeferred(currentLevel);

            // Besides setting the flag, pause resets TaskManager's running state, so once resumed
            // scheduleQueue no longer sees a job in progress.
            pause();
        }
    };

    /**
     * With three sections and positionToShow 1, starting from backPriority 0: section 0 gets 0,
     * section 1 gets -1 and on demand, section 2 gets 1, and backPriority ends at 2. Poll order is
     * therefore 1, 0, 2. With positionToShow -1, no section is promoted or marked on demand.
     */
    private void enqueueLowSections(List<SectionDto> sections, int positionToShow) {
        boolean onDemand;
        int priority;
        int position;
        for (SectionDto section : sections) {
            // The position comes from indexOf on the list rather than a loop counter.
            position = sections.indexOf(section);
            if (positionToShow == position) {
                priority = frontPriority;
            } else {
                priority = backPriority;
                backPriority++;
            }
            onDemand = position == positionToShow;
            JobService.JobItem job = new JobItem(section, priority, onDemand);
            sectionQueue.add(job);
        }
        // Starts only if the service is idle or already on level 1 and no task is running.
        // Otherwise these jobs wait until processQueue falls through to this queue.
        scheduleQueue(sectionQueue, 1);
    }

    private void enqueueUpdateSections(List<SectionDto> sections, boolean onDemand,
                                       int probableUpdateCheckType, int updateCheckType) {
        boolean async;
        for (SectionDto section : sections) {
            // Opening-type sections are flagged urgent, and processQueue copies that flag into the
            // result's cached flag.
            async = section.getType() == AppConstants.SectionState.opening;
            JobItem job = new JobItem(section, backPriority++, async, false);
            job.setOnDemand(onDemand);
            // The values are stored in the order passed: probableUpdateCheckType goes into the
            // update-check-type field and updateCheckType into the probable-update-check field.
            // The completion broadcast hands them back in that same field order.
            job.setUpdateCheckType(probableUpdateCheckType);
            job.setProbableUpdateCheck(updateCheckType);
            updateQueue.add(job);
        }

        Logger.logMessage("TAG_COR_PROCESSING", "ADDED ALL SECTIONS FOR UPDATE AS LOW TO QUEUE");
        scheduleQueue(updateQueue, 2);
    }

    private void enqueuePreProcessSections(List<SectionDto> sections,
                                           int probableUpdateCheckType, int updateCheckType) {
        boolean async;
        for (SectionDto section : sections) {
            async = section.getType() == AppConstants.SectionState.opening;
            JobItem job = new JobItem(section, backPriority++, async, false);
            // Pre-process jobs keep the constructor's onDemand value of false, and processQueue
            // never sets an execute flag on their commands.
            job.setUpdateCheckType(probableUpdateCheckType);
            job.setProbableUpdateCheck(updateCheckType);
            preProcessQueue.add(job);
        }

        Logger.logMessage("TAG_COR_PROCESSING", "ADDED ALL SECTIONS FOR PRE PROCESS UPDATE AS LOW TO QUEUE");
        scheduleQueue(preProcessQueue, 3);
    }

    @Override
    public void onCreate() {
        resultDispatcher = new PlatformBroadcaster(this);
        // Capacity 10 is only the starting size, since PriorityBlockingQueue grows as jobs are
        // added.
        sectionQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());
        deferredSectionQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());
        updateQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());
        deferredUpdateQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());
        preProcessQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());
        deferredPreProcessQueue = new PriorityBlockingQueue<>(10, new JobService.JobComparator());

        // Registering the same receiver object once per action adds each filter to one
        // registration, so the single unregisterReceiver in onDestroy removes all of them. Only
        // senders holding the job-service permission can deliver these broadcasts.
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddLowToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddAllSectionsAsLowToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddSectionsAsLowToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);

        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddAllSectionsForUpdateAsLowToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);

        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorNewStructureFileAvailable"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);
        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorProbableUpdateAvailable"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);

        registerReceiver(commandReceiver, new IntentFilter("belnoDexPlatformJobServiceConnectorAddSectionsForPreProcessUpdateIntentAction"), AppConstants.Permissions.JOB_SERVICE_PERMISSION, null);

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // These two entries are the extraParams handed to every task.
        extraParams.put("device_type", DeviceUtils.isMobile(this) ? "mobile" : "tablet");
        extraParams.put("DE_os_name", "android");

        super.onCreate();

        // Loaded here so that onStartCommand, which runs after onCreate, can post the foreground
        // notification with this id.
        PlatformState.getInstance().loadNotificationId();

        // The channel exists before any start command posts a notification on it.
        ForegroundServiceHelper.createDefaultChannel(this, "backgroundChannelId");
    }

    @Override
    public void onDestroy() {
        // One call per receiver clears all filters registered for it.
        unregisterReceiver(commandReceiver);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    private void enqueueJob(JobItem job) {
        // Equality is by section id, so a repeat request for the job at the head only copies its
        // urgent flag, and the head keeps its priority. Example: a low job for section A at the
        // head followed by a high job for A leaves A at its old low priority.
        JobItem jobItem = sectionQueue.peek();
        if (job.equals(jobItem)) {
            jobItem.setUrgent(job.getUrgent());
            Logger.logMessage("TAG_COR_PROCESSING", "JOB NOT ADDED TO QUEUE");
        } else {
            // Any other queued job for the same section is dropped and the new one added, so the
            // newest priority wins. Example: a low job for A deep in the queue followed by a high
            // job for A leaves one job for A at -1.
            if (sectionQueue.contains(job)) {
                sectionQueue.remove(job);
            }
            sectionQueue.add(job);

            Logger.logMessage("TAG_COR_PROCESSING", "JOB ADDED TO QUEUE");

            scheduleQueue(sectionQueue, 1);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted on every start command, before any state check.
        ForegroundServiceHelper.startForegroundNotification(this, this, "backgroundChannelId",
                PlatformState.getInstance().getNotificationId());

        // A start command marks the service idle unless a job is running, so the next enqueue of
        // any level may start processing.
        if (!TaskManager.getInstance().isRunning()) {
            // A start command with no running task marks the service idle, so the next enqueue at
            // any level can start processing.
            currentLevel = 0;
        }

        // While paused, the notification just posted is removed again on API 23 and up.
        if (isPaused() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stopForeground(true);
        }

        // START_STICKY asks the system to recreate the service after it is killed. Nothing here
        // reads the intent, so a null intent on restart is harmless.
        return START_STICKY;
    }

    private void pause() {
        paused = true;
        TaskManager.getInstance().resetRunning();
    }

    private void resume() {
        paused = false;
    }

    private boolean isPaused() {
        return paused;
    }

    private void cancelAll() {
        // Shares TaskManager's resetRunning with pause but leaves the paused flag as it is.
        TaskManager.getInstance().resetRunning();
    }

    private void scheduleQueue(Queue<JobService.JobItem> queue, int level) {
        // Refuses a level other than the current one while a level is active. This keeps one level
        // draining at a time, and the other levels are picked up when processQueue falls through.
        if ((currentLevel == 0 || currentLevel == level) && !TaskManager.getInstance().isRunning()) {
            if (queue.size() > 0) {
                processQueue(queue, level);
            }
        }
    }

    /**
     * Merges the level's deferred jobs into its active queue and returns the active queue. Because
     * both are priority queues, the merged jobs keep their priority order. Level 0 and unknown
     * levels return null.
     */
    private Queue<JobService.JobItem> takeQueue(int level) {
        Queue<JobService.JobItem> buffer = null;

        switch(level) {
            case 1:
                if (sectionQueue != null && deferredSectionQueue != null) {
                    sectionQueue.addAll(deferredSectionQueue);
                    deferredSectionQueue.clear();
                    buffer = sectionQueue;
                    break;
                }
            case 2:
                if (updateQueue != null && deferredUpdateQueue != null) {
                    updateQueue.addAll(deferredUpdateQueue);
                    deferredUpdateQueue.clear();
                    buffer = updateQueue;
                    break;
                }
            case 3:
                if (preProcessQueue != null && deferredPreProcessQueue != null) {
                    preProcessQueue.addAll(deferredPreProcessQueue);
                    deferredPreProcessQueue.clear();
                    buffer = preProcessQueue;
                    break;
                }

            default: break;
        }
        return buffer;
    }

    /**
     * Moves every active job of the level into its deferred twin and empties the active queue;
     * level 0 and unknown levels change nothing.
     */
    private void moveToDeferred(int level) {
        switch(level) {
            case 1:
                deferredSectionQueue.addAll(sectionQueue);
                sectionQueue.clear();
                break;

            case 2:
                deferredUpdateQueue.addAll(updateQueue);
                updateQueue.clear();
                break;

            case 3:
                deferredPreProcessQueue.addAll(preProcessQueue);
                preProcessQueue.clear();
                break;

            default: break;
        }
    }

    private boolean hasPages(List<PageDto> pages) { return pages.size() > 0; }

    private boolean hasTasks(List<CommandRunner<ProcessingState>> tasksToRun) {
        return tasksToRun.size() > 0;
    }

    /**
     * Accepts null because takeQueue returns null for level 0.
     */
    private boolean hasItems(Queue<JobItem> queue) {
        return queue != null && queue.size() > 0;
    }

    /**
     * A job without commands continues on the same call stack. A job with commands continues only
     * when its barrier callback runs.
     */
    private void runQueue(Queue<JobService.JobItem> queue, int level) {
        processQueue(queue, level);
    }

    /**
     * Polls one job and builds a command chain for each page of its section. If any chain exists,
     * it arms a barrier sized to the command count and hands the commands to TaskManager. If none
     * exists, it handles the level's empty case and moves straight to the next job. An empty queue
     * or paused service instead selects the next level or goes idle.
     */
    private void processQueue(Queue<JobService.JobItem> queue, int level) {
        if (hasItems(queue) && !isPaused()) {
            // Recording the level before polling makes scheduleQueue refuse other levels until
            // this one drains.
            currentLevel = level;

            currentJob = queue.poll();
            List<CommandRunner<ProcessingState>> commands = new ArrayList<>();
            SectionDto currentSection = currentJob.getSection();

            Logger.logMessage("TAG_COR_PROCESSING", "COR PROCESSING FOR SECTION WITH ID " + currentSection.getId());

            List<PageDto> pages = currentSection.getPages();
            for (PageDto page : pages) {
                // Pre-process chains are built from the update parameters without a navigation
                // entry and get no execute flag.
                if (level == 3) {
                    CommandRunner<ProcessingState> processingState =
                            HandlerChainFactory.createChain(currentSection, page,
                                    PlatformState.getInstance().getPdeipForUpdate());
                    if (processingState != null) {
                        commands.add(processingState);
                    }
                } else {
                    // Levels 1 and 2 also pass the top of the navigation history. Level 2 uses the
                    // update parameters and level 1 the live ones.
                    CommandRunner<ProcessingState> processingState =
                            HandlerChainFactory.createChain(currentSection, page,
                                    level == 2 ? PlatformState.getInstance().getPdeipForUpdate()
                                            : PlatformState.getInstance().getPdeip(),
                                    NavigationHistory.getInstance().peek());
                    if (processingState != null) {
                        // Whether a chain executes follows the job's onDemand flag.
                        processingState.setExecute(currentJob.getOnDemand());
                        commands.add(processingState);
                    }
                }
            }

            if (hasTasks(commands)) {
                Logger.logMessage("TAG_COR_PROCESSING", "EXECUTION: INIT " + currentJob.getSection().getId());

                // The barrier is sized to the number of commands just built, and its callback is
                // where this job's result is reported.
                TaskManager.getInstance().prepareBarrier(commands.size(), new CompletionCallback() {
                    @Override
                    public void onComplete(RenderState result) {
                        // Branches on the shared currentLevel field, not the captured level. A
                        // level 3 result that is not valid matches no branch, so it is dropped and
                        // the queue continues.
                        if (currentJob != null && currentLevel == 1) {
                            result.setCached(currentJob.getUrgent());
                            result.setSection(currentJob.getSection());

                            resultDispatcher.broadcastSectionCompleted(result);

                            Logger.logMessage("TAG_COR_PROCESSING", "EXECUTION: SECTION " + currentJob.getSection().getId() + " AVAILABLE");
                        } else if (currentLevel == 3
                                && result.isValid()) {
                            result.setCached(currentJob.getUrgent());
                            result.setSection(currentJob.getSection());

                            resultDispatcher.broadcastUpdateAvailable(currentJob.getUpdateCheckType(),
                                    currentJob.getProbableUpdateCheck(), result);
                        } else if (currentLevel == 2) {
                            result.setCached(currentJob.getUrgent());
                            result.setSection(currentJob.getSection());

                            resultDispatcher.broadcastUpdateReadyToInstall(currentJob.getUpdateCheckType(),
                                    currentJob.getProbableUpdateCheck(), result);
                        }

                        // Continues with the queue and level captured when this job started.
                        runQueue(queue, level);
                    }
                });

                // Each level hands its commands to a different TaskManager entry point: start for
                // sections, enqueue for updates and schedule for pre-processing.
                if (level == 1) {
                    for (CommandRunner<ProcessingState> command : commands) {
                        TaskManager.getInstance().startTask(command, extraParams);
                    }
                } else if (level == 2) {
                    for (CommandRunner<ProcessingState> command : commands) {
                        TaskManager.getInstance().enqueueTask(command, extraParams);
                    }
                } else if (level == 3) {
                    for (CommandRunner<ProcessingState> command : commands) {
                        TaskManager.getInstance().scheduleTask(command, extraParams);
                    }
                } else {
                    if (hasPages(pages)) {
                        if (currentJob != null && currentJob.getUrgent() && currentLevel == 1) {
                            RenderState result = new RenderState();
                            result.setCached(currentJob.getUrgent());
                            result.setSection(currentJob.getSection());
                            resultDispatcher.broadcastSectionCompleted(result);
                        }
                    } else {
                        Logger.logMessage("TAG_COR_PROCESSING", "SKIPPED COR PROCESSING FOR SECTION WITH ID " + currentSection.getId());
                    }
                    runQueue(queue, level);
                }

            } else {
                // When a job yields no commands (for example, a section with no pages), no barrier
                // fires, so every level continues directly.
                if (level == 1) {
                    // An urgent section with no commands still gets a completion broadcast,
                    // carrying an empty RenderState, so whoever waits on that section hears back.
                    if (currentJob != null && currentJob.getUrgent() && currentLevel == 1) {
                        RenderState result = new RenderState();
                        result.setCached(currentJob.getUrgent());
                        result.setSection(currentJob.getSection());
                        resultDispatcher.broadcastSectionCompleted(result);
                    }
                    runQueue(queue, level);
                } else if (level == 3) {
                    // A pre-process job without commands broadcasts nothing.
                    runQueue(queue, level);
                } else if (level == 2) {
                    // An update job without commands writes the pending update structure to its
                    // file and clears it from PlatformState, then starts CleanerIntentService. If
                    // the write throws a RequestException, the error is logged, the structure
                    // stays in place and the cleaner still starts.
                    try {
                        String fileName = StoredFileManager.getStructureForUpdateFilename(getApplicationContext());
                        if (fileName != null) {
                            StructureDto structureDto = PlatformState.getInstance().getStructureForUpdate();
                            if (structureDto != null) {
                                StoredFileManager.writeObject(getApplicationContext(), fileName, structureDto);

                                // Cleared only after writeObject returns, so a failed write keeps
                                // the structure in PlatformState.
                                PlatformState.getInstance().setStructureForUpdate(null);
                            }
                        }
                    } catch (RequestException r) {
                        Logger.logError("TAG_COR_PROCESSING", r);
                    }

                    Intent cleaner = new Intent(getApplicationContext(), CleanerIntentService.class);
                    startService(cleaner);
                    runQueue(queue, level);
                }
            }
        } else {
            if (!isPaused()) {
                // Levels are tried in fixed order: sections first, then update, then pre-process.
                if (hasItems(sectionQueue)) {
                    runQueue(sectionQueue, 1);
                } else if (hasItems(updateQueue)) {
                    runQueue(updateQueue, 2);
                } else if (hasItems(preProcessQueue)) {
                    runQueue(preProcessQueue, 3);
                } else {
                    // With every active queue empty, the service is marked idle and, on API 23 and
                    // up, leaves the foreground state.
                    currentLevel = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        stopForeground(true);
                    }
                }
            } else {
                // While paused at level 0, the three active queues are emptied, but deferred jobs
                // are kept. While paused at any other level, nothing changes.
                if (currentLevel == 0) {
                    preProcessQueue.clear();
                    sectionQueue.clear();
                    updateQueue.clear();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Raw Comparator that casts both arguments to JobItem and orders by ascending priority,
     * returning 0 for equal priorities.
     */
    public static class JobComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return comparePriority((JobService.JobItem) object1, (JobService.JobItem) object2);
        }

        public int comparePriority(JobService.JobItem item1, JobService.JobItem item2) {
            if (item1.getPriority() < item2.getPriority()) {
                return -1;
            } else {
                return item1.getPriority() > item2.getPriority() ? 1 : 0;
            }
        }
    }

    /**
     * One queued unit of work for a section. The urgent flag becomes the result's cached flag,
     * onDemand becomes the chain's execute flag, and the two update-check ints are passed back in
     * the update broadcasts.
     */
    public static class JobItem {
        private SectionDto section;
        private int priority;
        private boolean urgent;
        private boolean onDemand;
        private int updateCheckType;
        private int probableUpdateCheck;

        /**
         * Defaults onDemand to true; the four-argument form lets the update and pre-process paths
         * pass false.
         */
        public JobItem(SectionDto section, int priority, boolean urgent) {
            this(section, priority, urgent, true);
        }

        public JobItem(SectionDto section, int priority, boolean urgent, boolean onDemand) {
            this.section = section;
            this.priority = priority;
            this.urgent = urgent;
            this.onDemand = onDemand;
        }

        public SectionDto getSection() {
            return this.section;
        }

        public int getPriority() {
            return this.priority;
        }

        public boolean getUrgent() {
            return this.urgent;
        }

        public void setUrgent(boolean urgent) {
            this.urgent = urgent;
        }

        public boolean getOnDemand() { return this.onDemand; }

        public void setOnDemand(boolean onDemand) {this.onDemand = onDemand; }

        /**
         * Two jobs are equal when their section ids match ignoring case, whatever their priority.
         * enqueueJob relies on this for its head check and for contains and remove.
         */
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof JobService.JobItem) {
                JobService.JobItem item = (JobService.JobItem)other;
                result = this.getSection().getId().equalsIgnoreCase(item.getSection().getId());
            }

            return result;
        }

        public void setUpdateCheckType(int updateCheckType) {
            this.updateCheckType = updateCheckType;
        }

        public int getUpdateCheckType() {
            return updateCheckType;
        }

        public void setProbableUpdateCheck(int probableUpdateCheck) {
            this.probableUpdateCheck = probableUpdateCheck;
        }

        public int getProbableUpdateCheck() {
            return probableUpdateCheck;
        }
    }

    /**
     * Parses each job broadcast and calls the matching abstract method. The service's anonymous
     * subclass supplies the queue logic.
     */
    public abstract static class JobCommandReceiver extends BroadcastReceiver {
        public JobCommandReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SectionDto section;
            boolean onDemand;
            int positionToShow;
            ArrayList<Integer> positions;
            int updateCheckType;
            boolean bringToProduction;
            int lastUpdateCheckType;
            int probableUpdateCheckType;

            try {
                // A failed load is logged and dispatch still goes ahead, so each callback relies
                // on its own isLoaded or null check.
                PlatformState.getInstance().load();
            } catch (NetworkException r) {
                Logger.logError("TAG_COR_PROCESSING", "!!!! CANNOT UNMARSHALL DATA SESSION !!!!");
                Logger.logError("TAG_COR_PROCESSING", r);
            }

            // Actions are matched ignoring case, and an unmatched action does nothing beyond the
            // load.
            if ("belnoDexPlatformJobServiceConnectorAddHighToQueueIntentAction".equalsIgnoreCase(intent.getAction())) {
                section = (SectionDto)intent.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra");
                onDemand = intent.getBooleanExtra("belnoDexPlatformJobServiceConnectorSectionOnDemandExtra", false);
                addHighSection(section, onDemand);
            } else if ("belnoDexPlatformJobServiceConnectorAddLowToQueueIntentAction".equalsIgnoreCase(intent.getAction())) {
                section = (SectionDto)intent.getSerializableExtra("belnoDexPlatformJobServiceConnectorSectionExtra");
                onDemand = intent.getBooleanExtra("belnoDexPlatformJobServiceConnectorSectionOnDemandExtra", false);
                addLowSection(section, onDemand);
            } else if ("belnoDexPlatformJobServiceConnectorAddAllSectionsAsLowToQueueIntentAction".equalsIgnoreCase(intent.getAction())) {
                // A missing position extra becomes -1, which matches no index, so no section is
                // promoted or marked on demand.
                positionToShow = intent.getIntExtra("belnoDexPlatformJobServiceConnectorPositionToShowExtra", -1);
                addAllSectionsAsLow(positionToShow);
            } else if ("belnoDexPlatformJobServiceConnectorAddSectionsAsLowToQueueIntentAction".equalsIgnoreCase(intent.getAction())) {
                positions = intent.getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra");
                positionToShow = intent.getIntExtra("belnoDexPlatformJobServiceConnectorPositionToShowExtra", -1);
                addSectionsAsLow(positions, positionToShow);
            } else if ("belnoDexPlatformJobServiceConnectorAddAllSectionsForUpdateAsLowToQueueIntentAction".equalsIgnoreCase(
                    intent.getAction())) {
                // Each int extra defaults to -1 when absent. The value under the update-check-type
                // key is passed as the first int argument.
                probableUpdateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", -1);
                updateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", -1);

                addAllSectionsForUpdate(probableUpdateCheckType, updateCheckType);
            } else if ("belnoDexPlatformJobServiceConnectorNewStructureFileAvailable".equalsIgnoreCase(intent.getAction())) {
                resetJobService();
            } else if ("belnoDexPlatformJobServiceConnectorProbableUpdateAvailable".equalsIgnoreCase(intent.getAction())) {
                // The update-check-type value again goes first, into the parameter named
                // probableUpdateCheckType.
                int updateCheckTypeNew = intent.getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", -1);
                int probableUpdateCheckTypeNew = intent.getIntExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", -1);

                addAllSectionsForPreProcess(updateCheckTypeNew, probableUpdateCheckTypeNew);
            } else if ("belnoDexPlatformJobServiceConnectorAddSectionsForUpdateAsLowToQueueIntentAction".equalsIgnoreCase(
                    intent.getAction())) {
                positions = intent.getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra");
                // The bring-to-production flag becomes the onDemand flag of every queued update
                // job.
                bringToProduction = intent.getBooleanExtra("belnoDexPlatformJobServiceConnectorBringToProductionExtra", false);
                lastUpdateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", -1);
                probableUpdateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", -1);

                addSectionsForUpdate(positions, bringToProduction, lastUpdateCheckType,
                        probableUpdateCheckType);
            } else if ("belnoDexPlatformJobServiceConnectorAddSectionsForPreProcessUpdateIntentAction".equalsIgnoreCase(
                    intent.getAction())) {
                positions = intent.getIntegerArrayListExtra("belnoDexPlatformJobServiceConnectorPositionsExtra");
                lastUpdateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorUpdateCheckTypeExtra", -1);
                probableUpdateCheckType = intent.getIntExtra("belnoDexPlatformJobServiceConnectorProbableUpdateCheckExtra", -1);

                addSectionsForPreProcess(positions, lastUpdateCheckType, probableUpdateCheckType);
            }
        }

        /**
         * Each callback below is called only from onReceive, after PlatformState.load has been
         * attempted.
         */
        public abstract void resetJobService();

        public abstract void addSectionsForPreProcess(ArrayList<Integer> positions,
                                                      int probableUpdateCheckType,
                                                      int updateCheckType);

        public abstract void addSectionsForUpdate(ArrayList<Integer> positions, boolean bringToProduction,
                                                  int probableUpdateCheckType, int updateCheckType);

        public abstract void addAllSectionsForUpdate(int probableUpdateCheckType, int updateCheckType);

        public abstract void addAllSectionsForPreProcess(int probableUpdateCheckType,
                                                         int updateCheckType);

        public abstract void addLowSection(SectionDto target, boolean onDemand);

        public abstract void addHighSection(SectionDto target, boolean onDemand);

        public abstract void addSectionsAsLow(ArrayList<Integer> positions, int positionToShow);

        public abstract void addAllSectionsAsLow(int positionToShow);
    }
}

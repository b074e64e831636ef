/*
 * Runs a batch of CommandRunner tasks on a process-wide thread pool and reports once, when all of
 * them have finished. A caller first calls prepareBarrier with the batch size and a callback. That
 * call creates a fresh RenderState and a CyclicBarrier of that size, and the caller then submits
 * each runner. Every runner gets a RequestContext and the shared listener, which records its
 * result or failure in the RenderState and then makes its pool thread wait on the barrier. The
 * last runner to arrive trips the barrier, whose action clears the running flag and hands the
 * RenderState to the callback on that thread.
 */
package com.belnodex.platform.cor;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.cor.execution.CommandRunner;
import com.belnodex.platform.cor.execution.ExecutionError;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.structure.page.PageDto;
import com.belnodex.platform.model.dto.structure.section.SectionDto;

import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class TaskManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TaskManager instance;

    private ExecutorService executor;

    /**
     * Replaced by each prepareBarrier call and written from every pool thread of the batch.
     */
    private RenderState results;

    /**
     * Sized to the batch; the listener waits on it, so it must exist before the first runner
     * reports.
     */
    private CyclicBarrier barrier;

    private CompletionCallback callback;

    /**
     * True from the first submit until the barrier action or resetRunning clears it.
     */
    private boolean running = false;

    private TaskManager() {
        initExecutor();
    }

    public static TaskManager getInstance() {
        if (TaskManager.instance == null) {
            TaskManager.instance = new TaskManager();
        }
        return TaskManager.instance;
    }

    /**
     * Shared by every runner; it reads results and barrier when a report arrives, so it uses
     * whatever prepareBarrier set last.
     */
    private CommandRunner.CommandListener stepListener = new CommandRunner.CommandListener() {
        @Override
        public void onResult(SectionDto section, PageDto page, boolean success) {
            results.updateValid(success);
            // Blocks this pool thread until the whole batch has reported.
            awaitBarrier();
            Logger.debug("TAG_COR_PROCESSING",
                    "TASK WITH SECTION ID " + section.getId()
                            + " AND PAGE ID " + page.getId()
                            + " COMPLETED SUCCESSFULLY");
        }

        @Override
        public void onFailure(SectionDto section, PageDto page, ExecutionError error) {
            // A failed page (a 404, say) makes the batch invalid, as a page that cannot be
            // presented does; listed as a failed step it kept the whole section from opening.
            results.updateValid(false);
            awaitBarrier();
            Logger.logException("TAG_COR_PROCESSING", error.getCause());
            AppConstants.ErrorType errorType = error.getType();

            switch (errorType) {
                case GENERIC:
                    Logger.debug("TAG_COR_PROCESSING",
                            "TASK WITH SECTION ID " + section.getId()
                                    + " AND PAGE ID " + page.getId()
                                    + " COMPLETED FAILING WITH ERROR " + error.getMessage());
                    Logger.logException("TAG_COR_PROCESSING", error.getCause());
                    break;
                case VALIDATION:
                    Logger.debug("TAG_COR_PROCESSING",
                            "TASK WITH SECTION ID " + section.getId()
                                    + " AND PAGE ID " + page.getId()
                                    + " COMPLETED FAILING VALIDATION " + error.getMessage());
                    Logger.logException("TAG_COR_PROCESSING", error.getCause());
                    break;
                default:
                    Logger.error("TAG_COR_PROCESSING", errorType + "");
                    Logger.logException("TAG_COR_PROCESSING", error.getCause());
                    break;
            }
        }

        // If the wait is interrupted or the barrier breaks, the exception is logged and the thread
        // goes on without waiting; a broken barrier does not run its action, so the callback is
        // not called for that batch.
        private void awaitBarrier() {
            try {
                Logger.debug("TAG_COR_PROCESSING", "BARRIER AWAITING");
                TaskManager.this.barrier.await();
            } catch (InterruptedException e) {
                Logger.debug("TAG_COR_PROCESSING", "BARRIER AWAITED WITH ERROR " + e.getMessage());
                Logger.logException("TAG_COR_PROCESSING", e);
            } catch (BrokenBarrierException e) {
                Logger.debug("TAG_COR_PROCESSING", "BARRIER AWAITED WITH ERROR " + e.getMessage());
                Logger.logException("TAG_COR_PROCESSING", e);
            }
        }
    };

    /**
     * The context carries the runner's page, section and index, uses the runner itself as error
     * handler and holds the given params.
     */
    private void submitTask(CommandRunner<?> runner, Map<String, String> params) {
        RequestContext taskContext = new RequestContext();
        taskContext.setPage(runner.getPage());
        taskContext.setSection(runner.getSection());
        taskContext.setErrorHandler(runner);
        taskContext.setParams(params);
        taskContext.setIndex(runner.getIndex());

        runner.setListener(stepListener);
        runner.setContext(taskContext);
        // Set before submit, so a batch that finishes at once still clears it.
        running = true;
        executor.submit(runner);
    }

    /**
     * startTask, enqueueTask and scheduleTask all submit at once, in the same way.
     */
    public void startTask(CommandRunner<?> runner, Map<String, String> params) {
        submitTask(runner, params);
    }

    public void enqueueTask(CommandRunner<?> runner, Map<String, String> params) {
        submitTask(runner, params);
    }

    public void scheduleTask(CommandRunner<?> runner, Map<String, String> params) {
        submitTask(runner, params);
    }

    /**
     * Call this before submitting the batch, and make size equal the number of runners, since the
     * callback runs only after that many reports. A size below one makes CyclicBarrier throw
     * IllegalArgumentException. Example: three pages need size 3, and the third report triggers
     * the callback.
     */
    public void prepareBarrier(int size, CompletionCallback callback) {
        results = new RenderState();
        initExecutor();
        this.callback = callback;
        barrier = new CyclicBarrier(size, new Runnable() {
            @Override
            public void run() {
                // Runs on the thread of the last runner to arrive, before any waiting thread is
                // released.
                TaskManager.this.running = false;
                TaskManager.this.callback.onComplete(results);
            }
        });
    }

    private void initExecutor() {
        // Only the first call creates the pool; later calls from prepareBarrier keep it.
        if (executor == null) {
            // A thread for each runner of the batch, each at minimum priority: every runner blocks
            // on the barrier until the whole batch has reported, so a fixed pool smaller than the
            // batch would never trip it.
            executor = Executors.newCachedThreadPool(
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            t.setPriority(Thread.MIN_PRIORITY);
                            return t;
                        }
                    }
            );
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void resetRunning() {
        running = false;
    }
}

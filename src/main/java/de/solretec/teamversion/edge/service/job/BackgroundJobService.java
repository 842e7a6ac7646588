/*
 * Runs background jobs one at a time on a single-thread executor, through a processor loop that
 * takes jobs from a queue. dispatchJob wraps each Callable, raises shared counters, sends a status
 * to /topic/background-job-status and queues the wrapper; the loop polls the queue and runs each
 * wrapper on its own thread. Stopping sets stopSignal, drains the queue while undoing the
 * counters, posts a poison pill, then shuts down and awaits the executor. After that the stop
 * methods create a new executor and start a fresh loop. fullRecalculationsPending keeps a second
 * full metadata recalculation out of the queue while one is pending.
 */
package de.solretec.teamversion.edge.service.job;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.websocket.response.backgroundjob.BackgroundJobStatus;
import de.solretec.teamversion.edge.controller.websocket.response.backgroundjob.BackgroundLastDispatchedJob;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.job.processor.BackgroundJobProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class BackgroundJobService extends AbstractJobDispatcherService {

    private static final Logger log = LoggerFactory.getLogger(BackgroundJobService.class);
    /**
     * Not final, because the dispatch and stop paths replace a shut-down executor with a new one.
     */
    private static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * One static status object, mutated and sent again on every update and passed to the metadata
     * processor.
     */
    private static final BackgroundJobStatus status = new BackgroundJobStatus();

    public enum JobType {
        DOCUMENT_SYNC,
        UNKNOWN
    }

    /**
     * Raised once per dispatched job and lowered once when the job finishes or is discarded from
     * the queue, never below 0.
     */
    private static final AtomicInteger activeJobsCount = new AtomicInteger(0);
    private final BlockingQueue<Runnable> jobQueue = new LinkedBlockingQueue<>();
    private final BackgroundJobProcessor backgroundJobProcessor;

    /**
     * Set under this object's monitor by the stop methods and cleared by startJobProcessor; while
     * it is set, dispatchJob drops jobs and the loop exits.
     */
    private final AtomicBoolean stopSignal = new AtomicBoolean(false);
    /**
     * Raised each time a processor loop starts. A loop whose generation is no longer current
     * exits, and only one loop at a time holds processorLock.
     */
    private final AtomicInteger processorGeneration = new AtomicInteger(0);
    /**
     * A new loop waits here while an older loop, possibly on a replaced executor, still holds the
     * lock.
     */
    private final ReentrantLock processorLock = new ReentrantLock();
    /**
     * Counts full recalculations that are queued or running; discarding or finishing one lowers
     * it, never below 0.
     */
    private final AtomicInteger fullRecalculationsPending = new AtomicInteger(0);
    /**
     * A sentinel compared by identity; it is not a JobWrapper, so discarding it changes no
     * counter.
     */
    private static final Runnable POISON_PILL = () -> {
    };

    @Autowired
    private final SimpMessagingTemplate wsMessaging;

    public BackgroundJobService(BackgroundJobProcessor backgroundJobProcessor, SimpMessagingTemplate wsMessaging) {
        this.backgroundJobProcessor = backgroundJobProcessor;
        this.wsMessaging = wsMessaging;
        // The loop starts at construction, so jobs dispatched right away are consumed.
        startJobProcessor();
    }

    @Override
    protected void shutdownExecutor() {
        // Sends an inactive status, then shuts down without starting a new loop.
        updateAndSendStatus(false, false, JobType.UNKNOWN);
        EXECUTOR.shutdown();
    }

    @Override
    protected List<JobData.Type> shouldRescheduleStuckJobs() {
        // An empty list: no job type goes to stuck-job rescheduling.
        return List.of();
    }

    public <V> void dispatchJobEnsuringMetaData(Identity identity, JobType jobType, Callable<V> task) {
        Callable<Void> fillMetaTables = () -> {
            // The first-sync preference is cleared only when the metadata update reports success.
            if (backgroundJobProcessor.updateAllMetadataInspectionsInspectionItems(identity, status, jobType)) {
                preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, false);
            }
            return null;
        };

        // The task is queued first, so on the single loop thread the metadata fill runs after it;
        // unlike initMetadataTables, the fill is queued even if one is already pending.
        if (task != null) {
            dispatchJob(JobType.DOCUMENT_SYNC, task);
        }
        dispatchJob(JobType.DOCUMENT_SYNC, fillMetaTables, true);
    }



    public <V> void dispatchJob(JobType jobType, Callable<V> task) {
        dispatchJob(jobType, task, false);
    }

    protected <V> void dispatchJob(JobType jobType, Callable<V> task, boolean fullRecalculation) {
        // A shut-down executor is replaced and its loop restarted after the stop check. Jobs
        // offered while a stop is in progress are dropped without touching any counter.
        synchronized (this) {
            if (stopSignal.get()) {
                log.info("BackgroundJobService: rejecting new job of type {} because stop is in progress", jobType);
                return;
            }
            // Checked and replaced inside the monitor, so two concurrent dispatches cannot both
            // create executors.
            if (EXECUTOR.isShutdown() || EXECUTOR.isTerminated()) {
                EXECUTOR = Executors.newSingleThreadExecutor();
                startJobProcessor();
            }
        }

        log.info("BackgroundJobService dispatching job of type {}", jobType);

        if (fullRecalculation) {
            fullRecalculationsPending.incrementAndGet();
        }

        // Snapshot of the count after this job: with one job already queued, the new one starts at
        // 2.
        AtomicInteger remainingJobs = new AtomicInteger(activeJobsCount.incrementAndGet());
        updateAndSendStatus(true, false, jobType);

        // The queue is unbounded, so offer always succeeds; the counters were raised first, so
        // hasActiveJobs is already true.
        jobQueue.offer(new JobWrapper<>(jobType, task, remainingJobs, fullRecalculation));
    }

    private void startJobProcessor() {
        stopSignal.set(false);
        // Raising the generation makes any older loop leave at its next check.
        int generation = processorGeneration.incrementAndGet();
        EXECUTOR.submit(() -> {
            try {
                processorLock.lockInterruptibly();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                while (generation == processorGeneration.get() && !stopSignal.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        // The 500 ms timeout lets the loop recheck generation, stop and interrupt
                        // even while the queue stays empty.
                        Runnable job = jobQueue.poll(500, TimeUnit.MILLISECONDS);
                        if (job == null) {
                            continue;
                        }
                        if (job == POISON_PILL) {
                            log.info("BackgroundJobService: received poison pill, stopping processor loop");
                            break;
                        }
                        // Jobs run on the loop thread itself, one at a time.
                        job.run();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt marks the metadata fill as due again and reports inactive;
                        // the restored interrupt flag then ends the loop.
                        preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, true);
                        updateAndSendStatus(false, false, JobType.UNKNOWN);
                    }
                }
                log.info("BackgroundJobService: processor loop exited");
            } finally {
                // Releasing in finally lets the next generation's loop start however this one
                // ended.
                processorLock.unlock();
            }
        });
    }

    public <V> void initMetadataTables(Identity identity) {
        // Acts only while the first-sync preference is set.
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, Boolean.class, false)) {
            // Calling this twice before the first fill finishes: the first call raises the pending
            // count to 1, and the second sees it and returns.
            if (isFullMetadataRecalculationPending()) {
                log.info("initMetadataTables: full metadata recalculation already queued or running - not dispatching another");
                return;
            }

            Callable<Void> fillMetaTables = () -> {
                if (backgroundJobProcessor.updateAllMetadataInspectionsInspectionItems(identity, status, JobType.DOCUMENT_SYNC)) {
                    preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, false);
                }
                return null;
            };
            dispatchJob(JobType.DOCUMENT_SYNC, fillMetaTables, true);
        }
    }

    public boolean isFullMetadataRecalculationPending() {
        return fullRecalculationsPending.get() > 0;
    }

    public boolean isStopRequested() {
        return stopSignal.get();
    }

    private class JobWrapper<V> implements Runnable {
        private final JobType jobType;
        private final Callable<V> task;
        private final AtomicInteger remainingJobs;
        private final boolean fullRecalculation;

        public JobWrapper(JobType jobType, Callable<V> task, AtomicInteger remainingJobs, boolean fullRecalculation) {
            this.jobType = jobType;
            this.task = task;
            this.remainingJobs = remainingJobs;
            this.fullRecalculation = fullRecalculation;
        }

        @Override
        public void run() {
            // Exceptions are logged and swallowed so the loop goes on with the next job.
            try {
                task.call();
            } catch (InterruptedException e) {
                log.info("BackgroundJobService: job {} was interrupted", jobType);
                // Interruption marks the fill as due again and restores the interrupt flag so the
                // loop can stop.
                preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, true);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.warn("Exception when running background task", e);
            } finally {
                if (fullRecalculation) {
                    // The floor at 0 keeps a job that was already discarded from pushing the count
                    // negative.
                    fullRecalculationsPending.updateAndGet(c -> Math.max(0, c - 1));
                }
                int remaining = activeJobsCount.updateAndGet(c -> Math.max(0, c - 1));
                remainingJobs.set(remaining);
                log.info("BackgroundJobService job type {} completed", jobType);
                // With 3 jobs queued, the first to finish leaves 2, so it reports active true and
                // completed true.
                updateAndSendStatus(remaining > 0, true, jobType);
            }
        }
    }

    private void updateAndSendStatus(boolean isActive, boolean completed, JobType jobType) {
        // Mutates the shared status, then sends the whole object.
        status.setActiveJobs(isActive);
        BackgroundLastDispatchedJob lastDispatchedJob = new BackgroundLastDispatchedJob();
        lastDispatchedJob.setName(jobType.name());
        lastDispatchedJob.setCompleted(completed);
        status.setLastDispatchedJob(lastDispatchedJob);
        wsMessaging.convertAndSend("/topic/background-job-status", status);
    }

    public boolean hasActiveJobs() {
        // Also true while anything is queued, a lone poison pill included.
        return activeJobsCount.get() > 0 || !jobQueue.isEmpty();
    }

    private void discardQueuedJobs() {
        List<Runnable> drained = new ArrayList<>();
        // Takes the whole queue at once; a job already running is not in it, so its counter falls
        // only in its own finally.
        jobQueue.drainTo(drained);

        for (Runnable r : drained) {
            if (r instanceof JobWrapper<?> jobWrapper) {
                activeJobsCount.updateAndGet(c -> Math.max(0, c - 1));
                if (jobWrapper.fullRecalculation) {
                    fullRecalculationsPending.updateAndGet(c -> Math.max(0, c - 1));
                }
            }
        }
    }

    private boolean awaitExecutorTermination(long timeout, TimeUnit unit) {
        // Allows queued work the given time, then shutdownNow interrupts it and waits 2 more
        // seconds; returns whether the executor ended.
        EXECUTOR.shutdown();
        try {
            if (EXECUTOR.awaitTermination(timeout, unit)) {
                return true;
            }
            log.warn("BackgroundJobService: executor did not terminate within {} {}, forcing shutdown", timeout, unit);
            EXECUTOR.shutdownNow();
            return EXECUTOR.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // If the waiting caller is interrupted, it forces shutdown, returns false and restores
            // its own interrupt flag.
            Thread.currentThread().interrupt();
            EXECUTOR.shutdownNow();
            return false;
        }
    }

    public void stopAllJobs() {
        // A second call while a stop is in progress returns at once.
        if (stopSignal.get()) {
            log.info("stopAllJobs: already stopping, skipping duplicate call");
            return;
        }
        log.info("Stopping all running jobs and clearing the job queue.");
        synchronized (this) {
            // Set under the monitor that dispatchJob uses for its check, so no dispatch passes the
            // check once this is set.
            stopSignal.set(true);
        }
        discardQueuedJobs();
        // The pill is queued after the drain so the loop can leave without waiting out its poll.
        jobQueue.offer(POISON_PILL);

        boolean terminated = awaitExecutorTermination(5, TimeUnit.SECONDS);
        if (!terminated) {
            // The counter is left as it is, so hasActiveJobs keeps reporting busy.
            log.error("stopAllJobs: a background job did not terminate; activeJobsCount={} left busy to block switch", activeJobsCount.get());
        }

        updateAndSendStatus(hasActiveJobs(), false, JobType.UNKNOWN);

        // Discards a pill the loop never took and any job that slipped in. The fresh executor and
        // loop reset stopSignal, so the service accepts jobs again.
        discardQueuedJobs();
        // Replaced unconditionally, even if the old executor did not terminate.
        EXECUTOR = Executors.newSingleThreadExecutor();
        startJobProcessor();
    }

    /**
     * Same sequence as stopAllJobs, with the caller's timeout and the result returned; it does not
     * return early when a stop is already in progress.
     */
    public boolean stopAllJobsAndWait(long timeoutMs) {
        log.info("Stopping all jobs and waiting up to {}ms for completion.", timeoutMs);
        synchronized (this) {
            stopSignal.set(true);
        }
        discardQueuedJobs();
        jobQueue.offer(POISON_PILL);

        boolean terminated = awaitExecutorTermination(timeoutMs, TimeUnit.MILLISECONDS);
        if (!terminated) {
            log.warn("Background jobs did not terminate within {}ms; activeJobsCount={} left busy", timeoutMs, activeJobsCount.get());
        }

        updateAndSendStatus(hasActiveJobs(), false, JobType.UNKNOWN);

        discardQueuedJobs();
        EXECUTOR = Executors.newSingleThreadExecutor();
        startJobProcessor();

        return terminated;
    }
}

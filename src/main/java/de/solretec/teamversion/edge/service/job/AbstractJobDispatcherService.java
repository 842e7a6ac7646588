/*
 * Base for job dispatchers: it tracks submitted task futures in a map and moves persisted JobData
 * records between statuses through the repository. Subclasses supply executor shutdown and the job
 * types whose DISPATCHED or RUNNING records count as stuck. rescheduleStuckJobs returns those to
 * SCHEDULED, or marks them FAILED once maxAttempts is reached. Discarding attachment-preload jobs
 * raises the DISCARDING_ALL_PRELOAD_JOBS preference and works through batches of up to 500 until
 * none are open. It then clears SYNC_RUNNING, pushes an aborted status to the websocket topic and
 * lowers the flag.
 */
package de.solretec.teamversion.edge.service.job;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.JobData.Status;
import de.solretec.teamversion.edge.data.model.JobData.Type;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Abstract class for all JobDispatcherServices.
 */
@Service
public abstract class AbstractJobDispatcherService {

	private static final Logger log = LoggerFactory.getLogger(AbstractJobDispatcherService.class);
	protected static final String COLUMN_ID = "id";
	/**
	 * Futures keyed by a Long. Finished entries stay in the map until compactExecutorTasks removes
	 * them, so the size includes done tasks.
	 */
	protected final ConcurrentHashMap<Long, Future<?>> executorTasks;

	@Autowired
	protected JobDataRepository jobDataRepository;

	@Autowired
	protected PreferencesHelper preferencesHelper;

	@Autowired
	private SimpMessagingTemplate wsMessaging;

	private ApplicationContext context;
	/**
	 * With the Integer.MAX_VALUE default, rescheduleJob never marks a job FAILED unless a subclass
	 * lowers this.
	 */
	protected int maxAttempts;

	protected AbstractJobDispatcherService() {
		this.executorTasks = new ConcurrentHashMap<>();
		this.maxAttempts = Integer.MAX_VALUE;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		this.context = context;
	}

	/**
	 * Counts every entry, including done tasks that have not been compacted yet.
	 */
	public int getActiveTasksCount() {
		return this.executorTasks.size();
	}

	/**
	 * Future.isDone is true for tasks that completed normally, threw or were cancelled, so all
	 * three are counted here.
	 */
	public int getCompletedTasksCount() {
		return this.executorTasks.entrySet().stream()
			.filter(entry -> entry.getValue().isDone())
			.toList()
			.size();
	}

	public int getPendingTasksCount() {
		return this.executorTasks.entrySet().stream()
			.filter(entry -> !entry.getValue().isDone())
			.toList()
			.size();
	}

	abstract protected void shutdownExecutor();

	abstract protected List<Type> shouldRescheduleStuckJobs();

	@PreDestroy
	protected void deinit() {
		// Tasks are cancelled with interrupt first. Cancelled futures report isDone, so the
		// compaction that follows the subclass shutdown removes them.
		this.cancelExecutorTasks();
		this.shutdownExecutor();
		this.compactExecutorTasks();
	}

	protected void rescheduleStuckJobs(boolean onlyJobsFromPreviousAppStarts) {
		// A null list from the subclass is treated as empty, which means nothing gets rescheduled.
		var jobTypes = Optional.ofNullable(this.shouldRescheduleStuckJobs()).orElse(List.of())
			.stream()
			.map(Enum::name)
			.toList();

		if (jobTypes.isEmpty()) {
			return;
		}

		// Example: with a latest startup of 10:00, a job dispatched at 09:55 is rescheduled and
		// one dispatched at 10:05 is left alone. If either date is missing, the job is
		// rescheduled.
		var latestStartupDate = this.preferencesHelper.get(PreferenceKey.LATEST_STARTUP_DATE, Instant.class);
		// sort by id asc
		this.jobDataRepository
			.findAllByStatusInAndTypeIn(
				List.of(
					Status.DISPATCHED.name(),
					Status.RUNNING.name()
				),
				jobTypes,
				Sort.by(COLUMN_ID).ascending()
			)
			.stream()
			.map(JobDataMapper::toDomain)
			.filter(Objects::nonNull)
			.filter(jobData -> {
				if (!onlyJobsFromPreviousAppStarts) {
					return true;
				}

				var dispatchedAt = jobData.getDispatchedAt();
				if (latestStartupDate == null || dispatchedAt == null) {
					return true;
				}

				return dispatchedAt.isBefore(latestStartupDate);
			})
			.forEach(jobData -> {
				log.info("Rescheduling stuck job with id {} and payload: {}",
					jobData.getId(),
					jobData.getPayload()
				);

				this.rescheduleJob(jobData, "Possibly interrupted on previous app shutdown");
			});
	}

	protected void markJobDispatched(JobData jobData) {
		jobData.setStatus(Status.DISPATCHED);
		jobData.setDispatchedAt(Instant.now());
		// Each dispatch increments attempted, and this is the counter that rescheduleJob compares
		// against maxAttempts.
		jobData.setAttempted(jobData.getAttempted() + 1);
		this.jobDataRepository.save(JobDataMapper.toEntity(jobData));
	}

	protected void markJobDiscarded(final JobData jobData, final String reason) {
		jobData.setStatus(Status.DISCARDED);
		jobData.setReason(reason);
		this.jobDataRepository.save(JobDataMapper.toEntity(jobData));
	}

	public void discardAllRunningAttachmentPreloadJobs() {
		// Handles at most 500 records per call, each discarded with the same reason.
		final List<JobData> jobDatas = this.jobDataRepository.findTop500ByStatusInAndTypeIn(
			List.of(
				Status.RUNNING.name()
			),
			List.of(
				JobData.Type.ATTACHMENT_PRELOAD.name()
			)
		).stream().map(JobDataMapper::toDomain).toList();

		if (jobDatas.isEmpty()) {
			return;
		}

		jobDatas.forEach(jobData -> this.markJobDiscarded(jobData, "Sync modal closed"));
	}

	public void discardAllDispatchedAttachmentPreloadJobs() {
		final List<JobData> jobDatas = this.jobDataRepository.findTop500ByStatusInAndTypeIn(
			List.of(
				Status.DISPATCHED.name()
			),
			List.of(
				JobData.Type.ATTACHMENT_PRELOAD.name()
			)
		).stream().map(JobDataMapper::toDomain).toList();

		if (jobDatas.isEmpty()) {
			return;
		}

		jobDatas.forEach(jobData -> this.markJobDiscarded(jobData, "Sync modal closed"));
	}

	public void discardAllOpenAttachmentPreloadJobs(boolean delayTimeout) {
		// The flag is raised before the first batch and lowered only in the branch where nothing
		// is left open.
		this.preferencesHelper.set(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, true);
		this.discardAllRunningAttachmentPreloadJobs();
		this.discardAllDispatchedAttachmentPreloadJobs();

		// Re-queries after the two passes above and also covers SCHEDULED jobs, again capped at
		// 500.
		final List<JobData> jobDatas = this.jobDataRepository.findTop500ByStatusInAndTypeIn(
			List.of(
				Status.SCHEDULED.name(),
				Status.DISPATCHED.name(),
				Status.RUNNING.name()
			),
			List.of(
				JobData.Type.ATTACHMENT_PRELOAD.name()
			)
		).stream().map(JobDataMapper::toDomain).toList();

		if (jobDatas.isEmpty()) {
			// Reached only when no open preload jobs remain, so sync is reported as stopped and
			// aborted by the user.
			this.preferencesHelper.set(PreferenceKey.SYNC_RUNNING, false);

			SyncStatus syncStatus = new SyncStatus();
			syncStatus.setRunning(0);
			syncStatus.setJobsLeft(0);
			syncStatus.setState(SyncStatus.SyncStatusState.PRELOADING_FILES_ABORTED_BY_USER);
			syncStatus.setHelperMessage("discarded open attachment preload jobs");
			this.wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
			// When delayTimeout is set, waits 5 seconds before lowering the flag. An interrupt is
			// logged, the wait ends early, and the flag is still lowered.
			if (delayTimeout) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					log.error("Error while waiting for sync status message to be sent", e);
				}
			}

			log.info("job data empty, setting DISCARDING_ALL_PRELOAD_JOBS false");
			this.preferencesHelper.set(PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, false);
			return;
		}

		log.info("Mark jobs discarded after sync modal closed: {} ", jobDatas.size());
		jobDatas.forEach(jobData -> this.markJobDiscarded(jobData, "Sync modal closed"));
		// Recurses until the query comes back empty. Example: 1200 scheduled jobs take three
		// discarding passes (500, 500, 200) and a fourth empty pass that sends the status.
		this.discardAllOpenAttachmentPreloadJobs(delayTimeout);
	}

	protected void rescheduleJob(final JobData jobData, final String reason) {
		// attempted already includes the dispatch that preceded this call. With maxAttempts 3, a
		// job dispatched three times becomes FAILED.
		if (jobData.getAttempted() >= this.maxAttempts) {
			jobData.setStatus(Status.FAILED);
			jobData.setReason("Rescheduled too many times");
		} else {
			jobData.setStatus(JobData.Status.SCHEDULED);
			jobData.setReason(reason);
		}

		this.jobDataRepository.save(JobDataMapper.toEntity(jobData));
	}

	protected void compactExecutorTasks() {
		this.executorTasks.entrySet().removeIf(entry -> entry.getValue().isDone());
	}

	protected void cancelExecutorTasks() {
		// Interrupts running tasks, but their entries stay in the map until compactExecutorTasks
		// runs.
		this.executorTasks.forEach((key, value) -> value.cancel(true));
	}

	public void setContext(final ApplicationContext context) {
		this.context = context;
	}

	public ApplicationContext getContext() {
		return this.context;
	}

}

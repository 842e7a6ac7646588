/*
 * Runs one metadata recalculation job. It reads the document IDs from the job payload, calls
 * SyncMetadataRecalculationService.recalculate for this identity, and maps the returned Result to
 * a job status. An interrupted run returns without changing the status. Any per-document failure
 * marks the job failed; otherwise it is completed. Unlike the file job processors, every error
 * path here fails the job and none reschedules it.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.job.params.SyncMetadataRecalculationParams;
import de.solretec.teamversion.edge.service.sync.SyncMetadataRecalculationService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncMetadataRecalculationJobProcessor extends AbstractJobProcessor {

    private static final Logger log =
            LoggerFactory.getLogger(SyncMetadataRecalculationJobProcessor.class);

    protected final SyncMetadataRecalculationService syncMetadataRecalculationService;
    protected final Identity identity;

    public SyncMetadataRecalculationJobProcessor(JobData jobData,
                                                 Identity identity,
                                                 JobDataRepository jobDataRepository,
                                                 SyncMetadataRecalculationService syncMetadataRecalculationService) {
        super(jobData, jobDataRepository);
        this.identity = identity;
        this.syncMetadataRecalculationService = syncMetadataRecalculationService;
    }

    @Override
    public void process() {
        markJobRunning();

        Optional.ofNullable(jobData.getPayloadAs(SyncMetadataRecalculationParams.class))
                .ifPresentOrElse(
                        params -> {
                            try {
                                // A payload without a document list passes an empty list to the
                                // service rather than null.
                                List<String> documentIds = Optional.ofNullable(params.getDocumentIds())
                                        .orElse(List.of());

                                SyncMetadataRecalculationService.Result result =
                                        syncMetadataRecalculationService.recalculate(documentIds, identity);

                                // Returning here skips every status update, so the job keeps the
                                // RUNNING state set by markJobRunning.
                                if (result.interrupted()) {
                                    log.info("SyncMetadataRecalculation job {} interrupted, left RUNNING to be rescheduled on next start",
                                            jobData.getId());
                                    return;
                                }

                                // Even a single failed document fails the whole job. For example,
                                // failed() of 3 records "Recalculation failed for 3 document(s)".
                                if (result.failed() > 0) {
                                    markJobFailed(
                                            "Recalculation failed for " + result.failed() + " document(s)",
                                            "Metadata recalculation failed for some documents");
                                } else {
                                    markJobCompleted();
                                }
                            } catch (Exception e) {
                                log.error("Failed running job: {}", jobData.getId(), e);
                                // Exceptions fail the job instead of retrying it, and the second
                                // argument is the raw exception message, which can be null.
                                markJobFailed(
                                        "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                        e.getMessage());
                            }
                        },
                        () -> {
                            log.error("Missing job params: {}", jobData);
                            // A missing payload fails the job permanently, whereas the file job
                            // processors reschedule in that case.
                            markJobFailed("Missing job params", "Missing job params");
                        }
                );
    }
}

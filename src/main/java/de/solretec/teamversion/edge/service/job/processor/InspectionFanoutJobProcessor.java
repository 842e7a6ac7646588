/*
 * Runs one queued inspection fanout job: reads the inspection ids from the job payload, loads each
 * document from the Couchbase Lite database, maps it to an Inspection and hands it to the fanout
 * repository. The job is marked running first, then completed when every id was handled, or failed
 * when the payload is missing or any step throws.
 */
package de.solretec.teamversion.edge.service.job.processor;

import com.couchbase.lite.Database;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.MetadataFanoutRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.job.params.InspectionFanoutParams;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectionFanoutJobProcessor extends AbstractJobProcessor {
    private static final Logger log = LoggerFactory.getLogger(InspectionFanoutJobProcessor.class);
    protected CouchbaseDbService dbService;
    protected MetadataFanoutRepository metadataFanoutRepo;


    public InspectionFanoutJobProcessor(JobData jobData, JobDataRepository jobDataRepository, MetadataFanoutRepository metadataFanoutRepo) {
        super(jobData, jobDataRepository);
        // Fetched from the application context instead of being passed in like the repository.
        dbService = AppContextHelper.getBean(CouchbaseDbService.class);
        this.metadataFanoutRepo = metadataFanoutRepo;
        
    }

    @Override
    public void process() {
        markJobRunning();
        // A payload that cannot be read as fanout params yields null and takes the failure branch
        // below.
        Optional
            .ofNullable(jobData.getPayloadAs(InspectionFanoutParams.class))
            .ifPresentOrElse(params -> {
                try {
                    Database database = dbService.getDb();

                    // calculate metadata needed for fanout
                    Optional.ofNullable(params.getInspectionIds()).orElse(List.of()).stream()
                        .map(database::getDocument)
                        .filter(Objects::nonNull)
                        .map(CouchbaseUtils::documentToMap)
                        .map(inspectionMap -> Utils.getObjectMapper().convertValue(inspectionMap, Inspection.class))
                        .forEach(metadataFanoutRepo::fanoutInspectionMetadata);

                    markJobCompleted();
                } catch (Exception e) {
                    log.error("Failed running job: {}", jobData.getId(), e);
                    markJobFailed("Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                        e.getMessage());
                }
            }, () -> {
                log.error("Missing job params: {}", jobData);
                markJobFailed("Missing job params", "Missing job params");
            });
    }

}

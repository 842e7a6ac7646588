/*
 * Resolves Couchbase Lite replication conflicts by choosing a merge strategy from the
 * "document_type" property that both revisions share. The merged document is then stamped with the
 * resolution time and updater, and any remote_path values it dropped are handed to a cleanup
 * scheduler. When either revision is missing, or the types differ or are unknown, the code returns
 * null or the remote revision unchanged and skips the merge. Every conflicting document ID is
 * recorded in a shared list that callers can snapshot and reset.
 */
package de.solretec.teamversion.edge.service.couchbase.replicator;

import com.couchbase.lite.Conflict;
import com.couchbase.lite.ConflictResolver;
import com.couchbase.lite.Document;
import com.couchbase.lite.MutableDocument;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jayway.jsonpath.JsonPath;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.conflict.AssessmentListConflictResolver;
import de.solretec.teamversion.edge.data.conflict.CompanyConflictResolver;
import de.solretec.teamversion.edge.data.conflict.InspectionConflictResolver;
import de.solretec.teamversion.edge.data.conflict.InspectionItemConflictResolver;
import de.solretec.teamversion.edge.data.conflict.InspectionListConflictResolver;
import de.solretec.teamversion.edge.data.conflict.InspectionListTemplateConflictResolver;
import de.solretec.teamversion.edge.data.conflict.InventoryItemConflictResolver;
import de.solretec.teamversion.edge.data.conflict.ProductConflictResolver;
import de.solretec.teamversion.edge.data.conflict.TextTemplateConflictResolver;
import de.solretec.teamversion.edge.data.conflict.base.CouchbaseModelConflictResolver;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.job.scheduler.OrphanedFilesCleanupJobScheduler;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CouchbaseConflictResolver implements ConflictResolver {

    /**
     * Produces second-precision local Berlin time with no offset in the text, so the stored
     * updated_at cannot be compared across zones without knowing this zone.
     */
    protected static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Berlin"));
    protected static final String PROPERTY_DOCUMENT_TYPE = "document_type";
    protected static final String PROPERTY_UPDATED_AT = "updated_at";

    protected final AssessmentListConflictResolver assessmentListConflictResolver;
    protected final CompanyConflictResolver companyConflictResolver;
    protected final InspectionConflictResolver inspectionConflictResolver;
    protected final InspectionItemConflictResolver inspectionItemConflictResolver;
    protected final InspectionListConflictResolver inspectionListConflictResolver;
    protected final InspectionListTemplateConflictResolver inspectionListTemplateConflictResolver;
    protected final InventoryItemConflictResolver inventoryItemConflictResolver;
    protected final ProductConflictResolver productConflictResolver;
    protected final TextTemplateConflictResolver textTemplateConflictResolver;

    protected final OrphanedFilesCleanupJobScheduler orphanedFilesCleanupJobScheduler;

    protected final CouchbaseDbService couchbaseDbService;

    /**
     * Keeps one entry per resolve call, so a document that conflicts repeatedly appears once per
     * conflict until reset.
     */
    protected final List<String> lastConflictDocIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Copying iterates the list, which the synchronized wrapper does not make atomic, so the copy
     * is taken under the list's own lock.
     */
    public List<String> getLastConflictDocIds() {
        synchronized (lastConflictDocIds) {
            return new ArrayList<>(lastConflictDocIds);
        }
    }

    public void resetLastConflictDocIds() {
        synchronized (lastConflictDocIds) {
            lastConflictDocIds.clear();
        }
    }

    @Override
    public Document resolve(final Conflict conflict) {
        final String docId = conflict.getDocumentId();
        // Recorded before any check, so deletions, type mismatches and failed merges are counted
        // as conflicts too.
        lastConflictDocIds.add(docId);
        log.info("Replication conflict for document: {}", docId);
        final Document localDoc = conflict.getLocalDocument();
        final Document remoteDoc = conflict.getRemoteDocument();
        // A null revision means that side was deleted. Returning null makes Couchbase Lite keep
        // the deletion as the resolved state.
        if (localDoc == null || remoteDoc == null) {
            return null;
        }

        final String localDocType = localDoc.getString(PROPERTY_DOCUMENT_TYPE);
        final String remoteDocType = remoteDoc.getString(PROPERTY_DOCUMENT_TYPE);
        // Objects.equals treats two missing types as equal, so only a real mismatch takes this
        // branch. The remote revision is returned as is: no stamping and no file cleanup.
        if (!Objects.equals(localDocType, remoteDocType)) {
            log.error("Property '" + PROPERTY_DOCUMENT_TYPE + "' not equal for local and remote document: {}", docId);
            return remoteDoc;
        }

        final CouchbaseDocumentType docType = CouchbaseDocumentType.ofDocumentType(localDocType);
        // An unrecognised type also lets the remote revision win unchanged.
        if (docType == null) {
            log.error("Not supported '" + PROPERTY_DOCUMENT_TYPE + "' value '{}' for document: {}", localDocType, docId);
            return remoteDoc;
        }

        try {
            final Map<String, Object> localDocMap = localDoc.toMap();
            final Map<String, Object> remoteDocMap = remoteDoc.toMap();

            // Enum constants without a dedicated resolver fall to default and get the remote-wins
            // merge below.
            final CouchbaseModelConflictResolver<?> resolver = switch (docType) {
                case ASSESSMENT_LIST -> assessmentListConflictResolver;
                case COMPANY -> companyConflictResolver;
                case INSPECTION -> inspectionConflictResolver;
                case INSPECTION_ITEM -> inspectionItemConflictResolver;
                case INSPECTION_LIST -> inspectionListConflictResolver;
                case INSPECTION_LIST_TEMPLATE -> inspectionListTemplateConflictResolver;
                case INVENTORY_ITEM -> inventoryItemConflictResolver;
                case PRODUCT -> productConflictResolver;
                case TEXT_TEMPLATE -> textTemplateConflictResolver;
                default -> null;
            };

            final Map<String, Object> resolvedDocMap;
            if (resolver != null) {
                resolvedDocMap = resolver.resolve(docId, localDocMap, remoteDocMap);
            } else {
                // Apply default conflict resolving (remote document "wins")
                log.warn("Applying default conflict resolving - remote document 'wins'!");
                // Remote keys overwrite local ones, while keys only the local side has survive.
                // For example, local {a:1,b:2} and remote {b:3,c:4} give {a:1,b:3,c:4}.
                localDocMap.putAll(remoteDocMap);
                resolvedDocMap = localDocMap;
            }

            // Reuses the conflicting document's ID so the result replaces that document rather
            // than creating a new one.
            final MutableDocument resolvedDoc = new MutableDocument(docId, resolvedDocMap);

            // Overwrites whatever updated_at either revision carried with the moment of
            // resolution.
            resolvedDoc.setValue(PROPERTY_UPDATED_AT, FORMATTER.format(new Date().toInstant()));
            couchbaseDbService.stampUpdatedBy(resolvedDoc);

            // Compares against the local revision, so only file paths the local side referenced
            // and the merge dropped become cleanup candidates.
            scheduleOrphanedFilesCleanupJobIfNeeded(resolvedDoc, localDoc);

            return resolvedDoc;
        } catch (final Exception e) {
            log.error("Error while resolving replication conflict for document: {}", docId, e);
            // Rethrowing compiles without a throws clause because only unchecked exceptions can
            // escape this try block.
            throw e;
        }
    }

    /**
     * Serialises both documents to JSON and collects every remote_path value at any nesting depth.
     * It passes the paths found in the previous document but missing from the current one to the
     * cleanup scheduler.
     */
    protected void scheduleOrphanedFilesCleanupJobIfNeeded(final Document currentDoc, final Document previousDoc) {
        final String currentDocJson;
        final String previousDocJson;
        final List<String> currentDocRemotePaths;
        final List<String> previousDocRemotePaths;

        try {
            currentDocJson = Utils.getObjectMapper().writeValueAsString(currentDoc.toMap());
            previousDocJson = Utils.getObjectMapper().writeValueAsString(previousDoc.toMap());
            // The deep scan "$..remote_path" returns a list even for a single match. Values that
            // cannot convert to strings throw here and are handled below.
            currentDocRemotePaths = Utils.getObjectMapper().convertValue(JsonPath.read(currentDocJson, "$..remote_path"), new TypeReference<List<String>>() {});
            previousDocRemotePaths = Utils.getObjectMapper().convertValue(JsonPath.read(previousDocJson, "$..remote_path"), new TypeReference<List<String>>() {});
        } catch (final Exception e) {
            // Only the message is logged, and nothing is scheduled, so a parse failure never fails
            // the conflict resolution itself.
            log.error("Error converting/parsing Doc as Json - {}", e.getMessage());
            return;
        }

        // For example, previous [a.jpg, b.jpg] and current [b.jpg] yield [a.jpg]. Duplicates in
        // the previous list are kept, and each lookup scans the current list linearly.
        final List<String> removedRemotePaths = previousDocRemotePaths.stream()
            .filter(previousDocRemotePath -> !currentDocRemotePaths.contains(previousDocRemotePath))
            .toList();

        // Called even when nothing was removed, so the scheduler receives an empty list in that
        // case.
        orphanedFilesCleanupJobScheduler.scheduleOrphanedFilesCleanupJob(removedRemotePaths);
    }

    /**
     * Spring injects all collaborators through this constructor. Each field is final, so the bean
     * is fully wired before any conflict reaches resolve.
     */
    public CouchbaseConflictResolver(
            final AssessmentListConflictResolver assessmentListConflictResolver,
            final CompanyConflictResolver companyConflictResolver,
            final InspectionConflictResolver inspectionConflictResolver,
            final InspectionItemConflictResolver inspectionItemConflictResolver,
            final InspectionListConflictResolver inspectionListConflictResolver,
            final InspectionListTemplateConflictResolver inspectionListTemplateConflictResolver,
            final InventoryItemConflictResolver inventoryItemConflictResolver,
            final ProductConflictResolver productConflictResolver,
            final TextTemplateConflictResolver textTemplateConflictResolver,
            final OrphanedFilesCleanupJobScheduler orphanedFilesCleanupJobScheduler,
            final CouchbaseDbService couchbaseDbService
    ) {
        this.assessmentListConflictResolver = assessmentListConflictResolver;
        this.companyConflictResolver = companyConflictResolver;
        this.inspectionConflictResolver = inspectionConflictResolver;
        this.inspectionItemConflictResolver = inspectionItemConflictResolver;
        this.inspectionListConflictResolver = inspectionListConflictResolver;
        this.inspectionListTemplateConflictResolver = inspectionListTemplateConflictResolver;
        this.inventoryItemConflictResolver = inventoryItemConflictResolver;
        this.productConflictResolver = productConflictResolver;
        this.textTemplateConflictResolver = textTemplateConflictResolver;
        this.orphanedFilesCleanupJobScheduler = orphanedFilesCleanupJobScheduler;
        this.couchbaseDbService = couchbaseDbService;
    }

}

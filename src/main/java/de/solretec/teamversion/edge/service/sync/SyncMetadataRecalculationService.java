/*
 * Recomputes denormalised metadata in four passes, each over its own set of container IDs built
 * from the replicated document IDs. recalculate splits those IDs by type prefix and widens each
 * set with the parents of changed children. Each set then goes to forEachIsolated, which runs one
 * helper update per ID, counts failures in a shared one-slot array and pauses between IDs. An
 * interrupt stops the remaining passes through InterruptedRun, which recalculate turns into a
 * Result flagged as interrupted.
 */
package de.solretec.teamversion.edge.service.sync;

import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Recalculates the denormalised metadata on containers affected by
 * replicated documents, so that child-only changes coming in via
 * replication become visible on the container itself.
 *
 * The fields touched here are {@code inspectionItemsCount},
 * {@code lastWholeInspectionUpdatedAt},
 * {@code lastWholeInspectionItemUpdatedAt} and
 * {@code mostDangerousAssessment}.
 *
 * Runs per document with a short sleep in between. An interrupted run is
 * reported through {@link Result#interrupted()} so the caller can
 * reschedule it. An individual failing document increments {@code failed}
 * and does not prevent the remaining IDs from running.
 */
@Service
public class SyncMetadataRecalculationService {

  private static final Logger log = LoggerFactory.getLogger(SyncMetadataRecalculationService.class);

  /**
   * @param failed      number of recalculation steps that threw for individual documents.
   * @param interrupted true when the run was cut short by thread interruption and did not complete.
   */
  public record Result(int failed, boolean interrupted) {}

  protected final InspectionItemServiceHelper inspectionItemServiceHelper;
  protected final InspectionListServiceHelper inspectionListServiceHelper;
  protected final InspectionServiceHelper inspectionServiceHelper;
  /**
   * Zero or a negative value set through the setter turns the pause off.
   */
  protected long sleepBetweenDocumentsMs = 5L;

  public void setSleepBetweenDocumentsMs(long sleepBetweenDocumentsMs) {
    this.sleepBetweenDocumentsMs = sleepBetweenDocumentsMs;
  }

  public Result recalculate(Collection<String> replicatedDocIds, Identity identity) {
    long start = System.currentTimeMillis();
    // One-slot array so forEachIsolated can increment it and the catch below can still report the
    // count reached before an interrupt.
    int[] failed = new int[]{0};
    try {
      Set<String> inspectionIds = idsWithPrefix(replicatedDocIds, CouchbaseDocumentType.INSPECTION);
      Set<String> inspectionItemIds = idsWithPrefix(replicatedDocIds, CouchbaseDocumentType.INSPECTION_ITEM);
      Set<String> inspectionListIds = idsWithPrefix(replicatedDocIds, CouchbaseDocumentType.INSPECTION_LIST);

      Set<String> countInspectionIds = new LinkedHashSet<>(inspectionIds);
      // These lookups run outside forEachIsolated, so an exception here leaves recalculate without
      // being counted; null or blank results are dropped by addIfPresent.
      inspectionItemIds.forEach(id -> addIfPresent(countInspectionIds, inspectionItemServiceHelper.getInspectionIdAlthoughIsDeleted(id, identity)));
      forEachIsolated(countInspectionIds, "inspectionItemsCount", failed,
          id -> inspectionServiceHelper.updateInspectionItemsCountMetadata(id));

      Set<String> updatedAtItemIds = new LinkedHashSet<>(inspectionItemIds);
      // Adds the item each replicated list resolves to, so a list change reaches its item.
      inspectionListIds.forEach(id -> addIfPresent(updatedAtItemIds, inspectionListServiceHelper.getInspectionItemIdAlthoughIsDeleted(id, identity)));
      forEachIsolated(updatedAtItemIds, "lastWholeInspectionItemUpdatedAt", failed,
          id -> inspectionItemServiceHelper.recalculateLastWholeInspectionItemUpdatedAt(id, identity));

      Set<String> updatedAtInspectionIds = new LinkedHashSet<>(inspectionIds);
      updatedAtItemIds.forEach(id -> addIfPresent(updatedAtInspectionIds, inspectionItemServiceHelper.getInspectionIdAlthoughIsDeleted(id, identity)));
      forEachIsolated(updatedAtInspectionIds, "lastWholeInspectionUpdatedAt", failed,
          id -> inspectionServiceHelper.recalculateLastWholeInspectionUpdatedAt(id, identity));

      // Taken straight from the helper rather than from the prefix sets above.
      Set<String> mdaItemIds = inspectionItemServiceHelper.getInspectionItemIdsAffectedByReplicatedDocs(replicatedDocIds);
      forEachIsolated(mdaItemIds, "mostDangerousAssessment", failed,
          id -> inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(id, identity));

      log.info("SyncMetadataRecalculation done - docIds: {}; inspections (count): {}; items (updatedAt): {}; inspections (updatedAt): {}; items (mda): {}; failed: {}; took: {} ms",
          replicatedDocIds == null ? 0 : replicatedDocIds.size(),
          countInspectionIds.size(), updatedAtItemIds.size(), updatedAtInspectionIds.size(), mdaItemIds.size(), failed[0],
          System.currentTimeMillis() - start);

      return new Result(failed[0], false);
    } catch (InterruptedRun e) {
      log.info("SyncMetadataRecalculation interrupted after {} ms - will be rescheduled", System.currentTimeMillis() - start);
      return new Result(failed[0], true);
    }
  }

  /** Signals that the run was interrupted. */
  private static class InterruptedRun extends RuntimeException {
    InterruptedRun() {
      // No message, no cause, no suppression and no stack trace, so a throw is cheap; it only
      // carries control out of the nested passes.
      super(null, null, false, false);
    }
  }

  /**
   * An exception from one ID is logged and counted, and the loop continues with the next ID.
   */
  protected void forEachIsolated(Set<String> ids, String step, int[] failed, Consumer<String> action) {
    for (String id : ids) {
      // Checked before each ID so an interrupt stops the pass between helper calls, never during
      // one.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedRun();
      try {
        action.accept(id);
      } catch (Exception e) {
        failed[0]++;
        log.error("SyncMetadataRecalculation - step {} failed for {}", step, id, e);
      }
      if (sleepBetweenDocumentsMs > 0) {
        try {
          Thread.sleep(sleepBetweenDocumentsMs);
        } catch (InterruptedException e) {
          // Sleep clears the interrupt flag when it throws; setting it again keeps the thread
          // marked interrupted after recalculate returns.
          Thread.currentThread().interrupt();
          throw new InterruptedRun();
        }
      }
    }
  }

  protected static Set<String> idsWithPrefix(Collection<String> docIds, CouchbaseDocumentType type) {
    if (docIds == null) return new LinkedHashSet<>();
    String prefix = type.eloquentTypeValue + "::";
    // Keeps IDs shaped "<type value>::rest", skipping nulls and duplicates while keeping
    // first-seen order.
    return docIds.stream().filter(Objects::nonNull).filter(id -> id.startsWith(prefix)).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static void addIfPresent(Set<String> target, String id) {
    if (id != null && !id.isBlank()) target.add(id);
  }

  public SyncMetadataRecalculationService(final InspectionItemServiceHelper inspectionItemServiceHelper,
      final InspectionListServiceHelper inspectionListServiceHelper,
      final InspectionServiceHelper inspectionServiceHelper) {
    this.inspectionItemServiceHelper = inspectionItemServiceHelper;
    this.inspectionListServiceHelper = inspectionListServiceHelper;
    this.inspectionServiceHelper = inspectionServiceHelper;
  }
}

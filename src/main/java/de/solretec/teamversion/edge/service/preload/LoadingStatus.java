/*
 * Wraps a map from preload status to attachments and answers three questions over it: the ids of
 * all attachments under any status, the attachments under one status, and the ids of those whose
 * preload failed.
 */
package de.solretec.teamversion.edge.service.preload;

import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.service.preload.PreloadService.PreloadStatus;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LoadingStatus {

  private final Map<PreloadStatus, List<Attachment>> loadingStatusMap;

  public LoadingStatus(Map<PreloadStatus, List<Attachment>> loadingStatusMap) {
    // A null map becomes an empty immutable map, so the getters below need no null checks.
    this.loadingStatusMap = loadingStatusMap != null ? loadingStatusMap : Map.of();
  }

  /**
   * Ids from every status are merged, and an id listed under two statuses appears once.
   */
  public HashSet<String> getAttachmentsIds() {
    return new HashSet<>(loadingStatusMap
        .values()
        .stream()
        .flatMap(Collection::stream)
        .map(Attachment::get_id)
        .toList());
  }

  public List<Attachment> getAttachments(PreloadStatus preloadStatus) {
    if (!loadingStatusMap.containsKey(preloadStatus)) {
      return List.of();
    }
    return loadingStatusMap.get(preloadStatus);
  }

  public HashSet<String> getMissingAttachmentIds() {
    return loadingStatusMap.containsKey(PreloadStatus.PRELOAD_FAILED)
        ? new HashSet<>(loadingStatusMap
            .get(PreloadStatus.PRELOAD_FAILED)
            .stream()
            .map(Attachment::get_id)
            .toList())
        : new HashSet<>();
  }

}

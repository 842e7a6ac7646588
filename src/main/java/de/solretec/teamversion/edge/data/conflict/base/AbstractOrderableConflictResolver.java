/*
 * Merges two ordered lists of embedded documents that are matched by _id. Local order is kept, and
 * remote-only items are slotted in beside their nearest remote neighbour that also exists locally.
 * Subclasses decide through isDeleted which items are dropped from both sides before matching,
 * through isAdded which local-only items survive, and through resolve how an item present on both
 * sides is merged. Items are wrapped as Couchbase Dictionary objects for these checks and returned
 * as plain maps.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import com.couchbase.lite.Dictionary;
import com.couchbase.lite.MutableDictionary;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import de.solretec.teamversion.edge.common.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbstractOrderableConflictResolver {

    protected static final String PROPERTY_ID = "_id";

    public abstract boolean isDeleted(String parentDocumentId, Dictionary document);

    public abstract boolean isAdded(String parentDocumentId, Dictionary document);

    public abstract Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap);

    public List<Object> resolveList(String parentDocumentId, List<Object> local, List<Object> remote) {

        List<Object> localList = Optional.ofNullable(local).orElse(new ArrayList<>());
        List<Object> remoteList = Optional.ofNullable(remote).orElse(new ArrayList<>());

        List<Object> resolvedList = new ArrayList<>();

        /*
         Nothing to resolve when both lists are empty.
        */
        if (localList.isEmpty() && remoteList.isEmpty()) {

            return resolvedList;

        }

        // The by-id maps answer membership, while the local list carries the order and receives
        // the inserted remote items. A repeated _id keeps the later entry in the map but both
        // entries in the list.
        Map<String, Dictionary> localDocumentsById = new LinkedHashMap<>();
        List<Dictionary> localDocuments = new ArrayList<>();

        Map<String, Dictionary> remoteDocumentsById = new LinkedHashMap<>();
        List<Dictionary> remoteDocuments = new ArrayList<>();

        // Items that isDeleted reports are left out of both structures, so they can neither anchor
        // an insert nor reach the result.
        localList.forEach(localItem -> {

            Map<String, Object> map = Utils.getObjectMapper().convertValue(localItem, new TypeReference<Map<String, Object>>() {});
            Dictionary document = new MutableDictionary(map);

            if ( ! this.isDeleted(parentDocumentId, document)) {

                localDocumentsById.put(this.idOf(document), document);
                localDocuments.add(document);

            }

        });

        remoteList.forEach(remoteItem -> {

            Map<String, Object> map = Utils.getObjectMapper().convertValue(remoteItem, new TypeReference<Map<String, Object>>() {});
            Dictionary document = new MutableDictionary(map);

            if ( ! this.isDeleted(parentDocumentId, document)) {

                remoteDocumentsById.put(this.idOf(document), document);
                remoteDocuments.add(document);

            }

        });

        // Insert remote-only documents next to their nearest neighbour that also exists locally
        for (int index = 0; index < remoteDocuments.size(); index++) {

            // For example, with local [A, B] and remote [A, C, B], C is not local, and the first
            // later remote item found locally is B at position 1, so C is inserted at 1, giving
            // [A, C, B].
            Dictionary remoteDocumentCurrent = remoteDocuments.get(index);

            if ( ! localDocumentsById.containsKey(this.idOf(remoteDocumentCurrent))) {

                List<Dictionary> remoteDocumentsBehindCurrent = new ArrayList<>();

                if (remoteDocuments.size() > index + 1) {

                    remoteDocumentsBehindCurrent = remoteDocuments.subList(index + 1, remoteDocuments.size());

                }

                List<Dictionary> remoteDocumentsInFrontOfCurrent = new ArrayList<>();

                if (index > 0) {

                    remoteDocumentsInFrontOfCurrent = Lists.reverse(remoteDocuments.subList(0, index));

                }

                boolean foundAndInserted = false;

                for (Dictionary item : remoteDocumentsBehindCurrent) {

                    if (localDocumentsById.containsKey(this.idOf(item))) {

                        int position = localDocuments.indexOf(localDocumentsById.get(this.idOf(item)));

                        localDocuments.add(position, remoteDocumentCurrent);

                        foundAndInserted = true;

                        break;

                    }

                }

                // With no later anchor, the nearest earlier remote item is used and the new item
                // goes just after it. indexOf on the item itself lets a remote-only item inserted
                // earlier in this loop act as the anchor: with remote [X, Y] and an empty local
                // list, X is appended and Y then lands after X.
                if ( ! foundAndInserted) {

                    for (Dictionary item : remoteDocumentsInFrontOfCurrent) {

                        int position = localDocumentsById.containsKey(this.idOf(item)) ? localDocuments.indexOf(localDocumentsById.get(this.idOf(item))) : localDocuments.indexOf(item);

                        if (position >= 0) {

                            localDocuments.add(position + 1, remoteDocumentCurrent);

                            foundAndInserted = true;

                            break;

                        }

                    }

                    if (foundAndInserted) {

                        continue;

                    }

                    // There is no anchor on either side, so the item is appended at the end.
                    localDocuments.add(remoteDocumentCurrent);

                }

            }

        }

        // Local-only items survive only when isAdded says so, while every remote item passes
        // because its id is in the remote map. Items present on both sides are merged by resolve,
        // and all others are returned as their own map.
        localDocuments.stream()
                .filter(model -> remoteDocumentsById.containsKey(this.idOf(model)) || this.isAdded(parentDocumentId, model))
                .forEach(model -> {

                    Dictionary localDocument = localDocumentsById.get(this.idOf(model));
                    Dictionary remoteDocument = remoteDocumentsById.get(this.idOf(model));

                    boolean shouldApplyModelConflictResolver = localDocument != null && remoteDocument != null;

                    Map<String, Object> resolvedModelMap = shouldApplyModelConflictResolver ? this.resolve(parentDocumentId, localDocument.toMap(), remoteDocument.toMap()) : model.toMap();

                    resolvedList.add(resolvedModelMap);

                });

        return resolvedList;

    }

    protected String idOf(Dictionary dictionary) {

        return dictionary.getString(PROPERTY_ID);

    }

    protected String idOf(Map<String, Object> docMap) {

        return (String) docMap.get(PROPERTY_ID);

    }

}

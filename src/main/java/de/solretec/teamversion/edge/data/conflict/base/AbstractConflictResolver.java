/*
 * Merges a local and a remote version of a document, each given as a field map, into one new
 * resolved map. resolve walks the union of both key sets and sends the deletion markers, label
 * values, file attachments and logo to their own handlers. It settles every other field from the
 * subclass's local-wins and remote-wins sets. The two lists go to orderable resolvers that
 * subclasses supply, and the logo goes to an injected helper. A final pass drops configured fields
 * whose resolved value is empty, and every field set a subclass returns as null is treated as
 * empty.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import com.couchbase.lite.Array;
import com.couchbase.lite.Dictionary;
import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.conflict.helper.LogoConflictResolverHelper;
import de.solretec.teamversion.edge.data.conflict.orderable.FileAttachmentsOrderableConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.LabelValuesOrderableConflictResolver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractConflictResolver implements ConflictResolvable {

    protected static final String PROPERTY_ID = "_id";

    /**
     * Deletion markers; either one sends resolution to resolveDelete, which settles both keys
     * together from both maps.
     */
    protected static final String PROPERTY_DELETED_AT = "deleted_at";
    protected static final String PROPERTY_DELETED_BY = "deleted_by";

    /**
     * Fields with structured content that bypass the win sets and are handled by dedicated
     * methods.
     */
    protected static final String PROPERTY_LABELVALUES = "labelvalues";
    protected static final String PROPERTY_FILEATTACHMENTS = "fileattachments";
    protected static final String PROPERTY_LOGO = "logo";

    /**
     * Set by Spring field injection; resolveLogoAttachment calls it, so the resolver must be a
     * container-managed instance before a document with a logo is resolved.
     */
    @Autowired
    protected LogoConflictResolverHelper logoConflictResolverHelper;

    /**
     * Parses the deleted_at strings of both sides into Instant values so they can be compared.
     */
    protected final CouchbaseDateTimeStringToInstantConverter dateTimeConverter = new CouchbaseDateTimeStringToInstantConverter();
    /**
     * Writes the winning deletion time back as Berlin wall-clock text without an offset, so an
     * instant of 12:00 UTC in summer is stored as 14:00:00.
     */
    protected final DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.of("Europe/Berlin"));

    @Override
    public abstract Set<String> getLocalFieldsToWinOnConflict();

    /**
     * Checked only after the local-wins set in every presence case, so a name listed in both sets
     * behaves as local-wins.
     */
    @Override
    public abstract Set<String> getRemoteFieldsToWinOnConflict();

    /**
     * After merging, these fields are removed when their value is null, a blank string, or an
     * empty Couchbase Array or Dictionary.
     */
    @Override
    public abstract Set<String> getFieldsToRemoveWhenNullOnConflict();

    /**
     * Fields filtered out before dispatch, so no handler runs for them.
     */
    @Override
    public abstract Set<String> getFieldsToIgnoreOnConflict();

    /**
     * Called each time labelvalues is resolved; its resolveList receives null for a side whose
     * value is not a List.
     */
    public abstract LabelValuesOrderableConflictResolver getLabelValuesOrderableConflictResolver();

    public abstract FileAttachmentsOrderableConflictResolver getFileAttachmentsOrderableConflictResolver();

    /**
     * The key union is collected into a set, so a field present on both sides is visited once, and
     * the resolved map starts empty, so a field survives only if a handler puts it. Set iteration
     * order does not matter because each handler writes only its own keys.
     */
    public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        Set<String> fieldsToIgnore = Optional.ofNullable(this.getFieldsToIgnoreOnConflict()).orElse(Set.of());

        Map<String, Object> resolvedDocMap = new HashMap<>();

        Stream.of(localDocMap.keySet(), remoteDocMap.keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .stream()
                .filter(field -> !fieldsToIgnore.contains(field))
                .forEach(field -> {

                    // When both markers are present this runs twice, and because it reads only the
                    // input maps it writes the same result both times.
                    if (field.equals(PROPERTY_DELETED_AT) || field.equals(PROPERTY_DELETED_BY)) {

                        this.resolveDelete(localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    // The special fields are dispatched before the presence checks, so their
                    // handlers run even when one side lacks the field and then see null for that
                    // side.
                    if (field.equals(PROPERTY_LABELVALUES)) {

                        this.resolveLabelValues(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    if (field.equals(PROPERTY_FILEATTACHMENTS)) {

                        this.resolveFileAttachments(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    if (field.equals(PROPERTY_LOGO)) {

                        this.resolveLogoAttachment(parentDocumentId, field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    if (this.fieldNotInLocalDocAndNotInRemoteDoc(field, localDocMap, remoteDocMap)) {

                        return;

                    }

                    if (this.fieldInLocalDocAndInRemoteDoc(field, localDocMap, remoteDocMap)) {

                        this.resolveFieldInLocalDocAndInRemoteDoc(field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    if (this.fieldOnlyInLocalDoc(field, localDocMap, remoteDocMap)) {

                        this.resolveFieldOnlyInLocalDoc(field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                    if (this.fieldOnlyInRemoteDoc(field, localDocMap, remoteDocMap)) {

                        this.resolveFieldOnlyOnRemote(field, localDocMap, remoteDocMap, resolvedDocMap);

                        return;

                    }

                });

        // Runs after every field is written, so values produced by the deletion and structured
        // handlers are subject to the cleanup too.
        this.resolveFieldsToRemoveWhenNull(resolvedDocMap);

        return resolvedDocMap;

    }

    /**
     * Presence uses containsKey, so a key mapped to null counts as present, and that null can win
     * and later be removed by the cleanup.
     */
    protected boolean fieldNotInLocalDocAndNotInRemoteDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        return !localDocMap.containsKey(field) && !remoteDocMap.containsKey(field);

    }

    protected boolean fieldInLocalDocAndInRemoteDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        return localDocMap.containsKey(field) && remoteDocMap.containsKey(field);

    }

    protected boolean fieldOnlyInLocalDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        return localDocMap.containsKey(field) && !remoteDocMap.containsKey(field);

    }

    protected boolean fieldOnlyInRemoteDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        return !localDocMap.containsKey(field) && remoteDocMap.containsKey(field);

    }

    /**
     * Keeps the earlier deletion: when both sides have deleted_at, the smaller epoch second wins
     * together with that side's deleted_by, and ties go to remote. For example, local 10:00:05
     * against remote 10:00:07 keeps local. Comparison is at whole seconds, so sub-second
     * differences tie. With no deletion time on either side, a lone deleted_by is copied, local
     * first. deleted_at must be a String or absent, otherwise the cast throws.
     */
    protected void resolveDelete(Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        Instant localDocDeletedAt = this.dateTimeConverter.convert((String) localDocMap.get(PROPERTY_DELETED_AT));
        Instant remoteDocDeletedAt = this.dateTimeConverter.convert((String) remoteDocMap.get(PROPERTY_DELETED_AT));

        Long localDocDeletedBy = toLong(localDocMap.get(PROPERTY_DELETED_BY));
        Long remoteDocDeletedBy = toLong(remoteDocMap.get(PROPERTY_DELETED_BY));

        if (localDocDeletedAt != null && remoteDocDeletedAt != null) {

            if (localDocDeletedAt.getEpochSecond() < remoteDocDeletedAt.getEpochSecond()) {

                resolvedDocMap.put(PROPERTY_DELETED_AT, this.dateTimeFormatter.format(localDocDeletedAt));
                resolvedDocMap.put(PROPERTY_DELETED_BY, localDocDeletedBy);

            } else {

                resolvedDocMap.put(PROPERTY_DELETED_AT, this.dateTimeFormatter.format(remoteDocDeletedAt));
                resolvedDocMap.put(PROPERTY_DELETED_BY, remoteDocDeletedBy);

            }

        } else if (localDocDeletedAt != null) {

            resolvedDocMap.put(PROPERTY_DELETED_AT, this.dateTimeFormatter.format(localDocDeletedAt));
            resolvedDocMap.put(PROPERTY_DELETED_BY, localDocDeletedBy);

        } else if (remoteDocDeletedAt != null) {

            resolvedDocMap.put(PROPERTY_DELETED_AT, this.dateTimeFormatter.format(remoteDocDeletedAt));
            resolvedDocMap.put(PROPERTY_DELETED_BY, remoteDocDeletedBy);

        } else if (localDocDeletedBy != null) {

            resolvedDocMap.put(PROPERTY_DELETED_BY, localDocDeletedBy);

        } else if (remoteDocDeletedBy != null) {

            resolvedDocMap.put(PROPERTY_DELETED_BY, remoteDocDeletedBy);

        }

    }

    /**
     * Accepts a Number or a non-blank String. A Double 3.9 becomes 3, a non-numeric string throws
     * NumberFormatException, and any other value, including null, gives null.
     */
    private static Long toLong(Object value) {

        if (value instanceof Number n) return n.longValue();

        if (value instanceof String s && !s.isBlank()) return Long.valueOf(s);

        return null;

    }

    /**
     * A side's value is copied only when it really is a List; an absent or differently typed value
     * is passed on as null. The resolver's result always replaces the field.
     */
    protected void resolveLabelValues(String parentDocumentId, String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        List<Object> localLabelValues = null;
        List<Object> remoteLabelValues = null;

        if (localDocMap.get(field) instanceof List<?> localValues) localLabelValues = new ArrayList<>(localValues);

        if (remoteDocMap.get(field) instanceof List<?> remoteValues) remoteLabelValues = new ArrayList<>(remoteValues);

        List<Object> resolvedLabelValues = this.getLabelValuesOrderableConflictResolver().resolveList(parentDocumentId, localLabelValues, remoteLabelValues);

        resolvedDocMap.put(field, resolvedLabelValues);

    }

    /**
     * Same steps as resolveLabelValues, but using the file attachments list resolver.
     */
    protected void resolveFileAttachments(String parentDocumentId, String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        List<Object> localFileAttachments = null;
        List<Object> remoteFileAttachments = null;

        if (localDocMap.get(field) instanceof List<?> localValues) localFileAttachments = new ArrayList<>(localValues);

        if (remoteDocMap.get(field) instanceof List<?> remoteValues) remoteFileAttachments = new ArrayList<>(remoteValues);

        List<Object> resolvedFileAttachments = this.getFileAttachmentsOrderableConflictResolver().resolveList(parentDocumentId, localFileAttachments, remoteFileAttachments);

        resolvedDocMap.put(field, resolvedFileAttachments);

    }

    /**
     * Each side's logo is converted by Jackson into a String-keyed map; a value that is not a Map
     * goes to the helper as null. The helper's result is stored as returned, including null.
     */
    protected void resolveLogoAttachment(String parentDocumentId, String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        Map<String, Object> localLogo = null;
        Map<String, Object> remoteLogo = null;

        if (localDocMap.get(field) instanceof Map<?, ?> localLogoMap) localLogo = Utils.getObjectMapper().convertValue(localLogoMap, new TypeReference<Map<String, Object>>() {});

        if (remoteDocMap.get(field) instanceof Map<?, ?> remoteLogoMap) remoteLogo = Utils.getObjectMapper().convertValue(remoteLogoMap, new TypeReference<Map<String, Object>>() {});

        Map<String, Object> resolvedLogo = this.logoConflictResolverHelper.resolve(parentDocumentId, localLogo, remoteLogo);

        resolvedDocMap.put(field, resolvedLogo);

    }

    /**
     * Both sides have the field, and local-wins is checked first. A field in neither set takes the
     * remote value after a warning, so a field in no set with local "A" and remote "B" resolves to
     * "B".
     */
    protected void resolveFieldInLocalDocAndInRemoteDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        Set<String> localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
        Set<String> remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

        if (localFieldsWins.contains(field)) {

            resolvedDocMap.put(field, localDocMap.get(field));

        } else if (remoteFieldsWins.contains(field)) {

            resolvedDocMap.put(field, remoteDocMap.get(field));

        } else {

            log.warn("resolveFieldInLocalDocAndInRemoteDoc: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - Proceeding with 'remote' value win.", field, localDocMap.get(field), remoteDocMap.get(field));

            resolvedDocMap.put(field, remoteDocMap.get(field));

        }

    }

    /**
     * Only local has the field, and it is kept only if it is local-wins. Otherwise it is left out
     * of the result, silently when it is remote-wins, because the absent remote value is taken as
     * the winner, and with a warning in all other cases.
     */
    protected void resolveFieldOnlyInLocalDoc(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        Set<String> localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
        Set<String> remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

        if (localFieldsWins.contains(field)) {

            resolvedDocMap.put(field, localDocMap.get(field));

        } else if (!remoteFieldsWins.contains(field)) {

            log.warn("resolveFieldOnlyInLocalDoc: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - ", field, localDocMap.get(field), remoteDocMap.get(field));

        }

    }

    /**
     * Only remote has the field. A local-wins field is dropped silently because local has no
     * value. Any other field takes the remote value, with a warning when it is not in the
     * remote-wins set.
     */
    protected void resolveFieldOnlyOnRemote(String field, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap, Map<String, Object> resolvedDocMap) {

        Set<String> localFieldsWins = Optional.ofNullable(this.getLocalFieldsToWinOnConflict()).orElse(Set.of());
        Set<String> remoteFieldsWins = Optional.ofNullable(this.getRemoteFieldsToWinOnConflict()).orElse(Set.of());

        if (!localFieldsWins.contains(field)) {

            if (remoteFieldsWins.contains(field)) {

                resolvedDocMap.put(field, remoteDocMap.get(field));

            } else {

                log.warn("resolveFieldOnlyOnRemote: Unable to resolve 'win' value for field {} - (local value: {}; remote value: {}) - Proceeding with 'remote' value win.", field, localDocMap.get(field), remoteDocMap.get(field));

                resolvedDocMap.put(field, remoteDocMap.get(field));

            }

        }

    }

    /**
     * Only the four listed value shapes are tested, so an empty plain java.util.List or Map stays
     * while an empty Couchbase Array or Dictionary is removed.
     */
    protected void resolveFieldsToRemoveWhenNull(Map<String, Object> resolvedDocMap) {

        Set<String> fieldsToRemoveWhenNull = Optional.ofNullable(this.getFieldsToRemoveWhenNullOnConflict()).orElse(Set.of());
        Set<String> fieldsToRemove = new HashSet<>();

        fieldsToRemoveWhenNull.stream()
                .filter(resolvedDocMap::containsKey)
                .forEach(field -> {

                    Object object = resolvedDocMap.get(field);

                    if (object == null) {

                        fieldsToRemove.add(field);

                        return;

                    }

                    if (object instanceof String stringValue) {

                        // Whitespace-only text such as "  " also counts as blank and is removed.
                        if (Strings.isBlank(stringValue)) fieldsToRemove.add(field);

                        return;

                    }

                    if (object instanceof Array arrayValue) {

                        if (arrayValue.toList().isEmpty()) fieldsToRemove.add(field);

                        return;

                    }

                    if (object instanceof Dictionary dictionaryValue) {

                        if (dictionaryValue.getKeys().isEmpty()) fieldsToRemove.add(field);

                        return;

                    }

                });

        for (String field : fieldsToRemove) {

            resolvedDocMap.remove(field);

        }

    }

    protected String idOf(Dictionary dictionary) {

        return dictionary.getString(PROPERTY_ID);

    }

    /**
     * The cast throws when _id holds a non-String value; an absent _id gives null.
     */
    protected String idOf(Map<String, Object> docMap) {

        return (String) docMap.get(PROPERTY_ID);

    }

}

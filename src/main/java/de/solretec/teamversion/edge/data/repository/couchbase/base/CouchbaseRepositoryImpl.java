/*
 * Builds Couchbase Lite queries for one document type from a shared where builder and a list of
 * joins, runs them through runQuery or count, and returns the rows as maps. Every read goes
 * through wheres, which combines the type, team, deletion and default conditions with the caller's
 * condition. The overloads only fill in null arguments and choose the selects and joins.
 * Pagination wraps the fetch in paginate, which shrinks the search clause and retries on depth
 * errors, then counts and highlights. Writes go through saveDocument and deleteDocument against
 * the default collection, guarded by existsById so that only documents visible through the same
 * conditions are changed.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Collection;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.Join;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.Where;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.CouchbaseLiteRepositoryException;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.NoDocumentFoundException;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map-based document store of one document type. Every query reads alias t1 of the database,
 * limited to the document type, to the team (when a team id is given and the type belongs to a
 * team) and, except in the *AlthoughIsDeleted variants and findAllWithSelect, to documents whose
 * deleted_at is not valued. The default wheres are ANDed to every query and the default joins are
 * applied to every query except the *WithoutDefaultJoins ones. Joined metadata documents are
 * selected under the key "metadata".
 * <p>
 * Writes stamp id ("eloquent type::hex", "type::hex" for types without one), created_at, updated_at (Berlin local time in the stored date
 * format) and updated_by. destroy = true deletes softly by setting deleted_at and deleted_by, so
 * the deletion replicates; destroy = false purges the local document.
 */
public class CouchbaseRepositoryImpl implements CouchbaseRepository {

  private static final Logger log = LoggerFactory.getLogger(CouchbaseRepositoryImpl.class);

  protected static final String PROPERTY_ID = "id";
  protected static final String PROPERTY_DOCUMENT_TYPE = "document_type";
  protected static final String PROPERTY_ELOQUENT_TYPE = "eloquent_type";
  protected static final String PROPERTY_TEAM_ID = "team_id";
  protected static final String PROPERTY_CREATED_AT = "created_at";
  protected static final String PROPERTY_UPDATED_AT = "updated_at";
  protected static final String PROPERTY_DELETED_AT = "deleted_at";
  protected static final String PROPERTY_DELETED_BY = "deleted_by";
  protected static final String PROPERTY_LAST_UPDATED_AT_INCLUDING_CHILDREN = "last_updated_at_including_children";

  /**
   * Alias of the joined metadata document and key of its map in a result.
   */
  protected static final String METADATA_ALIAS = "metadata";

  /**
   * Used when the params carry no sort entries. Subclasses can override getDefaultSortBy to change
   * it.
   */
  protected static final String DEFAULT_SORT_BY = "updated_at";

  /**
   * Upper limit of search conditions in one query; lowered while the database reports that the
   * expression is too deep.
   */
  protected static final int MAX_WHERE_CONDITIONS = 44;

  /**
   * isRetryableLevelsExceeded looks for this text, ignoring case, anywhere in an exception's cause
   * chain.
   */
  protected static final String LEVELS_EXCEEDED_MESSAGE = "levels exceeded";

  /**
   * Wraps every search hit in highlighted results.
   */
  protected static final String HIGHLIGHT_REPLACEMENT = "<b>$0</b>";

  /**
   * Formats the created_at, updated_at and deleted_at stamps, so every stamp written here shares
   * the app's pattern and zone.
   */
  protected static final DateTimeFormatter DATE_FORMATTER =
      DateTimeFormatter.ofPattern(AppConstants.COUCHBASE_DOCS_DATE_FORMAT).withZone(ZoneId.of(AppConstants.TIMEZONE_ID));

  protected final CouchbaseDbService dbService;

  /**
   * Supplies the document_type value every query filters on, tells whether team filtering applies,
   * and gives the eloquent type used for new ids.
   */
  protected final CouchbaseDocumentType documentType;

  /**
   * Null means no extra condition.
   */
  protected Expression defaultWheres;

  /**
   * Null means no default joins.
   */
  protected Join[] defaultJoins;

  /**
   * The repository starts without default wheres or joins. Those added later through
   * addDefaultWheres and addDefaultJoins apply to every query that runs after that.
   */
  public CouchbaseRepositoryImpl(CouchbaseDbService dbService, CouchbaseDocumentType documentType) {
    this.dbService = dbService;
    this.documentType = documentType;
  }

  public String getDefaultSortBy() {
    return DEFAULT_SORT_BY;
  }

  @Override
  public void addDefaultWheres(Expression defaultWhere) {
    // Each call ANDs another condition onto those already set; nothing here removes one.
    this.defaultWheres = CouchbaseUtils.conjunctWheres(this.defaultWheres, defaultWhere);
  }

  @Override
  public void addDefaultJoins(Join[] defaultJoins) {
    // Appends to the existing joins in call order; concatJoins drops null entries.
    this.defaultJoins = concatJoins(this.defaultJoins, defaultJoins);
  }

  /* ------------------------------------------------------------------ single */

  @Override
  public Map<String, Object> findSingle(String id, Long teamId) {
    return findSingle(id, teamId, null);
  }

  @Override
  public Map<String, Object> findSingle(String id, Long teamId, Expression additionalWhere) {
    return findSingle(id, teamId, additionalWhere, null);
  }

  @Override
  public Map<String, Object> findSingle(String id, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // Default joins come before the caller's joins. Deleted documents are excluded, and the id is
    // selected together with the whole document.
    return findSingleById(id, teamId, additionalWhere, joinsWithDefaults(additionalJoins), false, defaultSelects());
  }

  @Override
  public Map<String, Object> findSingleWithoutDefaultJoins(
      final String id, final Long teamId, final Expression additionalWhere, final Join[] additionalJoins,
      final List<SelectResult> selectResult) {
    // concatJoins with null as its first argument only copies the caller's joins and drops nulls,
    // so the default joins are left out. A null or empty select list falls back to the whole
    // document.
    return findSingleById(id, teamId, additionalWhere, concatJoins(null, additionalJoins), false, selectsOrDefault(selectResult));
  }

  public Map<String, Object> findSingleWithMetadata(String id, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    return findSingleWithMetadata(id, teamId, additionalWhere, additionalJoins, true);
  }

  public Map<String, Object> findSingleWithMetadata(
      String id, Long teamId, Expression additionalWhere, Join[] additionalJoins, boolean withDefaultJoins) {
    final Join[] joins = withDefaultJoins ? joinsWithDefaults(additionalJoins) : concatJoins(null, additionalJoins);
    // Selects the joined metadata under "metadata" next to the document, so the joins used have to
    // bind the metadata alias.
    return findSingleById(id, teamId, additionalWhere, joins, false, metadataSelects());
  }

  @Override
  public Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId) {
    return findSingleAlthoughIsDeleted(id, teamId, null);
  }

  @Override
  public Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId, Expression additionalWhere) {
    return findSingleAlthoughIsDeleted(id, teamId, additionalWhere, null);
  }

  @Override
  public Map<String, Object> findSingleAlthoughIsDeleted(
      String id, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    return findSingleById(id, teamId, additionalWhere, joinsWithDefaults(additionalJoins), true, defaultSelects());
  }

  @Override
  public Map<String, Object> findFirstBy(final Long teamId, final Expression additionalWhere, final Join[] additionalJoins) {
    // The query has no ordering, so when several documents match, the database decides which one
    // comes first.
    return first(runQuery(defaultSelects(), joinsWithDefaults(additionalJoins), wheres(teamId, false, additionalWhere)));
  }

  /* ------------------------------------------------------------------ lists */

  @Override
  public List<Map<String, Object>> findMany(List<String> ids, Long teamId) {
    return findMany(ids, teamId, null);
  }

  @Override
  public List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWhere) {
    return findMany(ids, teamId, additionalWhere, null);
  }

  @Override
  public List<Map<String, Object>> findMany(List<String> ids, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // An empty id list returns a new empty list without querying, which avoids building an IN with
    // no values.
    if (ids == null || ids.isEmpty()) {
      return new ArrayList<>();
    }
    final Expression where = CouchbaseUtils.conjunctWheres(idsWhere(ids), additionalWhere);
    return runQuery(defaultSelects(), joinsWithDefaults(additionalJoins), wheres(teamId, false, where));
  }

  @Override
  public List<Map<String, Object>> findAll(Long teamId) {
    return findAll(teamId, null);
  }

  @Override
  public List<Map<String, Object>> findAll(Long teamId, Expression additionalWhere) {
    return findAll(teamId, additionalWhere, null);
  }

  @Override
  public List<Map<String, Object>> findAll(Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    return runQuery(defaultSelects(), joinsWithDefaults(additionalJoins), wheres(teamId, false, additionalWhere));
  }

  @Override
  public List<String> findAllIdsOnly(Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // Only the id is selected, and rows without an id are dropped from the result.
    return runQuery(List.of(SelectResult.expression(Aliased.Meta.id)), joinsWithDefaults(additionalJoins),
        wheres(teamId, false, additionalWhere))
        .stream()
        .map(row -> (String) row.get(PROPERTY_ID))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  /**
   * Deleted documents are not left out here; callers that want only live documents add the
   * deleted_at condition themselves. Without selects, whole documents are returned.
   */
  @Override
  public List<Map<String, Object>> findAllWithSelect(
      Long teamId, Expression additionalWhere, Join[] additionalJoins, List<SelectResult> selectResult) {
    // Passing true to wheres drops only the deleted_at condition; the type, team and default
    // conditions still apply.
    return runQuery(selectsOrDefault(selectResult), joinsWithDefaults(additionalJoins),
        wheres(teamId, true, additionalWhere));
  }

  public List<Map<String, Object>> findAllWithMetadata(Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    return runQuery(metadataSelects(), joinsWithDefaults(additionalJoins), wheres(teamId, false, additionalWhere));
  }

  @Override
  public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId) {
    return findAllAlthoughIsDeleted(teamId, null);
  }

  @Override
  public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWhere) {
    return findAllAlthoughIsDeleted(teamId, additionalWhere, null);
  }

  @Override
  public List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    return runQuery(defaultSelects(), joinsWithDefaults(additionalJoins), wheres(teamId, true, additionalWhere));
  }

  /* ------------------------------------------------------------------ most recent */

  /**
   * The document whose joined metadata has the latest last_updated_at_including_children,
   * deleted documents included; its metadata is under "metadata".
   */
  @Override
  public Map<String, Object> findMostRecentUpdatedAtMetadataAlthoughIsDeleted(Long teamId, Expression additionalWhere) {
    // The stamp is read from the metadata alias, which one of the default joins has to bind.
    final Expression stamp = Expression.property(PROPERTY_LAST_UPDATED_AT_INCLUDING_CHILDREN).from(METADATA_ALIAS);
    return findLatest(metadataSelects(), joinsWithDefaults(null), teamId, true, additionalWhere, stamp);
  }

  /**
   * Among this repository's (metadata) documents, the one with the latest
   * last_updated_at_including_children.
   */
  public Map<String, Object> findLastUpdatedAtMetadataByIds(Long teamId, Expression additionalWhere) {
    // Here the stamp is read from the document itself rather than from a joined metadata document,
    // and deleted documents are excluded.
    final Expression stamp = Aliased.Expression.property(PROPERTY_LAST_UPDATED_AT_INCLUDING_CHILDREN);
    return findLatest(defaultSelects(), joinsWithDefaults(null), teamId, false, additionalWhere, stamp);
  }

  @Override
  public Map<String, Object> findMostRecentUpdatedAtAlthoughIsDeleted(Long teamId, Expression additionalWhere) {
    // Uses the document's own updated_at and includes deleted documents.
    return findLatest(defaultSelects(), joinsWithDefaults(null), teamId, true, additionalWhere,
        Aliased.Expression.property(PROPERTY_UPDATED_AT));
  }

  @Override
  public Map<String, Object> findMostRecentUpdatedAt(List<String> ids, Long teamId, Expression additionalWhere) {
    // Returns null, not an empty map, when no ids are given. This matches findLatest's result when
    // nothing matches.
    if (ids == null || ids.isEmpty()) {
      return null;
    }
    return findMostRecentUpdatedAt(teamId, CouchbaseUtils.conjunctWheres(idsWhere(ids), additionalWhere));
  }

  @Override
  public Map<String, Object> findMostRecentUpdatedAt(Long teamId, Expression additionalWhere) {
    return findLatest(defaultSelects(), joinsWithDefaults(null), teamId, false, additionalWhere,
        Aliased.Expression.property(PROPERTY_UPDATED_AT));
  }

  /* ------------------------------------------------------------------ counts */

  @Override
  public int findCount(Long teamId, Expression additionalWhere) {
    // Counts with the default joins only; no additional joins are passed.
    return findTotalCount(teamId, additionalWhere, null);
  }

  @Override
  public boolean checkIfExists(String id, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // A null id gives false without a query, and deleted documents do not count as existing.
    return existsById(id, teamId, false, additionalWhere, additionalJoins);
  }

  @Override
  public int findTotalCount(Long teamId) {
    return findTotalCount(teamId, null);
  }

  @Override
  public int findTotalCount(Long teamId, Expression additionalWhere) {
    return findTotalCount(teamId, additionalWhere, null);
  }

  @Override
  public int findTotalCount(Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // Counts the rows of the joined result, not distinct documents.
    return count(joinsWithDefaults(additionalJoins), wheres(teamId, false, additionalWhere));
  }

  @Override
  public int findTotalCountWithoutDefaultJoins(final Long teamId, final Expression additionalWhere, final Join[] additionalJoins) {
    return count(concatJoins(null, additionalJoins), wheres(teamId, false, additionalWhere));
  }

  /* ------------------------------------------------------------------ pagination */

  @Override
  public Paginator findPaginated(PaginatorParams params, Long teamId) {
    return findPaginated(params, teamId, null);
  }

  @Override
  public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWhere) {
    return findPaginated(params, teamId, additionalWhere, null);
  }

  @Override
  public Paginator findPaginated(PaginatorParams params, Long teamId, Expression additionalWhere, Join[] additionalJoins) {
    // Highlighting is on by default.
    return findPaginated(params, teamId, additionalWhere, additionalJoins, true);
  }

  @Override
  public Paginator findPaginated(
      PaginatorParams params, Long teamId, Expression additionalWhere, Join[] additionalJoins, boolean highlight) {
    return findPaginated(params, teamId, additionalWhere, additionalJoins, null, highlight);
  }

  /**
   * One page of documents ordered by the sort entries (or the default sort), filtered by the
   * search text over the filterable fields; the additional selects are added to whole documents.
   */
  @Override
  public Paginator findPaginated(
      PaginatorParams params, Long teamId, Expression additionalWhere, Join[] additionalJoins,
      List<SelectResult> additionalSelects, boolean highlight) {
    // The same joins serve both the page query and the count in paginate, so the total is computed
    // over the same rows as the page.
    final Join[] joins = joinsWithDefaults(additionalJoins);
    final List<SelectResult> selects = new ArrayList<>(defaultSelects());
    // When no additional selects are given, only the id and the whole document are selected.
    Optional.ofNullable(additionalSelects).ifPresent(selects::addAll);
    // The lambda receives the where that paginate rebuilds on each retry, so the page query always
    // uses the current number of search conditions.
    return paginate(params, teamId, additionalWhere, joins, highlight, where -> runPagedQuery(selects, joins, where, params));
  }

  /**
   * Pages over document ids first and fetches the page's documents with a second query, returned
   * in the order of the first one.
   */
  @Override
  public Paginator findPaginatedWithFetchingSeparated(
      PaginatorParams params, Long teamId, Expression additionalWhere, Join[] additionalJoins,
      List<SelectResult> additionalSelects, boolean highlight) {
    final Join[] joins = joinsWithDefaults(additionalJoins);
    final List<SelectResult> selects = new ArrayList<>(defaultSelects());
    Optional.ofNullable(additionalSelects).ifPresent(selects::addAll);
    return paginate(params, teamId, additionalWhere, joins, highlight, where -> {
      // The ids are paged and ordered first. The second query has no ordering, so the order is
      // restored from this list.
      final List<String> ids = orderedIds(joins, where, params, true);
      // An empty page returns before the second query, which would otherwise get an IN over no
      // ids.
      if (ids.isEmpty()) {
        return new ArrayList<>();
      }
      // putIfAbsent keeps the first row per id, so several joined rows for one document yield a
      // single entry.
      final Map<String, Map<String, Object>> byId = new HashMap<>();
      // The second query narrows by the page's ids and the caller's where, without the search
      // conditions that the first query has already applied.
      runQuery(selects, joins, wheres(teamId, false, CouchbaseUtils.conjunctWheres(idsWhere(ids), additionalWhere)))
          .forEach(row -> byId.putIfAbsent((String) row.get(PROPERTY_ID), row));
      // Ids without a row in the second query are dropped, so the returned page can be shorter
      // than the page size.
      return ids.stream().map(byId::get).filter(Objects::nonNull).collect(Collectors.toList());
    });
  }

  /**
   * Fetches the page's rows for the full where (search conditions included) and counts the total;
   * retried with fewer search conditions while the database finds the query too deep.
   */
  protected Paginator paginate(
      PaginatorParams params, Long teamId, Expression additionalWhere, Join[] joins, boolean highlight,
      java.util.function.Function<Expression, List<Map<String, Object>>> fetchPage) {
    // Starts at the maximum and drops one search condition per retry. For example, with 3 fields
    // and 20 terms there are 60 possible conditions; the first try uses 44 and the next 43.
    int maxWhereConditions = MAX_WHERE_CONDITIONS;
    while (true) {
      // The where is rebuilt inside the loop because the search clause depends on
      // maxWhereConditions.
      final Expression where = wheres(teamId, false,
          CouchbaseUtils.conjunctWheres(additionalWhere, buildFilterWheres(params, maxWhereConditions)));
      try {
        List<Map<String, Object>> data = fetchPage.apply(where);
        // The total is counted after the page fetch with the same where. A depth error from either
        // call triggers the retry.
        final int total = totalOrCount(params, joins, where);
        if (highlight) {
          // Highlighting happens after counting and rewrites the fetched rows in place.
          data = highlightFilterableResults(data, params);
        }
        return new Paginator(data, params, total);
      } catch (CouchbaseLiteRepositoryException error) {
        // Other repository errors, and a depth error once only one condition is left, are
        // rethrown.
        if (!isRetryableLevelsExceeded(error, maxWhereConditions)) {
          throw error;
        }
        maxWhereConditions--;
      }
    }
  }

  /**
   * The 1-based page on which the element appears with the params' filter and sort, or 0 when it
   * is not among the results.
   */
  @Override
  public int findPagePosition(
      PaginatorParams params, Long teamId, String elementId, Expression additionalWhere, Join[] additionalJoins) {
    // Unlike paginate, this method does not retry with fewer conditions, so a depth error reaches
    // the caller.
    final Expression where = wheres(teamId, false,
        CouchbaseUtils.conjunctWheres(additionalWhere, buildFilterWheres(params, MAX_WHERE_CONDITIONS)));
    // All ids are fetched in sort order, not just one page, so the element's overall index can be
    // found.
    final int index = orderedIds(joinsWithDefaults(additionalJoins), where, params, false).indexOf(elementId);
    // Index to page: with a page size of 20, indexes 0 to 19 are on page 1 and index 20 starts
    // page 2.
    return index < 0 ? 0 : index / params.getSize() + 1;
  }

  /* ------------------------------------------------------------------ writes */

  @Override
  public Map<String, Object> save(Map<String, Object> document) {
    return save(document, null);
  }

  @Override
  public Map<String, Object> save(Map<String, Object> document, Expression additionalWhere) {
    return save(document, additionalWhere, null);
  }

  @Override
  public Map<String, Object> save(Map<String, Object> document, Expression additionalWhere, Join[] additionalJoins) {
    // An existing document must be live here; deleted documents are only rewritten through
    // saveAlthoughIsDeleted.
    return saveDocument(document, additionalWhere, additionalJoins, false);
  }

  @Override
  public void saveMany(List<Map<String, Object>> documents, Expression additionalWhere, Join[] additionalJoins) {
    // Null or empty input writes nothing and opens no batch.
    if (documents == null || documents.isEmpty()) {
      return;
    }
    try {
      // All saves run inside one inBatch call, but each save still checks and stamps its own
      // document.
      dbService.getDb().inBatch(() -> documents.forEach(document -> saveDocument(document, additionalWhere, additionalJoins, false)));
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  @Override
  public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> document) {
    return saveAlthoughIsDeleted(document, null);
  }

  @Override
  public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> document, Expression additionalWhere) {
    return saveAlthoughIsDeleted(document, additionalWhere, null);
  }

  @Override
  public Map<String, Object> saveAlthoughIsDeleted(Map<String, Object> document, Expression additionalWhere, Join[] additionalJoins) {
    return saveDocument(document, additionalWhere, additionalJoins, true);
  }

  @Override
  public void delete(String id, Long teamId, Long userId, boolean destroy) {
    delete(id, teamId, userId, destroy, null);
  }

  @Override
  public void delete(String id, Long teamId, Long userId, boolean destroy, Expression additionalWhere) {
    delete(id, teamId, userId, destroy, additionalWhere, null);
  }

  @Override
  public void delete(String id, Long teamId, Long userId, boolean destroy, Expression additionalWhere, Join[] additionalJoins) {
    // The existence check runs before the write, so an unmatched id throws
    // NoDocumentFoundException and nothing is changed.
    requireDeletable(id, teamId, destroy, additionalWhere, additionalJoins);
    deleteDocument(id, userId, destroy);
  }

  @Override
  public void deleteMany(List<String> ids, Long teamId, Long userId, boolean destroy) {
    deleteMany(ids, teamId, userId, destroy, null);
  }

  @Override
  public void deleteMany(List<String> ids, Long teamId, Long userId, boolean destroy, Expression additionalWhere) {
    deleteMany(ids, teamId, userId, destroy, additionalWhere, null);
  }

  /**
   * All ids are checked before anything is written, so a missing one leaves every document as it
   * was.
   */
  @Override
  public void deleteMany(
      List<String> ids, Long teamId, Long userId, boolean destroy, Expression additionalWhere, Join[] additionalJoins) {
    // Null becomes an empty list, and the LinkedHashSet drops repeated ids while keeping
    // first-seen order, so each document is checked and written once.
    final List<String> distinctIds = new ArrayList<>(new LinkedHashSet<>(Optional.ofNullable(ids).orElse(List.of())));
    distinctIds.forEach(id -> requireDeletable(id, teamId, destroy, additionalWhere, additionalJoins));
    try {
      // The checked ids are deleted within one batch.
      dbService.getDb().inBatch(() -> distinctIds.forEach(id -> deleteDocument(id, userId, destroy)));
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /* ------------------------------------------------------------------ filter, sort, highlight */

  /**
   * ORs a case-insensitive whole-word search for each word of the filter (words shorter than the
   * minimum length are skipped) over each filterable field, at most maxWhereConditions conditions.
   * Null when there is nothing to search for.
   */
  protected Expression buildFilterWheres(PaginatorParams params, int maxWhereConditions) {
    // The terms come from searchTerms, which returns none when the params have no filter or no
    // filterable fields.
    final List<String> terms = searchTerms(params);
    if (terms.isEmpty()) {
      return null;
    }
    Expression filterWheres = null;
    int conditions = 0;
    // Fields form the outer loop, so when the limit cuts in, the last fields lose their terms
    // first. For example, with fields name and code, terms a and b, and a limit of 3, the
    // conditions are name~a, name~b and code~a.
    for (String field : params.getFilterableFields()) {
      // array wildcards (items.*.name) have no plain property path
      if (StringUtils.isBlank(field) || field.contains("*")) {
        continue;
      }
      for (String term : terms) {
        // Stops early and keeps the conditions built so far instead of failing.
        if (conditions >= maxWhereConditions) {
          return filterWheres;
        }
        // The field is lower-cased so it can be compared with the lower-cased term. The term's
        // regex characters are escaped before it goes into the template.
        final Expression condition = Function.lower(fieldExpression(field))
            .regex(Expression.string(String.format(AppConstants.SEARCH_DOCUMENTS_REGEX_TEMPLATE, escapeRegex(term))));
        // Conditions are joined with OR, so a document matches when any term occurs in any field.
        filterWheres = filterWheres == null ? condition : filterWheres.or(condition);
        conditions++;
      }
    }
    return filterWheres;
  }

  /**
   * The params' sort entries, or the default sort by in the params' direction (DESC when none).
   */
  protected Ordering[] getOrderingExpressions(PaginatorParams params) {
    List<PaginatorParams.SortEntry> sortEntries = params.getSortEntries();
    if (sortEntries.isEmpty()) {
      // With no sort entries and no direction, the sort is getDefaultSortBy descending, which is
      // updated_at newest first unless a subclass overrides it.
      sortEntries = List.of(new PaginatorParams.SortEntry(getDefaultSortBy(),
          Optional.ofNullable(params.getDirection()).orElse(PaginatorParams.Direction.DESC)));
    }
    return sortEntries.stream()
        .map(entry -> {
          // Sort names go through fieldExpression, so "metadata.x" sorts by the joined metadata
          // document's property.
          final Expression expression = fieldExpression(entry.getSort());
          // Any direction other than ASC, including null, sorts descending.
          return entry.getDirection() == PaginatorParams.Direction.ASC
              ? Ordering.expression(expression).ascending()
              : Ordering.expression(expression).descending();
        })
        .toArray(Ordering[]::new);
  }

  /**
   * Wraps each word that contains a search term in the filterable fields' string values (also
   * inside lists, "*" standing for every element) with a highlight tag. Changes the rows in place.
   */
  protected List<Map<String, Object>> highlightFilterableResults(List<Map<String, Object>> results, PaginatorParams params) {
    // Unlike the query conditions, the terms here are quoted with Pattern.quote and matched
    // case-insensitively, including non-ASCII letters through UNICODE_CASE.
    final List<Pattern> patterns = searchTerms(params).stream()
        .map(term -> Pattern.compile(String.format(AppConstants.HIGHLIGHT_SEARCH_REGEX_TEMPLATE, Pattern.quote(term)),
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE))
        .toList();
    // When there are no terms, the rows are returned untouched.
    if (patterns.isEmpty()) {
      return results;
    }
    for (Map<String, Object> row : results) {
      for (String field : params.getFilterableFields()) {
        if (StringUtils.isNotBlank(field)) {
          // Field paths are split on dots, so "items.*.name" walks list elements. The query filter
          // skips such paths, but highlighting handles them.
          highlight(row, Arrays.asList(field.split("\\.")), patterns);
        }
      }
    }
    return results;
  }

  /**
   * Retry with fewer search conditions when the database found the query too deep, as long as a
   * condition is left to drop.
   */
  protected boolean isRetryableLevelsExceeded(CouchbaseLiteRepositoryException error, int maxWhereConditions) {
    // At one condition or fewer there is nothing left to drop, so the loop in paginate ends by
    // rethrowing.
    if (maxWhereConditions <= 1) {
      return false;
    }
    // Walks the whole cause chain because runQuery and count wrap the CouchbaseLiteException
    // inside the repository exception.
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      if (StringUtils.containsIgnoreCase(cause.getMessage(), LEVELS_EXCEEDED_MESSAGE)) {
        log.warn("Query too deep with {} search conditions, retrying with fewer", maxWhereConditions);
        return true;
      }
    }
    return false;
  }

  /* ------------------------------------------------------------------ helpers */

  protected List<SelectResult> defaultSelects() {
    // The id is selected separately from all of the document's properties, so every row carries
    // it.
    return List.of(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all());
  }

  protected List<SelectResult> metadataSelects() {
    // Adds all properties of the metadata alias as a third column.
    return List.of(SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all(), SelectResult.all().from(METADATA_ALIAS));
  }

  /**
   * The id always comes along with the given selects.
   */
  protected List<SelectResult> selectsOrDefault(List<SelectResult> selects) {
    if (selects == null || selects.isEmpty()) {
      return defaultSelects();
    }
    final List<SelectResult> result = new ArrayList<>();
    // The id is added first so every row can still be keyed by id, whatever the caller selects.
    result.add(SelectResult.expression(Aliased.Meta.id));
    result.addAll(selects);
    return result;
  }

  protected Join[] joinsWithDefaults(Join[] additionalJoins) {
    return concatJoins(defaultJoins, additionalJoins);
  }

  protected static Join[] concatJoins(Join[] first, Join[] second) {
    // Either argument may be null and then counts as empty. Null entries are removed, and the
    // result is always a new array.
    return Stream.concat(Arrays.stream(Optional.ofNullable(first).orElse(new Join[0])),
            Arrays.stream(Optional.ofNullable(second).orElse(new Join[0])))
        .filter(Objects::nonNull)
        .toArray(Join[]::new);
  }

  /**
   * Document type, team (only for team documents and a given team id), not deleted unless asked
   * for, then the default wheres and the additional where.
   */
  protected Expression wheres(Long teamId, boolean includeDeleted, Expression additionalWhere) {
    // The document type condition is always present, so a query never reads another type.
    Expression where = Aliased.Expression.property(PROPERTY_DOCUMENT_TYPE).equalTo(Expression.string(documentType.getDocumentTypeValue()));
    // A null team id, or a type not tied to a team, reads across all teams; saveDocument relies on
    // this by passing null.
    if (teamId != null && documentType.isAssociatedWithTeam()) {
      where = where.and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
    }
    // isNotValued holds for a missing property as well as an explicit null, so both count as not
    // deleted.
    if (!includeDeleted) {
      where = where.and(Aliased.Expression.property(PROPERTY_DELETED_AT).isNotValued());
    }
    // The default wheres are ANDed in before the caller's condition.
    return CouchbaseUtils.conjunctWheres(CouchbaseUtils.conjunctWheres(where, defaultWheres), additionalWhere);
  }

  protected static Expression idsWhere(List<String> ids) {
    // The ids become string literals in one IN expression. The list must not be null, and the
    // public callers return early when it is empty.
    return Aliased.Meta.id.in(ids.stream().map(Expression::string).toArray(Expression[]::new));
  }

  /**
   * "metadata.x" is property x of the joined metadata document, anything else a property path of
   * the document.
   */
  protected static Expression fieldExpression(String field) {
    // Only the "metadata." prefix is special. For example,
    // "metadata.last_updated_at_including_children" becomes that property of the metadata alias,
    // while "customer.name" stays a nested path in the document.
    if (field.startsWith(METADATA_ALIAS + ".")) {
      return Expression.property(field.substring(METADATA_ALIAS.length() + 1)).from(METADATA_ALIAS);
    }
    return Aliased.Expression.property(field);
  }

  /**
   * Whether a document with the id matches the type, team, default and additional wheres and
   * joins (a null id matches nothing).
   */
  protected boolean existsById(String id, Long teamId, boolean includeDeleted, Expression additionalWhere, Join[] additionalJoins) {
    // Existence is decided by a count greater than zero over the same joins and conditions as the
    // reads.
    return id != null && count(joinsWithDefaults(additionalJoins),
        wheres(teamId, includeDeleted, CouchbaseUtils.conjunctWheres(Aliased.Meta.id.equalTo(Expression.string(id)), additionalWhere))) > 0;
  }

  protected Map<String, Object> findSingleById(
      String id, Long teamId, Expression additionalWhere, Join[] joins, boolean includeDeleted, List<SelectResult> selects) {
    // A null id returns null without querying.
    if (id == null) {
      return null;
    }
    final Expression where = CouchbaseUtils.conjunctWheres(Aliased.Meta.id.equalTo(Expression.string(id)), additionalWhere);
    return first(runQuery(selects, joins, wheres(teamId, includeDeleted, where)));
  }

  /**
   * The row with the latest valued stamp, or null.
   */
  protected Map<String, Object> findLatest(
      List<SelectResult> selects, Join[] joins, Long teamId, boolean includeDeleted, Expression additionalWhere, Expression stamp) {
    // Only rows with a valued stamp are considered, so a document without the property is never
    // returned.
    final Expression where = wheres(teamId, includeDeleted, CouchbaseUtils.conjunctWheres(additionalWhere, stamp.isValued()));
    // Orders by the stamp, descending, and keeps a single row at offset 0.
    final List<Map<String, Object>> rows = runQuery(selects, joins, where,
        new Ordering[]{Ordering.expression(stamp).descending()}, 1, 0);
    return first(rows);
  }

  protected static Map<String, Object> first(List<Map<String, Object>> rows) {
    // Returns null rather than throwing when there are no rows.
    return rows.isEmpty() ? null : rows.get(0);
  }

  protected List<Map<String, Object>> runQuery(List<SelectResult> selects, Join[] joins, Expression where) {
    // No ordering is passed, which also means runQuery applies no limit.
    return runQuery(selects, joins, where, null, null, null);
  }

  protected List<Map<String, Object>> runPagedQuery(
      List<SelectResult> selects, Join[] joins, Expression where, PaginatorParams params) {
    // The offset comes from the 1-based page: page 3 with a size of 20 skips 40 rows.
    return runQuery(selects, joins, where, getOrderingExpressions(params), params.getSize(),
        params.getSize() * (params.getPage() - 1));
  }

  /**
   * Runs select … from t1 [joins] where … [order by … [limit … offset …]] and turns the rows into
   * maps (t1 lifted to the top, the id under "id" and "_id").
   */
  protected List<Map<String, Object>> runQuery(
      List<SelectResult> selects, Join[] joins, Expression where, Ordering[] orderings, Integer limit, Integer offset) {
    final Database db = dbService.getDb();
    // Joins are always applied, as an empty array when the argument is null.
    final Where whereStage = QueryBuilder.select(selects.toArray(new SelectResult[0]))
        .from(Aliased.DataSource.database(db))
        .join(Optional.ofNullable(joins).orElse(new Join[0]))
        .where(where);
    Query query = whereStage;
    // A limit is applied only together with an ordering; a limit passed without orderings is
    // ignored.
    if (orderings != null && orderings.length > 0) {
      query = limit != null
          ? whereStage.orderBy(orderings).limit(Expression.intValue(limit), Expression.intValue(Math.max(offset, 0)))
          : whereStage.orderBy(orderings);
    }
    // The result set is closed once its rows have been copied into maps.
    try (ResultSet resultSet = query.execute()) {
      return CouchbaseUtils.resultsToList(resultSet.allResults(), db.getName());
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  protected int count(Join[] joins, Expression where) {
    // Counts all rows for the same source, joins and where as the data query, with no ordering or
    // limit.
    final Query query = QueryBuilder.select(SelectResult.expression(Function.count(Expression.string("*"))))
        .from(Aliased.DataSource.database(dbService.getDb()))
        .join(Optional.ofNullable(joins).orElse(new Join[0]))
        .where(where);
    try (ResultSet resultSet = query.execute()) {
      // a count query always has one row; its unnamed column is "$1"
      return resultSet.allResults().get(0).getInt("$1");
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * A positive total handed in with the params is reused instead of counting.
   */
  protected int totalOrCount(PaginatorParams params, Join[] joins, Expression where) {
    // For example, a total of 120 in the params skips the count, while 0 or null triggers one.
    return params.getTotal() != null && params.getTotal() > 0 ? params.getTotal() : count(joins, where);
  }

  /**
   * Ids in the params' order; only the params' page when paged, else all of them.
   */
  protected List<String> orderedIds(Join[] joins, Expression where, PaginatorParams params, boolean paged) {
    final List<SelectResult> selects = List.of(SelectResult.expression(Aliased.Meta.id));
    // When unpaged, every matching id is fetched in order, as findPagePosition needs.
    final List<Map<String, Object>> rows = paged
        ? runPagedQuery(selects, joins, where, params)
        : runQuery(selects, joins, where, getOrderingExpressions(params), null, null);
    // a document joined to several metadata documents comes once
    return rows.stream().map(row -> (String) row.get(PROPERTY_ID)).filter(Objects::nonNull).distinct().collect(Collectors.toList());
  }

  protected Collection collection() throws CouchbaseLiteException {
    // Throws a NullPointerException when the database has no default collection.
    return Objects.requireNonNull(dbService.getDb().getDefaultCollection());
  }

  protected static String now() {
    // The current instant, formatted in the stored pattern and zone.
    return DATE_FORMATTER.format(Instant.now());
  }

  /**
   * Upsert under the document's id, or a new "eloquent type::hex" id. An existing document must match the
   * type, the default and additional wheres and, unless includeDeleted, must not be deleted.
   */
  protected Map<String, Object> saveDocument(
      Map<String, Object> document, Expression additionalWhere, Join[] additionalJoins, boolean includeDeleted) {
    // Works on a copy, so the stamps added below never change the caller's map.
    final Map<String, Object> data = new LinkedHashMap<>(document);
    // A document_type in the map wins over the repository's type, and any such value is turned
    // into its string form.
    final String type = Optional.ofNullable(data.get(PROPERTY_DOCUMENT_TYPE)).map(String::valueOf)
        .orElse(documentType.getDocumentTypeValue());
    // id wins over _id, and blank or non-string values are skipped. Only when neither is usable is
    // a new id made, from the eloquent type or from the type itself when it has no eloquent type.
    final String id = Stream.of(data.get(PROPERTY_ID), data.get("_id"))
        .filter(value -> value instanceof String s && !s.isBlank()).map(String.class::cast).findFirst()
        .orElseGet(() -> CouchbaseUtils.getUniqueId(Optional.ofNullable(CouchbaseDocumentType.ofDocumentType(type))
            .map(CouchbaseDocumentType::getEloquentTypeValue).orElse(type)));
    try {
      // The document is looked up directly by id, without the where conditions, to tell an update
      // from an insert.
      final Document existing = collection().getDocument(id);
      // An existing document must also pass existsById, with the team left out as null; a new id
      // needs no check.
      if (existing != null && !existsById(id, null, includeDeleted, additionalWhere, additionalJoins)) {
        throw new NoDocumentFoundException(String.format("No %s document %s to update", documentType.getDocumentTypeValue(), id));
      }
      data.put(PROPERTY_ID, id);
      data.put("_id", id);
      data.put(PROPERTY_DOCUMENT_TYPE, type);
      // A caller's eloquent_type is kept; only a missing one is filled in from the repository
      // type.
      if (data.get(PROPERTY_ELOQUENT_TYPE) == null && documentType.getEloquentTypeValue() != null) {
        data.put(PROPERTY_ELOQUENT_TYPE, documentType.getEloquentTypeValue());
      }
      final String now = now();
      // A blank or missing created_at is taken from the stored document, or set to now for a new
      // one, so updates keep the original creation time.
      if (StringUtils.isBlank(Objects.toString(data.get(PROPERTY_CREATED_AT), null))) {
        data.put(PROPERTY_CREATED_AT, existing != null && existing.getString(PROPERTY_CREATED_AT) != null
            ? existing.getString(PROPERTY_CREATED_AT) : now);
      }
      // updated_at is always overwritten, whatever value the caller passed.
      data.put(PROPERTY_UPDATED_AT, now);
      final MutableDocument mutableDocument = new MutableDocument(id, data);
      // updated_by is stamped onto the document before it is saved.
      dbService.stampUpdatedBy(mutableDocument);
      collection().save(mutableDocument);
      // The document is read back after saving, so the result shows what was actually stored.
      return CouchbaseUtils.documentToMap(collection().getDocument(id));
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * A soft delete needs a live document, a purge any document matching team and wheres.
   */
  protected void requireDeletable(String id, Long teamId, boolean destroy, Expression additionalWhere, Join[] additionalJoins) {
    // !destroy is passed as includeDeleted. A purge (destroy false) may target a document that is
    // already deleted, while a soft delete (destroy true) must find a live one.
    if (!existsById(id, teamId, !destroy, additionalWhere, additionalJoins)) {
      throw new NoDocumentFoundException(String.format("No %s document %s to delete", documentType.getDocumentTypeValue(), id));
    }
  }

  protected void deleteDocument(String id, Long userId, boolean destroy) {
    try {
      if (!destroy) {
        // The purge removes the local document and sets no deleted_at value.
        collection().purge(id);
        return;
      }
      // requireDeletable has found the live document
      final String now = now();
      // The stored properties are copied, so only the deletion fields, updated_at and updated_by
      // change.
      final MutableDocument mutableDocument = new MutableDocument(id, collection().getDocument(id).toMap());
      mutableDocument.setValue(PROPERTY_DELETED_AT, now);
      mutableDocument.setValue(PROPERTY_DELETED_BY, userId);
      mutableDocument.setValue(PROPERTY_UPDATED_AT, now);
      dbService.stampUpdatedBy(mutableDocument);
      collection().save(mutableDocument);
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Lower-cased words of the filter with at least the minimum search length, without repeats.
   */
  protected static List<String> searchTerms(PaginatorParams params) {
    if (params == null || !params.hasFilter() || params.getFilterableFields() == null) {
      return List.of();
    }
    final Set<String> terms = new LinkedHashSet<>();
    // The filter is trimmed and split on runs of whitespace. For example, "  Pump  A12 " gives
    // "pump" and "a12", and any word shorter than the threshold is dropped.
    for (String word : params.getFilter().toLowerCase().trim().split("\\s+")) {
      if (word.length() >= AppConstants.SEARCH_FILTER_MIN_LENGTH_THRESHOLD) {
        terms.add(word);
      }
    }
    return new ArrayList<>(terms);
  }

  protected static String escapeRegex(String term) {
    // Each regex metacharacter is escaped with a backslash, so "c++" becomes "c\+\+" and the term
    // is matched literally inside the query regex.
    return term.replaceAll("[\\\\^$.|?*+()\\[\\]{}]", "\\\\$0");
  }

  @SuppressWarnings("unchecked")
  protected static void highlight(Object node, List<String> path, List<Pattern> patterns) {
    // An empty path ends the walk without changing anything.
    if (path.isEmpty()) {
      return;
    }
    final String key = path.get(0);
    final List<String> rest = path.subList(1, path.size());
    if (node instanceof List<?> list) {
      final List<Object> elements = (List<Object>) list;
      // Inside a list only "*" descends; any other key leaves the list unchanged.
      if ("*".equals(key)) {
        for (int i = 0; i < elements.size(); i++) {
          if (rest.isEmpty()) {
            // Elements are replaced through set, because the highlighted text is a new string.
            elements.set(i, highlightValue(elements.get(i), patterns));
          } else {
            highlight(elements.get(i), rest, patterns);
          }
        }
      }
    } else if (node instanceof Map<?, ?> map && map.containsKey(key)) {
      final Map<String, Object> values = (Map<String, Object>) map;
      if (rest.isEmpty()) {
        values.put(key, highlightValue(values.get(key), patterns));
      } else {
        highlight(values.get(key), rest, patterns);
      }
    }
  }

  protected static Object highlightValue(Object value, List<Pattern> patterns) {
    if (value instanceof List<?> list) {
      // A list is rebuilt as a new list with each element highlighted, and non-string elements
      // pass through unchanged.
      return list.stream().map(element -> highlightValue(element, patterns)).collect(Collectors.toList());
    }
    if (!(value instanceof String text)) {
      return value;
    }
    for (Pattern pattern : patterns) {
      // Each term's pattern runs over the output of the previous one, so all terms are marked in
      // the same text.
      text = pattern.matcher(text).replaceAll(HIGHLIGHT_REPLACEMENT);
    }
    return text;
  }
}

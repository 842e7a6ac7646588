/*
 * Reads and writes inspection documents in a Couchbase Lite database on top of a generic model
 * repository, and adds paging, filtering and sorting that reach into two related document kinds:
 * metadata fan-out documents, which carry an inspection's customer and contractor ids, and
 * inspection metadata documents. The constructor registers left joins to both kinds, which the
 * base repository's joined queries use. getPaginated sorts request filters by the document they
 * test, then picks one of four strategies: the base joined query, an in-memory sort on a metadata
 * field, pre-resolving ids through separate queries, or plain paging without joins. The join-free
 * paths load the page's documents and their metadata separately and put them back together in page
 * order. Saving also refreshes the fan-out documents, and scoped copies add per-user filters that
 * always force the joined strategy.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import static com.couchbase.lite.Expression.intValue;
import static com.couchbase.lite.Expression.longValue;
import static com.couchbase.lite.Expression.property;
import static com.couchbase.lite.Expression.string;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Function;
import com.couchbase.lite.Join;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.CouchbaseLiteRepositoryException;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Repository;

/**
 * The constructor calls dbService.getDb() right away to build its joins, so Spring must create the
 * couchbaseLiteConfig bean before this one.
 */
@Repository
@DependsOn("couchbaseLiteConfig")
public class InspectionRepository extends CouchbaseModelRepositoryImpl<Inspection> {

  private static final Logger log = LoggerFactory.getLogger(InspectionRepository.class);
  protected static final String PROPERTY_STATUS = "status";
  protected static final String PROPERTY_CONTACTS = "contacts";
  protected static final String PROPERTY_CUSTOMER_ID = "customer_id";
  protected static final String PROPERTY_CONTRACTOR_ID = "contractor_id";
  protected static final String PROPERTY_INSPECTOR_ID = "inspector_id";
  protected static final String PROPERTY_USER_ID = "user_id";
  protected static final String PROPERTY_TEAM_ID = "team_id";
  protected static final String PROPERTY_SAMPLE_DOCUMENT = "is_sample_document";
  /**
   * Field on a fan-out document holding the id of the inspection it belongs to; the fan-out join
   * and the fan-out id lookup both match on it.
   */
  protected static final String METADATA_PROPERTY_REFERENCE_DOCUMENT_ID = "reference_document_id";
  protected static final String METADATA_PROPERTY_CONTACTS_CUSTOMER_ID = "contacts_customer_id";
  protected static final String METADATA_PROPERTY_CONTACTS_CONTRACTOR_ID =
      "contacts_contractor_id";
  /**
   * Alias of the fan-out join; filters on contact ids must be qualified with it to hit the joined
   * fan-out row.
   */
  protected static final String METADATA_ALIAS = "t2";
  protected static final String DEFAULT_SORT_BY = "updated_at";
  /**
   * Used twice: as the alias of the inspection metadata join, and as the key under which the
   * join-free paths attach each inspection's metadata map to its document.
   */
  protected static final String INSPECTION_METADATA = "metadata";

  /**
   * Used by save to rebuild the fan-out documents after each saved inspection.
   */
  protected final MetadataFanoutRepository metadataFanoutRepo;
  /**
   * Expands one requested customer id into related customer ids according to the request's
   * hierarchy mode.
   */
  protected final CustomerRepository customerRepo;

  @Autowired
  public InspectionRepository(CouchbaseDbService dbService,
      MetadataFanoutRepository metadataFanoutRepo, CustomerRepository customerRepo) {
    super(dbService, Inspection.class, CouchbaseDocumentType.INSPECTION);
    this.metadataFanoutRepo = metadataFanoutRepo;
    this.customerRepo = customerRepo;

    // Both joins are left joins, so inspections with no fan-out or metadata document stay in
    // results. Each join also checks document_type, because the joined source is the whole
    // database and other document kinds could carry the same linking field.
    Join[] joins = {Join.leftJoin(DataSource.database(dbService.getDb()).as(METADATA_ALIAS)).on(
        Meta.id.from("t1").equalTo(
            property(METADATA_PROPERTY_REFERENCE_DOCUMENT_ID).from(METADATA_ALIAS)).and(
            property("document_type").from(METADATA_ALIAS)
                .equalTo(string(CouchbaseDocumentType.METADATA_FANOUT.getDocumentTypeValue())))),
        getMetadataLeftJoin()};
    // Handing the joins to the base class makes its default queries (getAll, the joined
    // getPaginated) able to use the t2 and metadata aliases; this repository's join-free queries
    // do not use them.
    super.addDefaultJoins(joins);
  }


  @Override
  public String getDefaultSortBy() {
    return DEFAULT_SORT_BY;
  }

  /**
   * Matches inspection metadata documents by their inspection_id field against the inspection's id
   * under alias t1.
   */
  public Join getMetadataLeftJoin() {
    return Join.leftJoin(DataSource.database(dbService.getDb()).as(INSPECTION_METADATA)).on(
        Meta.id.from("t1").equalTo(
            property("inspection_id").from(INSPECTION_METADATA)).and(
            property("document_type").from(INSPECTION_METADATA)
                .equalTo(string(CouchbaseDocumentType.INSPECTION_METADATA.getDocumentTypeValue()))));
  }

  public Join[] getMetadataLeftJoinArray() {
    return new Join[]{getMetadataLeftJoin()};
  }

  /**
   * Returns the team's distinct non-blank statuses among non-deleted inspections, sorted without
   * regard to case, e.g. ["closed", "Open", "pending"]. Any exception is logged and turned into an
   * empty list, so callers cannot tell a failure from a team with no statuses.
   */
  public List<String> getStatusesDistinct(Long teamId) {

    try {
      // isValued drops inspections whose status is missing or null; a deleted_at that is not
      // valued marks documents that are not soft-deleted.
      Expression wheres = Aliased.Expression.property("document_type").equalTo(
              string(documentType.getDocumentTypeValue()))
          .and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(longValue(teamId)))
          .and(Aliased.Expression.property(PROPERTY_STATUS).isValued())
          .and(Aliased.Expression.property("deleted_at").isNotValued());

      // groupBy yields one row per status value. defaultWheres is added so a scoped repository
      // only sees statuses of inspections in its scope.
      Query query = QueryBuilder.select(SelectResult.expression(Aliased.Expression.property(PROPERTY_STATUS)))
          .from(Aliased.DataSource.database(dbService.getDb())).where(
              CouchbaseUtils.conjunctWheres(wheres, defaultWheres))
          .groupBy(Aliased.Expression.property(PROPERTY_STATUS)).orderBy(
              Ordering.expression(Aliased.Expression.property(PROPERTY_STATUS)).ascending());

      List<Result> results = query.execute().allResults();

      // The query's ordering is replaced by a case-insensitive sort here; statuses that are empty
      // or only whitespace are dropped.
      return results.stream().map(result -> result.getString(PROPERTY_STATUS))
          .filter(Strings::isNotBlank).sorted(String::compareToIgnoreCase).collect(Collectors.toList());

    } catch (Exception e) {
      log.error("Error fetching documents", e);
      return List.of();
    }

  }

  /**
   * Returns ids of inspections whose fan-out document names any of the given customers. A null or
   * empty list returns at once with no query.
   */
  public List<String> getIdsByCustomerIds(List<String> customerIds, Long teamId) {
    if (customerIds == null || customerIds.isEmpty()) {
      return List.of();
    }
    Expression[] idsExpressions = customerIds.stream().map(Expression::string)
        .toArray(Expression[]::new);
    // The condition refers to alias t2, which exists only through the fan-out join registered in
    // the constructor.
    Expression wheres = Expression.property(METADATA_PROPERTY_CONTACTS_CUSTOMER_ID)
        .from(METADATA_ALIAS).in(idsExpressions);
    return getAll(teamId, wheres).stream().map(AbstractCouchbaseModel::getId).toList();
  }

  /**
   * Builds filter expressions from the request's extended filters, then chooses a query strategy.
   * Fan-out conditions (customer, contractor) and metadata date conditions are kept apart from
   * conditions on the inspection itself, because only the joined strategy can apply aliased join
   * conditions. The other strategies re-evaluate those filters with separate unaliased queries.
   */
  @Override
  public PaginatorTyped<Inspection> getPaginated(PaginatorParams params, Long teamId,
      boolean highlight) {
    // These fields are added to the request's selectable fields before any strategy runs.
    params.addSelectableFields(List.of(PROPERTY_TEAM_ID,
        PROPERTY_INSPECTOR_ID, PROPERTY_CONTACTS));
    List<String> customerIds = params.getExtendedFilterValues(PROPERTY_CUSTOMER_ID);
    // Captured before the hierarchy expansion so that an expansion returning no customers still
    // counts as a requested filter.
    boolean customerFilterRequested = !customerIds.isEmpty();
    String hierarchyModeValue = params.getExtendedFilterValue("hierarchy_mode");
    // With a hierarchy mode, each requested customer id is replaced by the ids customerRepo deems
    // relevant, with duplicates removed; e.g. ["c1", "c2"] may become ["c1", "c3", "c2"].
    if (Strings.isNotBlank(hierarchyModeValue) && !customerIds.isEmpty()) {
      CustomerHierarchyMode hierarchyMode = CustomerHierarchyMode.fromValue(hierarchyModeValue);
      customerIds = customerIds.stream()
          .flatMap(
              customerId -> customerRepo.getRelevantCustomerIds(customerId, hierarchyMode, teamId)
                  .stream())
          .distinct()
          .toList();
    }
    // If customers were requested but none remain, an empty page with total 0 is returned. Falling
    // through would drop the customer filter and list every inspection.
    if (customerFilterRequested
        && customerIds.isEmpty()) {
      return PaginatorTyped.from(new ArrayList<>(), params, 0);
    }

    List<String> contractorIds = params.getExtendedFilterValues(PROPERTY_CONTRACTOR_ID);
    List<Integer> inspectorIds = params.getExtendedFilterNumberValues(PROPERTY_INSPECTOR_ID);
    List<String> statuses = params.getExtendedFilterValues(PROPERTY_STATUS);

    // The from/to values are looked up under the raw field name, e.g.
    // "[metadata-finished_at][from]", while the property queried is the name with its "metadata-"
    // prefix stripped, here "finished_at", read from the metadata document.
    String rawDateField = params.getExtendedFilterValue("dateField");
    String fromDateStr = params.getExtendedFilterValue("[" + rawDateField + "][from]");
    String toDateStr = params.getExtendedFilterValue("[" + rawDateField + "][to]");
    boolean dateFieldIsFromMetadata = Strings.isNotBlank(rawDateField) && rawDateField.startsWith(
        "metadata-");
    String dateField =
        dateFieldIsFromMetadata ? rawDateField.replaceFirst("^metadata-", "") : rawDateField;

    // Three buckets: fanoutWheres test alias t2, metadataWheres test alias metadata, and
    // inspectionFieldWheres test the inspection under alias t1.
    Expression fanoutWheres = null;
    Expression metadataWheres = null;
    Expression inspectionFieldWheres = null;

    // Ids within one filter are ORed, e.g. customer c1 OR c2; the customer and contractor groups
    // are then ANDed into fanoutWheres.
    if (!customerIds.isEmpty()) {
      Expression whereClause = null;
      for (String id : customerIds) {
        Expression condition = property(METADATA_PROPERTY_CONTACTS_CUSTOMER_ID).from(METADATA_ALIAS)
            .equalTo(string(id));
        whereClause = whereClause == null ? condition : whereClause.or(condition);
      }
      fanoutWheres = CouchbaseUtils.conjunctWheres(fanoutWheres, whereClause);
    }

    if (!contractorIds.isEmpty()) {
      Expression whereClause = null;
      for (String id : contractorIds) {
        Expression condition = property(METADATA_PROPERTY_CONTACTS_CONTRACTOR_ID).from(
                METADATA_ALIAS)
            .equalTo(string(id));
        whereClause = whereClause == null ? condition : whereClause.or(condition);
      }
      fanoutWheres = CouchbaseUtils.conjunctWheres(fanoutWheres, whereClause);
    }

    // Inspector ids come in as integers and are compared as int values against inspector_id.
    if (!inspectorIds.isEmpty()) {
      Expression whereClause = null;
      for (Integer id : inspectorIds) {
        Expression condition = property(PROPERTY_INSPECTOR_ID).from("t1").equalTo(intValue(id));
        whereClause = whereClause == null ? condition : whereClause.or(condition);
      }
      inspectionFieldWheres = CouchbaseUtils.conjunctWheres(inspectionFieldWheres, whereClause);
    }

    if (!statuses.isEmpty()) {
      Expression whereClause = null;
      for (String s : statuses) {
        Expression condition = property(PROPERTY_STATUS).from("t1").equalTo(string(s));
        whereClause = whereClause == null ? condition : whereClause.or(condition);
      }
      inspectionFieldWheres = CouchbaseUtils.conjunctWheres(inspectionFieldWheres, whereClause);
    }

    // An unaliased copy of the metadata date filter is kept for the queries that read metadata
    // documents directly and have no metadata alias.
    Expression metadataDateFilterUnaliased = null;
    if (Strings.isNotBlank(dateField)) {
      Expression dateProp = property(dateField).from(
          dateFieldIsFromMetadata ? INSPECTION_METADATA : "t1");
      Expression dateFilter = buildDateRangeFilter(dateProp, fromDateStr, toDateStr);
      if (dateFilter != null) {
        if (dateFieldIsFromMetadata) {
          metadataWheres = CouchbaseUtils.conjunctWheres(metadataWheres, dateFilter);
          metadataDateFilterUnaliased =
              buildDateRangeFilter(property(dateField), fromDateStr, toDateStr);
        } else {
          inspectionFieldWheres = CouchbaseUtils.conjunctWheres(inspectionFieldWheres, dateFilter);
        }
      }
    }

    // Only the joined strategy passes these selects on; the join-free strategies load metadata
    // with their own query.
    List<SelectResult> additionalSelects = new ArrayList<>();
    additionalSelects.add(SelectResult.all().from(INSPECTION_METADATA));

    boolean needsFanoutFilter = !customerIds.isEmpty() || !contractorIds.isEmpty();
    boolean needsMetadataDateFilter = metadataDateFilterUnaliased != null;

    List<PaginatorParams.SortEntry> sortEntries = params.getSortEntries();
    boolean sortNeedsMetadataJoin =
        sortEntries.stream().anyMatch(e -> e.getSort() != null && e.getSort().startsWith("metadata"));
    // Exactly one sort entry on a metadata field can be handled by the in-memory sort; several
    // entries that include one need the joined query.
    boolean singleMetadataSort = sortNeedsMetadataJoin && sortEntries.size() == 1;

    // A single metadata sort is handled by the two-phase path below; other metadata sorts and
    // scoped repositories fall back to the joined query of the base repository.
    boolean needsFullJoin =
        (sortNeedsMetadataJoin && !singleMetadataSort) || defaultWheres != null;

    // A scoped repository has defaultWheres set, and the join-free helpers below do not apply
    // defaultWheres, so scoped paging always goes through the base joined query.
    if (needsFullJoin) {
      Expression additionalWheres = CouchbaseUtils.conjunctWheres(
          CouchbaseUtils.conjunctWheres(fanoutWheres, metadataWheres),
          inspectionFieldWheres);
      return super.getPaginated(params, teamId, additionalWheres,
          null, additionalSelects, highlight);
    }

    // Upper bound handed to buildFilterWheres; each retry lowers it by one.
    int maxWhereConditions = 44;

    // Each pass rebuilds the filter with the current bound. The loop ends on a returned page or on
    // a rethrown error that isRetryableLevelsExceeded does not accept.
    while (true) {
      Expression wheres = CouchbaseUtils.conjunctWheres(inspectionFieldWheres,
          buildFilterWheres(params, maxWhereConditions));

      try {
        // The metadata sort strategy comes first because it applies fan-out and metadata date
        // filters itself while building its candidate set.
        if (singleMetadataSort) {
          return getPaginatedWithMetadataSort(params, teamId, customerIds, contractorIds,
              metadataDateFilterUnaliased, wheres,
              sortEntries.get(0), highlight);
        }
        if (needsFanoutFilter || needsMetadataDateFilter) {
          return getPaginatedWithIdResolution(params, teamId, customerIds,
              contractorIds, metadataDateFilterUnaliased, wheres, highlight);
        }
        return getPaginatedWithoutMetadataJoin(params, teamId, wheres, highlight);
      } catch (CouchbaseLiteRepositoryException error) {
        // Errors that isRetryableLevelsExceeded rejects for the current bound go straight to the
        // caller without another attempt.
        if (!isRetryableLevelsExceeded(error, maxWhereConditions)) {
          throw error;
        }
        maxWhereConditions--;
      }
    }
  }

  /**
   * Builds a range filter on dateProp from optional bounds and returns null when both are blank,
   * so the caller adds no date condition. Values are compared as strings, so the range is
   * chronological only when stored values and bounds share one fixed-width format. The "is valued"
   * condition is added once, with whichever bound comes first.
   */
  private Expression buildDateRangeFilter(Expression dateProp, String fromDateStr,
      String toDateStr) {
    Expression dateFilter = null;
    Expression isNotNull = Expression.not(dateProp.isNotValued());
    if (Strings.isNotBlank(fromDateStr)) {
      Expression fromExpr = dateProp.greaterThanOrEqualTo(string(fromDateStr));
      dateFilter = CouchbaseUtils.conjunctWheres(fromExpr, isNotNull);
    }
    if (Strings.isNotBlank(toDateStr)) {
      Expression toExpr = dateProp.lessThanOrEqualTo(string(toDateStr));
      if (dateFilter != null) {
        dateFilter = CouchbaseUtils.conjunctWheres(dateFilter, toExpr);
      } else {
        dateFilter = CouchbaseUtils.conjunctWheres(toExpr, isNotNull);
      }
    }
    return dateFilter;
  }

  /**
   * Turns the fan-out and metadata date filters into an explicit id list and pages over
   * inspections limited to it. Null from the resolver means no id restriction; an empty list
   * returns an empty page with total 0 without running the paging query.
   */
  private PaginatorTyped<Inspection> getPaginatedWithIdResolution(PaginatorParams params, Long teamId,
      List<String> customerIds, List<String> contractorIds, Expression metadataDateFilterUnaliased,
      Expression inspectionFieldWheres, boolean highlight) {
    try {
      List<String> matchingIds = resolveCombinedFilterIds(customerIds, contractorIds,
          metadataDateFilterUnaliased);
      if (matchingIds != null && matchingIds.isEmpty()) {
        return PaginatorTyped.from(new ArrayList<>(), params, 0);
      }

      Expression wheres = inspectionFieldWheres;
      if (matchingIds != null) {
        Expression[] idsExpressions = matchingIds.stream().map(Expression::string).toArray(Expression[]::new);
        wheres = CouchbaseUtils.conjunctWheres(wheres, Aliased.Meta.id.in(idsExpressions));
      }

      return getPaginatedWithoutMetadataJoin(params, teamId, wheres, highlight);
    } catch (CouchbaseLiteException e) {
      // Wrapping into CouchbaseLiteRepositoryException lets getPaginated's retry loop catch the
      // failure.
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Combines the fan-out contact filter and the metadata date filter into a single id list.
   * Returns null if neither is active, an empty list if any active filter matches nothing, and the
   * intersection of the active filters otherwise.
   */
  private List<String> resolveCombinedFilterIds(List<String> customerIds,
      List<String> contractorIds, Expression metadataDateFilterUnaliased) throws CouchbaseLiteException {
    List<String> idsFromFanout = null;
    if (!customerIds.isEmpty() || !contractorIds.isEmpty()) {
      idsFromFanout = resolveInspectionIdsByFanoutFilter(customerIds, contractorIds);
    }

    List<String> idsFromMetadataDate = null;
    if (metadataDateFilterUnaliased != null) {
      idsFromMetadataDate = resolveInspectionIdsByMetadataFilter(metadataDateFilterUnaliased);
    }

    // The intersection keeps the fan-out list's order and any repeats in it; the id IN conditions
    // built from the result do not depend on either.
    if (idsFromFanout != null && idsFromMetadataDate != null) {
      Set<String> metadataDateIdSet = new HashSet<>(idsFromMetadataDate);
      return idsFromFanout.stream().filter(metadataDateIdSet::contains).collect(
          Collectors.toList());
    }
    if (idsFromFanout != null) {
      return idsFromFanout;
    }
    return idsFromMetadataDate;
  }

  /**
   * Two-phase retrieval for sorting by a metadata field: resolves the candidate ID set via simple
   * queries, sorts it in memory by the metadata field and paginates manually.
   */
  private PaginatorTyped<Inspection> getPaginatedWithMetadataSort(PaginatorParams params, Long teamId,
      List<String> customerIds, List<String> contractorIds,
      Expression metadataDateFilterUnaliased, Expression inspectionFieldWheres,
      PaginatorParams.SortEntry sortEntry, boolean highlight) {
    // Lists every matching id, sorts them in memory by the metadata value, cuts out the requested
    // page, and only then loads full documents for that page.
    try {
      List<String> candidateIds = resolveCandidateInspectionIds(teamId, inspectionFieldWheres,
          customerIds, contractorIds, metadataDateFilterUnaliased);
      // The total is the candidate count itself, so no separate count query runs.
      int totalCount = candidateIds.size();

      if (candidateIds.isEmpty()) {
        return PaginatorTyped.from(new ArrayList<>(), params, 0);
      }

      // E.g. a sort of "metadata.finished_at" reads field finished_at from the metadata documents.
      String metadataFieldName = sortEntry.getSort().replaceFirst("^metadata\\.", "");
      boolean ascending = sortEntry.getDirection() == PaginatorParams.Direction.ASC;

      // Candidates without a metadata document, or without the field, get no entry and sort as
      // blank.
      Map<String, Object> sortValueByInspectionId =
          findMetadataSortValueByIds(candidateIds, metadataFieldName);

      List<String> sortedIds = new ArrayList<>(candidateIds);
      sortedIds.sort((idA, idB) -> compareMetadataValues(sortValueByInspectionId, idA, idB,
          ascending));

      // Pages are 1-based: size 20 and page 3 give from 40 and to min(60, n); with 45 candidates
      // the page is ids 40 to 44. A page beyond the end yields an empty page that still reports
      // the full total.
      int from = params.getSize() * (params.getPage() - 1);
      int to = Math.min(from + params.getSize(), sortedIds.size());
      List<String> pageIds = from >= sortedIds.size() ? new ArrayList<>() : sortedIds.subList(from, to);
      if (pageIds.isEmpty()) {
        return PaginatorTyped.from(new ArrayList<>(), params, totalCount);
      }

      // Documents are reloaded with team and deleted checks; an id missing from the reload is
      // skipped below. On duplicate ids the map keeps the first row.
      List<Map<String, Object>> docsById = findManyWithoutJoins(pageIds, teamId);
      Map<String, Map<String, Object>> docsByIdMap =
          docsById.stream().collect(Collectors.toMap(d -> (String) d.get("id"), d -> d, (a, b) -> a));

      Map<String, Map<String, Object>> metadataByInspectionId =
          findInspectionMetadataByIds(pageIds);

      List<Map<String, Object>> orderedDocs = new ArrayList<>();
      for (String id : pageIds) {
        Map<String, Object> doc = docsByIdMap.get(id);
        if (doc == null) {
          continue;
        }
        Map<String, Object> metadata = metadataByInspectionId.get(id);
        if (metadata != null) {
          // Metadata is attached by mutating the loaded document map under the key "metadata".
          doc.put(INSPECTION_METADATA, metadata);
        }
        orderedDocs.add(doc);
      }

      if (highlight) {
        orderedDocs = highlightFilterableResults(orderedDocs, params);
      }

      // Rows that toModel cannot convert are dropped, so a page can hold fewer items than
      // requested while the total stays unchanged.
      List<Inspection> inspections = orderedDocs.stream()
          .map(this::toModel)
          .filter(Objects::nonNull)
          .toList();
      return PaginatorTyped.from(inspections, params, totalCount);
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Maps each inspection id to the value of one metadata field. If an inspection has several
   * metadata documents, the last row read wins. An empty id list returns an empty map without
   * querying.
   */
  private Map<String, Object> findMetadataSortValueByIds(List<String> inspectionIds, String fieldName)
      throws CouchbaseLiteException {
    if (inspectionIds.isEmpty()) {
      return Map.of();
    }
    Expression[] idsExpressions = inspectionIds.stream().map(Expression::string).toArray(Expression[]::new);
    Expression wheres = property("document_type").equalTo(
            string(CouchbaseDocumentType.INSPECTION_METADATA.getDocumentTypeValue()))
        .and(property("inspection_id").in(idsExpressions));

    Query query = QueryBuilder.select(
        SelectResult.expression(property("inspection_id")),
        SelectResult.expression(property(fieldName))
    ).from(DataSource.database(dbService.getDb())).where(wheres);

    Map<String, Object> result = new HashMap<>();
    try (ResultSet resultSet = query.execute()) {
      for (Result row : resultSet.allResults()) {
        String inspectionId = row.getString("inspection_id");
        if (inspectionId != null) {
          result.put(inspectionId, row.getValue(fieldName));
        }
      }
    }
    return result;
  }

  /**
   * Blank values (null or "") come first in ascending order and last in descending order. Two
   * numbers compare numerically. Any other pair compares as case-insensitive strings, so the
   * number 10 against the string "9" compares as "10" before "9". E.g. ascending: null, 2, 10; "A"
   * before "b".
   */
  private int compareMetadataValues(Map<String, Object> sortValueByInspectionId, String idA,
      String idB, boolean ascending) {
    Object valA = sortValueByInspectionId.get(idA);
    Object valB = sortValueByInspectionId.get(idB);
    boolean aBlank = valA == null || "".equals(valA);
    boolean bBlank = valB == null || "".equals(valB);
    if (aBlank && bBlank) {
      return 0;
    }
    if (aBlank) {
      return ascending ? -1 : 1;
    }
    if (bBlank) {
      return ascending ? 1 : -1;
    }
    int cmp;
    if (valA instanceof Number && valB instanceof Number) {
      cmp = Double.compare(((Number) valA).doubleValue(), ((Number) valB).doubleValue());
    } else {
      cmp = valA.toString().compareToIgnoreCase(valB.toString());
    }
    return ascending ? cmp : -cmp;
  }

  /**
   * Queries ids of non-deleted team inspections that pass the inspection-field filters and, if any
   * are active, the resolved fan-out/metadata ids. defaultWheres is not applied; this path only
   * runs when it is null.
   */
  private List<String> resolveCandidateInspectionIds(Long teamId, Expression inspectionFieldWheres,
      List<String> customerIds, List<String> contractorIds,
      Expression metadataDateFilterUnaliased) throws CouchbaseLiteException {
    List<String> filterIds = resolveCombinedFilterIds(customerIds, contractorIds, metadataDateFilterUnaliased);

    if (filterIds != null && filterIds.isEmpty()) {
      return new ArrayList<>();
    }

    Expression wheres = Aliased.Expression.property("document_type")
        .equalTo(Expression.string(documentType.getDocumentTypeValue()))
        .and(Aliased.Expression.property("deleted_at").isNotValued())
        .and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));
    if (inspectionFieldWheres != null) {
      wheres = wheres.and(inspectionFieldWheres);
    }
    if (filterIds != null) {
      Expression[] idsExpressions = filterIds.stream().map(Expression::string).toArray(Expression[]::new);
      wheres = wheres.and(Aliased.Meta.id.in(idsExpressions));
    }

    Query query = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id))
        .from(Aliased.DataSource.database(dbService.getDb())).where(wheres);

    List<String> ids = new ArrayList<>();
    try (ResultSet resultSet = query.execute()) {
      for (Result row : resultSet.allResults()) {
        // The id column is read under "_id" and, failing that, under "id".
        String id = Optional.ofNullable(row.getString("_id")).orElse(row.getString("id"));
        if (id != null) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  /**
   * Returns inspection_id of every metadata document passing the date filter. Team and deletion
   * are not checked here; the later queries on inspection documents add those conditions.
   */
  private List<String> resolveInspectionIdsByMetadataFilter(Expression metadataDateFilterUnaliased) throws CouchbaseLiteException {
    Expression wheres = property("document_type").equalTo(
            string(CouchbaseDocumentType.INSPECTION_METADATA.getDocumentTypeValue()))
        .and(metadataDateFilterUnaliased);

    Query query = QueryBuilder.select(SelectResult.expression(property("inspection_id")))
        .from(DataSource.database(dbService.getDb())).where(wheres);

    List<String> ids = new ArrayList<>();
    try (ResultSet resultSet = query.execute()) {
      for (Result result : resultSet.allResults()) {
        String inspectionId = result.getString("inspection_id");
        if (inspectionId != null) {
          ids.add(inspectionId);
        }
      }
    }
    return ids;
  }

  /**
   * Returns reference_document_id of fan-out documents matching the filters: any listed customer
   * AND any listed contractor when both lists are given. There is no team condition here; the
   * inspection queries that use the ids apply it.
   */
  private List<String> resolveInspectionIdsByFanoutFilter(List<String> customerIds,
      List<String> contractorIds) throws CouchbaseLiteException {

    Expression wheres = property("document_type").equalTo(
        string(CouchbaseDocumentType.METADATA_FANOUT.getDocumentTypeValue()));

    if (!customerIds.isEmpty()) {
      Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
      wheres = wheres.and(property(METADATA_PROPERTY_CONTACTS_CUSTOMER_ID).in(idsExpressions));
    }

    if (!contractorIds.isEmpty()) {
      Expression[] idsExpressions = contractorIds.stream().map(Expression::string).toArray(Expression[]::new);
      wheres = wheres.and(property(METADATA_PROPERTY_CONTACTS_CONTRACTOR_ID).in(idsExpressions));
    }

    Query query = QueryBuilder.select(SelectResult.expression(
            property(METADATA_PROPERTY_REFERENCE_DOCUMENT_ID)))
        .from(DataSource.database(dbService.getDb())).where(wheres);

    List<String> ids = new ArrayList<>();
    try (ResultSet resultSet = query.execute()) {
      for (Result result : resultSet.allResults()) {
        String referenceDocumentId = result.getString(METADATA_PROPERTY_REFERENCE_DOCUMENT_ID);
        if (referenceDocumentId != null) {
          ids.add(referenceDocumentId);
        }
      }
    }
    return ids;
  }

  /**
   * Runs the pagination (ORDER BY/LIMIT/OFFSET) on the inspection documents alone, without any
   * join. The documents of the page and their inspection metadata documents are then loaded by ID
   * in separate queries and reassembled in the order of the ID query.
   */
  private PaginatorTyped<Inspection> getPaginatedWithoutMetadataJoin(PaginatorParams params, Long teamId,
      Expression additionalWheres, boolean highlight) {

    // Filters inspections to this type, not deleted, and the team, plus the caller's conditions.
    // defaultWheres is not included; getPaginated reaches this path only when it is null.
    Expression wheres = Aliased.Expression.property("document_type").equalTo(
            Expression.string(documentType.getDocumentTypeValue()))
        .and(Aliased.Expression.property("deleted_at").isNotValued())
        .and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)));

    if (additionalWheres != null) {
      wheres = wheres.and(additionalWheres);
    }

    try {
      // 1. single ID query with LIMIT/OFFSET, no join
      Query idQuery = QueryBuilder.select(SelectResult.expression(Aliased.Meta.id))
          .from(Aliased.DataSource.database(dbService.getDb())).where(wheres)
          .orderBy(getOrderingExpressions(params))
          .limit(Expression.intValue(params.getSize()),
              Expression.intValue(params.getSize() * (params.getPage() - 1)));

      // Rows are converted with CouchbaseUtils.resultsToList, after which each id is read under
      // the key "id".
      List<String> ids;
      try (ResultSet resultSet = idQuery.execute()) {
        ids = CouchbaseUtils.resultsToList(resultSet.allResults(),
                dbService.getDb().getName())
            .stream()
            .map(row -> (String) row.get("id"))
            .collect(Collectors.toList());
      }

      // A positive total supplied with the request is reused as is, e.g. 137, to skip the count
      // query; a null or zero total triggers countWithWheres over the same conditions.
      int totalCount = params.getTotal() != null && params.getTotal().intValue() > 0
          ? params.getTotal().intValue()
          : countWithWheres(wheres);

      // An empty id list, e.g. a page past the end, still reports the counted total.
      if (ids.isEmpty()) {
        return PaginatorTyped.from(new ArrayList<>(), params, totalCount);
      }

      // 2. separate simple query for the inspection main documents (by ID, no join)
      List<Map<String, Object>> docsById = findManyWithoutJoins(ids, teamId);
      Map<String, Map<String, Object>> docsByIdMap =
          docsById.stream().collect(Collectors.toMap(d -> (String) d.get("id"), d -> d, (a, b) -> a));

      // 3. separate simple query for the metadata documents
      Map<String, Map<String, Object>> metadataByInspectionId =
          findInspectionMetadataByIds(ids);

      // 4. reassemble in the original ordering from the ID query
      List<Map<String, Object>> orderedDocs = new ArrayList<>();
      // Iterating the id list rather than the loaded documents keeps the ORDER BY result order.
      // Ids whose document was not returned by the second query are skipped.
      for (String id : ids) {
        Map<String, Object> doc = docsByIdMap.get(id);
        if (doc == null) {
          continue;
        }
        Map<String, Object> metadata = metadataByInspectionId.get(id);
        if (metadata != null) {
          doc.put(INSPECTION_METADATA, metadata);
        }
        orderedDocs.add(doc);
      }

      if (highlight) {
        orderedDocs = highlightFilterableResults(orderedDocs, params);
      }

      List<Inspection> inspections = orderedDocs.stream()
          .map(this::toModel)
          .filter(Objects::nonNull)
          .toList();
      return PaginatorTyped.from(inspections, params, totalCount);
    } catch (CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  /**
   * Loads full inspection documents by id, rechecking type, deletion and team, and selects the id
   * alongside all properties. An empty id list returns an empty list without querying.
   */
  private List<Map<String, Object>> findManyWithoutJoins(List<String> ids, Long teamId)
      throws CouchbaseLiteException {
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    Expression[] idsExpressions = ids.stream().map(Expression::string).toArray(Expression[]::new);
    Expression wheres = Aliased.Expression.property("document_type")
        .equalTo(Expression.string(documentType.getDocumentTypeValue()))
        .and(Aliased.Expression.property("deleted_at").isNotValued())
        .and(Aliased.Expression.property(PROPERTY_TEAM_ID).equalTo(Expression.longValue(teamId)))
        .and(Aliased.Meta.id.in(idsExpressions));

    Query query = QueryBuilder.select(
            SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
        .from(Aliased.DataSource.database(dbService.getDb())).where(wheres);

    try (ResultSet resultSet = query.execute()) {
      return CouchbaseUtils.resultsToList(resultSet.allResults(),
          dbService.getDb().getName());
    }
  }

  /**
   * Counts documents matching wheres. The unnamed count expression is read from the first row
   * under "$1", the key Couchbase Lite gives an unaliased first select expression.
   */
  private int countWithWheres(Expression wheres) throws CouchbaseLiteException {
    Query countQuery = QueryBuilder.select(
            SelectResult.expression(Function.count(Expression.string("*"))))
        .from(Aliased.DataSource.database(dbService.getDb())).where(wheres);

    try (ResultSet countResult = countQuery.execute()) {
      return countResult.allResults().get(0).getInt("$1");
    }
  }

  /**
   * Maps each inspection id to its metadata document as a map; with several metadata documents for
   * one inspection, the last row read wins. An empty list returns an empty map.
   */
  private Map<String, Map<String, Object>> findInspectionMetadataByIds(List<String> inspectionIds)
      throws CouchbaseLiteException {
    if (inspectionIds.isEmpty()) {
      return Map.of();
    }
    Expression[] idsExpressions = inspectionIds.stream().map(Expression::string).toArray(Expression[]::new);
    Expression wheres = property("document_type").equalTo(
            string(CouchbaseDocumentType.INSPECTION_METADATA.getDocumentTypeValue()))
        .and(property("inspection_id").in(idsExpressions));

    Query query = QueryBuilder.select(SelectResult.all())
        .from(DataSource.database(dbService.getDb())).where(wheres);

    Map<String, Map<String, Object>> result = new HashMap<>();
    try (ResultSet resultSet = query.execute()) {
      List<Map<String, Object>> rows = CouchbaseUtils.resultsToList(resultSet.allResults(),
          dbService.getDb().getName());
      for (Map<String, Object> row : rows) {
        String inspectionId = (String) row.get("inspection_id");
        if (inspectionId != null) {
          result.put(inspectionId, row);
        }
      }
    }
    return result;
  }


  /**
   * The fan-out runs only after the base save has returned, using the saved instance. If the
   * fan-out throws, the inspection stays saved and the exception reaches the caller.
   */
  @Override
  public Inspection save(Inspection inspection) {
    Inspection savedInspection = super.save(inspection);
    metadataFanoutRepo.fanoutInspectionMetadata(savedInspection);
    return savedInspection;
  }


  /**
   * A restricted identity gets a new repository carrying the scope as default wheres. Otherwise
   * this shared instance is returned unchanged, so adding default wheres never touches it.
   */
  public InspectionRepository getScopedRepo(Identity identity) {

    Expression scope = this.getScope(identity);
    if (scope != null) {
      InspectionRepository scopedRepo = new InspectionRepository(dbService, metadataFanoutRepo,
          customerRepo);
      scopedRepo.addDefaultWheres(scope);
      return scopedRepo;
    } else {
      return this;
    }
  }

  /**
   * Returns null, meaning no restriction, when user.isRestricted is false for the two inspection
   * view permissions. Otherwise it limits results to inspections whose inspector_id equals the
   * user's id.
   */
  protected Expression getScope(Identity identity) {

    User user = identity.getUser();
    identity.getTeam();

    if (!user.isRestricted(Permission.TEAM_INSPECTIONS_VIEW, Permission.TEAM_INSPECTIONS_VIEW_SCOPED)) {
      return null;
    }

    return property(PROPERTY_INSPECTOR_ID).from("t1").equalTo(longValue(user.getId()));
  }


  /**
   * Sets the given owner on both signatures, every file attachment and every report, in memory
   * only; null lists count as empty. Nothing is saved here.
   */
  public void refreshAttachmentsOwner(Inspection inspection, Owner owner) {
    Optional.ofNullable(inspection.getSignatureInspector())
        .ifPresent(logo -> logo.setOwner(owner));

    Optional.ofNullable(inspection.getSignatureCustomer())
        .ifPresent(logo -> logo.setOwner(owner));

    Optional.ofNullable(inspection.getFileAttachments()).orElse(List.of())
        .forEach(fileAttachment -> fileAttachment.setOwner(owner));

    Optional.ofNullable(inspection.getReports()).orElse(List.of())
        .forEach(report -> report.setOwner(owner));
  }

  /**
   * Returns all sample inspections (marked with is_sample_document = true) for a specific team.
   */
  public List<Inspection> getAllSampleInspections(Long teamId) {
    // Compares against boolean true, so documents lacking the field or holding any other value are
    // excluded.
    Expression whereExpression =
        property(PROPERTY_SAMPLE_DOCUMENT).from("t1").equalTo(Expression.booleanValue(true));
    return super.getAll(teamId, whereExpression);
  }

  /**
   * Loads the team's non-deleted inspections with updated_at as the only extra selected property.
   */
  public List<Inspection> getAllWithIdAndUpdatedAtOnly(Long teamId) {
    List<SelectResult> selectResults = List.of(SelectResult.expression(
        Aliased.Expression.property("updated_at")));
    Expression whereCondition = Aliased.Expression.property("deleted_at").isNotValued();
    return super.getAllWithSelect(teamId, whereCondition, null,
        selectResults);
  }

  /**
   * Counts the team's non-deleted inspections for one inspector; a null inspectorId counts those
   * with no inspector_id. The count is the size of the loaded list, and a null list counts as 0.
   */
  public Integer getCountInspectionsByInspectorId(Long teamId, Long inspectorId) {
    List<SelectResult> selectResults = List.of(SelectResult.expression(
        Aliased.Expression.property("updated_at")));
    Expression whereExpression =
        inspectorId != null ? property(PROPERTY_INSPECTOR_ID).from(
            "t1").equalTo(
            longValue(inspectorId)) : property(
            PROPERTY_INSPECTOR_ID).from("t1").isNotValued();
    whereExpression = whereExpression.and(
        Aliased.Expression.property("deleted_at").isNotValued());
    List<Inspection> temp = super.getAllWithSelect(teamId, whereExpression, null,
        selectResults);
    return (temp != null)
        ? temp.size()
        : 0;
  }

  /**
   * Counts the team's non-deleted inspections as the size of the loaded list; a null list counts
   * as 0.
   */
  public Integer getCountInspectionsForTeam(Long teamId) {
    List<SelectResult> selectResults = List.of(SelectResult.expression(
        Aliased.Expression.property("updated_at")));
    Expression whereExpression = Expression.property("deleted_at").isNotValued();
    List<Inspection> temp = super.getAllWithSelect(teamId, whereExpression, null,
        selectResults);
    return (temp != null)
        ? temp.size()
        : 0;
  }


}

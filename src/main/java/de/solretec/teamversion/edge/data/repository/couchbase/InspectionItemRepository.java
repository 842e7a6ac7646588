/*
 * Reads and writes inspection item documents in a Couchbase Lite database on top of a generic
 * model repository base. The constructor registers a default left join to each item's metadata
 * document under the alias "metadata", and the paginated queries add that document's columns to
 * every row. The filter methods turn PaginatorParams extended filters and explicit arguments into
 * Couchbase Lite expressions, AND them together through CouchbaseUtils.conjunctWheres and hand
 * them to the base getPaginated. InspectionRepository resolves customers to inspection ids and
 * supplies the permission scope that getScopedRepo adds as a default where. The save paths copy
 * team and inspector ids from the attached inspection before delegating.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.ArrayFunction;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.Meta;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class InspectionItemRepository extends CouchbaseModelRepositoryImpl<InspectionItem> {
  private static final Logger log = LoggerFactory.getLogger(InspectionItemRepository.class);

  protected static final String PROPERTY_STATUS = "status";
  protected static final String PROPERTY_CUSTOMER_ID = "customer_id";
  protected static final String PROPERTY_INSPECTION_ID = "inspection_id";
  protected static final String PROPERTY_INVENTORY_ITEM_ID = "inventory_item_id";
  protected static final String PROPERTY_PRODUCT_ID = "product_id";
  /**
   * Dotted path into the item's nested product object; only the product filter of
   * getPaginatedExtended uses it.
   */
  protected static final String NESTED_PROPERTY_PRODUCT_ID = "product.product_id";
  /**
   * An array property, so it is matched by membership with ArrayFunction.contains rather than by
   * equality.
   */
  protected static final String PROPERTY_INSPECTION_LIST_TEMPLATE_IDS = "inspection_list_templates_ids";
  protected static final String DEFAULT_SORT_BY = "updated_at";
  protected static final String JOIN_TABLE_ALIAS = "t2";
  /**
   * Alias of the joined metadata data source; SelectResult.all().from(alias) also returns the
   * metadata columns under this key in each result.
   */
  protected static final String INSPECTION_ITEM_METADATA = "metadata";

  /**
   * Resolves customer ids to inspection ids in getPaginatedExtended and computes the visible
   * inspection ids in getScope.
   */
  protected final InspectionRepository inspectionRepo;


  @Autowired
  public InspectionItemRepository(CouchbaseDbService dbService,
                                  InspectionRepository inspectionRepo) {
    super(dbService, InspectionItem.class, CouchbaseDocumentType.INSPECTION_ITEM);

    this.inspectionRepo = inspectionRepo;

    // Left join each item with its metadata document
    Join[] joins = new Join[] {
            Join.leftJoin(
                            DataSource.database(dbService.getDb()).as(INSPECTION_ITEM_METADATA))
                    .on(
                            Meta.id.from("t1").equalTo(
                                            Expression.property("inspection_item_id").from(
                                                    INSPECTION_ITEM_METADATA))
                                    .and(
                                            Expression.property("document_type")
                                                    .from(INSPECTION_ITEM_METADATA)
                                                    .equalTo(Expression.string(
                                                            CouchbaseDocumentType.INSPECTION_ITEM_METADATA.documentTypeValue)))),
    };

    // A left join keeps items that have no metadata document. The document_type check stops other
    // documents that carry an inspection_item_id from joining. The joins are registered as
    // defaults so base queries include them, while getCountByInspectionId and
    // getAllAlthoughIsDeletedWithoutJoins query without them.
    super.addDefaultJoins(joins);
  }

  /**
   * Builds its own query instead of going through the base, so it adds no deleted_at condition, no
   * default joins and no default wheres. Only the document type and, for team-bound types, the
   * team id restrict the rows.
   */
  public List<InspectionItem> getAllAlthoughIsDeletedWithoutJoins(final Long teamId) {
    Expression wheres = Aliased.Expression.property("document_type")
            .equalTo(Expression.string(this.documentType.documentTypeValue));

    if (this.documentType.isAssociatedWithTeam()) {
      wheres = wheres.and(
              Aliased.Expression.property("team_id")
                      .equalTo(Expression.longValue(teamId)));
    }

    try {
      Query query = QueryBuilder.select(
                      SelectResult.expression(Aliased.Meta.id), Aliased.SelectResult.all())
              .from(Aliased.DataSource.database(this.dbService.getDb()))
              .where(wheres);

      List<Map<String, Object>> data;

      // try-with-resources closes the ResultSet once its rows have been copied into maps, before
      // they are mapped to models.
      try (
              ResultSet resultSet = query.execute()) {
        data = CouchbaseUtils.resultsToList(resultSet.allResults(), this.dbService.getDb().getName());
      }

      // Rows that toModel turns into null are dropped instead of being returned as null entries.
      return data.stream()
              .map(this::toModel)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
    }
    catch (
            CouchbaseLiteException e) {
      throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
    }
  }

  @Override
  public String getDefaultSortBy() {
    return DEFAULT_SORT_BY;
  }

  /**
   * Every filter present is ANDed. Values within one list filter are ORed, so filters
   * {customer_id:[A,B], status:[open]} give (customer_id=A OR customer_id=B) AND status=open.
   */
  public PaginatorTyped<InspectionItem> getPaginated(final PaginatorParams params, final Long teamId,
                                                     final String customerId, final String inspectionId) {
    params.addSelectableFields(List.of(PROPERTY_CUSTOMER_ID, PROPERTY_INSPECTION_ID));

    Expression additionalWheres = null;

    // Copied so that adding the explicit argument never changes the list returned by params. The
    // argument is added only if it is non-blank and not already present, so customerId B with
    // filter [A,B] still yields [A,B].
    List<String> customerIds = new ArrayList<>(params.getExtendedFilterValues(PROPERTY_CUSTOMER_ID));
    if (customerId != null && !customerId.isBlank() && !customerIds.contains(customerId)) {
      customerIds.add(customerId);
    }

    // The date field name keys the range filters: dateField "created_at" reads
    // "[created_at][from]" and "[created_at][to]". Without a dateField the lookups still run, but
    // the date block below is skipped.
    String dateField = params.getExtendedFilterValue("dateField");

    String fromDateStr = params.getExtendedFilterValue("[" + dateField + "][from]");
    String toDateStr = params.getExtendedFilterValue("[" + dateField + "][to]");

    List<String> statuses = params.getExtendedFilterValues(PROPERTY_STATUS);

    if (!customerIds.isEmpty()) {
      Expression whereClause = null;
      for (String id : customerIds) {
        Expression condition = Expression.property(PROPERTY_CUSTOMER_ID).equalTo(Expression.string(id));
        whereClause = (whereClause == null) ? condition : whereClause.or(condition);
      }
      additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
    }

    // A non-null explicit inspectionId wins over the filter value even when blank. For example, ""
    // hides a filter value and then adds no inspection condition.
    String inspectionIdValue = Optional.ofNullable(inspectionId)
            .orElse(params.getExtendedFilterValue(PROPERTY_INSPECTION_ID));

    if (Strings.isNotBlank(inspectionIdValue)) {
      additionalWheres = CouchbaseUtils.conjunctWheres(
              additionalWheres,
              Aliased.Expression.property(PROPERTY_INSPECTION_ID)
                      .equalTo(Expression.string(inspectionIdValue)));
    }

    if (!statuses.isEmpty()) {
      Expression whereClause = null;
      for (String s : statuses) {
        // Qualified with "t1" so the status comes from the item document rather than from the
        // joined metadata, which is also in scope.
        Expression condition = Expression.property(PROPERTY_STATUS).from("t1").equalTo(Expression.string(s));
        whereClause = (whereClause == null) ? condition : whereClause.or(condition);
      }
      additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
    }

    List<SelectResult> additionalSelects = new ArrayList<>();
    additionalSelects.add(SelectResult.all().from(INSPECTION_ITEM_METADATA));

    // Bounds are compared as strings, so they must use the same text format as the stored values
    // for the range to order correctly.
    if (Strings.isNotBlank(dateField)) {
      boolean dateFieldIsFromMetadata = false;

      // A "metadata-" prefix selects the field from the joined metadata document
      if (dateField.startsWith("metadata-")) {
        dateFieldIsFromMetadata = true;
        // "metadata-completed_at" becomes "completed_at", read from the metadata alias instead of
        // "t1".
        dateField = dateField.replaceFirst("^metadata-", "");
      }

      Expression dateFilter = null;

      Expression dateProp = Expression.property(dateField)
              .from(dateFieldIsFromMetadata ? INSPECTION_ITEM_METADATA : "t1");
      // Requires the date property to hold a value, so items whose field is null or missing never
      // pass a range filter.
      Expression isNotNull = Expression.not(dateProp.isNotValued());

      if (Strings.isNotBlank(fromDateStr)) {
        Expression fromExpr = dateProp.greaterThanOrEqualTo(Expression.string(fromDateStr));
        dateFilter = CouchbaseUtils.conjunctWheres(fromExpr, isNotNull);
      }


      // With both bounds this gives prop >= from AND valued AND prop <= to. With only a to bound,
      // valued is paired with the upper bound alone.
      if (Strings.isNotBlank(toDateStr)) {
        Expression toExpr = dateProp.lessThanOrEqualTo(Expression.string(toDateStr));
        if (dateFilter != null) {
          dateFilter = CouchbaseUtils.conjunctWheres(dateFilter, toExpr);
        }
        else {
          dateFilter = CouchbaseUtils.conjunctWheres(toExpr, isNotNull);
        }
      }

      if (dateFilter != null) {
        additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, dateFilter);
      }
    }

    return super.getPaginated(params, teamId, additionalWheres, null, additionalSelects, true);
  }


  /**
   * Has the same inspection id, status and date filters as getPaginated, plus product and
   * inventory item filters. Customers are matched through their inspections here instead of
   * through a customer_id on the item.
   */
  public PaginatorTyped<InspectionItem> getPaginatedExtended(final PaginatorParams params, final Long teamId,
                                                             final String customerId,
                                                             final String inspectionId, final String productId,
                                                             final String inventoryItemId) {
    params.addSelectableFields(List.of(PROPERTY_INSPECTION_ID, PROPERTY_INVENTORY_ITEM_ID, PROPERTY_PRODUCT_ID));


    String dateField = params.getExtendedFilterValue("dateField");
    String fromDateStr = params.getExtendedFilterValue("[" + dateField + "][from]");
    String toDateStr = params.getExtendedFilterValue("[" + dateField + "][to]");


    Expression additionalWheres = null;

    List<String> customerIds = new java.util.ArrayList<>(
            params.getExtendedFilterValues(PROPERTY_CUSTOMER_ID));

    if (customerId != null && !customerId.isBlank() && !customerIds.contains(customerId)) {
      customerIds.add(customerId);
    }

    if (!customerIds.isEmpty()) {
      // Customer ids become inspection ids for the team, and items are kept when their
      // inspection_id is in that set.
      List<String> inspectionIdsForCustomers = this.inspectionRepo.getIdsByCustomerIds(customerIds, teamId);
      if (inspectionIdsForCustomers.isEmpty()) {
        // No inspections for the chosen customers: the same empty-list expression that getScope
        // returns when nothing is visible is ANDed in.
        additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Expression.list(null));
      }
      else {
        Expression[] idsExpressions = inspectionIdsForCustomers.stream()
                .map(Expression::string)
                .toArray(Expression[]::new);
        additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
                .in(idsExpressions));
      }
    }

    // ANDed with the customer filter, so an explicit inspection must also belong to one of the
    // selected customers' inspections to return rows.
    String inspectionIdValue = Optional.ofNullable(inspectionId)
            .orElse(params.getExtendedFilterValue(PROPERTY_INSPECTION_ID));
    if (Strings.isNotBlank(inspectionIdValue)) {
      additionalWheres = CouchbaseUtils.conjunctWheres(
              additionalWheres,
              Aliased.Expression.property(PROPERTY_INSPECTION_ID)
                      .equalTo(Expression.string(inspectionIdValue)));
    }

    List<String> productIds = new java.util.ArrayList<>(
            params.getExtendedFilterValues(PROPERTY_PRODUCT_ID));
    // Merged with the filter values and ORed on the nested product id in the same way as customers
    // in getPaginated.
    if (productId != null && !productId.isBlank() && !productIds.contains(productId)) {
      productIds.add(productId);
    }
    if (!productIds.isEmpty()) {
      Expression whereClause = null;
      for (String id : productIds) {
        Expression condition = Aliased.Expression.property(NESTED_PROPERTY_PRODUCT_ID)
                .equalTo(Expression.string(id));
        whereClause = (whereClause == null) ? condition : whereClause.or(condition);
      }
      additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
    }

    // As with the inspection id, a non-null explicit value replaces the filter value even when
    // blank.
    String inventoryItemIdValue = Optional.ofNullable(inventoryItemId)
            .orElse(params.getExtendedFilterValue(PROPERTY_INVENTORY_ITEM_ID));
    if (Strings.isNotBlank(inventoryItemIdValue)) {
      additionalWheres = CouchbaseUtils.conjunctWheres(
              additionalWheres,
              Aliased.Expression.property(PROPERTY_INVENTORY_ITEM_ID)
                      .equalTo(Expression.string(inventoryItemIdValue)));
    }

    // The same prefix handling and range building as in getPaginated; the field defaults to the
    // item document "t1".
    if (Strings.isNotBlank(dateField)) {
      boolean dateFieldIsFromMetadata = false;

      // A "metadata-" prefix selects the field from the joined metadata document
      if (dateField.startsWith("metadata-")) {
        dateFieldIsFromMetadata = true;
        dateField = dateField.replaceFirst("^metadata-", "");
      }

      Expression dateFilter = null;

      Expression dateProp = Expression.property(dateField)
              .from(dateFieldIsFromMetadata ? INSPECTION_ITEM_METADATA : "t1");
      Expression isNotNull = Expression.not(dateProp.isNotValued());

      if (Strings.isNotBlank(fromDateStr)) {
        Expression fromExpr = dateProp.greaterThanOrEqualTo(Expression.string(fromDateStr));
        dateFilter = CouchbaseUtils.conjunctWheres(fromExpr, isNotNull);

      }
      if (Strings.isNotBlank(toDateStr)) {
        Expression toExpr = dateProp.lessThanOrEqualTo(Expression.string(toDateStr));
        if (dateFilter != null) {
          dateFilter = CouchbaseUtils.conjunctWheres(dateFilter, toExpr);
        }
        else {
          dateFilter = CouchbaseUtils.conjunctWheres(toExpr, isNotNull);
        }
      }
      if (dateFilter != null) {
        additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, dateFilter);
      }
    }

    List<String> statuses = params.getExtendedFilterValues(PROPERTY_STATUS);
    if (!statuses.isEmpty()) {
      Expression whereClause = null;
      for (String s : statuses) {
        Expression condition = Expression.property(PROPERTY_STATUS).from("t1").equalTo(Expression.string(s));
        whereClause = (whereClause == null) ? condition : whereClause.or(condition);
      }
      additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
    }

    List<SelectResult> additionalSelects = new ArrayList<>();
    additionalSelects.add(SelectResult.all().from(INSPECTION_ITEM_METADATA));

    return super.getPaginated(params, teamId, additionalWheres, null, additionalSelects, true);
  }

  /**
   * Returns each distinct non-blank status of live items. It queries the plain database source, so
   * no default join applies, but default wheres such as a scope are ANDed in.
   */
  public List<String> getStatusesDistinct(Long teamId) {

    try {
      Expression wheres = Aliased.Expression.property("document_type")
              .equalTo(Expression.string(this.documentType.documentTypeValue))
              .and(Aliased.Expression.property(PROPERTY_STATUS).isValued())
              .and(Aliased.Expression.property("deleted_at").isNotValued());

      Query query = QueryBuilder.select(SelectResult.expression(Aliased.Expression.property(PROPERTY_STATUS)))
              .from(Aliased.DataSource.database(this.dbService.getDb()))
              .where(CouchbaseUtils.conjunctWheres(wheres, defaultWheres))
              .groupBy(Aliased.Expression.property(PROPERTY_STATUS))
              .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_STATUS)).ascending());

      List<Result> results = query
              .execute()
              .allResults();
      // The query sorts case-sensitively, so the stream sorts again ignoring case, and drops empty
      // statuses.
      return results.stream()
              .map(result -> result.getString(PROPERTY_STATUS))
              .filter(Strings::isNotBlank)
              .sorted(String::compareToIgnoreCase)
              .collect(Collectors.toList());
    }
    catch (Exception e) {
      log.error("Error fetching documents", e);
    }
    return List.of();
  }

  public List<InspectionItem> getByInspectionId(final String inspectionId) {
    // A null team id is passed, so the match rests on inspection_id together with the base's
    // defaults.
    return this.getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .equalTo(Expression.string(inspectionId)));
  }

  public List<InspectionItem> getByInspectionIdAndInventoryItemId(String inspectionId, String inventoryItemId) {
    return this.getAll(null, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .equalTo(Expression.string(inspectionId))
            .and(Aliased.Expression.property(PROPERTY_INVENTORY_ITEM_ID)
                    .equalTo(Expression.string(inventoryItemId))));
  }

  public List<InspectionItem> getByInventoryItemId(final String inventoryItemId) {
    return this.getAll(null, Aliased.Expression.property(PROPERTY_INVENTORY_ITEM_ID)
            .equalTo(Expression.string(inventoryItemId)));
  }

  public Integer getCountByInventoryItemId(final String inventoryItemId) {
    // Counts with the base's default joins and wheres, without loading the items.
    return this.findTotalCount(null, Aliased.Expression.property(PROPERTY_INVENTORY_ITEM_ID)
            .equalTo(Expression.string(inventoryItemId)));
  }

  public List<InspectionItem> getByInspectionListTemplateId(final String inspectionListTemplateId, final Long teamId) {
    Expression containsExpression = ArrayFunction.contains(
            Aliased.Expression.property(PROPERTY_INSPECTION_LIST_TEMPLATE_IDS),
            Expression.string(inspectionListTemplateId));

    return this.getAll(teamId, containsExpression);
  }

  /**
   * Builds a new instance for restricted identities so the scope where is added only to that copy
   * and not to this shared bean. The constructor registers the metadata join again. Unrestricted
   * identities get this instance back.
   */
  public InspectionItemRepository getScopedRepo(Identity identity) {
    Expression scope = this.getScope(identity);
    if (scope != null) {
      InspectionItemRepository scopedRepo = new InspectionItemRepository(this.dbService, inspectionRepo);
      scopedRepo.addDefaultWheres(scope);
      return scopedRepo;
    }

    return this;
  }

  // Returns null when the user is not restricted to scoped inspections
  protected Expression getScope(Identity identity) {
    // Scoping applies only when the user is restricted between the full and scoped inspection-view
    // permissions.
    User user = identity.getUser();
    Team team = identity.getTeam();
    if (!user.isRestricted(Permission.TEAM_INSPECTIONS_VIEW, Permission.TEAM_INSPECTIONS_VIEW_SCOPED)) {
      return null;
    }

    // The inspection repository is itself scoped for the identity, so the visible item set follows
    // the visible inspection set for the team; ids are deduplicated.
    List<String> inspectionIds = this.inspectionRepo.getScopedRepo(identity).getAll(team.getId())
            .stream()
            .map(AbstractCouchbaseModel::getId)
            .distinct()
            .toList();

    Expression[] inspectionIdsExpressions = inspectionIds.stream()
            .map(Expression::string)
            .toArray(Expression[]::new);

    if (inspectionIdsExpressions.length == 0) {
      // No visible inspections: an empty-list expression is returned instead of an IN with no
      // values.
      return Expression.list(null);    }

    return Aliased.Expression.property(PROPERTY_INSPECTION_ID).in(inspectionIdsExpressions);
  }

  public InspectionItem getMostRecentUpdatedAtMetadataAlthoughIsDeletedByInspectionId(
          String inspectionId) {
    // A null team id is passed, so only the inspection_id condition is added here.
    return getMostRecentUpdatedAtMetadataAlthoughIsDeleted(
            null, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
                    .equalTo(Expression.string(inspectionId)));
  }

  public int getCountByInspectionId(String inspectionId) {
    // Counts without the metadata join, which a plain count by inspection does not need.
    return this.getCountWithoutDefaultJoins(
            null, Aliased.Expression.property(PROPERTY_INSPECTION_ID)
                    .equalTo(Expression.string(inspectionId)), null);
  }

  /**
   * Loads only updated_at and deleted_at. Unlike getAllByInspectionIdCustomSelect it adds no
   * deleted_at condition itself.
   */
  public List<InspectionItem> getAllWithIdAndUpdatedAtAndDeletedAtOnly(String inspectionId) {
    List<SelectResult> selectResults = List.of(
            SelectResult.expression(Aliased.Expression.property("updated_at")),
            SelectResult.expression(Aliased.Expression.property("deleted_at")));

    Expression whereCondition = Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .equalTo(Expression.string(inspectionId));

    return super.getAllWithSelect(null, whereCondition, null, selectResults);
  }

  public List<InspectionItem> getAllByInspectionIdCustomSelect(String inspectionId, List<SelectResult> selectResults) {
    Expression whereCondition = Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .equalTo(Expression.string(inspectionId))
            .and(Aliased.Expression.property("deleted_at").isNotValued());

    return super.getAllWithSelect(null, whereCondition, null, selectResults);
  }

  /**
   * Null or empty input returns early, so no IN expression with no values is ever built.
   */
  public List<InspectionItem> getAllByInspectionIdsCustomSelect(List<String> inspectionIds, List<SelectResult> selectResults) {
    if (inspectionIds == null || inspectionIds.isEmpty()) {
      return List.of();
    }

    Expression[] idsExpressions = inspectionIds.stream()
            .map(Expression::string)
            .toArray(Expression[]::new);

    Expression whereCondition = Aliased.Expression.property(PROPERTY_INSPECTION_ID)
            .in(idsExpressions)
            .and(Aliased.Expression.property("deleted_at").isNotValued());

    return super.getAllWithSelect(null, whereCondition, null, selectResults);
  }


  /**
   * Selects only the "id" property of items on the given inventory items that have no deleted_at.
   * Null or empty input returns an empty list without querying.
   */
  public List<String> getAllInspectionItemIdsByInventoryItemIds(List<String> inventoryItemIds) {
    if (inventoryItemIds == null || inventoryItemIds.isEmpty()) {
      return List.of();
    }

    Expression[] inventoryItemExpressions = inventoryItemIds.stream()
      .map(Expression::string)
      .toArray(Expression[]::new);

    Expression whereCondition = Aliased.Expression.property(PROPERTY_INVENTORY_ITEM_ID)
      .in(inventoryItemExpressions)
      .and(Aliased.Expression.property("deleted_at").isNotValued());

    List<SelectResult> selects = List.of(SelectResult.expression(Aliased.Expression.property("id")));
    List<InspectionItem> inspectionItems = super.getAllWithSelect(null, whereCondition, null, selects);

    if (inspectionItems.isEmpty()) {
      return List.of();
    }

    // Items whose id came back null are skipped.
    return inspectionItems.stream()
      .map(InspectionItem::getId)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Matches on the document id and adds no deleted_at condition. Returns the first row's
   * inspection id, or null when no row matches.
   */
  public String getParentInspectionIdAlthoughIsDeleted(String id) {
    List<SelectResult> selects = List.of(SelectResult.expression(Aliased.Expression.property(PROPERTY_INSPECTION_ID)));
    Expression whereCondition = Aliased.Meta.id.equalTo(Expression.string(id));

    List<InspectionItem> inspectionItems = getAllWithSelect(null, whereCondition, null, selects);

    if (inspectionItems.isEmpty()) {
      return null;
    }

    return inspectionItems.get(0).getInspectionId();
  }

  /**
   * The team id is copied only when the item has none and the inspection has one, so an existing
   * team id is kept. The inspector id is always overwritten whenever an inspection is attached,
   * even with null.
   */
  private void setTeamIdAndInspectorId(InspectionItem model) {
    if (model.getTeamId() == null &&
            model.getInspection() != null &&
            model.getInspection().getTeamId() != null) {
      model.setTeamId(model.getInspection().getTeamId());
    }

    if (model.getInspection() != null) {
      model.setInspectorId(model.getInspection().getInspectorId());
    }
  }

  @Override
  public InspectionItem save(InspectionItem model) {
    // Defaults must be applied before the base save so the stored document carries them.
    setTeamIdAndInspectorId(model);

    return super.save(model);
  }

  @Override
  public InspectionItem saveAlthoughIsDeleted(InspectionItem model) {
    // The same defaulting as save, so both write paths store team and inspector ids the same way.
    setTeamIdAndInspectorId(model);
    return super.saveAlthoughIsDeleted(model);
  }

  public InspectionRepository getInspectionRepo() {
    return this.inspectionRepo;
  }

}

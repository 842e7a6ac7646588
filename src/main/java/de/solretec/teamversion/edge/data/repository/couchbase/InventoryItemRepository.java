/*
 * Queries and filters a team's inventory item documents in the Couchbase Lite database. It builds
 * extra where expressions from customer, product, status, date and template criteria and passes
 * them to the inherited query methods of CouchbaseModelRepositoryImpl. Several read paths also
 * load the inspection items of one inspection through InspectionItemRepository and mark each
 * returned inventory item those inspection items reference. Customer filters can be widened
 * through CustomerRepository's hierarchy lookup. getScopedRepo returns either this shared bean or
 * a new instance with an extra default condition, which getScope builds from the customer
 * companies of the inspections the identity may see.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.ArrayFunction;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;
import com.google.common.collect.Lists;

import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class InventoryItemRepository extends CouchbaseModelRepositoryImpl<InventoryItem> {
    private static final Logger log = LoggerFactory.getLogger(InventoryItemRepository.class);

    /**
     * Document property names used in the where and select expressions below;
     * PROPERTY_INSPECTION_LIST_TEMPLATE_IDS names an array property.
     */
    public static final String PROPERTY_STATUS = "status";
    public static final String PROPERTY_CUSTOMER_ID = "customer_id";
    public static final String PROPERTY_PRODUCT_ID = "product_id";
    public static final String PROPERTY_INSPECTION_LIST_TEMPLATE_IDS = "inspection_list_templates_ids";

    /**
     * Returned by getDefaultSortBy so the base class sorts by this property when no other sort is
     * given.
     */
    public static final String DEFAULT_SORT_BY = "updated_at";

    protected final CustomerRepository customerRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionRepository inspectionRepo;

    @Autowired
    public InventoryItemRepository(
        CouchbaseDbService dbService,
        CustomerRepository customerRepo,
        InspectionItemRepository inspectionItemRepo,
        @Lazy InspectionRepository inspectionRepo
    ) {
        super(dbService, InventoryItem.class, CouchbaseDocumentType.INVENTORY_ITEM);
        this.customerRepo = customerRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemRepo = inspectionItemRepo;
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    /**
     * Returns the distinct non-blank statuses of the team's non-deleted inventory items. On any
     * exception the error is logged and an empty immutable list is returned, so callers cannot
     * tell a failure from having no statuses.
     */
    public List<String> getStatusesDistinct(Long teamId) {
        try {
            // Only items with a valued status field count, and items with deleted_at set are
            // excluded.
            final Expression wheres = Aliased.Expression.property("document_type")
                .equalTo(Expression.string(documentType.documentTypeValue))
                .and(Aliased.Expression.property("team_id").equalTo(Expression.longValue(teamId)))
                .and(Aliased.Expression.property(PROPERTY_STATUS).isValued())
                .and(Aliased.Expression.property("deleted_at").isNotValued());

            // groupBy on status gives one row per distinct value. defaultWheres is conjoined, so a
            // scoped instance from getScopedRepo also limits which statuses appear.
            final Query query = QueryBuilder.select(
                    SelectResult.expression(Aliased.Expression.property(PROPERTY_STATUS))
                )
                .from(Aliased.DataSource.database(dbService.getDb()))
                .where(CouchbaseUtils.conjunctWheres(wheres, defaultWheres))
                .groupBy(Aliased.Expression.property(PROPERTY_STATUS))
                .orderBy(Ordering.expression(Aliased.Expression.property(PROPERTY_STATUS)).ascending());

            final List<Result> results = query.execute().allResults();
            // The database order is replaced by a case-insensitive sort after blank strings are
            // dropped, e.g. rows "open", " ", "Closed" become ["Closed", "open"].
            return results.stream()
                .map(result -> result.getString(PROPERTY_STATUS))
                .filter(Strings::isNotBlank)
                .sorted(String::compareToIgnoreCase)
                .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Error fetching documents", e);
            return List.of();
        }
    }

    /**
     * Single-customer overload: a null or blank id becomes an empty list, which adds no customer
     * condition, so every item of the team is checked.
     */
    public boolean checkIfAllAreUsedInInspection(Long teamId, String customerId, String checkUsageInInspectionId) {
        return checkIfAllAreUsedInInspection(teamId, Strings.isNotBlank(customerId) ? List.of(customerId) : List.of(), checkUsageInInspectionId);
    }

    /**
     * Returns true only when at least one inventory item matches and every matching item id is
     * referenced by an inspection item of the given inspection. For example, items {A, B} with
     * only A in use gives false.
     */
    public boolean checkIfAllAreUsedInInspection(Long teamId, List<String> customerIds, String checkUsageInInspectionId) {
        Expression additionalWheres = null;

        if (!CollectionUtils.isEmpty(customerIds)) {
            final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
            additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions);
        }

        // Only ids are loaded. A null customer condition leaves the team-wide query unrestricted
        // by customer.
        final List<String> inventoryItemIds = super.getAllIdsOnly(teamId, additionalWheres, null);

        // No matching items counts as not all used, so the result is false rather than vacuously
        // true.
        if (inventoryItemIds.isEmpty()) {
            return false;
        }

        // Only inventory_item_id is selected from the inspection items, since nothing else is read
        // from them.
        final List<SelectResult> selectResults = List.of(
            SelectResult.expression(Aliased.Expression.property("inventory_item_id"))
        );

        final List<InspectionItem> inspectionItems = inspectionItemRepo.getAllByInspectionIdCustomSelect(checkUsageInInspectionId, selectResults);
        final Set<String> inventoryItemsAlreadyInUse = inspectionItems.stream()
            .map(InspectionItem::getInventoryItemId)
            .collect(Collectors.toSet());

        // Stops at the first id missing from the in-use set.
        for (final String inventoryItemId : inventoryItemIds) {
            if (!inventoryItemsAlreadyInUse.contains(inventoryItemId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same blank-to-empty-list mapping as the single-customer overload of
     * checkIfAllAreUsedInInspection.
     */
    public List<InventoryItem> getAll(Long teamId, String customerId, String productId, String checkUsageInInspectionId) {
        return getAll(teamId, Strings.isNotBlank(customerId) ? List.of(customerId) : List.of(), productId, checkUsageInInspectionId);
    }

    /**
     * Loads the team's inventory items matching any of the customer ids and, when given, the exact
     * product id. When an inspection id is given, each item referenced by that inspection's items
     * gets usedInCurrentInspection set.
     */
    public List<InventoryItem> getAll(Long teamId, List<String> customerIds, String productId, String checkUsageInInspectionId) {
        Expression additionalWheres = null;

        // A null list is checked explicitly here; an empty list likewise adds no customer
        // condition.
        if (customerIds != null && !customerIds.isEmpty()) {
            final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
            additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions);
        }

        // Combined with the customer condition through conjunctWheres, whose first argument is
        // null when no customers were given.
        if (Strings.isNotBlank(productId)) {
            additionalWheres = CouchbaseUtils.conjunctWheres(
                additionalWheres,
                Aliased.Expression.property(PROPERTY_PRODUCT_ID).equalTo(Expression.string(productId))
            );
        }

        final List<InventoryItem> inventoryItemsResult = super.getAll(teamId, additionalWheres);

        if (Strings.isNotBlank(checkUsageInInspectionId)) {
            final List<SelectResult> selectResults = List.of(
                SelectResult.expression(Aliased.Expression.property("inventory_item_id"))
            );

            final List<InspectionItem> inspectionItems = inspectionItemRepo.getAllByInspectionIdCustomSelect(checkUsageInInspectionId, selectResults);
            final Set<String> inventoryItemsAlreadyInUse = inspectionItems.stream()
                .map(InspectionItem::getInventoryItemId)
                .collect(Collectors.toSet());

            // The flag is only ever set to true here; items not in use keep whatever value they
            // were loaded with.
            for (final InventoryItem inventoryItem : inventoryItemsResult) {
                if (!inventoryItemsAlreadyInUse.contains(inventoryItem.getId())) {
                    continue;
                }

                inventoryItem.setUsedInCurrentInspection(true);
            }
        }

        return inventoryItemsResult;
    }

    /**
     * Paginates with at most one customer id and one product id, both read from the extended
     * filter values, and forwards the highlight flag to the base getPaginated.
     */
    public PaginatorTyped<InventoryItem> getPaginatedWithHighlightSettings(PaginatorParams params, Long teamId, boolean highlight) {
        final List<String> customCols = List.of(
            PROPERTY_CUSTOMER_ID,
            PROPERTY_PRODUCT_ID
        );

        // Adds customer_id and product_id to the fields the paginator selects; this changes the
        // passed params object itself.
        params.addSelectableFields(customCols);

        Expression additionalWheres = null;
        final String customerIdValue = params.getExtendedFilterValue(PROPERTY_CUSTOMER_ID);
        final String productIdValue = params.getExtendedFilterValue(PROPERTY_PRODUCT_ID);

        if (Strings.isNotBlank(customerIdValue)) {
            additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).equalTo(Expression.string(customerIdValue));
        }

        if (Strings.isNotBlank(productIdValue)) {
            additionalWheres = CouchbaseUtils.conjunctWheres(
                additionalWheres,
                Aliased.Expression.property(PROPERTY_PRODUCT_ID).equalTo(Expression.string(productIdValue))
            );
        }

        return super.getPaginated(params, teamId, additionalWheres, null, highlight);
    }

    /**
     * Paginates inventory items with multi-valued customer, product and status filters, an
     * optional date range and optional customer hierarchy expansion. It then marks the items used
     * by the given inspection, the same way getAll does.
     */
    public PaginatorTyped<InventoryItem> getPaginated(PaginatorParams params, Long teamId, String customerId, String productId, String checkUsageInInspectionId) {
        final List<String> customCols = List.of(
            PROPERTY_CUSTOMER_ID,
            PROPERTY_PRODUCT_ID
        );

        params.addSelectableFields(customCols);

        Expression additionalWheres = null;

        // Copied into a mutable list before the explicit customerId is added, which happens only
        // if it is non-blank and not already present. For example, filter values [c1] plus
        // argument c2 give [c1, c2].
        List<String> customerIds = new ArrayList<>(params.getExtendedFilterValues(PROPERTY_CUSTOMER_ID));
        if (customerId != null && !customerId.isBlank() && !customerIds.contains(customerId)) {
            customerIds.add(customerId);
        }
        // Captured before hierarchy expansion, so the code below can tell an expansion that
        // returned nothing from a request with no customers.
        boolean customerFilterRequested = !customerIds.isEmpty();

        final String hierarchyModeValue = params.getExtendedFilterValue("hierarchy_mode");

        // Each requested id is replaced by the ids CustomerRepository reports as relevant for the
        // parsed mode, and duplicates are removed keeping first occurrence. For example, c1 → [c1,
        // c3] and c2 → [c2, c3] give [c1, c3, c2].
        if (Strings.isNotBlank(hierarchyModeValue) && !customerIds.isEmpty()) {
            final CustomerHierarchyMode hierarchyMode = CustomerHierarchyMode.fromValue(hierarchyModeValue);
            customerIds = customerIds.stream()
                .flatMap(id -> customerRepo.getRelevantCustomerIds(id, hierarchyMode, teamId).stream())
                .distinct()
                .toList();
        }

        // Product ids are merged the same way as customer ids, but without hierarchy expansion.
        List<String> productIds = new ArrayList<>(params.getExtendedFilterValues(PROPERTY_PRODUCT_ID));
        if (productId != null && !productId.isBlank() && !productIds.contains(productId)) {
            productIds.add(productId);
        }

        // dateField names the document property to range-filter, and its bounds are read from keys
        // built around it. For example, dateField created_at gives the keys [created_at][from] and
        // [created_at][to].
        final String dateField = params.getExtendedFilterValue("dateField");
        final String fromDateStr = params.getExtendedFilterValue("[" + dateField + "][from]");
        final String toDateStr = params.getExtendedFilterValue("[" + dateField + "][to]");

        final List<String> statuses = params.getExtendedFilterValues(PROPERTY_STATUS);

        // Customer ids become an OR chain of equality conditions, which is joined with the other
        // conditions as one unit through conjunctWheres.
        if (!customerIds.isEmpty()) {
            Expression whereClause = null;
            for (final String id : customerIds) {
                final Expression condition = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).equalTo(Expression.string(id));
                whereClause = (whereClause == null) ? condition : whereClause.or(condition);
            }
           additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
        } else if (customerFilterRequested) {
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, Expression.list(null));
        }

        if (!productIds.isEmpty()) {
            Expression whereClause = null;
            for (final String id : productIds) {
                final Expression condition = Aliased.Expression.property(PROPERTY_PRODUCT_ID).equalTo(Expression.string(id));
                whereClause = (whereClause == null) ? condition : whereClause.or(condition);
            }
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
        }

        // Bounds are compared as strings with >= and <=, so both ends are inclusive and ordering
        // is lexical. Each bound also requires the field to be valued.
        if (Strings.isNotBlank(dateField)) {
            Expression dateFilter = null;
            // Date and status properties refer to alias t1 directly instead of going through
            // Aliased.
            final Expression dateProp = Expression.property(dateField).from("t1");
            final Expression isNotNull = Expression.not(dateProp.isNotValued());

            if (Strings.isNotBlank(fromDateStr)) {
                final Expression fromExpr = dateProp.greaterThanOrEqualTo(Expression.string(fromDateStr));
                dateFilter = CouchbaseUtils.conjunctWheres(fromExpr, isNotNull);
            }

            if (Strings.isNotBlank(toDateStr)) {
                final Expression toExpr = dateProp.lessThanOrEqualTo(Expression.string(toDateStr));
                // With both bounds, the to-condition is added to the from-filter, which already
                // carries the valued check. With only a to bound, the check is attached here.
                dateFilter = dateFilter != null ? CouchbaseUtils.conjunctWheres(dateFilter, toExpr) : CouchbaseUtils.conjunctWheres(toExpr, isNotNull);
            }

            if (dateFilter != null) {
                additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, dateFilter);
            }
        }

        // Statuses form an OR chain just like customers and products.
        if (!statuses.isEmpty()) {
            Expression whereClause = null;
            for (final String s : statuses) {
                final Expression condition = Expression.property(PROPERTY_STATUS).from("t1")
                    .equalTo(Expression.string(s));
                whereClause = (whereClause == null) ? condition : whereClause.or(condition);
            }
            additionalWheres = CouchbaseUtils.conjunctWheres(additionalWheres, whereClause);
        }

        // This base call takes no highlight argument, unlike the one in
        // getPaginatedWithHighlightSettings.
        final PaginatorTyped<InventoryItem> inventoryItemsResult = super.getPaginated(params, teamId, additionalWheres);

        if (Strings.isNotBlank(checkUsageInInspectionId)) {
            final List<SelectResult> selectResults = List.of(
                SelectResult.expression(Aliased.Expression.property("inventory_item_id"))
            );

            final List<InspectionItem> inspectionItems = inspectionItemRepo.getAllByInspectionIdCustomSelect(checkUsageInInspectionId, selectResults);
            final Set<String> inventoryItemsAlreadyInUse = inspectionItems.stream()
                .map(InspectionItem::getInventoryItemId)
                .collect(Collectors.toSet());

            // Only items on the returned page are marked.
            for (final InventoryItem inventoryItem : inventoryItemsResult.getData()) {
                if (!inventoryItemsAlreadyInUse.contains(inventoryItem.getId())) {
                    continue;
                }

                inventoryItem.setUsedInCurrentInspection(true);
            }
        }

        return inventoryItemsResult;
    }

    /**
     * Finds where elementId falls in the filtered, paginated list, using the same single customer
     * and product conditions as getPaginatedWithHighlightSettings.
     */
    public int getPagePosition(PaginatorParams params, Long teamId, final String elementId, final String customerId, final String productId) {
        final List<String> customCols = List.of(
            PROPERTY_CUSTOMER_ID,
            PROPERTY_PRODUCT_ID
        );

        params.addSelectableFields(customCols);

        Expression additionalWheres = null;

        // A non-null argument wins over the filter value even when blank. For example, customerId
        // "" hides a filter value c1 and then adds no customer condition.
        final String customerIdValue = Optional.ofNullable(customerId).orElse(params.getExtendedFilterValue(PROPERTY_CUSTOMER_ID));
        final String productIdValue = Optional.ofNullable(productId).orElse(params.getExtendedFilterValue(PROPERTY_PRODUCT_ID));

        if (Strings.isNotBlank(customerIdValue)) {
            additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).equalTo(Expression.string(customerIdValue));
        }

        if (Strings.isNotBlank(productIdValue)) {
            additionalWheres = CouchbaseUtils.conjunctWheres(
                additionalWheres,
                Aliased.Expression.property(PROPERTY_PRODUCT_ID).equalTo(Expression.string(productIdValue))
            );
        }

        return super.getPagePosition(params, teamId, elementId, additionalWheres);
    }

    /**
     * Null or empty input returns a new mutable empty list without querying.
     */
    public List<InventoryItem> getByCustomerIds(List<String> customerIds, Long teamId) {
        if (CollectionUtils.isEmpty(customerIds)) {
            return Lists.newArrayList();
        }
        final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
        return getAll(teamId, Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions));
    }

    /**
     * Returns only the ids of matching items. Deleted items are excluded by an explicit deleted_at
     * condition in the where expression, and null or empty input returns an empty list without
     * querying.
     */
    public List<String> getIdsByCustomerIds(List<String> customerIds, Long teamId) {
        if (CollectionUtils.isEmpty(customerIds)) {
            return Lists.newArrayList();
        }
        final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
        return getAllWithSelect(teamId, Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions)
            .and(Aliased.Expression.property("deleted_at").isNotValued()), null, null).stream()
            .map(AbstractCouchbaseModel::getId)
            .collect(Collectors.toList());
    }

    /**
     * Counts through getCountWithoutDefaultJoins; a null or blank id returns 0 without querying.
     */
    public int getCountByCustomerId(String customerId, Long teamId) {
        if (Strings.isBlank(customerId)) {
            return 0;
        }
        final Expression additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).equalTo(Expression.string(customerId));
        return getCountWithoutDefaultJoins(teamId, additionalWheres, null);
    }

    /**
     * Same as getCountByCustomerId but matches any of several ids; a null or empty list returns 0.
     */
    public int getCountByCustomerIds(List<String> customerIds, Long teamId) {
        if (CollectionUtils.isEmpty(customerIds)) {
            return 0;
        }
        final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
        final Expression additionalWheres = Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions);
        return getCountWithoutDefaultJoins(teamId, additionalWheres, null);
    }

    /**
     * Null or empty input returns a new mutable empty list without querying.
     */
    public List<InventoryItem> getByProductIds(List<String> productIds, Long teamId) {
        if (CollectionUtils.isEmpty(productIds)) return Lists.newArrayList();
        final Expression[] idsExpressions = productIds.stream().map(Expression::string).toArray(Expression[]::new);
        return getAll(teamId, Aliased.Expression.property(PROPERTY_PRODUCT_ID).in(idsExpressions));
    }

    /**
     * Matches items whose inspection_list_templates_ids array contains the given id; the id is not
     * checked for null or blank before querying.
     */
    public List<InventoryItem> getByInspectionListTemplateId(String inspectionListTemplateId, Long teamId) {
        final Expression containsExpression = ArrayFunction.contains(
            Aliased.Expression.property(PROPERTY_INSPECTION_LIST_TEMPLATE_IDS),
            Expression.string(inspectionListTemplateId)
        );
        return getAll(teamId, containsExpression);
    }

    /**
     * Unrestricted identities get this shared instance. Otherwise a new instance with the same
     * collaborators, not managed by Spring, gets the scope as an extra default condition, leaving
     * this bean's defaults unchanged.
     */
    public InventoryItemRepository getScopedRepo(Identity identity) {
        final Expression scope = getScope(identity);
        if (scope != null) {
            final InventoryItemRepository scopedRepo = new InventoryItemRepository(dbService, customerRepo, inspectionItemRepo, inspectionRepo);
            scopedRepo.addDefaultWheres(scope);
            return scopedRepo;
        }
        return this;
    }

    /**
     * Returns null, meaning no scope, when user.isRestricted returns false for the two inventory
     * item view permissions. Otherwise it builds a condition that keeps only items whose
     * customer_id is the company of a customer contact on an inspection the identity can see.
     */
    protected Expression getScope(Identity identity) {
        final User user = identity.getUser();
        final Team team = identity.getTeam();
        if (!user.isRestricted(Permission.TEAM_INVENTORY_ITEMS_VIEW, Permission.TEAM_INVENTORY_ITEMS_VIEW_SCOPED)) {
            return null;
        }
        // Uses the inspection repository's own scoped view, so inventory scope follows inspection
        // scope. Inspections without a customer contact are skipped.
        final List<String> customerIds = inspectionRepo
                .getScopedRepo(identity)
                .getAll(team.getId())
                .stream()
                .map(Inspection::getCustomerContact)
                .filter(Objects::nonNull)
                .map(InspectionContact::getCompanyId)
                .distinct()
                .toList();

        final Expression[] idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);
        // With no visible customer companies, Expression.list(null) is returned instead of an IN
        // over an empty array.
        if (idsExpressions.length == 0) {
            return Expression.list(null);
        } else {
            return Aliased.Expression.property(PROPERTY_CUSTOMER_ID).in(idsExpressions);
        }
    }
}

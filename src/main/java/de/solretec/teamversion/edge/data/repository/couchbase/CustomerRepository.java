/*
 * Reads company documents of the customer type and answers questions about the hierarchy formed by
 * each customer's parent_customer_id. getScopedRepo returns either this instance or a copy whose
 * default filter is limited to customers referenced by inspections the identity may see.
 * buildHierarchyFilter turns the customer_id and hierarchy_mode extended filters into an id filter
 * by expanding each selected id through getRelevantCustomerIds, which uses getDescendantIds for
 * whole subtrees. getHierarchyTree loads the team's customers once, climbs to the top ancestor and
 * builds the nested response through buildHierarchyNode. clearParentCustomerIdForOrphanedChildren
 * detaches children whose parent vanished after a sync.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.controller.rest.request.type.CustomerHierarchyMode;
import de.solretec.teamversion.edge.controller.rest.response.CustomerHierarchyNode;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class CustomerRepository extends CouchbaseModelRepositoryImpl<Company> {

    private static final Logger log = LoggerFactory.getLogger(CustomerRepository.class);

    protected final static String PROPERTY_TYPE = "type";
    protected final static String DEFAULT_SORT_BY = "updated_at";
    public final static String PROPERTY_PARENT_CUSTOMER_ID = "parent_customer_id";

    public final static String EXTENDED_FILTER_CUSTOMER_ID = "customer_id";
    public final static String EXTENDED_FILTER_HIERARCHY_MODE = "hierarchy_mode";

    protected final InspectionRepository inspectionRepo;

    protected final static Expression FILTER_BY_TYPE_EXPRESSION = Aliased.Expression.property(PROPERTY_TYPE).equalTo(Expression.string(Company.Type.CUSTOMER.getValue()));

    public CustomerRepository(@Autowired CouchbaseDbService dbService, @Lazy InspectionRepository inspectionRepo) {
        super(dbService, Company.class, CouchbaseDocumentType.COMPANY);
        this.inspectionRepo = inspectionRepo;

        addDefaultWheres(FILTER_BY_TYPE_EXPRESSION);
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    public CustomerRepository getScopedRepo(Identity identity) {
        Expression scope = getScope(identity);
        if (scope != null) {
            // The scope goes onto a new instance so this one keeps only the type filter; the
            // constructor adds that filter again before the scope.
            var scopedRepo = new CustomerRepository(dbService, inspectionRepo);
            scopedRepo.addDefaultWheres(scope);
            return scopedRepo;
        } else {
            return this;
        }
    }

    protected Expression getScope(Identity identity) {
        final User user = identity.getUser();
        final Team team = identity.getTeam();
        if (!user.isRestricted(Permission.TEAM_CUSTOMERS_VIEW, Permission.TEAM_CUSTOMERS_VIEW_SCOPED)) {
            return null;
        }

        // Customer ids are taken from the customer contact of each inspection the identity may
        // see; inspections without such a contact are skipped and duplicates removed.
        List<String> customerIds = inspectionRepo.getScopedRepo(identity).getAll(team.getId()).stream()
                .map(Inspection::getCustomerContact)
                .filter(Objects::nonNull)
                .map(InspectionContact::getCompanyId)
                .distinct()
                .toList();

        var idsExpressions = customerIds.stream().map(Expression::string).toArray(Expression[]::new);

        // An empty id list yields Expression.list(null) instead of null, so the caller still gets
        // a scoped instance rather than the unscoped one.
        if (idsExpressions.length == 0) {
            return Expression.list(null);
        } else {
            return Aliased.Meta.id.in(idsExpressions);
        }
    }

    public void refreshAttachmentsOwner(InspectionContact contact, Owner owner) {
        final Optional<LogoAttachment> logo = Optional.ofNullable(contact.getLogo());
        logo.ifPresent(inspectionLogo -> inspectionLogo.setOwner(owner));
    }

    /**
     * Builds an id filter expression from the {@code customer_id} and {@code hierarchy_mode}
     * extended filters of the given {@link PaginatorParams}.
     * <p>
     * Returns {@code null} if no {@code customer_id} filter is present.
     */
    public Expression buildHierarchyFilter(PaginatorParams params, Long teamId) {
        final List<String> selectedCustomerIds = params.getExtendedFilterValues(EXTENDED_FILTER_CUSTOMER_ID);
        if (selectedCustomerIds.isEmpty()) {
            return null;
        }

        // One mode applies to all selected ids; if it is null, getRelevantCustomerIds treats it as
        // CUSTOMER_ONLY.
        final CustomerHierarchyMode mode = CustomerHierarchyMode.fromValue(params.getExtendedFilterValue(EXTENDED_FILTER_HIERARCHY_MODE));

        // Each selected id is expanded separately and the results merged; distinct removes ids
        // reached from several selections, e.g. selecting A and its child B in
        // ALL_CHILDREN_AND_CUSTOMER mode reaches B's subtree twice.
        final List<String> ids = selectedCustomerIds.stream()
                .flatMap(id -> getRelevantCustomerIds(id, mode, teamId).stream())
                .distinct()
                .toList();

        // Selected ids that expand to nothing, such as a customer without children in
        // DIRECT_CHILDREN mode, give Expression.list(null) rather than null, so the result differs
        // from the no-filter case.
        if (ids.isEmpty()) {
            return Expression.list(null);
        }
        var idsExpressions = ids.stream().map(Expression::string).toArray(Expression[]::new);
        return Aliased.Meta.id.in(idsExpressions);
    }

    public List<String> getRelevantCustomerIds(String selectedCustomerId, CustomerHierarchyMode mode, Long teamId) {
        // A null or blank id contributes nothing, so buildHierarchyFilter simply skips it.
        if (selectedCustomerId == null || selectedCustomerId.isBlank()) {
            return List.of();
        }

        CustomerHierarchyMode resolvedMode = mode != null ? mode : CustomerHierarchyMode.CUSTOMER_ONLY;

        return switch (resolvedMode) {
            // The default branch covers CUSTOMER_ONLY and any other mode without its own case,
            // returning only the selected id.
            default ->
                    List.of(selectedCustomerId);
            // Direct children are found by a query on parent_customer_id equal to the selected id,
            // within the team.
            case DIRECT_CHILDREN ->
                    getAll(teamId, Aliased.Expression.property(PROPERTY_PARENT_CUSTOMER_ID).equalTo(Expression.string(selectedCustomerId)))
                            .stream().map(AbstractCouchbaseModel::getId).toList();
            case DIRECT_CHILDREN_AND_CUSTOMER -> {
                // Reuses the DIRECT_CHILDREN branch through recursion and appends the selected id
                // last; the copy into an ArrayList is needed because Stream.toList returns an
                // unmodifiable list.
                var ids = new ArrayList<>(getRelevantCustomerIds(selectedCustomerId, CustomerHierarchyMode.DIRECT_CHILDREN, teamId));
                ids.add(selectedCustomerId);
                yield ids;
            }
            case ALL_CHILDREN -> getDescendantIds(selectedCustomerId, teamId);
            case ALL_CHILDREN_AND_CUSTOMER -> {
                // getDescendantIds starts from the root's children, so the selected id is appended
                // here explicitly after its descendants.
                var ids = new ArrayList<>(getDescendantIds(selectedCustomerId, teamId));
                ids.add(selectedCustomerId);
                yield ids;
            }
        };
    }

    /**
     * Treats every id of {@code syncedCustomerIds} that no longer exists locally as a
     * deleted customer, finds all customers whose {@code parent_customer_id} points to
     * one of them and sets their {@code parent_customer_id} to {@code null}.
     */
    public void clearParentCustomerIdForOrphanedChildren(List<String> syncedCustomerIds, Long teamId) {
        if (CollectionUtils.isEmpty(syncedCustomerIds)) {
            return;
        }

        // Synced customer ids that are no longer present locally count as deleted
        List<String> existingCustomerIds = getMany(syncedCustomerIds, teamId).stream().map(AbstractCouchbaseModel::getId).toList();
        // Example: synced ids [a, b, c] where getMany finds only a locally give deleted ids [b,
        // c].
        List<String> confirmedDeletedCustomerIds = syncedCustomerIds.stream().filter(syncedCustomerId -> !existingCustomerIds.contains(syncedCustomerId)).toList();
        if (confirmedDeletedCustomerIds.isEmpty()) {
            return;
        }

        var deletedParentIdsExpressions = confirmedDeletedCustomerIds.stream().map(Expression::string).toArray(Expression[]::new);

        // Get all orphaned customers
        List<Company> orphanedChildren = getAll(teamId, Aliased.Expression.property(PROPERTY_PARENT_CUSTOMER_ID).in(deletedParentIdsExpressions));
        if (orphanedChildren.isEmpty()) {
            return;
        }

        // Clear the parentCustomerId for orphaned customers
        log.info("Clearing parentCustomerId for orphaned customers {}", orphanedChildren.stream().map(AbstractCouchbaseModel::getId).toList());
        // Parent ids are cleared in memory on every found child, and the children are then written
        // back together through saveAll.
        orphanedChildren.forEach(child -> child.setParentCustomerId(null));
        saveAll(orphanedChildren);
    }

    /**
     * Collects the descendants of rootId by grouping the team's customers in memory and walking
     * the resulting parent-to-children map breadth first, so one query is issued regardless of
     * depth.
     */
    private List<String> getDescendantIds(String rootId, Long teamId) {
        // Load all customers of the team once and group them by their parent id
        Map<String, List<String>> childrenByParent = getAll(teamId).stream()
                .filter(customer -> customer.getParentCustomerId() != null)
                .collect(java.util.stream.Collectors.groupingBy(
                        Company::getParentCustomerId,
                        java.util.stream.Collectors.mapping(Company::getId, java.util.stream.Collectors.toList())));

        // Breadth first traversal
        List<String> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // The queue starts with the root's direct children; a root with none gives an empty list.
        Deque<String> queue = new ArrayDeque<>(childrenByParent.getOrDefault(rootId, List.of()));
        while (!queue.isEmpty()) {
            String id = queue.poll();
            // Example where A is parent of B, B of C and C of A, starting at A: B, C and then A
            // are added, then B comes back, fails visited.add and is skipped, giving [B, C, A].
            if (!visited.add(id)) {
                // already visited in case of a cycle
                continue;
            }
            result.add(id);
            queue.addAll(childrenByParent.getOrDefault(id, List.of()));
        }
        return result;
    }

    /**
     * Builds the full customer hierarchy for the given customer id.
     * <p>
     * The tree is always rendered from the very top-most ancestor - even if the selected
     * customer is only a child - and contains all descendants.
     */
    public CustomerHierarchyNode getHierarchyTree(String customerId, Long teamId) {
        // Load all customers of the team once
        List<Company> all = getAll(teamId);
        // Collectors.toMap throws IllegalStateException if two loaded customers share an id.
        Map<String, Company> byId = all.stream().collect(java.util.stream.Collectors.toMap(Company::getId, company -> company));

        Company target = byId.get(customerId);
        // An id not among the team's loaded customers returns null instead of a tree.
        if (target == null) {
            return null;
        }

        // Walk up to the root ancestor (guard against cycles when walking up)
        Set<String> upVisited = new HashSet<>();
        Company root = target;
        // The climb stops at a customer without a parent, at a parent id not loaded for this team,
        // or when a customer id repeats; e.g. with A parent of B and B parent of C, target C
        // climbs to B, then to A, and A becomes the root.
        while (root.getParentCustomerId() != null && byId.containsKey(root.getParentCustomerId()) && upVisited.add(root.getId())) {
            root = byId.get(root.getParentCustomerId());
        }

        // Group all customers that have a parent by their parent id
        Map<String, List<Company>> childrenByParent = all.stream()
                .filter(company -> company.getParentCustomerId() != null)
                .collect(java.util.stream.Collectors.groupingBy(Company::getParentCustomerId));

        // A fresh visited set per call keeps cycles from recursing forever while the whole subtree
        // below the root is built.
        return buildHierarchyNode(root, childrenByParent, new HashSet<>());
    }

    /**
     * Copies the display fields of one customer into a node and recurses into its children, sorted
     * case-insensitively by name with null names treated as empty; the visited set is shared
     * across the whole recursion, so a customer reached a second time gets a node with no
     * children.
     */
    private CustomerHierarchyNode buildHierarchyNode(Company company, Map<String, List<Company>> childrenByParent, Set<String> visited) {

        var node = new CustomerHierarchyNode();
        node.setId(company.getId());
        node.setName(company.getName());
        node.setNumber(company.getNumber());
        node.setLogoPath(company.getLogo() != null ? company.getLogo().getRemotePath() : null);
        if (visited.add(company.getId())) {
            node.setChildren(childrenByParent.getOrDefault(company.getId(), List.of()).stream()
                    .sorted(Comparator.comparing(c -> Optional.ofNullable(c.getName()).orElse(""), String.CASE_INSENSITIVE_ORDER))
                    .map(c -> buildHierarchyNode(c, childrenByParent, visited))
                    .toList());
        } else {
            node.setChildren(List.of());
        }
        return node;
    }

}

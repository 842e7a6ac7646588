/*
 * Reads company documents restricted to the contractor type, and can narrow them further to the
 * contractors a given identity may see. The constructor registers the type filter as a default
 * where clause, so every query of an instance carries it. getScopedRepo builds a second instance
 * whose defaults also include an id filter, which getScope derives from the contractor contacts of
 * the inspections visible to the same identity. refreshAttachmentsOwner only changes the logo of
 * an inspection contact in memory.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ContractorRepository extends CouchbaseModelRepositoryImpl<Company> {

    protected final static String PROPERTY_TYPE = "type";
    protected final static String DEFAULT_SORT_BY = "updated_at";

    /**
     * Built once from the contractor type value and shared by every instance, scoped copies
     * included.
     */
    protected final static Expression FILTER_BY_TYPE_EXPRESSION = Aliased.Expression.property(PROPERTY_TYPE).equalTo(Expression.string(Company.Type.CONTRACTOR.getValue()));

    protected final InspectionRepository inspectionRepo;

    @Autowired
    public ContractorRepository(CouchbaseDbService dbService, InspectionRepository inspectionRepo) {
        super(dbService, Company.class, CouchbaseDocumentType.COMPANY);
        this.inspectionRepo = inspectionRepo;

        addDefaultWheres(FILTER_BY_TYPE_EXPRESSION);
    }

    @Override
    public String getDefaultSortBy() {
        return DEFAULT_SORT_BY;
    }

    public ContractorRepository getScopedRepo(Identity identity) {
        Expression scope = getScope(identity);
        if (scope != null) {
            // The scope goes onto a new instance so this one keeps only the type filter; the
            // constructor adds that filter again before the scope is appended.
            var scopedRepo = new ContractorRepository(dbService, inspectionRepo);
            scopedRepo.addDefaultWheres(scope);
            return scopedRepo;
        } else {
            return this;
        }
    }

    protected Expression getScope(Identity identity) {
        final User user = identity.getUser();
        final Team team = identity.getTeam();
        if (!user.isRestricted(Permission.TEAM_CONTRACTORS_VIEW, Permission.TEAM_CONTRACTORS_VIEW_SCOPED)) {
            return null;
        }

        // Contractor ids come from the inspections the same identity may see: each inspection's
        // contractor contact, skipping inspections without one, reduced to its company id and
        // deduplicated.
        List<String> contractorIds = inspectionRepo.getScopedRepo(identity).getAll(team.getId()).stream()
                .map(Inspection::getContractorContact)
                .filter(Objects::nonNull)
                .map(InspectionContact::getCompanyId)
                .distinct()
                .toList();

        var idsExpressions = contractorIds.stream().map(Expression::string).toArray(Expression[]::new);

        // With no visible ids the method still returns a non-null expression,
        // Expression.list(null), so getScopedRepo builds a scoped instance rather than returning
        // the unscoped one.
        if (idsExpressions.length == 0) {
            return Expression.list(null);
        } else {
            return Aliased.Meta.id.in(idsExpressions);
        }
    }

    public void refreshAttachmentsOwner(InspectionContact contact, Owner owner) {
        // A contact without a logo is left unchanged; otherwise the owner is set on the logo
        // object itself, and nothing is saved here.
        final Optional<LogoAttachment> logo = Optional.ofNullable(contact.getLogo());
        logo.ifPresent(inspectionLogo -> inspectionLogo.setOwner(owner));
    }

}

/*
 * Spring repository for text template documents that builds on the shared Couchbase Lite model
 * repository, passing it the model class and document type and overriding the default sort field.
 * It adds two team-scoped queries. One filters the inherited getAll by a cqs_id value. The other
 * builds its own query to list the distinct, non-empty group names of a team's non-deleted
 * templates.
 */
package de.solretec.teamversion.edge.data.repository.couchbase;

import static com.couchbase.lite.Expression.longValue;
import static com.couchbase.lite.Expression.string;
import static de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased.Expression.property;
import static org.apache.logging.log4j.util.Strings.isNotBlank;

import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.couchbase.TextTemplate;
import de.solretec.teamversion.edge.data.repository.couchbase.base.CouchbaseModelRepositoryImpl;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class TextTemplateRepository extends CouchbaseModelRepositoryImpl<TextTemplate> {

	protected static final String PROPERTY_GROUP = "group";
	protected static final String PROPERTY_CQS_ID = "cqs_id";

	/**
	 * Returned by getDefaultSortBy, which overrides the base repository's default sort field.
	 */
	protected static final String DEFAULT_SORT_BY = "updated_at";


	// ---------------------- constructor


	public TextTemplateRepository(@Autowired CouchbaseDbService dbService) {
		// Registers TextTemplate as the model class and TEXT_TEMPLATE as the document type with
		// the base repository.
		super(dbService, TextTemplate.class, CouchbaseDocumentType.TEXT_TEMPLATE);
	}


	// ---------------------- public methods


	@Override
	public String getDefaultSortBy() {
		return DEFAULT_SORT_BY;
	}


	public List<TextTemplate> getByCqsId(String cqsId, Long teamId) {
		// A null, empty or whitespace-only id skips the query entirely.
		if (isNotBlank(cqsId)) {
			return getAll(teamId, property(PROPERTY_CQS_ID).equalTo(string(cqsId)));
		}

		// A fresh mutable list, unlike the immutable List.of() returned on error in
		// getGroupsDistinct.
		return new ArrayList<>();
	}


	public List<String> getGroupsDistinct(Long teamId) {
		try {
			// Grouping by group makes each value appear once. The where clause keeps only this
			// document type and team, needs group to be present and not the empty string, and
			// drops documents that have deleted_at set.
			Query query = QueryBuilder
				.select(SelectResult.expression(property(PROPERTY_GROUP)))
				.from(Aliased.DataSource.database(dbService.getDb()))
				.where(
					property("document_type").equalTo(string(documentType.documentTypeValue))
					.and(property("team_id").equalTo(longValue(teamId)))
					.and(property(PROPERTY_GROUP).isValued())
					.and(property(PROPERTY_GROUP).notEqualTo(string("")))
					.and(property("deleted_at").isNotValued())
				)
				.groupBy(property(PROPERTY_GROUP))
				.orderBy(Ordering.expression(property(PROPERTY_GROUP)).ascending());

			List<Result> results = query.execute().allResults();
			// Whitespace-only names pass the query's empty-string check, so they are removed here.
			// The query's order is then replaced by a case-insensitive sort: for example "b", "A"
			// and " " become "A" and "b".
			return results.stream()
				.map(result -> result.getString(PROPERTY_GROUP))
				.filter(Strings::isNotBlank)
				.sorted(String::compareToIgnoreCase)
				.collect(Collectors.toList());
		} catch (Exception e) {
			// Any failure in building or running the query is logged and turned into an immutable
			// empty list, so callers never see the exception.
			log.error("Error fetching documents", e);
			return List.of();
		}
	}

}

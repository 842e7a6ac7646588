/*
 * Defines the team-scoped operations on Couchbase Lite models: existence checks, single and first
 * lookups, most-recent lookups, lists, id lists, counts, pagination, saving and destroying. Most
 * operations come as overload families, in which longer forms add an extra Expression condition
 * and then a Join array. The AlthoughIsDeleted variants also return or save documents that are
 * marked deleted. Destroy operations take a teamVersion value.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;

import java.util.List;

public interface CouchbaseModelRepository<T extends AbstractCouchbaseModel> {

	/**
	 * Both hooks return void, so the passed expression or join array is the only value an
	 * implementation receives.
	 */
	void addDefaultWheres(Expression where);

	void addDefaultJoins(Join[] join);


	/**
	 * The id is checked within the given team. The longer forms narrow the check with an extra
	 * condition and joins.
	 */
	boolean exists(String id, Long teamId);

	boolean exists(String id, Long teamId, Expression and);

	boolean exists(String id, Long teamId, Expression and, Join[] join);


	T getSingle(String id, Long teamId);

	/**
	 * This form and the matching getSingleAlthoughIsDeleted form are the only ones that take an
	 * Identity instead of a raw team id.
	 */
	T getSingle(String id, Identity identity);

	T getSingle(String id, Long teamId, Expression and);

	T getSingle(String id, Long teamId, Expression and, Join[] join);

	T getSingleWithoutDefaultJoins(String id, Long teamId);

	T getSingleWithMetadataNoDefaultJoins(String id, Long teamId, Join[] join);


	/**
	 * Unlike getSingle, it takes no id, so the condition and joins alone decide which document
	 * matches.
	 */
	T getFirstBy(Long teamId, Expression and, Join[] join);

	/**
	 * returns the most recently updated document, including deleted ones.
	 */
	T getMostRecentUpdatedAtAlthoughIsDeleted(
		Long teamId,
		Expression and
	);

	/**
	 * returns the metadata of the most recently updated document, including deleted ones.
	 */
	T getMostRecentUpdatedAtMetadataAlthoughIsDeleted(
		Long teamId,
		Expression and
	);

	/**
	 * The ids list limits which documents are candidates for the most recent one.
	 */
	T getMostRecentUpdatedAt(
		List<String> ids,
		Long teamId,
		Expression and
	);

	T getMostRecentUpdatedAt(
		Long teamId,
		Expression and
	);


	T getSingleAlthoughIsDeleted(String id, Long teamId);

	T getSingleAlthoughIsDeleted(String id, Identity identity);

	T getSingleAlthoughIsDeleted(String id, Long teamId, Expression and);

	T getSingleAlthoughIsDeleted(String id, Long teamId, Expression and, Join[] join);


	List<T> getMany(List<String> ids, Long teamId);

	List<T> getMany(List<String> ids, Long teamId, Expression and);

	List<T> getMany(List<String> ids, Long teamId, Expression and, Join[] join);


	List<T> getAll(Long teamId);

	List<T> getAll(Long teamId, Expression and);

	List<T> getAll(Long teamId, Expression and, Join[] join);


	/**
	 * Returns document ids only, not loaded models.
	 */
	List<String> getAllIdsOnly(Long teamId, Expression and, Join[] join);

	/**
	 * The caller chooses the selected fields through the SelectResult list.
	 */
	List<T> getAllWithSelect(Long teamId, Expression and, Join[] join, List<SelectResult> selects);


	List<T> getAllAlthoughIsDeleted(Long teamId);

	List<T> getAllAlthoughIsDeleted(Long teamId, Expression and);

	List<T> getAllAlthoughIsDeleted(Long teamId, Expression and, Join[] join);


	int getCount(Long teamId, Expression and);

	int getCountWithoutDefaultJoins(Long teamId, Expression and, Join[] join);

	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId);

	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId, boolean isDeleted);

	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId, Expression and);

	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId, Expression and, Join[] join);

	/**
	 * The isDeleted flag lets a caller choose the deleted or non-deleted side without switching to
	 * another method name.
	 */
	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId, Expression and, Join[] join, boolean isDeleted);


	PaginatorTyped<T> getPaginated(PaginatorParams params, Long teamId, Expression and, Join[] join, List<SelectResult> selects, boolean isDeleted);


	PaginatorTyped<T> getPaginatedWithFetchingSeparated(PaginatorParams params, Long teamId, Expression and, Join[] join, List<SelectResult> selects, boolean isDeleted);


	T save(T model);

	T save(T model, Expression and);

	T save(T model, Expression and, Join[] join);

	void saveAll(List<T> models);

	void saveAll(List<T> models, Expression and, Join[] join);


	T saveAlthoughIsDeleted(T model);

	T saveAlthoughIsDeleted(T model, Expression and);

	T saveAlthoughIsDeleted(T model, Expression and, Join[] join);


	/**
	 * Model-based forms take no teamId, whereas the id-based forms below need it next to
	 * teamVersion.
	 */
	void destroy(T model, Long teamVersion);

	void destroy(T model, Long teamVersion, Expression and);

	void destroy(T model, Long teamVersion, Expression and, Join[] join);


	void destroy(String id, Long teamVersion, Long teamId);

	void destroy(String id, Long teamVersion, Long teamId, Expression and);

	void destroy(String id, Long teamVersion, Long teamId, Expression and, Join[] join);


	/**
	 * The model-list and id-list families must differ in argument count, because List<T> and
	 * List<String> erase to the same List type. For example, a destroyMany(List<String>, Long)
	 * would clash with this method.
	 */
	void destroyMany(List<T> models, Long teamVersion);

	void destroyMany(List<T> models, Long teamVersion, Expression and);

	void destroyMany(List<T> models, Long teamVersion, Expression and, Join[] join);


	void destroyMany(List<String> ids, Long teamVersion, Long teamId);

	void destroyMany(List<String> ids, Long teamVersion, Long teamId, Expression and);

	void destroyMany(List<String> ids, Long teamVersion, Long teamId, Expression and, Join[] join);


}

/*
 * Declares the untyped repository contract: documents enter and leave as string-keyed maps. Nearly
 * every query takes a team id plus optional Couchbase Lite where Expressions and Join arrays that
 * narrow it. Overload families differ only in how many of those optional parts they accept, and
 * the AlthoughIsDeleted names form a parallel family for reads and saves.
 * CouchbaseModelRepositoryImpl calls methods with these names through super and turns the maps
 * into typed models.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.SelectResult;

import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;

import java.util.List;
import java.util.Map;

/**
 * No method here is typed by model; callers such as CouchbaseModelRepositoryImpl convert the maps.
 */
public interface CouchbaseRepository {


  /**
   * These set query parts the implementation can apply without each call passing them; how they
   * combine with per-call arguments is up to the implementation.
   */
  void addDefaultWheres(Expression defaultWhere);

  void addDefaultJoins(Join[] defaultJoins);

  Map<String, Object> findSingle(String id, Long teamId);

  Map<String, Object> findSingle(
      String id, Long teamId, Expression additionalWhere);

  Map<String, Object> findSingle(
      String id,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * This is the only single-document finder here that takes a select list.
   * CouchbaseModelRepositoryImpl passes null for it in its shorter getSingleWithoutDefaultJoins
   * overloads.
   */
  Map<String, Object> findSingleWithoutDefaultJoins(
      final String id,
      final Long teamId,
      final Expression additionalWhere,
      final Join[] additionalJoins,
      final List<SelectResult> selectResult);

  Map<String, Object> findSingleAlthoughIsDeleted(String id, Long teamId);

  Map<String, Object> findSingleAlthoughIsDeleted(
      String id, Long teamId, Expression additionalWhere);

  Map<String, Object> findSingleAlthoughIsDeleted(
      String id,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * Takes no id; it returns the first match for the team and wheres, in whatever order the
   * implementation uses.
   */
  Map<String, Object> findFirstBy(
      final Long teamId,
      final Expression additionalWhere,
      final Join[] additionalJoins);

  List<Map<String, Object>> findMany(List<String> ids, Long teamId);

  List<Map<String, Object>> findMany(
      List<String> ids, Long teamId, Expression additionalWhere);

  List<Map<String, Object>> findMany(
      List<String> ids,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  List<Map<String, Object>> findAll(Long teamId);

  List<Map<String, Object>> findAll(Long teamId, Expression additionalWhere);

  List<Map<String, Object>> findAll(
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * Returns ids only; CouchbaseModelRepositoryImpl hands this list on without converting it.
   */
  List<String> findAllIdsOnly(
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  List<Map<String, Object>> findAllWithSelect(
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins,
      List<SelectResult> selectResult);

  /**
   * The most-recent variants accept team, wheres and optionally ids, but no joins.
   */
  Map<String, Object> findMostRecentUpdatedAtMetadataAlthoughIsDeleted(
      Long teamId, Expression additionalWhere);

  Map<String, Object> findMostRecentUpdatedAtAlthoughIsDeleted(
      Long teamId, Expression additionalWhere);

  Map<String, Object> findMostRecentUpdatedAt(
      List<String> ids, Long teamId, Expression additionalWhere);

  Map<String, Object> findMostRecentUpdatedAt(
      Long teamId, Expression additionalWhere);

  List<Map<String, Object>> findAllAlthoughIsDeleted(Long teamId);

  List<Map<String, Object>> findAllAlthoughIsDeleted(
      Long teamId, Expression additionalWhere);

  List<Map<String, Object>> findAllAlthoughIsDeleted(
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * Takes no joins, unlike the widest findTotalCount overload.
   */
  int findCount(Long teamId, Expression additionalWhere);

  /**
   * Has no shorter overloads; CouchbaseModelRepositoryImpl.exists supplies the nulls.
   */
  boolean checkIfExists(
      String id,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  Paginator findPaginated(PaginatorParams params, Long teamId);

  Paginator findPaginated(
      PaginatorParams params,
      Long teamId,
      Expression additionalWhere);

  Paginator findPaginated(
      PaginatorParams params,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * CouchbaseModelRepositoryImpl passes true for highlight whenever its caller gives no flag.
   */
  Paginator findPaginated(
      PaginatorParams params,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins,
      boolean highlight);

  Paginator findPaginated(
      PaginatorParams params,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins,
      List<SelectResult> additionalSelects,
      boolean highlight);

  /**
   * Shares the six-argument findPaginated parameters and backs getPaginatedWithFetchingSeparated
   * in CouchbaseModelRepositoryImpl.
   */
  Paginator findPaginatedWithFetchingSeparated(
      PaginatorParams params,
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins,
      List<SelectResult> additionalSelects,
      boolean highlight);

  int findPagePosition(
      PaginatorParams params,
      Long teamId,
      String elementId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * Save returns a map that the model repository converts back, while saveMany returns nothing.
   */
  Map<String, Object> save(
      Map<String, Object> document);

  Map<String, Object> save(
      Map<String, Object> document,
      Expression additionalWhere);

  Map<String, Object> save(
      Map<String, Object> document,
      Expression additionalWhere,
      Join[] additionalJoins);

  void saveMany(
      List<Map<String, Object>> documents,
      Expression additionalWhere,
      Join[] additionalJoins);

  Map<String, Object> saveAlthoughIsDeleted(
      Map<String, Object> document);

  Map<String, Object> saveAlthoughIsDeleted(
      Map<String, Object> document,
      Expression additionalWhere);

  Map<String, Object> saveAlthoughIsDeleted(
      Map<String, Object> document,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * CouchbaseModelRepositoryImpl always passes true for destroy, so false is reached only by other
   * callers.
   */
  void delete(
      String id,
      Long teamId,
      Long userId,
      boolean destroy);

  void delete(
      String id,
      Long teamId,
      Long userId,
      boolean destroy,
      Expression additionalWhere);

  void delete(
      String id,
      Long teamId,
      Long userId,
      boolean destroy,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * The batch form takes a single team id for the whole id list.
   */
  void deleteMany(
      List<String> ids,
      Long teamId,
      Long userId,
      boolean destroy);

  void deleteMany(
      List<String> ids,
      Long teamId,
      Long userId,
      boolean destroy,
      Expression additionalWhere);

  void deleteMany(
      List<String> ids,
      Long teamId,
      Long userId,
      boolean destroy,
      Expression additionalWhere,
      Join[] additionalJoins);

  int findTotalCount(Long teamId);

  int findTotalCount(Long teamId, Expression additionalWhere);

  int findTotalCount(
      Long teamId,
      Expression additionalWhere,
      Join[] additionalJoins);

  /**
   * Backs getCountWithoutDefaultJoins in CouchbaseModelRepositoryImpl.
   */
  int findTotalCountWithoutDefaultJoins(
      final Long teamId,
      final Expression additionalWhere,
      final Join[] additionalJoins);
}

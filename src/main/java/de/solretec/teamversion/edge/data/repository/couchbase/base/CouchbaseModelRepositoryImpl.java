/*
 * Wraps the map-based reads and writes of CouchbaseRepositoryImpl for one model type T. Each
 * returned document map is converted into T with a shared Jackson mapper, and each T is converted
 * into a map before it is written. Most public methods form overload chains: shorter forms pass
 * null for the additional wheres, then null for the additional joins, and the longest form calls
 * the matching super method. Single-result methods return whatever toModel yields, which is null
 * when conversion throws, while list and paginated results drop those nulls. Every delete path
 * passes true as the destroy flag, and both single-model save paths call refreshChannels before
 * converting.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.base;

import com.couchbase.lite.Expression;
import com.couchbase.lite.Join;
import com.couchbase.lite.SelectResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Paginator;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * T is bound to AbstractCouchbaseModel, which supplies the getId, getTeamId and refreshChannels
 * calls used below.
 */
public class CouchbaseModelRepositoryImpl<T extends AbstractCouchbaseModel> extends CouchbaseRepositoryImpl
    implements CouchbaseModelRepository<T> {

  private static final Logger log = LoggerFactory.getLogger(CouchbaseModelRepositoryImpl.class);

  /**
   * One static mapper serves every instance and every T, and it is used in both directions by
   * toMap and toModel. CustomIgnoreFieldsIntrospector drops the properties a class lists in its
   * annotation, and JavaTimeModule lets java.time values convert.
   */
  private static final ObjectMapper objectMapper =
      new ObjectMapper()
          .setAnnotationIntrospector(new CustomIgnoreFieldsIntrospector())
          .registerModule(new JavaTimeModule());

  /**
   * The generic T is erased at runtime, so this class object is what tells convertValue which type
   * to build in toModel.
   */
  private final Class<T> modelClassType;

  public CouchbaseModelRepositoryImpl(
      CouchbaseDbService dbService,
      Class<T> modelClassType,
      CouchbaseDocumentType defaultDocumentType) {
    super(dbService, defaultDocumentType);
    this.modelClassType = modelClassType;
  }

  /**
   * Forwards unchanged to the base class, which decides how default wheres and joins combine with
   * per-call ones.
   */
  public void addDefaultWheres(Expression defaultWheres) {
    super.addDefaultWheres(defaultWheres);
  }

  public void addDefaultJoins(Join[] defaultJoins) {
    super.addDefaultJoins(defaultJoins);
  }

  /**
   * Overload chain: this form adds null wheres, the next adds null joins, and the last ends in
   * checkIfExists without any model conversion.
   */
  public boolean exists(String id, Long teamId) {
    return exists(id, teamId, null);
  }

  public boolean exists(String id, final Long teamId, final Expression additionalWheres) {
    return exists(id, teamId, additionalWheres, null);
  }

  public boolean exists(
      String id, final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    return super.checkIfExists(id, teamId, additionalWheres, additionalJoins);
  }

  public T getSingle(String id, Long teamId) {
    return getSingle(id, teamId, null);
  }

  /**
   * Calls the four-argument findSingleWithMetadata with no extra wheres or joins.
   */
  public T getSingleWithMetadata(String id, final Long teamId) {
    final Map<String, Object> result = super.findSingleWithMetadata(id, teamId, null, null);
    return toModel(result);
  }

  public T getSingleWithMetadataNoDefaultJoins(
      final String id, final Long teamId, final Join[] additionalJoins) {
    // Differs from getSingleWithMetadata by the caller's joins and by the false fifth argument of
    // the five-argument base call; it takes no wheres.
    final Map<String, Object> result =
        super.findSingleWithMetadata(id, teamId, null, additionalJoins, false);
    return toModel(result);
  }

  /**
   * A null identity gives a null team id. A non-null identity whose getTeam() returns null throws
   * NullPointerException here instead.
   */
  public T getSingle(final String id, final Identity identity) {
    final Long teamId = identity != null ? identity.getTeam().getId() : null;
    return getSingle(id, teamId, null);
  }

  public T getSingle(
      final String id, final Long teamId, final Expression additionalWheres) {
    return getSingle(id, teamId, additionalWheres, null);
  }

  public T getSingle(
      final String id,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    // The map goes through toModel, so a document that fails to convert comes back as null rather
    // than as an exception.
    final Map<String, Object> result = super.findSingle(id, teamId, additionalWheres, additionalJoins);
    return toModel(result);
  }

  public T getSingleWithoutDefaultJoins(final String id, final Long teamId) {
    // Passing null for wheres, joins and select leaves every one of those choices to the base
    // method.
    final Map<String, Object> result = super.findSingleWithoutDefaultJoins(id, teamId, null, null, null);
    return toModel(result);
  }

  public T getSingleWithoutDefaultJoins(
      final String id, final Long teamId, final Join[] additionalJoins) {
    final Map<String, Object> result =
        super.findSingleWithoutDefaultJoins(id, teamId, null, additionalJoins, null);
    return toModel(result);
  }

  public T getSingleWithoutDefaultJoins(
      final String id,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins,
      final List<SelectResult> selectResult) {
    final Map<String, Object> result =
        super.findSingleWithoutDefaultJoins(
            id, teamId, additionalWheres, additionalJoins, selectResult);
    return toModel(result);
  }

  public T getMostRecentUpdatedAtAlthoughIsDeleted(
      final Long teamId, final Expression additionalWheres) {
    final Map<String, Object> result =
        super.findMostRecentUpdatedAtAlthoughIsDeleted(teamId, additionalWheres);
    return toModel(result);
  }

  /**
   * Takes no id list despite the name; the base is given only the team id and the wheres.
   */
  public T getLastUpdatedAtMetadataByIds(final Long teamId, Expression additionalWheres) {
    final Map<String, Object> result = super.findLastUpdatedAtMetadataByIds(teamId, additionalWheres);
    return toModel(result);
  }

  public T getMostRecentUpdatedAtMetadataAlthoughIsDeleted(
      final Long teamId, final Expression additionalWheres) {
    final Map<String, Object> result =
        super.findMostRecentUpdatedAtMetadataAlthoughIsDeleted(teamId, additionalWheres);
    return toModel(result);
  }

  /**
   * This overload narrows the base query to the given ids; the one below passes only team and
   * wheres.
   */
  public T getMostRecentUpdatedAt(
      final List<String> ids, final Long teamId, final Expression additionalWheres) {
    final Map<String, Object> result = super.findMostRecentUpdatedAt(ids, teamId, additionalWheres);
    return toModel(result);
  }

  public T getMostRecentUpdatedAt(final Long teamId, final Expression additionalWheres) {
    final Map<String, Object> result = super.findMostRecentUpdatedAt(teamId, additionalWheres);
    return toModel(result);
  }

  public T getSingleAlthoughIsDeleted(final String id, final Long teamId) {
    return getSingleAlthoughIsDeleted(id, teamId, null);
  }

  /**
   * Same identity handling as getSingle(String, Identity), including the NullPointerException when
   * the team is null.
   */
  public T getSingleAlthoughIsDeleted(final String id, final Identity identity) {
    final Long teamId = identity != null ? identity.getTeam().getId() : null;
    return getSingleAlthoughIsDeleted(id, teamId, null);
  }

  public T getSingleAlthoughIsDeleted(
      final String id, final Long teamId, final Expression additionalWheres) {
    return getSingleAlthoughIsDeleted(id, teamId, additionalWheres, null);
  }

  public T getSingleAlthoughIsDeleted(
      final String id,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    final Map<String, Object> result =
        super.findSingleAlthoughIsDeleted(id, teamId, additionalWheres, additionalJoins);
    return toModel(result);
  }

  public List<T> getMany(final List<String> ids, final Long teamId) {
    return getMany(ids, teamId, null);
  }

  public List<T> getMany(
      final List<String> ids, final Long teamId, final Expression additionalWheres) {
    return getMany(ids, teamId, additionalWheres, null);
  }

  public List<T> getMany(
      final List<String> ids,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    final List<Map<String, Object>> result =
        super.findMany(ids, teamId, additionalWheres, additionalJoins);
    // Unconvertible maps become null in toModel and are filtered out, so the list can be shorter
    // than the base result. For example, three maps with one bad document give two models.
    return result.stream().map(this::toModel).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public List<T> getAll(final Long teamId) {
    return getAll(teamId, null);
  }

  public List<T> getAll(final Long teamId, final Expression additionalWheres) {
    return getAll(teamId, additionalWheres, null);
  }

  /**
   * Maps built from a custom select go through the same conversion to T, and any map that fails to
   * convert is dropped.
   */
  public List<T> getAllWithSelect(
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins,
      final List<SelectResult> selectResult) {
    final List<Map<String, Object>> result =
        super.findAllWithSelect(teamId, additionalWheres, additionalJoins, selectResult);
    return result.stream().map(this::toModel).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public List<T> getAll(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    final List<Map<String, Object>> result = super.findAll(teamId, additionalWheres, additionalJoins);
    return result.stream().map(this::toModel).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public T getFirstBy(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    final Map<String, Object> result = super.findFirstBy(teamId, additionalWheres, additionalJoins);
    return toModel(result);
  }

  /**
   * Ids come straight from the base with no model conversion.
   */
  public List<String> getAllIdsOnly(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    return super.findAllIdsOnly(teamId, additionalWheres, additionalJoins);
  }

  public List<T> getAllWithMetadata(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    final List<Map<String, Object>> result =
        super.findAllWithMetadata(teamId, additionalWheres, additionalJoins);
    return result.stream().map(this::toModel).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public List<T> getAllAlthoughIsDeleted(final Long teamId) {
    return getAllAlthoughIsDeleted(teamId, null);
  }

  public List<T> getAllAlthoughIsDeleted(
      final Long teamId, final Expression additionalWheres) {
    return getAllAlthoughIsDeleted(teamId, additionalWheres, null);
  }

  public List<T> getAllAlthoughIsDeleted(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    final List<Map<String, Object>> result =
        super.findAllAlthoughIsDeleted(teamId, additionalWheres, additionalJoins);
    return result.stream().map(this::toModel).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Counts pass through unchanged; no documents are converted.
   */
  public int getCount(final Long teamId, final Expression additionalWheres) {
    return super.findCount(teamId, additionalWheres);
  }

  public int getCountWithoutDefaultJoins(
      final Long teamId, final Expression additionalWheres, final Join[] additionalJoins) {
    return super.findTotalCountWithoutDefaultJoins(teamId, additionalWheres, additionalJoins);
  }

  /**
   * Trace: the null third argument cannot bind to boolean, so this resolves to the Expression
   * overload, which then adds null joins and finally highlight true. Only the boolean overload
   * lets a caller turn highlight off.
   */
  public PaginatorTyped<T> getPaginated(final PaginatorParams params, final Long teamId) {
    return getPaginated(params, teamId, null);
  }

  /**
   * Passes null wheres and joins along with the caller's highlight flag.
   */
  public PaginatorTyped<T> getPaginated(
      final PaginatorParams params, final Long teamId, final boolean highlight) {
    return getPaginated(params, teamId, null, null, highlight);
  }

  public PaginatorTyped<T> getPaginated(
      final PaginatorParams params, final Long teamId, final Expression additionalWheres) {
    return getPaginated(params, teamId, additionalWheres, null);
  }

  public PaginatorTyped<T> getPaginated(
      final PaginatorParams params,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    return getPaginated(params, teamId, additionalWheres, additionalJoins, true);
  }

  public PaginatorTyped<T> getPaginated(
      final PaginatorParams params,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins,
      final boolean highlight) {
    final Paginator result =
        super.findPaginated(params, teamId, additionalWheres, additionalJoins, highlight);
    return toPaginatorTyped(result);
  }

  /**
   * Same parameters as the six-argument getPaginated but routed to
   * findPaginatedWithFetchingSeparated; both results go through toPaginatorTyped.
   */
  public PaginatorTyped<T> getPaginatedWithFetchingSeparated(
      final PaginatorParams params,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins,
      final List<SelectResult> additionalSelects,
      final boolean highlight) {
    final Paginator result =
        super.findPaginatedWithFetchingSeparated(
            params, teamId, additionalWheres, additionalJoins, additionalSelects, highlight);
    return toPaginatorTyped(result);
  }

  public PaginatorTyped<T> getPaginated(
      final PaginatorParams params,
      final Long teamId,
      final Expression additionalWheres,
      final Join[] additionalJoins,
      final List<SelectResult> additionalSelects,
      final boolean highlight) {
    final Paginator result =
        super.findPaginated(
            params, teamId, additionalWheres, additionalJoins, additionalSelects, highlight);
    return toPaginatorTyped(result);
  }

  public int getPagePosition(
      final PaginatorParams params, final Long teamId, final String elementId, final Expression additionalWheres) {
    // Called without super, so it dispatches to whatever override this instance has, with null
    // joins.
    return findPagePosition(params, teamId, elementId, additionalWheres, null);
  }

  public int getPagePosition(
      final PaginatorParams params,
      final Long teamId,
      final String elementId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    return super.findPagePosition(params, teamId, elementId, additionalWheres, additionalJoins);
  }

  public T save(final T model) {
    return save(model, null);
  }

  public T save(final T model, final Expression additionalWheres) {
    return save(model, additionalWheres, null);
  }

  public T save(
      final T model, final Expression additionalWheres, final Join[] additionalJoins) {
    // refreshChannels runs before toMap, so whatever it changes on the model is part of the
    // written map. A null model throws NullPointerException here. The saved map is converted back,
    // giving null if conversion fails.
    model.refreshChannels();
    final Map<String, Object> data = toMap(model);
    final Map<String, Object> result = super.save(data, additionalWheres, additionalJoins);
    return toModel(result);
  }

  public void saveAll(final List<T> models) {
    // Unlike save, models are converted without refreshChannels and nothing is returned.
    // Stream.toList gives an unmodifiable list.
    final List<Map<String, Object>> data = models.stream().map(this::toMap).toList();
    super.saveMany(data, null, null);
  }

  public void saveAll(
      final List<T> models, final Expression additionalWheres, final Join[] additionalJoins) {
    final List<Map<String, Object>> data = models.stream().map(this::toMap).toList();
    super.saveMany(data, additionalWheres, additionalJoins);
  }

  public T saveAlthoughIsDeleted(final T model) {
    return saveAlthoughIsDeleted(model, null);
  }

  public T saveAlthoughIsDeleted(final T model, final Expression additionalWheres) {
    return saveAlthoughIsDeleted(model, additionalWheres, null);
  }

  public T saveAlthoughIsDeleted(
      T model, final Expression additionalWheres, final Join[] additionalJoins) {
    // Same order as save, refresh and then convert, but the map is written through
    // saveAlthoughIsDeleted.
    model.refreshChannels();
    final Map<String, Object> data = toMap(model);
    final Map<String, Object> result =
        super.saveAlthoughIsDeleted(data, additionalWheres, additionalJoins);
    return toModel(result);
  }

  public void destroy(final T model, final Long userId) {
    destroy(model, userId, null);
  }

  public void destroy(final T model, final Long userId, final Expression additionalWheres) {
    destroy(model, userId, additionalWheres, null);
  }

  public void destroy(
      final T model,
      final Long userId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    // A null model yields a null id and a null team id, and both are still passed on to delete.
    final String id = Optional.ofNullable(model).map(AbstractCouchbaseModel::getId).orElse(null);
    final Long teamId = Optional.ofNullable(model).map(AbstractCouchbaseModel::getTeamId).orElse(null);
    destroy(id, teamId, userId, additionalWheres, additionalJoins);
  }

  public void destroy(final String id, final Long teamId, final Long userId) {
    destroy(id, teamId, userId, null);
  }

  public void destroy(
      final String id, final Long teamId, final Long userId, final Expression additionalWheres) {
    destroy(id, teamId, userId, additionalWheres, null);
  }

  public void destroy(
      final String id,
      final Long teamId,
      final Long userId,
      final Expression additionalWheres,
      final Join[] additionalJoins) {
    // true is delete's destroy flag, and every destroy and destroyMany path in this class passes
    // true.
    super.delete(id, teamId, userId, true, additionalWheres, additionalJoins);
  }

  public void destroyMany(final List<T> models, final Long userId) {
    // The cast makes the choice of the model-list Expression overload explicit at the call site.
    destroyMany(models, userId, (Expression) null);
  }

  public void destroyMany(final List<T> models, final Long userId, final Expression additionalWheres) {
    destroyMany(models, userId, additionalWheres, null);
  }

  public void destroyMany(
      final List<T> models,
      final Long userId,
      final Expression additionalWheres,
      final Join[] additionalJoin) {
    // Ids are taken from every model, but the team id comes only from the first. A null or empty
    // list gives no ids and a null team id. Models from teams 1 and 2 are sent with team id 1. A
    // null element throws NullPointerException in getId.
    final List<String> ids = Optional.ofNullable(models).orElse(List.of()).stream().map(AbstractCouchbaseModel::getId).toList();
    final Long teamId = Optional.ofNullable(models).orElse(List.of()).stream().findFirst().map(AbstractCouchbaseModel::getTeamId).orElse(null);
    destroyMany(ids, teamId, userId, additionalWheres, additionalJoin);
  }

  public void destroyMany(final List<String> ids, final Long teamId, final Long userId) {
    destroyMany(ids, teamId, userId, null);
  }

  public void destroyMany(
      final List<String> ids, final Long teamId, final Long userId, final Expression additionalWheres) {
    destroyMany(ids, teamId, userId, additionalWheres, null);
  }

  public void destroyMany(
      final List<String> ids,
      final Long teamId,
      final Long userId,
      final Expression additionalWheres,
      final Join[] additionalJoin) {
    super.deleteMany(ids, teamId, userId, true, additionalWheres, additionalJoin);
  }

  public Map<String, Object> toMap(final T model) {
    // The empty anonymous TypeReference with a diamond infers Map<String, Object> from the return
    // type. Jackson therefore builds a map of the model's properties, minus those the introspector
    // ignores.
    return objectMapper.convertValue(
        model, new TypeReference<>() {
        });
  }

  public T toModel(final Map<String, Object> map) {
    try {
      // Catching Exception turns any conversion failure into a logged error that contains the
      // whole map, plus a null result, so every caller must expect null.
      return objectMapper.convertValue(map, modelClassType);
    } catch (Exception e) {
      log.error("Error converting document {}", map, e);
      return null;
    }
  }

  public PaginatorTyped<T> toPaginatorTyped(final Paginator paginator) {
    final PaginatorTyped<T> paginatorTyped = new PaginatorTyped<>();
    // BeanUtils copies each matching readable and writable property except data. Data is rebuilt
    // below because its elements must become T instead of maps.
    BeanUtils.copyProperties(paginator, paginatorTyped, "data");
    // Unconvertible entries are dropped, so data can be shorter than the page the base returned:
    // three maps with one failure give two models, while the copied properties are left as they
    // were.
    paginatorTyped.setData(
        paginator.getData().stream().map(this::toModel).filter(Objects::nonNull).toList());
    return paginatorTyped;
  }

  /**
   * Adds a per-class list of property names to ignore on top of Jackson's usual ignore
   * annotations, for the shared mapper.
   */
  public static class CustomIgnoreFieldsIntrospector extends JacksonAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember m) {
      // The annotation is read from the member's declaring class. A field declared in a superclass
      // is therefore checked against the superclass's annotation, not the annotation of the
      // subclass being converted.
      final IgnoreOnSerializeToDb annotation =
          m.getDeclaringClass().getAnnotation(IgnoreOnSerializeToDb.class);

      final List<String> fieldsToIgnore =
          Arrays.asList(
              Optional.ofNullable(annotation).map(IgnoreOnSerializeToDb::value).orElse(new String[]{}));

      // Each listed name also yields a getter name through capitalize, so "channels" becomes
      // "getChannels". Only the get prefix is derived.
      final List<String> gettersToIgnore =
          fieldsToIgnore.stream().map(field -> String.format("get%s", StringUtils.capitalize(field))).toList();

      // With value {"channels"}, both field channels and method getChannels are ignored. Any other
      // member falls back to the standard Jackson markers.
      return fieldsToIgnore.contains(m.getName())
          || gettersToIgnore.contains(m.getName())
          || super.hasIgnoreMarker(m);
    }
  }
}

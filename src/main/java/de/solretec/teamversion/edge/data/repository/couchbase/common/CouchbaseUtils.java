package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Result;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;

/** Miscellaneous utility functions. */
public final class CouchbaseUtils {
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Thirteen lowercase hex characters after the prefix, e.g. "companies::3f9a0c1b2d4e5", giving
   * 16^13 possible suffixes per prefix.
   */
  public static String getUniqueId(String prefix) {
    int length = 13;
    String chars = "0123456789abcdef";

    var random = RandomStringUtils.random(length, chars);
    return String.format("%s::%s", prefix, random);
  }

  /**
   * Keeps the order of the query results.
   */
  public static List<Map<String, Object>> resultsToList(List<Result> results, String dbName) {
    return results.stream().map(result -> CouchbaseUtils.resultToMap(result, dbName)).collect(Collectors.toList());
  }

  public static Map<String, Object> resultToMap(Result result, String dbName) {
    // Query results are either nested under the database name or flat, depending on the query.
    // Both "id" and "_id" are filled in from whichever of them is present, and properties nested
    // under the default alias are lifted to the top level.
    Map<String, Object> map = result.contains(dbName)
      ? (Map<String, Object>) Optional.ofNullable(result.getDictionary(dbName)).map(Dictionary::toMap).orElse(new HashMap<>())
      : result.toMap();

    // The ids are read from the top level of the result, not from the nested database map.
    String id = result.getString("id");
    String _id = result.getString("_id");

    // Whichever of "id" or "_id" is present fills both keys; if neither is present, both are set
    // to null.
    map.put("id", Optional.ofNullable(id).orElse(_id));
    map.put("_id", Optional.ofNullable(_id).orElse(id));

    if (map.containsKey(Aliased.DEFAULT_ALIAS)) {
      var nestedMap = objectMapper.convertValue(map.get(Aliased.DEFAULT_ALIAS), new TypeReference<Map<String, Object>>() {
      });
      // Nested values overwrite top-level keys of the same name, including the "id" and "_id" set
      // above.
      map.putAll(nestedMap);
      map.remove(Aliased.DEFAULT_ALIAS);
    }

    return map;
  }

  public static Map<String, Object> documentToMap(Document document) {
    Map<String, Object> map = document.toMap();
    map.put("id", document.getId());
    map.put("_id", document.getId());
    return map;
  }

  /**
   * Unlike documentToMap, this adds revision and sequence and leaves out "_id".
   */
  public static Map<String, Object> documentToMapForLogging(Document document) {
    Map<String, Object> map = document.toMap();
    map.put("id", document.getId());
    map.put("rev", document.getRevisionID());
    map.put("sequence", document.getSequence());
    return map;
  }

  public static Expression conjunctWheres(Expression lhsWhere, Expression rhsWhere) {
    // Either side may be null: both null gives null, and one null gives the other unchanged.
    return Stream.of(lhsWhere, rhsWhere).reduce(null, (result, where) -> Optional.ofNullable(result).map(r -> where != null ? r.and(where) : r).orElse(where));
  }

  private CouchbaseUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}

/*
 * Holds the paging, sorting and filtering state of one listing request and reads it back in a
 * normalized form. getSortEntries merges sortMany and the single sort into one list of SortEntry
 * values. The three extended filter readers all pass the stored value through rawValues, so a
 * String, an array or a collection is handled the same way. Lombok @Data supplies the accessors,
 * so every field can also be set to null from outside.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paging, sorting and filtering request of a browse endpoint. Controllers take it without an
 * annotation, so Spring binds it from the query parameters, e.g.
 * {@code ?page=2&size=20&sort=name&direction=asc&filter=acme&filterableFields=name,number
 * &extendedFilter[customer_id]=companies::1,companies::2&extendedFilter[dateField]=created_at
 * &extendedFilter[[created_at][from]]=2024-01-01 00:00:00}. Pages start at 1.
 */
@Data
public class PaginatorParams {

  /**
   * These are only field defaults, so a request that binds no page or size gets page 1 with 15
   * rows.
   */
  public static final int DEFAULT_PAGE = 1;
  public static final int DEFAULT_SIZE = 15;

  /**
   * Separates several values of one extended filter given in a single parameter.
   */
  protected static final String EXTENDED_FILTER_VALUES_SEPARATOR = ",";

  protected int page = DEFAULT_PAGE;

  protected int size = DEFAULT_SIZE;

  /**
   * Single sort field, a property path of the document ("name", "inspection.code") or of the
   * joined metadata document ("metadata.xyz"). Ignored when sortMany is given.
   */
  protected String sort;

  /**
   * Direction of sort; null counts as DESC.
   */
  protected Direction direction;

  /**
   * Several sort entries as maps with the keys "field" and "order" ("asc"/"desc"), in priority
   * order.
   */
  protected List<Map<String, String>> sortMany;

  /**
   * Search text. Every word is looked for in each of the filterable fields.
   */
  protected String filter;

  /**
   * Field names the search words are matched against; the LinkedHashSet keeps the order they were
   * given and drops duplicates.
   */
  protected Set<String> filterableFields = new LinkedHashSet<>();

  /**
   * Property names the result rows must carry. Repositories add the ones their post-processing
   * reads.
   */
  protected Set<String> selectableFields = new LinkedHashSet<>();

  /**
   * Total known from an earlier page. A positive value is reused instead of counting again.
   */
  protected Integer total;

  /**
   * Extended filters by key. A value is a String (several values separated by commas) or, for a
   * repeated parameter, a String array.
   */
  protected Map<String, Object> extendedFilter = new LinkedHashMap<>();

  /**
   * Whitespace-only text counts as no filter, so "  " gives false.
   */
  public boolean hasFilter() {
    return filter != null && !filter.isBlank();
  }

  /**
   * Never null: the entries of sortMany, else the single sort with its direction, else empty.
   */
  public List<SortEntry> getSortEntries() {
    // sortMany wins whenever it is non-empty, even if every entry is then skipped, and the single
    // sort is not used in that case. Example: [{field:"name", order:"ASC"}, {field:"",
    // order:"asc"}, null] gives [name ASC]. A missing or unknown order gives DESC.
    final List<SortEntry> entries = new ArrayList<>();
    if (sortMany != null && !sortMany.isEmpty()) {
      for (Map<String, String> entry : sortMany) {
        final String field = entry != null ? entry.get("field") : null;
        if (field != null && !field.isBlank()) {
          entries.add(new SortEntry(field, "asc".equalsIgnoreCase(entry.get("order")) ? Direction.ASC : Direction.DESC));
        }
      }
    } else if (sort != null && !sort.isBlank()) {
      entries.add(new SortEntry(sort, Optional.ofNullable(direction).orElse(Direction.DESC)));
    }
    return entries;
  }

  public void addSelectableFields(List<String> fields) {
    // The setter from @Data can leave the set null, so it is recreated before adding.
    if (selectableFields == null) {
      selectableFields = new LinkedHashSet<>();
    }
    selectableFields.addAll(fields);
  }

  public boolean hasExtendedFilter(String key) {
    // A key mapped to null counts as absent, just like a missing key.
    return extendedFilter != null && extendedFilter.get(key) != null;
  }

  /**
   * The value as given, or the first one of a repeated parameter; null when absent.
   */
  public String getExtendedFilterValue(String key) {
    final Object value = extendedFilter != null ? extendedFilter.get(key) : null;
    // A comma string is not split here: "a,b" comes back whole, while String[]{"a","b"} gives "a".
    return rawValues(value).findFirst().orElse(null);
  }

  /**
   * Never null: the non-blank values, comma separated values split up.
   */
  public List<String> getExtendedFilterValues(String key) {
    final Object value = extendedFilter != null ? extendedFilter.get(key) : null;
    final List<String> values = new ArrayList<>();
    // Example: "companies::1, ,companies::2" gives [companies::1, companies::2], and
    // String[]{"1,2","3"} gives [1, 2, 3].
    rawValues(value)
        .flatMap(raw -> Arrays.stream(raw.split(EXTENDED_FILTER_VALUES_SEPARATOR)))
        .map(String::trim)
        .filter(v -> !v.isEmpty())
        .forEach(values::add);
    return values;
  }

  /**
   * Never null: the values that are whole numbers; others are left out.
   */
  public List<Integer> getExtendedFilterNumberValues(String key) {
    final List<Integer> numbers = new ArrayList<>();
    for (String value : getExtendedFilterValues(key)) {
      try {
        // The values are already trimmed, so only non-numeric text or numbers outside the int
        // range fail here. Example: ["3","x","99999999999"] gives [3].
        numbers.add(Integer.valueOf(value));
      } catch (NumberFormatException e) {
        // not a number: not a value of a number filter
      }
    }
    return numbers;
  }

  protected static Stream<String> rawValues(Object value) {
    if (value == null) {
      return Stream.empty();
    }
    // Null elements are dropped. Any other object is turned into text with String.valueOf, so a
    // number becomes its decimal form.
    if (value instanceof Object[] array) {
      return Arrays.stream(array).filter(Objects::nonNull).map(String::valueOf);
    }
    if (value instanceof Collection<?> collection) {
      return collection.stream().filter(Objects::nonNull).map(String::valueOf);
    }
    return Stream.of(String.valueOf(value));
  }

  public enum Direction {
    ASC,
    DESC
  }

  /**
   * One resolved sort field with its direction, as built by getSortEntries.
   */
  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class SortEntry {
    protected String sort;
    protected Direction direction;
  }
}

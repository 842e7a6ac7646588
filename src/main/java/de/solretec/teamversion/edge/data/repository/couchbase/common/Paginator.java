/*
 * Builds a page descriptor from one page of rows, the request's page number and size, and the
 * total row count, and exposes it as a map with snake_case keys.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** Laravel style paginator object. */
@Data
public class Paginator {
  protected int totalCount;
  protected int currentPage;
  protected int lastPage;
  protected int from;
  protected int to;
  protected int perPage;
  protected List<Map<String, Object>> data;

  public Paginator(List<Map<String, Object>> data, PaginatorParams params, int totalCount) {
    this.data = data;
    this.totalCount = totalCount;
    this.currentPage = params.getPage();
    // Clamped to at least 1, so an empty result still has one page. For example, 25 rows at size
    // 10 give ceil(2.5) = 3.
    this.lastPage = Math.max((int) Math.ceil(totalCount / (float) params.getSize()), 1);
    // One-based index of the first row. With page 3 and size 10, from = 21 and to = min(30, 25) =
    // 25.
    this.from = params.getSize() * (params.getPage() - 1) + 1;
    this.to = Math.min(this.from + params.getSize() - 1, totalCount);
    this.perPage = params.getSize();
  }

  public Map<String, Object> toMap() {
    return Map.of(
      "current_page", currentPage,
      "last_page", lastPage,
      "from", from,
      "to", to,
      "total", totalCount,
      "per_page", perPage,
      "data", data
    );
  }
}

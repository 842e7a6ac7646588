/*
 * Same page arithmetic as Paginator, but it holds typed models and is serialized through Jackson
 * property names instead of a hand-built map.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Typed version of a Laravel style paginator object.
 */
@Data
public class PaginatorTyped<T extends CouchbaseModel> implements Serializable {
  protected static final long serialVersionUID = 1L;

  /**
   * Renamed so that the JSON uses the same keys as Paginator.toMap: total, current_page, last_page
   * and per_page.
   */
  @JsonProperty("total")
  protected int totalCount;
  @JsonProperty("current_page")
  protected int currentPage;
  @JsonProperty("last_page")
  protected int lastPage;
  protected int from;
  protected int to;
  @JsonProperty("per_page")
  protected int perPage;
  protected List<T> data;

  public static <T extends CouchbaseModel> PaginatorTyped<T> from(List<T> data, PaginatorParams params, int totalCount) {
    PaginatorTyped<T> paginator = new PaginatorTyped<>();
    paginator.setTotalCount(totalCount);
    paginator.setData(data);
    paginator.setCurrentPage(params.getPage());
    // With no rows, size 10 and page 1, this gives lastPage = max(0, 1) = 1, from = 1 and to =
    // min(10, 0) = 0, so to can fall below from on an empty page.
    paginator.setLastPage(Math.max((int) Math.ceil(totalCount / (float) params.getSize()), 1));
    paginator.setFrom(params.getSize() * (params.getPage() - 1) + 1);
    paginator.setTo(Math.min(paginator.getFrom() + params.getSize() - 1, totalCount));
    paginator.setPerPage(params.getSize());

    return paginator;
  }
}

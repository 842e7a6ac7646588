/*
 * Reduced view of a typed paginator that keeps only the page's items and the overall total.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class SinglePage<T extends CouchbaseModel> implements Serializable {
  @JsonProperty("total_hits")
  protected int totalHits;

  @JsonProperty("hits")
  protected List<T> hits;

  /**
   * The page number, bounds and size are dropped, and the list is taken from the paginator as is.
   */
  public SinglePage(PaginatorTyped<T> paginator) {
    this.hits = paginator.getData();
    this.totalHits = paginator.getTotalCount();
  }
}

/*
 * Enumerates the document kinds stored in Couchbase Lite. Each constant pairs its stored type
 * string with a plural name and a flag telling whether documents of that kind belong to a team. A
 * static map built once at class load resolves a stored type string back to its constant.
 */
package de.solretec.teamversion.edge.data.repository.couchbase.common;

import java.util.HashMap;
import java.util.Map;

public enum CouchbaseDocumentType {
  ASSESSMENT_LIST("assessment_list", "assessment_lists", true),
  COMPANY("company", "companies", true),
  INSPECTION("inspection", "inspections", true),
  INSPECTION_POINT("inspection_point", null, false),
  INSPECTION_POINT_TEMPLATE("inspection_point_template", null, false),
  INSPECTION_SECTION("inspection_section", null, false),
  INSPECTION_SECTION_TEMPLATE("inspection_section_template", null, false),
  INSPECTION_ITEM("inspection_item", "inspection_items", false),
  INSPECTION_ITEM_PRODUCT("inspection_item_product", null, false),
  INSPECTION_LIST("inspection_list", "inspection_lists", false),
  INSPECTION_LIST_ASSESSMENT_LIST("inspection_list_assessment_list", null, false),
  INSPECTION_LIST_TEMPLATE("inspection_list_template", "inspection_list_templates", true),
  INVENTORY_ITEM("inventory_item", "inventory_items", true),
  METADATA_FANOUT("metadata_fanout", null, false),
  PRODUCT("product", "products", true),
  TEXT_TEMPLATE("text_template", "text_templates", true),
  INSPECTION_METADATA("inspection_metadata", null, false),
  INSPECTION_ITEM_METADATA("inspection_item_metadata", null, false);

  /**
   * Filled in the static block rather than the constructor, because an enum constructor cannot
   * touch static fields. Each documentTypeValue is distinct, so no entry overwrites another.
   */
  private static final Map<String, CouchbaseDocumentType> BY_DOC_TYPE = new HashMap<>();

  static {
    for (var e : values()) BY_DOC_TYPE.put(e.documentTypeValue, e);
  }

  /**
   * Returns null for any string that is not one of the listed type values, including null itself.
   */
  public static CouchbaseDocumentType ofDocumentType(String documentType) {
    return BY_DOC_TYPE.get(documentType);
  }

  public final String documentTypeValue;
  /**
   * Null for kinds with no plural name, such as INSPECTION_POINT, so callers must handle null.
   */
  public final String eloquentTypeValue;
  public final boolean associatedWithTeam;

  CouchbaseDocumentType(final String documentTypeValue, final String eloquentTypeValue, final boolean associatedWithTeam) {
    this.documentTypeValue = documentTypeValue;
    this.eloquentTypeValue = eloquentTypeValue;
    this.associatedWithTeam = associatedWithTeam;
  }

  public String getDocumentTypeValue() {
    return this.documentTypeValue;
  }

  public String getEloquentTypeValue() {
    return this.eloquentTypeValue;
  }

  public boolean isAssociatedWithTeam() {
    return this.associatedWithTeam;
  }
}

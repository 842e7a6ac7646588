/*
 * Flat form binding with no Jackson or validation annotations. @FieldDefaults makes the unmarked
 * fields protected, and @Data supplies the accessors and equality that work on them.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

/**
 * Field names match the snake_case JSON keys of {@link CompanyStoreRequest} exactly, so values bind
 * by name. Contact and label values stay raw maps.
 */
@Data
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PROTECTED)
public class CompanyStoreFormRequest implements Serializable {

    protected static final long serialVersionUID = 1L;
    String id;
    String name;
    String number;
    String street;
    String addition;
    String zip_code;
    String city;
    String state;
    String country;
    String telephone;
    String fax;
    String web;
    String cost_center;
    String department_branchoffice;
    String parent_customer_id;
    Map<String, Object> contact;
    List<Map<String, Object>> labelvalues;
    /**
     * Plain text, like noLogo in CompanyStoreRequest, but this class has no shouldRemoveLogo to
     * read it.
     */
    String noLogo;

}

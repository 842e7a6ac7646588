/*
 * Binds the multipart form fields of a product store with no validation. FieldDefaults makes every
 * field protected, and Lombok supplies the setters used for binding.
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
 * Field names match the snake_case JSON keys of {@link ProductStoreRequest} exactly, so values bind
 * by name. Interval and label values stay raw maps.
 */
@Data
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PROTECTED)
public class ProductStoreFormRequest implements Serializable {

    protected static final long serialVersionUID = 1L;
    String id;
    String name;
    String category;
    String manufacturer;
    String model;
    String icon;
    /**
     * Raw maps keep nested form values unparsed until conversion into the typed request.
     */
    Map<String, Object> inspection_interval;
    List<String> inspection_list_templates_ids;
    List<Map<String, Object>> labelvalues;
    String update_inventory_item_id;
    /**
     * Unlike the other fields, this one stays camelCase, matching ProductStoreRequest's field
     * name.
     */
    String noLogo;

}

/*
 * A response tree node: each customer holds its children as nodes of the same type, so the JSON
 * nests to any depth.
 */
package de.solretec.teamversion.edge.controller.rest.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * One customer in a customer hierarchy, with its child customers.
 */
@Data
public class CustomerHierarchyNode {

    private String id;

    private String name;

    private String number;

    /**
     * Remote path of the customer's logo; null without a logo.
     */
    @JsonProperty("logo_path")
    private String logoPath;

    /**
     * Nothing here limits depth or checks for cycles.
     */
    private List<CustomerHierarchyNode> children;

}

/*
 * Lists every permission the code names, each bound to a fixed string in its value field, which
 * can also be read through the Lombok-generated getValue(). The strings follow one pattern: a
 * resource part with underscores, then hyphen-separated action parts. For example,
 * TEAM_INSPECTIONS_FILES_UPLOAD maps to "team_inspections-files-upload": resource
 * "team_inspections", then "files" and "upload". The string, not the constant name, is what
 * getValue() returns, so renaming a constant leaves its string unchanged, while editing a string
 * changes what callers receive for the same constant. Ordinal order follows declaration order, so
 * inserting constants mid-list shifts the ordinals of all constants after them.
 */
package de.solretec.teamversion.edge.data.model;

import lombok.Getter;

@Getter
public enum Permission {
    NO_PERMISSION(""),
    TEAM_ASSESSMENT_LISTS_VIEW("team_assessment_lists-view"),
    TEAM_ASSESSMENT_LISTS_EDIT("team_assessment_lists-edit"),
    TEAM_ASSESSMENT_LISTS_DELETE("team_assessment_lists-delete"),
    TEAM_CONTRACTORS_VIEW("team_contractors-view"),
    /**
     * The "-view-scoped" entries sit beside a plain "-view" for the same resource and are separate
     * constants with separate strings. Holding one does not imply the other anywhere in this enum.
     */
    TEAM_CONTRACTORS_VIEW_SCOPED("team_contractors-view-scoped"),
    TEAM_CONTRACTORS_EDIT("team_contractors-edit"),
    TEAM_CONTRACTORS_DELETE("team_contractors-delete"),
    TEAM_CONTRACTORS_IMPORT("team_contractors-import"),
    TEAM_CONTRACTORS_FILES_DOWNLOAD("team_contractors-files-download"),
    TEAM_CUSTOMERS_VIEW("team_customers-view"),
    TEAM_CUSTOMERS_VIEW_SCOPED("team_customers-view-scoped"),
    TEAM_CUSTOMERS_EDIT("team_customers-edit"),
    TEAM_CUSTOMERS_DELETE("team_customers-delete"),
    TEAM_CUSTOMERS_IMPORT("team_customers-import"),
    TEAM_CUSTOMERS_FILES_DOWNLOAD("team_customers-files-download"),
    TEAM_INSPECTIONS_VIEW("team_inspections-view"),
    TEAM_INSPECTIONS_VIEW_SCOPED("team_inspections-view-scoped"),
    TEAM_INSPECTIONS_EDIT("team_inspections-edit"),
    /**
     * Here the action has two parts, "contract" and "edit", after the resource "team_inspections".
     */
    TEAM_INSPECTIONS_CONTRACT_EDIT("team_inspections-contract-edit"),
    TEAM_INSPECTIONS_REFRESH("team_inspections-refresh"),
    TEAM_INSPECTIONS_DELETE("team_inspections-delete"),
    TEAM_INSPECTIONS_FILES_DOWNLOAD("team_inspections-files-download"),
    TEAM_INSPECTIONS_FILES_UPLOAD("team_inspections-files-upload"),
    TEAM_INSPECTIONS_FILES_DELETE("team_inspections-files-delete"),
    TEAM_INSPECTIONS_REPORTS_DOWNLOAD("team_inspections-reports-download"),
    TEAM_INSPECTIONS_REPORTS_UPLOAD("team_inspections-reports-upload"),
    TEAM_INSPECTIONS_REPORTS_DELETE("team_inspections-reports-delete"),
    TEAM_INSPECTIONS_IMPORT("team_inspections-import"),
    TEAM_INSPECTIONS_EXPORT("team_inspections-export"),
    TEAM_INSPECTION_ITEMS_VIEW("team_inspection_items-view"),
    TEAM_INSPECTION_ITEMS_EDIT("team_inspection_items-edit"),
    TEAM_INSPECTION_ITEMS_DELETE("team_inspection_items-delete"),
    TEAM_INSPECTION_ITEMS_FILES_DOWNLOAD("team_inspection_items-files-download"),
    TEAM_INSPECTION_ITEMS_FILES_UPLOAD("team_inspection_items-files-upload"),
    TEAM_INSPECTION_ITEMS_FILES_DELETE("team_inspection_items-files-delete"),
    TEAM_INSPECTION_LISTS_VIEW("team_inspection_lists-view"),
    TEAM_INSPECTION_LISTS_EDIT("team_inspection_lists-edit"),
    TEAM_INSPECTION_LISTS_DELETE("team_inspection_lists-delete"),
    TEAM_INSPECTION_LISTS_FILES_DOWNLOAD("team_inspection_lists-files-download"),
    TEAM_INSPECTION_LISTS_FILES_UPLOAD("team_inspection_lists-files-upload"),
    TEAM_INSPECTION_LISTS_FILES_DELETE("team_inspection_lists-files-delete"),
    TEAM_INSPECTION_LIST_TEMPLATES_VIEW("team_inspection_list_templates-view"),
    TEAM_INSPECTION_LIST_TEMPLATES_EDIT("team_inspection_list_templates-edit"),
    TEAM_INSPECTION_LIST_TEMPLATES_DELETE("team_inspection_list_templates-delete"),
    TEAM_INSPECTION_LIST_TEMPLATES_IMPORT("team_inspection_list_templates-import"),
    TEAM_INSPECTION_LIST_TEMPLATES_FILES_DOWNLOAD("team_inspection_list_templates-files-download"),
    TEAM_INSPECTION_LIST_TEMPLATES_FILES_UPLOAD("team_inspection_list_templates-files-upload"),
    TEAM_INSPECTION_LIST_TEMPLATES_FILES_DELETE("team_inspection_list_templates-files-delete"),
    TEAM_INVENTORY_ITEMS_VIEW("team_inventory_items-view"),
    TEAM_INVENTORY_ITEMS_VIEW_SCOPED("team_inventory_items-view-scoped"),
    TEAM_INVENTORY_ITEMS_EDIT("team_inventory_items-edit"),
    TEAM_INVENTORY_ITEMS_DELETE("team_inventory_items-delete"),
    TEAM_INVENTORY_ITEMS_FILES_DOWNLOAD("team_inventory_items-files-download"),
    TEAM_INVENTORY_ITEMS_EXPORT("team_inventory_items-export"),
    TEAM_PRODUCTS_VIEW("team_products-view"),
    TEAM_PRODUCTS_EDIT("team_products-edit"),
    TEAM_PRODUCTS_DELETE("team_products-delete"),
    TEAM_PRODUCTS_FILES_DOWNLOAD("team_products-files-download"),
    TEAM_PRODUCTS_IMPORT("team_products-import"),
    /**
     * OWN_PROFILE_*, SUPPORT_TEAMS_JOIN_ANY and SETTINGS_HELP break from the "team_" resource
     * prefix. Code that matches strings by that prefix will not see them.
     */
    OWN_PROFILE_VIEW("own_profile-view"),
    OWN_PROFILE_EDIT("own_profile-edit"),
    TEAM_DETAILS_VIEW("team_details-view"),
    TEAM_DETAILS_EDIT("team_details-edit"),
    TEAM_STATISTICS_VIEW("team_statistics-view"),
    TEAM_CUSTOMER_STATISTICS_VIEW("team_customer_statistics-view"),
    TEAM_TEXT_TEMPLATES_VIEW("team_text_templates-view"),
    TEAM_TEXT_TEMPLATES_EDIT("team_text_templates-edit"),
    TEAM_TEXT_TEMPLATES_IMPORT("team_text_templates-import"),
    TEAM_TEXT_TEMPLATES_DELETE("team_text_templates-delete"),
    SUPPORT_TEAMS_JOIN_ANY("support_teams-join-any"),
    SETTINGS_HELP("settings-help");

    /**
     * Public and final, so it is read directly as well as through the generated getter, and it is
     * fixed per constant.
     */
    public final String value;

    /**
     * Enum constructors are implicitly private, so only the constants above can create values.
     */
    Permission(final String value) {
        this.value = value;
    }
}

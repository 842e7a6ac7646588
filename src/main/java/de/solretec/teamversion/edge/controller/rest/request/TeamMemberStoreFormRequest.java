/*
 * Binds team member form fields whose names become the upstream part names, so renaming a field
 * changes what is sent upstream.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Team member form. Field names are the upstream keys; each field set is forwarded upstream as
 * its own multipart part, unset fields are left out.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamMemberStoreFormRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String id;

    protected String first_name;

    protected String last_name;

    protected String email;

    protected String language;

    /**
     * Only null is omitted, so an empty list is still written.
     */
    protected List<String> roles;

    protected String noLogo;
}

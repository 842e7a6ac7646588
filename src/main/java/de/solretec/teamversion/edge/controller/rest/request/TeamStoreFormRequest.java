/*
 * Binds the team name and logo flag from a form. NON_NULL omits a null field, but an empty string
 * is still written.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

/**
 * Team details form. Each field set is forwarded upstream as its own multipart part; unset fields
 * are left out.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamStoreFormRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String name;

    protected String noLogo;
}

/*
 * Binds a text template edit from JSON and drops undeclared keys. The text must contain at least
 * one non-whitespace character.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.apache.logging.log4j.util.Strings;

/**
 * Text template as the client edits it. It carries no cqsId: a new one is made on store, and the
 * stored one is kept on update.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextTemplateStoreRequest implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String id;

    @NotBlank
    protected String text;

    /**
     * Group and language carry no checks and may be null.
     */
    protected String group;

    protected String language;

    /**
     * Blank ids become null after trimming.
     */
    public void setId(String id) {
        // Example: " t1 " becomes "t1", and an all-space id becomes null.
        this.id = Strings.trimToNull(id);
    }
}

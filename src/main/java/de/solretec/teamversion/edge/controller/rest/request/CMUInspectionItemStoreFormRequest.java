package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Form for processing an incoming inspection item store request.
 */
public class CMUInspectionItemStoreFormRequest implements Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    /**
     * No JSON or validation annotations in this class: every key binds by the property name
     * exactly as spelled, mixed styles included (inspection_id, labelvalues, noLogo), and no field
     * is required.
     */
    protected String id;

    protected String inspection_id;

    protected String code;

    protected String title;

    protected String comment;

    /**
     * Boolean, not boolean, so an absent value stays null and stays distinct from false in equals
     * and hashCode.
     */
    protected Boolean mark_as_complete;

    protected Boolean reinspection_necessary;

    /**
     * Untyped rows, so each map may hold any values. Rows compare with Map.equals, where key order
     * inside a map does not matter but the order of rows in the list does.
     */
    protected List<Map<String, Object>> labelvalues;

    /**
     * Held as text, not as a flag, so equality compares the string exactly as given.
     */
    protected String noLogo;

    /**
     * The getter for the property id.
     *
     * @return The value of the property id.
     */
    public String getId() {

        return id;
    }

    /**
     * The getter for the property inspection_id.
     *
     * @return The value of the property inspection_id.
     */
    public String getInspection_id() {

        return inspection_id;
    }

    /**
     * The getter for the property code.
     *
     * @return The value of the property code.
     */
    public String getCode() {

        return code;
    }

    /**
     * The getter for the property title.
     *
     * @return The value of the property title.
     */
    public String getTitle() {

        return title;
    }

    /**
     * The getter for the property comment.
     *
     * @return The value of the property comment.
     */
    public String getComment() {

        return comment;
    }

    /**
     * The getter for the property mark_as_complete.
     *
     * @return The value of the property mark_as_complete.
     */
    public Boolean getMark_as_complete() {

        return mark_as_complete;
    }

    /**
     * The getter for the property reinspection_necessary.
     *
     * @return The value of the property reinspection_necessary.
     */
    public Boolean getReinspection_necessary() {

        return reinspection_necessary;
    }

    /**
     * The getter for the property label values.
     *
     * @return The value of the property label values.
     */
    public List<Map<String, Object>> getLabelvalues() {

        return labelvalues;
    }

    /**
     * The getter for the property noLogo.
     *
     * @return The value of the property noLogo.
     */
    public String getNoLogo() {

        return noLogo;
    }

    /**
     * The setter for the property id.
     *
     * @param id The value of the property id.
     */
    public void setId(final String id) {

        this.id = id;
    }

    /**
     * The setter for the property inspection_id.
     *
     * @param inspection_id The value of the property inspection_id.
     */
    public void setInspection_id(final String inspection_id) {

        this.inspection_id = inspection_id;
    }

    /**
     * The setter for the property code.
     *
     * @param code The value of the property code.
     */
    public void setCode(final String code) {

        this.code = code;
    }

    /**
     * The setter for the property title.
     *
     * @param title The value of the property title.
     */
    public void setTitle(final String title) {

        this.title = title;
    }

    /**
     * The setter for the property comment.
     *
     * @param comment The value of the property comment.
     */
    public void setComment(final String comment) {

        this.comment = comment;
    }

    /**
     * The setter for the property mark_as_complete.
     *
     * @param mark_as_complete The value of the property mark_as_complete.
     */
    public void setMark_as_complete(final Boolean mark_as_complete) {

        this.mark_as_complete = mark_as_complete;
    }

    /**
     * The setter for the property reinspection_necessary.
     *
     * @param reinspection_necessary The value of the property reinspection_necessary.
     */
    public void setReinspection_necessary(final Boolean reinspection_necessary) {

        this.reinspection_necessary = reinspection_necessary;
    }

    /**
     * The setter for the label values.
     *
     * @param labelvalues The value of the property label values.
     */
    public void setLabelvalues(final List<Map<String, Object>> labelvalues) {

        this.labelvalues = labelvalues;
    }

    /**
     * The setter for the property noLogo.
     *
     * @param noLogo The value of the property noLogo.
     */
    public void setNoLogo(final String noLogo) {

        this.noLogo = noLogo;
    }

    /**
     * Compares all nine properties, the Booleans first, with two nulls counting as equal. Keep
     * this set identical to the one hashed in hashCode.
     */
    @Override
    public boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof CMUInspectionItemStoreFormRequest)) {
            return false;
        }
        final CMUInspectionItemStoreFormRequest other = (CMUInspectionItemStoreFormRequest) o;
        // Lets a subclass that overrides canEqual refuse this comparison, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$mark_as_complete = this.getMark_as_complete();
        final Object other$mark_as_complete = other.getMark_as_complete();
        if (this$mark_as_complete == null ?
            other$mark_as_complete != null : !this$mark_as_complete.equals(other$mark_as_complete)) {
            return false;
        }
        final Object this$reinspection_necessary = this.getReinspection_necessary();
        final Object other$reinspection_necessary = other.getReinspection_necessary();
        if (this$reinspection_necessary == null ?
            other$reinspection_necessary != null :
            !this$reinspection_necessary.equals(other$reinspection_necessary)) {
            return false;
        }
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        final Object this$inspection_id = this.getInspection_id();
        final Object other$inspection_id = other.getInspection_id();
        if (this$inspection_id == null ? other$inspection_id != null : !this$inspection_id.equals(other$inspection_id)) {
            return false;
        }
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) {
            return false;
        }
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) {
            return false;
        }
        final Object this$comment = this.getComment();
        final Object other$comment = other.getComment();
        if (this$comment == null ? other$comment != null : !this$comment.equals(other$comment)) {
            return false;
        }
        final Object this$labelvalues = this.getLabelvalues();
        final Object other$labelvalues = other.getLabelvalues();
        if (this$labelvalues == null ? other$labelvalues != null : !this$labelvalues.equals(other$labelvalues)) {
            return false;
        }
        final Object this$noLogo = this.getNoLogo();
        final Object other$noLogo = other.getNoLogo();
        return Objects.equals(this$noLogo, other$noLogo);
    }

    protected boolean canEqual(final Object other) {

        return other instanceof CMUInspectionItemStoreFormRequest;
    }

    @Override
    public int hashCode() {

        // Same scheme as the other requests: times 59, plus the value's hash or 43 for null. With
        // both Booleans null this gives 102 and then 6061 before the text properties are added.
        int PRIME = 59;
        int result = 1;
        final Object $mark_as_complete = this.getMark_as_complete();
        result = result * PRIME + ($mark_as_complete == null ? 43 : $mark_as_complete.hashCode());
        final Object $reinspection_necessary = this.getReinspection_necessary();
        result = result * PRIME + ($reinspection_necessary == null ? 43 : $reinspection_necessary.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $inspection_id = this.getInspection_id();
        result = result * PRIME + ($inspection_id == null ? 43 : $inspection_id.hashCode());
        final Object $code = this.getCode();
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $comment = this.getComment();
        result = result * PRIME + ($comment == null ? 43 : $comment.hashCode());
        final Object $labelvalues = this.getLabelvalues();
        result = result * PRIME + ($labelvalues == null ? 43 : $labelvalues.hashCode());
        final Object $noLogo = this.getNoLogo();
        result = result * PRIME + ($noLogo == null ? 43 : $noLogo.hashCode());
        return result;
    }

    @Override
    public String toString() {

        // Prints comment and every labelvalues row in full, so the text grows with the label data.
        return "CMUInspectionItemStoreFormRequest(id="
            + this.getId()
            + ", inspection_id="
            + this.getInspection_id()
            + ", code="
            + this.getCode()
            + ", title="
            + this.getTitle()
            + ", comment="
            + this.getComment()
            + ", mark_as_complete="
            + this.getMark_as_complete()
            + ", reinspection_necessary="
            + this.getReinspection_necessary()
            + ", labelvalues="
            + this.getLabelvalues()
            + ", noLogo="
            + this.getNoLogo()
            + ")";
    }

}

package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.MatrixData;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * Form for processing an incoming assessment list store request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssessmentListStoreRequest implements Serializable {

    /**
     * Changing the serialized field set without bumping this value lets an older serialized form
     * be read with missing fields. Bumping it makes such a form fail to load instead.
     */
    @Serial
    protected static final long serialVersionUID = 1L;

    /**
     * id, title and language carry no JSON annotation, so their keys are the property names as
     * spelled. Under the class-level NON_NULL rule, a null value is left out of written JSON
     * rather than written as null.
     */
    protected String id;

    protected String title;

    protected String language;

    /**
     * Boolean rather than boolean, so a request without is_matrix keeps null instead of reading as
     * false. setIsMatrix repeats the key; keep both in step, or reading and writing can end up
     * under different keys.
     */
    @JsonProperty("is_matrix")
    protected Boolean isMatrix;

    @Valid
    @JsonProperty("matrix_data")
    protected MatrixData matrixData;

    /**
     * Uses the same cqs_id key as each AssessmentStoreRequest, but the two values are separate and
     * nothing in this class ties them together.
     */
    @JsonProperty("cqs_id")
    protected String cqsId;

    @JsonProperty("is_user_template")
    protected Boolean isUserTemplate;

    protected List<@Valid AssessmentStoreRequest> assessments;

    /**
     * The getter for the property id.
     *
     * @return The value of the property id.
     */
    public String getId() {

        return id;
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
     * The getter for the property language.
     *
     * @return The value of the property language.
     */
    public String getLanguage() {

        return language;
    }

    /**
     * The getter for the property is_matrix.
     *
     * @return The value of the property is_matrix.
     */
    public Boolean getIsMatrix() {

        return isMatrix;
    }

    /**
     * The getter for the property matrix_data.
     *
     * @return The value of the property matrix_data.
     */
    public MatrixData getMatrixData() {

        return matrixData;
    }

    /**
     * The getter for the property cqs_id.
     *
     * @return The value of the property cqs_id.
     */
    public String getCqsId() {

        return cqsId;
    }

    /**
     * The getter for the property is_user_template.
     *
     * @return The value of the property is_user_template.
     */
    public Boolean getIsUserTemplate() {

        return isUserTemplate;
    }

    /**
     * The getter for the property assessments.
     *
     * @return The value of the property assessments.
     */
    public List<@Valid AssessmentStoreRequest> getAssessments() {

        return assessments;
    }

    /**
     * The setter for the property id.
     *
     * @param id The value of the property Id.
     */
    public void setId(final String id) {

        this.id = id;
    }

    /**
     * The setter for the property title.
     *
     * @param title The value of the property Title.
     */
    public void setTitle(final String title) {

        this.title = title;
    }

    /**
     * The setter for the property language.
     *
     * @param language The value of the property Language.
     */
    public void setLanguage(final String language) {

        this.language = language;
    }

    /**
     * The setter for the property isMatrix.
     *
     * @param isMatrix The value of the property IsMatrix.
     */
    @JsonProperty("is_matrix")
    public void setIsMatrix(final Boolean isMatrix) {

        this.isMatrix = isMatrix;
    }

    /**
     * The setter for the property matrixData.
     *
     * @param matrixData The value of the property MatrixData.
     */
    @JsonProperty("matrix_data")
    public void setMatrixData(final MatrixData matrixData) {

        this.matrixData = matrixData;
    }

    /**
     * The setter for the property cqsId.
     *
     * @param cqsId The value of the property CqsId.
     */
    @JsonProperty("cqs_id")
    public void setCqsId(final String cqsId) {

        this.cqsId = cqsId;
    }

    /**
     * The setter for the property isUserTemplate.
     *
     * @param isUserTemplate The value of the property IsUserTemplate.
     */
    @JsonProperty("is_user_template")
    public void setIsUserTemplate(final Boolean isUserTemplate) {

        this.isUserTemplate = isUserTemplate;
    }

    /**
     * The setter for the property assessments.
     *
     * @param assessments The value of the property assessments.
     */
    public void setAssessments(final List<@Valid AssessmentStoreRequest> assessments) {

        this.assessments = assessments;
    }

    /**
     * Two requests are equal when all eight properties match, with two nulls counting as equal.
     * Keep this property set identical to the one hashed in hashCode, or equal objects may get
     * different hashes.
     */
    @Override
    public boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof AssessmentListStoreRequest)) {
            return false;
        }
        final AssessmentListStoreRequest other = (AssessmentListStoreRequest) o;
        // Asking the other side lets a subclass that overrides canEqual refuse equality with this
        // class, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$isMatrix = this.getIsMatrix();
        final Object other$isMatrix = other.getIsMatrix();
        if (this$isMatrix == null ? other$isMatrix != null : !this$isMatrix.equals(other$isMatrix)) {
            return false;
        }
        final Object this$isUserTemplate = this.getIsUserTemplate();
        final Object other$isUserTemplate = other.getIsUserTemplate();
        if (this$isUserTemplate == null ?
            other$isUserTemplate != null : !this$isUserTemplate.equals(other$isUserTemplate)) {
            return false;
        }
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
            return false;
        }
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) {
            return false;
        }
        final Object this$language = this.getLanguage();
        final Object other$language = other.getLanguage();
        if (this$language == null ? other$language != null : !this$language.equals(other$language)) {
            return false;
        }
        final Object this$matrixData = this.getMatrixData();
        final Object other$matrixData = other.getMatrixData();
        if (this$matrixData == null ? other$matrixData != null : !this$matrixData.equals(other$matrixData)) {
            return false;
        }
        final Object this$cqsId = this.getCqsId();
        final Object other$cqsId = other.getCqsId();
        if (this$cqsId == null ? other$cqsId != null : !this$cqsId.equals(other$cqsId)) {
            return false;
        }
        final Object this$assessments = this.getAssessments();
        final Object other$assessments = other.getAssessments();
        // Lists compare element by element in order, so the same assessments in a different order
        // make two requests unequal.
        return Objects.equals(this$assessments, other$assessments);
    }

    /**
     * Any subclass that adds state has to override this together with equals and hashCode.
     */
    protected boolean canEqual(final Object other) {

        return other instanceof AssessmentListStoreRequest;
    }

    /**
     * Starts at 1, then for each property multiplies by 59 and adds that value's hash, or 43 for
     * null. With isMatrix null the first step gives 1 * 59 + 43 = 102; if isUserTemplate is null
     * too, 102 * 59 + 43 = 6061. Overflow wraps, which is harmless for a hash.
     */
    @Override
    public int hashCode() {

        int PRIME = 59;
        int result = 1;
        final Object $isMatrix = this.getIsMatrix();
        result = result * PRIME + ($isMatrix == null ? 43 : $isMatrix.hashCode());
        final Object $isUserTemplate = this.getIsUserTemplate();
        result = result * PRIME + ($isUserTemplate == null ? 43 : $isUserTemplate.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $language = this.getLanguage();
        result = result * PRIME + ($language == null ? 43 : $language.hashCode());
        final Object $matrixData = this.getMatrixData();
        result = result * PRIME + ($matrixData == null ? 43 : $matrixData.hashCode());
        final Object $cqsId = this.getCqsId();
        result = result * PRIME + ($cqsId == null ? 43 : $cqsId.hashCode());
        final Object $assessments = this.getAssessments();
        result = result * PRIME + ($assessments == null ? 43 : $assessments.hashCode());
        return result;
    }

    @Override
    public String toString() {

        // Prints every property, including matrixData and each assessment through their own
        // toString.
        return "AssessmentListStoreRequest(id="
            + this.getId()
            + ", title="
            + this.getTitle()
            + ", language="
            + this.getLanguage()
            + ", isMatrix="
            + this.getIsMatrix()
            + ", matrixData="
            + this.getMatrixData()
            + ", cqsId="
            + this.getCqsId()
            + ", isUserTemplate="
            + this.getIsUserTemplate()
            + ", assessments="
            + this.getAssessments()
            + ")";
    }

    /**
     * Form for processing an incoming {@link AssessmentListStoreRequest} assessment store request.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AssessmentStoreRequest implements Serializable {

        @Serial
        protected static final long serialVersionUID = 1L;

        /**
         * Held in _id but read from the JSON key id, the same key the outer request uses for its
         * own id. set_id repeats the key; keep both in step.
         */
        @JsonProperty("id")
        protected String _id;

        /**
         * Integer, so a missing y_axe stays null, and no range is enforced here. setYAxe carries
         * the same key and has to match it.
         */
        @JsonProperty("y_axe")
        protected Integer yAxe;

        /**
         * Same rules as y_axe: nullable, no range check, key repeated on setXAxe.
         */
        @JsonProperty("x_axe")
        protected Integer xAxe;

        @JsonProperty("cqs_id")
        protected String cqsId;

        protected String title;

        protected String description;

        @NotBlank
        protected String color;

        /**
         * Nullable Integer with no range check in this class.
         */
        @JsonProperty("dangerment_grade")
        protected Integer dangermentGrade;

        /**
         * Primitive, so a missing is_defect reads as false, and NON_NULL never drops it on output.
         * The accessors are isDefect and setDefect, and the key on setDefect must match this one.
         */
        @JsonProperty("is_defect")
        protected boolean isDefect;

        /**
         * The getter for the property _id.
         *
         * @return The value of the property _id.
         */
        public String get_id() {

            return _id;
        }

        /**
         * The getter for the property yAxe.
         *
         * @return The value of the property yAxe.
         */
        public Integer getYAxe() {

            return yAxe;
        }

        /**
         * The getter for the property xAxe.
         *
         * @return The value of the property xAxe.
         */
        public Integer getXAxe() {

            return xAxe;
        }

        /**
         * The getter for the property cqsId.
         *
         * @return The value of the property cqsId.
         */
        public String getCqsId() {

            return cqsId;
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
         * The getter for the property description.
         *
         * @return The value of the property description.
         */
        public String getDescription() {

            return description;
        }

        /**
         * The getter for the property color.
         *
         * @return The value of the property color.
         */
        public String getColor() {

            return color;
        }

        /**
         * The getter for the property dangermentGrade.
         *
         * @return The value of the property dangermentGrade.
         */
        public Integer getDangermentGrade() {

            return dangermentGrade;
        }

        /**
         * The getter for the property isDefect.
         *
         * @return The value of the property isDefect.
         */
        public boolean isDefect() {

            return isDefect;
        }

        /**
         * The setter for the property _id.
         *
         * @param _id The value of the property _id.
         */
        @JsonProperty("id")
        public void set_id(final String _id) {

            this._id = _id;
        }

        /**
         * The setter for the property yAxe.
         *
         * @param yAxe The value of the property yAxe.
         */
        @JsonProperty("y_axe")
        public void setYAxe(final Integer yAxe) {

            this.yAxe = yAxe;
        }

        /**
         * The setter for the property xAxe.
         *
         * @param xAxe The value of the property xAxe.
         */
        @JsonProperty("x_axe")
        public void setXAxe(final Integer xAxe) {

            this.xAxe = xAxe;
        }

        /**
         * The setter for the property cqsId.
         *
         * @param cqsId The value of the property cqsId.
         */
        @JsonProperty("cqs_id")
        public void setCqsId(final String cqsId) {

            this.cqsId = cqsId;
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
         * The setter for the property description.
         *
         * @param description The value of the property description.
         */
        public void setDescription(final String description) {

            this.description = description;
        }

        /**
         * The setter for the property color.
         *
         * @param color The value of the property color.
         */
        public void setColor(final String color) {

            this.color = color;
        }

        /**
         * The setter for the property dangermentGrade.
         *
         * @param dangermentGrade The value of the property dangermentGrade.
         */
        @JsonProperty("dangerment_grade")
        public void setDangermentGrade(final Integer dangermentGrade) {

            this.dangermentGrade = dangermentGrade;
        }

        /**
         * The setter for the property isDefect.
         *
         * @param isDefect The value of the property isDefect.
         */
        @JsonProperty("is_defect")
        public void setDefect(final boolean isDefect) {

            this.isDefect = isDefect;
        }

        @Override
        public boolean equals(final Object o) {

            if (o == this) {
                return true;
            }

            if (!(o instanceof AssessmentStoreRequest)) {
                return false;
            }
            final AssessmentStoreRequest other = (AssessmentStoreRequest) o;
            if (!other.canEqual(this)) {
                return false;
            }
            // The primitive flag is compared directly, before the boxed and text properties.
            if (this.isDefect() != other.isDefect()) {
                return false;
            }
            final Object this$yAxe = this.getYAxe();
            final Object other$yAxe = other.getYAxe();
            if (this$yAxe == null ? other$yAxe != null : !this$yAxe.equals(other$yAxe)) {
                return false;
            }
            final Object this$xAxe = this.getXAxe();
            final Object other$xAxe = other.getXAxe();
            if (this$xAxe == null ? other$xAxe != null : !this$xAxe.equals(other$xAxe)) {
                return false;
            }
            final Object this$dangermentGrade = this.getDangermentGrade();
            final Object other$dangermentGrade = other.getDangermentGrade();
            if (this$dangermentGrade == null ?
                other$dangermentGrade != null : !this$dangermentGrade.equals(other$dangermentGrade)) {
                return false;
            }
            final Object this$_id = this.get_id();
            final Object other$_id = other.get_id();
            if (this$_id == null ? other$_id != null : !this$_id.equals(other$_id)) {
                return false;
            }
            final Object this$cqsId = this.getCqsId();
            final Object other$cqsId = other.getCqsId();
            if (this$cqsId == null ? other$cqsId != null : !this$cqsId.equals(other$cqsId)) {
                return false;
            }
            final Object this$title = this.getTitle();
            final Object other$title = other.getTitle();
            if (this$title == null ? other$title != null : !this$title.equals(other$title)) {
                return false;
            }
            final Object this$description = this.getDescription();
            final Object other$description = other.getDescription();
            if (this$description == null ? other$description != null : !this$description.equals(other$description)) {
                return false;
            }
            final Object this$color = this.getColor();
            final Object other$color = other.getColor();
            return this$color == null ? other$color == null : this$color.equals(other$color);
        }

        protected boolean canEqual(final Object other) {

            return other instanceof AssessmentStoreRequest;
        }

        @Override
        public int hashCode() {

            int PRIME = 59;
            int result = 1;
            // The flag adds 79 when true and 97 when false. So the first step gives 1 * 59 + 79 =
            // 138 or 1 * 59 + 97 = 156.
            result = result * PRIME + (this.isDefect() ? 79 : 97);
            final Object $yAxe = this.getYAxe();
            result = result * PRIME + ($yAxe == null ? 43 : $yAxe.hashCode());
            final Object $xAxe = this.getXAxe();
            result = result * PRIME + ($xAxe == null ? 43 : $xAxe.hashCode());
            final Object $dangermentGrade = this.getDangermentGrade();
            result = result * PRIME + ($dangermentGrade == null ? 43 : $dangermentGrade.hashCode());
            final Object $_id = this.get_id();
            result = result * PRIME + ($_id == null ? 43 : $_id.hashCode());
            final Object $cqsId = this.getCqsId();
            result = result * PRIME + ($cqsId == null ? 43 : $cqsId.hashCode());
            final Object $title = this.getTitle();
            result = result * PRIME + ($title == null ? 43 : $title.hashCode());
            final Object $description = this.getDescription();
            result = result * PRIME + ($description == null ? 43 : $description.hashCode());
            final Object $color = this.getColor();
            result = result * PRIME + ($color == null ? 43 : $color.hashCode());
            return result;
        }

        @Override
        public String toString() {

            // Names the nested class with its outer-class prefix and shows the Java name _id
            // rather than the JSON key id.
            return "AssessmentListStoreRequest.AssessmentStoreRequest(_id="
                + this.get_id()
                + ", yAxe="
                + this.getYAxe()
                + ", xAxe="
                + this.getXAxe()
                + ", cqsId="
                + this.getCqsId()
                + ", title="
                + this.getTitle()
                + ", description="
                + this.getDescription()
                + ", color="
                + this.getColor()
                + ", dangermentGrade="
                + this.getDangermentGrade()
                + ", isDefect="
                + this.isDefect()
                + ")";
        }

    }

}

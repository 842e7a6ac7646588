/*
 * Carries up to two uploaded logo images, one for the customer contact and one for the contractor
 * contact. Custom constraints check each file against a list of image content types and a file
 * size limit before a handler reads it. Getters and setters only hold the files, while equality,
 * hashing and the text form are built field by field from both files.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import de.solretec.teamversion.edge.common.validator.constraints.HasContentType;
import de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.springframework.web.multipart.MultipartFile;

/**
 * Form for processing an incoming {@link CMUInspectionContactLogoFileUploadRequest}.
 */
public class CMUInspectionContactLogoFileUploadRequest implements Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    /**
     * Both fields carry the same constraint pair, so a change to the accepted types or the size
     * limit must be made on each to keep the two uploads treated alike.
     */
    @HasContentType({
        "image/jpg",
        "image/jpeg",
        "image/png",
        "image/bmp",
        "image/gif"
    })
    @MaxFileSize(1024L)
    protected MultipartFile customer_contact_logo;

    @HasContentType({
        "image/jpg",
        "image/jpeg",
        "image/png",
        "image/bmp",
        "image/gif"
    })
    @MaxFileSize(1024L)
    protected MultipartFile contractor_contact_logo;

    /**
     * The getter for the property customer_contact_logo.
     *
     * @return The value of the property customer_contact_logo.
     */
    public MultipartFile getCustomer_contact_logo() {

        return customer_contact_logo;
    }

    /**
     * The getter for the property contractor_contact_logo.
     *
     * @return The value of the property contractor_contact_logo.
     */
    public MultipartFile getContractor_contact_logo() {

        return contractor_contact_logo;
    }

    /**
     * The setter for the property customer_contact_logo.
     *
     * @param customer_contact_logo The value of the property customer_contact_logo.
     */
    public void setCustomer_contact_logo(final MultipartFile customer_contact_logo) {

        this.customer_contact_logo = customer_contact_logo;
    }

    /**
     * The setter for the property contractor_contact_logo.
     *
     * @param contractor_contact_logo The value of the property contractor_contact_logo.
     */
    public void setContractor_contact_logo(final MultipartFile contractor_contact_logo) {

        this.contractor_contact_logo = contractor_contact_logo;
    }

    @Override
    public boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        // Null and objects of any other type fail this instanceof test and return false here.
        if (!(o instanceof CMUInspectionContactLogoFileUploadRequest)) {
            return false;
        }
        final CMUInspectionContactLogoFileUploadRequest other = (CMUInspectionContactLogoFileUploadRequest) o;
        // Asking the other object's canEqual keeps the check symmetric when a subclass overrides
        // canEqual to refuse plain instances of this class.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$customer_contact_logo = this.getCustomer_contact_logo();
        final Object other$customer_contact_logo = other.getCustomer_contact_logo();
        if (this$customer_contact_logo == null ?
            other$customer_contact_logo != null : !this$customer_contact_logo.equals(other$customer_contact_logo)) {
            return false;
        }
        final Object this$contractor_contact_logo = this.getContractor_contact_logo();
        final Object other$contractor_contact_logo = other.getContractor_contact_logo();
        // Objects.equals handles null on either side the same way the explicit test above does for
        // the customer logo.
        return Objects.equals(this$contractor_contact_logo, other$contractor_contact_logo);
    }

    protected boolean canEqual(final Object other) {

        return other instanceof CMUInspectionContactLogoFileUploadRequest;
    }

    @Override
    public int hashCode() {

        int PRIME = 59;
        // Each field adds 43 when null, so with both files absent the result is 1*59+43=102, then
        // 102*59+43=6061.
        int result = 1;
        final Object $customer_contact_logo = this.getCustomer_contact_logo();
        result = result * PRIME + ($customer_contact_logo == null ? 43 : $customer_contact_logo.hashCode());
        final Object $contractor_contact_logo = this.getContractor_contact_logo();
        result = result * PRIME + ($contractor_contact_logo == null ? 43 : $contractor_contact_logo.hashCode());
        return result;
    }

    @Override
    public String toString() {

        // Each file is rendered through its own toString, so this text depends on the
        // MultipartFile implementation passed in.
        return "CMUInspectionContactLogoFileUploadRequest(customer_contact_logo="
            + this.getCustomer_contact_logo()
            + ", contractor_contact_logo="
            + this.getContractor_contact_logo()
            + ")";
    }

}

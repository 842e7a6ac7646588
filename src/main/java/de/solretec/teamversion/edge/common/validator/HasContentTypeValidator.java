/*
 * Accepts an upload only if its declared content type is one of the types listed on the
 * annotation; a null upload passes.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.validator.constraints.HasContentType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.web.multipart.MultipartFile;

public class HasContentTypeValidator implements ConstraintValidator<HasContentType, MultipartFile> {

    protected List<String> contentTypes;

    @Override
    public void initialize(HasContentType annotation) {
        contentTypes = Arrays.asList(annotation.value());
    }

    @Override
    public boolean isValid(MultipartFile file, ConstraintValidatorContext cxt) {
        if (file == null)
            return true;
        // A missing content type becomes "", and the header is lowercased before an exact list
        // lookup, so a client sending "Image/PNG" matches a configured "image/png".
        String contentType = Optional.ofNullable(file.getContentType()).orElse("").toLowerCase();
        return this.contentTypes.contains(contentType);
    }

}

/*
 * Rejects file values larger than a configured limit, measuring an upload, a java.io.File, a
 * Spring file resource or a path string. Null is valid, and any failure while measuring yields
 * false with a warning.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize;

import java.io.File;
import java.nio.file.Path;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class MaxFileSizeValidator implements ConstraintValidator<MaxFileSize, Object> {

    /**
     * Limit in bytes, derived from the annotation value in units of 1024 bytes.
     */
    protected Long maxBytes;

    @Override
    public void initialize(MaxFileSize annotation) {
        // Multiplying by a long literal keeps the product in long arithmetic, e.g. a value of 512
        // gives 524288 bytes.
        maxBytes = annotation.value() * 1024L;
    }

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext cxt) {
        if (value == null)
            return true;
        try {
            if (value instanceof MultipartFile file) {
                // The comparison is inclusive, so a file of exactly the limit passes.
                return file.getSize() <= maxBytes;
            } else if (value instanceof File javaFile) {
                return javaFile.length() <= maxBytes;
            } else if (value instanceof FileSystemResource resource) {
                return resource.getFile().length() <= maxBytes;
            } else if (value instanceof String filePath) {
                // A path that does not exist reports length 0 and therefore passes this check.
                return new File(Path.of(filePath).toAbsolutePath().toString()).length() <= maxBytes;
            } else {
                throw new IllegalArgumentException("Could not determine field type.");
            }
        } catch (Exception e) {
            log.warn("Could not assert file size - {} ", e.getMessage());
            return false;
        }
    }

}

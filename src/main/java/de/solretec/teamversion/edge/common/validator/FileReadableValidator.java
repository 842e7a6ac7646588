/*
 * Reports whether a file value can be read, accepting the same four kinds as the existence check:
 * an upload, a java.io.File, a Spring file resource or a path string. Null counts as valid.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.validator.constraints.FileReadable;

import java.io.File;
import java.nio.file.Path;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class FileReadableValidator implements ConstraintValidator<FileReadable, Object> {

    @Override
    public void initialize(FileReadable annotation) {}

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext cxt) {
        if (value == null)
            return true;
        try {
            if (value instanceof MultipartFile file) {
                // An upload is judged through the resource it exposes rather than through its
                // bytes.
                return file.getResource().isReadable();
            } else if (value instanceof File javaFile) {
                return javaFile.canRead();
            } else if (value instanceof FileSystemResource resource) {
                return resource.isReadable();
            } else if (value instanceof String filePath) {
                // Relative paths resolve against the working directory before the readability
                // check.
                return new FileSystemResource(Path.of(filePath).toAbsolutePath().toString()).isReadable();
            } else {
                // This exception, like any other thrown while checking, is caught below and yields
                // false with a warning.
                throw new IllegalArgumentException("Could not determine field type.");
            }
        } catch (Exception e) {
            log.warn("Could not assert if file is readable: {}", e.getMessage());
            return false;
        }
    }

}

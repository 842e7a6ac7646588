/*
 * Reports whether a file value points at something that exists, accepting an upload, a
 * java.io.File, a Spring file resource or a path string, while null counts as valid.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.validator.constraints.FileExists;

import java.io.File;
import java.nio.file.Path;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class FileExistsValidator implements ConstraintValidator<FileExists, Object> {

    @Override
    public void initialize(FileExists annotation) {}

    @Override
    public boolean isValid(Object value, ConstraintValidatorContext cxt) {
        if (value == null)
            return true;
        try {
            if (value instanceof MultipartFile file) {
                return file.getResource().exists();
            } else if (value instanceof File javaFile) {
                return javaFile.exists();
            } else if (value instanceof FileSystemResource resource) {
                return resource.exists();
            } else if (value instanceof String filePath) {
                // A relative path string is resolved against the process working directory, e.g.
                // "data/a.txt" becomes the working directory plus /data/a.txt.
                return new FileSystemResource(Path.of(filePath).toAbsolutePath().toString()).exists();
            } else {
                // Unsupported types throw here only to reach the catch below, which logs a warning
                // and turns any failure into false.
                throw new IllegalArgumentException("Could not determine field type.");
            }
        } catch (Exception e) {
            log.warn("Could not assert if file exists: {}", e.getMessage());
            return false;
        }
    }

}

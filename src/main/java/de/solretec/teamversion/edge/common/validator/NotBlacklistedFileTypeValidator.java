/*
 * Rejects an upload whose original file name contains a character from a forbidden set or whose
 * extension is in the application's blacklist. The extension comes from the file name, with the
 * last part of the content type used when no extension is returned, and it is compared in lower
 * case.
 */
package de.solretec.teamversion.edge.common.validator;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.validator.constraints.NotBlacklistedFileType;

import java.util.Arrays;
import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
public class NotBlacklistedFileTypeValidator implements ConstraintValidator<NotBlacklistedFileType, MultipartFile> {

    @Override
    public void initialize(NotBlacklistedFileType annotation) {}

    @Override
    public boolean isValid(MultipartFile file, ConstraintValidatorContext cxt) {
        if (file == null)
            return true;
        // The name check runs first, so a name such as "a:b.txt" fails whatever its extension.
        if (filenameContainsInvalidCharacters(file.getOriginalFilename()))
            return false;
        String fileExtension = resolveFileExtension(file);
        // An extension that cannot be resolved is treated as invalid rather than allowed.
        if (fileExtension == null) {
            log.warn("Could not resolve extension from multipart file: {}", file.getOriginalFilename());
            return false;
        }
        return !Arrays.asList(AppConstants.BLACKLISTED_FILETYPES).contains(fileExtension);
    }

    protected String resolveFileExtension(MultipartFile file) {
        String fileExtension = FilenameUtils.getExtension(file.getOriginalFilename());
        if (fileExtension == null) {
            // The content type is split on "/" and its last piece kept, e.g. "image/png" gives
            // "png"; a missing content type yields the single piece "".
            fileExtension = CollectionUtils.lastElement(Arrays.stream(
                Optional.ofNullable(file.getContentType()).orElse("").split("/")
            ).toList());
        }
        return StringUtils.lowerCase(fileExtension);
    }

    public boolean filenameContainsInvalidCharacters(String filename) {
        // A null name passes this check and falls through to the content-type fallback when
        // resolving the extension.
        if (filename == null)
            return false;
        return filename.matches(".*[<>:\"/\\|?*].*");
    }

}

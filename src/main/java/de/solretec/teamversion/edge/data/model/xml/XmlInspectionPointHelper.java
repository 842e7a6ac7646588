/*
 * Prepares XmlInspectionPoint objects before they are stored. It turns attachment entries into
 * stored file attachments by reading the matching files from a folder, and it translates label
 * keys into labels in the user's locale. Both public methods change the given point in place.
 */
package de.solretec.teamversion.edge.data.model.xml;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.io.IOUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class XmlInspectionPointHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlInspectionPointHelper.class);

    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final LocaleHelper localeHelper;

    /**
     * Looks for each attachment at folderLocation/folderName/originalFilename.extension; for
     * example, photo and jpg give photo.jpg. If the folder is missing, the point's attachments
     * stay as they were. Otherwise they are replaced by the files that could be read, or by null
     * if none could.
     */
    public void createFileAttachments(XmlInspectionPoint inspectionPoint, String folderLocation, String folderName, Identity identity) {
        File attachmentsFolder = new File(folderLocation, folderName);
        if (!attachmentsFolder.exists()) {
            return;
        }
        List<FileAttachment> finalFileAttachments = new ArrayList<>();

        for (FileAttachment fileAttachment : Optional.ofNullable(inspectionPoint.getFileAttachments()).orElse(List.of())){
            // Entries without an original filename are dropped.
            if (StringHelper.isNullOrEmptyString(fileAttachment.getOriginalFilename())){
                continue;
            }
            File tempAttachment = new File(attachmentsFolder, fileAttachment.getOriginalFilename() + "." + fileAttachment.getExtension());
            // Files that do not exist, or whose canonical path lies outside the folder (such as a
            // name containing ../), are skipped.
            if (tempAttachment.exists() && isInsideFolder(attachmentsFolder, tempAttachment)) {
                try {
                    FileInputStream input = new FileInputStream(tempAttachment);
                    MultipartFile result = new MockMultipartFile(
                            tempAttachment.getName(),
                            tempAttachment.getName(),
                            fileAttachment.getMimetype(),
                            IOUtils.toByteArray(input));
                    // The file's bytes are wrapped as an upload so the shared attachment helper
                    // can store them under inspection_points. The owner is then set to the
                    // identity's team.
                    FileAttachment finalAttachment = fileAttachmentServiceHelper.makeAttachment(result, "inspection_points", identity, Attachment.Type.FILEATTACHMENT, null);
                    finalAttachment.setOwner(Owner.from(identity.getTeam()));
                    finalFileAttachments.add(finalAttachment);
                    input.close();
                } catch (IOException e) {
                    log.error("failed creating MultipartFile: ", e);
                }
            }
        }
        if (finalFileAttachments.size() > 0) {
            inspectionPoint.setFileAttachments(finalFileAttachments);
        } else {
            inspectionPoint.setFileAttachments(null);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test, and any IOException counts as outside. Path.startsWith compares whole name elements,
     * so a sibling folder such as attachments2 does not count as inside attachments.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every label whose key starts with label_ is overwritten with the translation of
     * inspections.key, even when a label is already set. A null list is replaced by an empty one.
     */
    public void parseLabelValuesAndAddSpecialFields(XmlInspectionPoint inspectionPoint, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());


        List<LabelValue> labelValues = Optional.ofNullable(inspectionPoint.getLabelValues()).orElse(new ArrayList<>());
        for (LabelValue labelValue : labelValues) {
            if (labelValue.getLabelRes() != null &&
                    !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) &&
                    labelValue.getLabelRes().startsWith("label_")) {
                labelValue.setLabel(i18n.translate("inspections." + labelValue.getLabelRes(), userLocale));
            }
        }
        inspectionPoint.setLabelValues(labelValues);
    }
}

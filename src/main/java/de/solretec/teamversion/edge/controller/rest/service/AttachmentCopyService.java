/*
 * Hands out AttachmentCopyHelper instances that combine per-copy settings with the logo and file
 * attachment helpers injected once into this service. Each getHelper call builds a new helper, so
 * the target directory, identity, owner, missing-attachment policy and loading status belong to
 * that one copy operation only.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.controller.rest.service.helper.AttachmentCopyHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AttachmentCopyService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentCopyService.class);
    private final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    private final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    /**
     * The loading status is meant to come from a preceding preload, as in
     * ContractorResourceService.copy, so the helper receives the preload result alongside the
     * missing-attachment policy.
     */
    public AttachmentCopyHelper getHelper(
        String targetDir,
        Identity identity,
        Owner owner,
        MissingAttachmentPolicy missingAttachmentPolicy,
        LoadingStatus loadingStatus
    ) {
        return new AttachmentCopyHelper(
            targetDir,
            identity,
            owner,
            missingAttachmentPolicy,
            loadingStatus,
            logoAttachmentServiceHelper,
            fileAttachmentServiceHelper
        );
    }

    public AttachmentCopyService(
        final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
        final FileAttachmentServiceHelper fileAttachmentServiceHelper
    ) {
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
    }

}

/*
 * Handles product-side bookkeeping: loading a product's linked inspection list templates, deleting
 * products together with their stored files, and diffing two versions of a product. In the diff,
 * label values, file attachments and the logo are each tracked by their own helper. The delete
 * path captures attachment references before the repository destroy and schedules remote file
 * deletion afterwards. The tracking path always passes the current product's ID as the parent
 * document ID.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ProductServiceHelper {

    /**
     * Fields are protected so that subclasses can reuse these collaborators along with the
     * protected track methods.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final ProductRepository productRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;

    /**
     * Delegates each product in turn; null entries are skipped by the single-product overload.
     */
    public void resolveRelationships(List<Product> products, Identity identity, boolean withInspectionListTemplates) {
        for(Product product : products) {
            resolveRelationships(product, identity, withInspectionListTemplates);
        }
    }

    /**
     * Without the flag nothing is loaded. With it, templates are fetched by the stored IDs within
     * the identity's team; when the ID list is null, the product's templates are left unchanged.
     */
    public void resolveRelationships(Product product, Identity identity, boolean withInspectionListTemplates) {
        if(product == null) return;
        if(withInspectionListTemplates) {
            Optional.ofNullable(product.getInspectionListTemplatesIds())
                    .ifPresent(inspectionListTemplateIds -> {
                        product.setInspectionListTemplates(inspectionListTemplateRepo.getMany(inspectionListTemplateIds, identity.getTeam().getId()));
                    });
        }
    }

    /**
     * A null list is treated as empty, so nothing is destroyed.
     */
    public void destroyWithAttachments(List<Product> products, Identity identity) {
        Optional.ofNullable(products).orElse(List.of()).forEach(item -> destroyWithAttachments(item, identity));
    }

    public void destroyWithAttachments(Product product, Identity identity) {
        // Backup the attached files to delete them from the server after we delete the document
        LogoAttachment logoAttachment = product.getLogo();
        List<FileAttachment> fileAttachments = product.getFileAttachments();

        // The destroy is recorded with the acting user's ID; remote deletion is scheduled only
        // after it returns, so if it throws, no file deletion is scheduled.
        productRepo.destroy(product, identity.getUser().getId());

        remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment);
        remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(fileAttachments);
    }

    /**
     * Runs three independent diffs in a fixed order; each step reads from both products, so both
     * must be non-null.
     */
    public void trackChanges(Product currentProduct, Product previousProduct) {
        trackLabelValuesChanges(currentProduct, previousProduct);

        trackFileAttachmentsChanges(currentProduct, previousProduct);

        trackLogoChanges(currentProduct, previousProduct);
    }

    protected void trackLogoChanges(Product currentProduct, Product previousProduct) {
        String parentDocumentId = currentProduct.getId();
        // A product without a logo is passed as null rather than replaced by a default, so the
        // logo helper receives null for that side.
        LogoAttachment currentLogo = Optional.ofNullable(currentProduct.getLogo()).orElse(null);
        LogoAttachment previousLogo = Optional.ofNullable(previousProduct.getLogo()).orElse(null);
        logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    protected void trackLabelValuesChanges(Product currentProduct, Product previousProduct) {
        String parentDocumentId = currentProduct.getId();
        // Null lists become empty lists, so the helper always compares two lists; for example, two
        // current label values against a null previous list are compared against zero entries.
        List<LabelValue> currentLabelValues = Optional.ofNullable(currentProduct.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional.ofNullable(previousProduct.getLabelValues()).orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    protected void trackFileAttachmentsChanges(Product currentProduct, Product previousProduct) {
        String parentDocumentId = currentProduct.getId();
        // Uses the same null handling as label values, applied to file attachments.
        List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentProduct.getFileAttachments()).orElse(new ArrayList<>());
        List<FileAttachment> previousFileAttachments = Optional.ofNullable(previousProduct.getFileAttachments()).orElse(new ArrayList<>());
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }

    public ProductServiceHelper(
            final RemoteFileJobScheduler remoteFileJobScheduler,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final LabelValueServiceHelper labelValueServiceHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final ProductRepository productRepo,
            final InspectionListTemplateRepository inspectionListTemplateRepo
    ) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.productRepo = productRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
    }
}

/*
 * Turns a company that has a logo into a single preload entry, choosing the customer or contractor
 * logo template by the company's type. A company without a logo yields an empty list. The
 * onlyImages flag has no effect, because the logo is the only possible candidate.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.FULL;

@Service
public class CompanyPreloadCandidatesFactory implements PreloadCandidateFactory<Company> {

    /**
     * Customer logo path template, expanded with id and size.
     */
    @Value("${app.backend.customer.logo.download_uri}")
    protected String customerLogoDownloadUri;
    /**
     * Contractor logo path template, expanded with id and size.
     */
    @Value("${app.backend.contractor.logo.download_uri}")
    protected String contractorLogoDownloadUri;

    /**
     * Delegates with FULL and onlyImages false; for a company the only effect is that the logo is
     * requested at full size.
     */
    @Override
    public List<PreloadCandidate> getCandidates(final Company company,
                                                final Identity identity) {
        return getCandidates(company, FULL, false, identity);
    }

    @Override
    public List<PreloadCandidate> getCandidates(final Company company,
                                                final SizeVariant size,
                                                final boolean onlyImages,
                                                final Identity identity) {
        var candidates = new ArrayList<PreloadCandidate>();
        if (company.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(company, size, identity));
        }
        return candidates;
    }

    /**
     * The parent is the company itself, and the path uses the company id with the requested size.
     */
    protected PreloadCandidate getLogoPreloadCandidate(final Company company,
                                                       final SizeVariant size,
                                                       final Identity identity) {
        // Only Company.Type.CUSTOMER selects the customer template. Every other value, including
        // null (which == treats as unequal), falls through to the contractor template.
        final var downloadUri = company.getType() == Company.Type.CUSTOMER ? getCustomerLogoDownloadUri(company.getId(), size) : getContractorLogoDownloadUri(company.getId(), size);
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(company.getLogo())
                .downloadUri(downloadUri)
                .parentId(company.getId())
                .parentDocumentType(company.getDocumentType())
                .size(size)
                .build();
    }

    protected String getCustomerLogoDownloadUri(final String baseDocumentId,
                                                final SizeVariant size) {
        // Keeps only the path component. With id "C1" and size FULL, a template
        // /customers/{id}/logo/{size} becomes /customers/C1/logo/full.
        return UriComponentsBuilder.fromUriString(customerLogoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }

    protected String getContractorLogoDownloadUri(final String baseDocumentId,
                                                  final SizeVariant size) {
        // Same expansion using the contractor template; a null id makes Map.of throw
        // NullPointerException.
        return UriComponentsBuilder.fromUriString(contractorLogoDownloadUri)
                .build()
                .expand(
                        Map.of(
                                "id", baseDocumentId,
                                "size", size.name().toLowerCase()
                        )
                )
                .getPath();
    }
}

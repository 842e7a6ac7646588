/*
 * Produces preload candidates for an inspection list template, which means at most one: its logo.
 * The logo candidate records the requesting user, the template as its parent and the requested
 * size, with a download path expanded from a configured template.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class InspectionListTemplatePreloadCandidatesFactory implements PreloadCandidateFactory<InspectionListTemplate> {

    /**
     * Logo path template, expanded with the template id and the lowercased size name.
     */
    @Value("${app.backend.inspection_list_template.logo.download_uri}")
    protected String logoDownloadUri;

    /**
     * Uses full size; the image filter has no effect for this type.
     */
    @Override
    public List<PreloadCandidate> getCandidates(InspectionListTemplate inspectionListTemplate, Identity identity) {
        return getCandidates(inspectionListTemplate, SizeVariant.FULL, false, identity);
    }

    /**
     * onlyImages is unused because the logo is the only possible candidate. The result is an empty
     * mutable list when hasLogo is false.
     */
    @Override
    public List<PreloadCandidate> getCandidates(
            InspectionListTemplate inspectionListTemplate,
            SizeVariant size, boolean onlyImages, Identity identity) {
        List<PreloadCandidate> candidates = new ArrayList<>();
        if (inspectionListTemplate.hasLogo()) {
            candidates.add(getLogoPreloadCandidate(inspectionListTemplate, size, identity));
        }
        return candidates;
    }

    protected PreloadCandidate getLogoPreloadCandidate(InspectionListTemplate inspectionListTemplate, SizeVariant size, Identity identity) {
        return PreloadCandidate.builder()
                .userId(identity.getUser().getId())
                .attachment(inspectionListTemplate.getLogo())
                .downloadUri(getLogoDownloadUri(inspectionListTemplate.getId(), size))
                .parentId(inspectionListTemplate.getId())
                .parentDocumentType(inspectionListTemplate.getDocumentType())
                .size(size)
                .build();
    }

    /**
     * Returns only the path part of the expanded URI. A null id makes Map.of throw
     * NullPointerException.
     */
    protected String getLogoDownloadUri(String baseDocumentId, SizeVariant size) {
        return UriComponentsBuilder.fromUriString(logoDownloadUri)
                .build()
                .expand(Map.of("id", baseDocumentId, "size", size.name().toLowerCase()))
                .getPath();
    }

}

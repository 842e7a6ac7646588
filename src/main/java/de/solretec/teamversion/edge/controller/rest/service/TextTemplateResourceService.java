package de.solretec.teamversion.edge.controller.rest.service;

import de.solretec.teamversion.edge.controller.rest.request.TextTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.TextTemplateStoreRequest;
import de.solretec.teamversion.edge.controller.rest.response.factory.TextTemplateResponseFactory;
import de.solretec.teamversion.edge.data.mapper.couchbase.TextTemplateMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.TextTemplate;
import de.solretec.teamversion.edge.data.repository.couchbase.TextTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.NoDocumentFoundException;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TextTemplateResourceService {

    private static final Logger log = LoggerFactory.getLogger(TextTemplateResourceService.class);

    protected final TextTemplateRepository textTemplateRepo;

    /* #####################################################################################################################
     * GET:
     * #####################################################################################################################
     */

    /**
     * Get one TextTemplate by document id and team id.
     *
     * @param id       Id String
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> get(String id, Identity identity) {

        // Lookup is scoped by the caller's team id, so identity.getTeam() must be non-null. A null
        // result maps to the not-found response rather than an exception.
        TextTemplate textTemplate = textTemplateRepo.getSingle(id, identity.getTeam().getId());

        return textTemplate == null
            ? TextTemplateResponseFactory.getTeamTextTemplateNotFoundResponse(identity.getLocale())
            : TextTemplateResponseFactory.getTeamTextTemplateFoundResponse(textTemplate, identity.getLocale())
            ;
    }

    /**
     * Get all TextTemplates by team id.
     *
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> getAll(Identity identity) {

        // Every template of the caller's team is returned in one response, with no paging;
        // getPaginated is the bounded alternative.
        List<TextTemplate> textTemplates = textTemplateRepo.getAll(identity.getTeam().getId());

        return TextTemplateResponseFactory.getTeamTextTemplatesFoundResponse(textTemplates, identity.getLocale());
    }

    /**
     * Get all text templates paginated.
     *
     * @param paginatorParams Paginator params object
     * @param identity        Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> getPaginated(PaginatorParams paginatorParams, Identity identity) {

        // get records
        PaginatorTyped<TextTemplate> textTemplates =
            textTemplateRepo.getPaginated(paginatorParams, identity.getTeam().getId());

        return TextTemplateResponseFactory.getTeamTextTemplatesFoundResponse(textTemplates, identity.getLocale());
    }

    /**
     * Get available group names for team
     *
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> getAvailableGroups(Identity identity) {

        // get groups
        List<String> groups = textTemplateRepo.getGroupsDistinct(identity.getTeam().getId());

        return TextTemplateResponseFactory.getTeamTextTemplatesGroupsFoundResponse(groups, identity.getLocale());
    }

    /* #####################################################################################################################
     * SAVE (create new TextTemplate, update existing):
     * #####################################################################################################################
     */

    /**
     * Store new TextTemplate.
     *
     * @param storeRequest TextTemplateStoreRequest
     * @param identity     Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> store(TextTemplateStoreRequest storeRequest, Identity identity) {

        // store/save db document (Couchbase)
        TextTemplate textTemplate = TextTemplateMapper.toCouchbaseModel(storeRequest, identity);
        TextTemplate savedTextTemplate = textTemplateRepo.save(textTemplate);

        return TextTemplateResponseFactory.getTeamTextTemplateCreatedResponse(savedTextTemplate, identity.getLocale());
    }

    /**
     * Update existing TextTemplate.
     *
     * @param storeRequest TextTemplateStoreRequest
     * @param identity     Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public synchronized ResponseEntity<?> update(TextTemplateStoreRequest storeRequest, Identity identity) {

        // get existing db document (Couchbase)
        TextTemplate existingTextTemplate = textTemplateRepo.getSingle(storeRequest.getId(), identity.getTeam().getId());

        // The id comes from the request body, and the lookup is scoped to the caller's team.
        // Without a match, the response is not-found and nothing is saved.
        if (existingTextTemplate == null) {
            return TextTemplateResponseFactory.getTeamTextTemplateNotFoundResponse(identity.getLocale());
        }

        // merge and save db document (Couchbase)
        TextTemplate updatedTextTemplate = TextTemplateMapper.merge(storeRequest, existingTextTemplate);

        TextTemplate savedTextTemplate = textTemplateRepo.save(updatedTextTemplate);

        return TextTemplateResponseFactory.getTeamTextTemplateUpdatedResponse(savedTextTemplate, identity.getLocale());
    }

    /**
     * Copy one TextTemplate and return new TextTemplate.
     *
     * @param id       Id String
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> copy(String id, Identity identity) {

        // get existing db document (Couchbase)
        TextTemplate existingTextTemplate = textTemplateRepo.getSingle(id, identity.getTeam().getId());

        // A copy is only made from a template visible to the caller's team. A null lookup returns
        // not-found before anything is saved.
        if (existingTextTemplate == null) {
            return TextTemplateResponseFactory.getTeamTextTemplateNotFoundResponse(identity.getLocale());
        }

        // save copy
        TextTemplate copiedTextTemplate = TextTemplateMapper.copy(existingTextTemplate, identity);

        TextTemplate savedTextTemplate = textTemplateRepo.save(copiedTextTemplate);

        return TextTemplateResponseFactory.getTeamTextTemplateCreatedResponse(savedTextTemplate, identity.getLocale());
    }

    /**
     * Import (copy) one TextTemplate.
     *
     * @param importRequest TextTemplateImportRequest
     * @param identity      Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> importDocument(TextTemplateImportRequest importRequest, Identity identity) {

        // get existing db document (Couchbase)
        TextTemplate existingTextTemplate =
            CollectionUtils.firstElement(textTemplateRepo.getByCqsId(importRequest.getCqsId(), identity.getTeam().getId()));

        // The new document is built before the conflict check so that KEEP_BOTH can change its
        // cqsId and OVERWRITE can save it after the old one is removed.
        TextTemplate newTextTemplate = TextTemplateMapper.toCouchbaseModel(importRequest, identity);

        if (existingTextTemplate != null) {

            // handle duplicate
            if (importRequest.getHandleConflict() == null) {

                return TextTemplateResponseFactory.getTeamTextTemplateIsDuplicateResponse(identity.getLocale());

            } else {

                switch (importRequest.getHandleConflict()) {
                    case OVERWRITE:
                        // The old document is destroyed before the new one is saved, so the
                        // imported copy takes over the cqsId.
                        textTemplateRepo.destroy(existingTextTemplate, identity.getUser().getId());
                        break;
                    case KEEP_OLD:
                        // The existing document is returned unchanged and the new one is never
                        // saved.
                        return TextTemplateResponseFactory.getTeamTextTemplateWasSkippedResponse(existingTextTemplate,
                                                                                                 identity.getLocale());
                    case KEEP_BOTH:
                        // A fresh random cqsId keeps the imported copy from matching the existing
                        // document's cqsId. Both documents are then stored side by side.
                        newTextTemplate.setCqsId(UUID.randomUUID().toString());
                        break;
                }
            }
        }

        // import db document (Couchbase)
        TextTemplate savedTextTemplate = textTemplateRepo.save(newTextTemplate);

        return TextTemplateResponseFactory.getTeamTextTemplateCreatedResponse(savedTextTemplate, identity.getLocale());
    }

    /* #####################################################################################################################
     * DELETE:
     * #####################################################################################################################
     */

    /**
     * Destroy TextTemplate by team and document id.
     *
     * @param id       document id
     * @param identity Identity of user who executed the request
     */
    public ResponseEntity<?> destroy(String id, Identity identity) {

        // A NoDocumentFoundException from the repository becomes a not-found response. Any other
        // exception propagates to the caller.
        try {
            textTemplateRepo.destroy(id, identity.getTeam().getId(), identity.getUser().getId());
            return TextTemplateResponseFactory.getTeamTextTemplateDeletedResponse(identity.getLocale());
        } catch (NoDocumentFoundException e) {
            return TextTemplateResponseFactory.getTeamTextTemplateNotFoundResponse(identity.getLocale());
        }
    }

    /**
     * Destroy TextTemplates by team and document ids.
     *
     * @param ids      document ids
     * @param identity Identity of user who executed the request
     */
    public ResponseEntity<?> destroyMany(List<String> ids, Identity identity) {

        // A NoDocumentFoundException during the bulk delete yields the plural not-found response
        // instead of the deleted response.
        try {
            textTemplateRepo.destroyMany(ids, identity.getTeam().getId(), identity.getUser().getId());
            return TextTemplateResponseFactory.getTeamTextTemplatesDeletedResponse(identity.getLocale());
        } catch (NoDocumentFoundException e) {
            return TextTemplateResponseFactory.getTeamTextTemplatesNotFoundResponse(identity.getLocale());
        }
    }

    /* #####################################################################################################################
     * == INIT, SETTINGS, GETTER & SETTER ==
     * #####################################################################################################################
     */

    public TextTemplateResourceService(final TextTemplateRepository textTemplateRepo) {
        this.textTemplateRepo = textTemplateRepo;
    }


}

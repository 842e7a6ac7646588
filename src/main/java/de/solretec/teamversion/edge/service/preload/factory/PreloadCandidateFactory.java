/*
 * Contract for turning one stored model type into preload candidates for a requesting identity.
 */
package de.solretec.teamversion.edge.service.preload.factory;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import java.util.List;

public interface PreloadCandidateFactory<T extends CouchbaseModel> {

    /**
     * Short form; each implementation shown delegates with full size and no image filter.
     */
    List<PreloadCandidate> getCandidates(T model, Identity identity);

    /**
     * Every implementation shown applies onlyImages to attachments only.
     */
    List<PreloadCandidate> getCandidates(T model, SizeVariant size, boolean onlyImages, Identity identity);
}

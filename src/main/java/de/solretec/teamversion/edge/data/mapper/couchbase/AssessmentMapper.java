/*
 * Turns assessment store requests, import requests and parsed XML assessments into Couchbase
 * Assessment models by copying matching properties, then fills in identifiers. The import and XML
 * paths also create a cqsId when it is blank, while the store path keeps whatever cqsId it was
 * given.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListStoreRequest;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.xml.XmlAssessment;

import java.util.UUID;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.BeanUtils;

public final class AssessmentMapper {

    public static Assessment toCouchbaseModel(AssessmentListStoreRequest.AssessmentStoreRequest request) {
        if (request == null) {
            return null;
        }

        Assessment model = new Assessment();
        BeanUtils.copyProperties(request, model);
        // Blank ids and ids of any length other than 13, such as "abc", are replaced with a
        // generated one.
        if (Strings.isBlank(model.get_id()) || (model.get_id().length() != 13 /* assessment ids have 13 chars*/)) {
            model.set_id(Utils.getUniqueId());
        }
        return model;
    }

    public static Assessment toCouchbaseModel(AssessmentImportRequest request) {
        if (request == null) {
            return null;
        }

        Assessment model = new Assessment();
        BeanUtils.copyProperties(request, model);
        if (Strings.isBlank(model.get_id()) || (model.get_id().length() != 13 /* assessment ids have 13 chars*/)) {
            model.set_id(Utils.getUniqueId());
        }
        // A blank cqsId gets a random UUID, so imported assessments always carry one.
        if (Strings.isBlank(model.getCqsId())) {
            model.setCqsId(UUID.randomUUID().toString());
        }
        return model;
    }

    public static Assessment toCouchbaseModel(XmlAssessment xmlAssessment) {
        if (xmlAssessment == null) {
            return null;
        }

        Assessment model = new Assessment();
        BeanUtils.copyProperties(xmlAssessment, model);
        // Here only blank ids are replaced, so an XML id of any length is kept.
        if (Strings.isBlank(model.get_id())) {
            model.set_id(Utils.getUniqueId());
        }
        if (Strings.isBlank(model.getCqsId())) {
            model.setCqsId(UUID.randomUUID().toString());
        }
        return model;
    }

    private AssessmentMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

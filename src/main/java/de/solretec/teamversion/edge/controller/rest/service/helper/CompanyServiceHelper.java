/*
 * Records what changed between a current and a previous version of a company, under the current
 * company's id. trackChanges first compares label values through the label value helper, then the
 * logo through the logo helper.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class CompanyServiceHelper {

	protected final LabelValueServiceHelper labelValueServiceHelper;
	protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

	/**
	 * previousCompany must not be null; label values are compared before the logo.
	 */
	public void trackChanges(Company currentCompany, Company previousCompany) {
		CompanyServiceHelper.this.trackLabelValuesChanges(currentCompany, previousCompany);
		CompanyServiceHelper.this.trackLogoChanges(currentCompany, previousCompany);
	}

	protected void trackLogoChanges(Company currentCompany, Company previousCompany) {
		final String parentDocumentId = currentCompany.getId();
		// ofNullable followed by orElse(null) returns the logo unchanged, so a missing logo
		// reaches the helper as null.
		final LogoAttachment currentLogo = Optional.ofNullable(currentCompany.getLogo()).orElse(null);
		final LogoAttachment previousLogo = Optional.ofNullable(previousCompany.getLogo()).orElse(null);
		this.logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
	}

	protected void trackLabelValuesChanges(Company currentCompany, Company previousCompany) {
		final String parentDocumentId = currentCompany.getId();
		// Null lists become empty lists, so the helper always compares two lists.
		final List<LabelValue> currentLabelValues = Optional.ofNullable(currentCompany.getLabelValues()).orElse(new ArrayList<>());
		final List<LabelValue> previousLabelValues = Optional.ofNullable(previousCompany.getLabelValues()).orElse(new ArrayList<>());
		this.labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
	}

	public CompanyServiceHelper(final LabelValueServiceHelper labelValueServiceHelper, final LogoAttachmentServiceHelper logoAttachmentServiceHelper) {
		this.labelValueServiceHelper = labelValueServiceHelper;
		this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
	}
}

/*
 * Builds TextTemplate documents from store requests, import requests and XML templates, and merges
 * or copies existing ones. Each creating path takes the team from the caller's Identity. Only the
 * store and copy paths assign a new random cqsId. Unlike the other mappers, merge writes straight
 * into the given model instead of a clone.
 */
package de.solretec.teamversion.edge.data.mapper.couchbase;

import de.solretec.teamversion.edge.controller.rest.request.TextTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.TextTemplateStoreRequest;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.TextTemplate;
import de.solretec.teamversion.edge.data.model.xml.XmlTextTemplate;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;

public final class TextTemplateMapper {

	private static final CouchbaseModelMapper<TextTemplate> cbModelMapper
			= new CouchbaseModelMapper<>(TextTemplate.class);


	/**
	 * Each call draws a new random cqsId, so storing the same request twice gives two distinct
	 * ids. The creator is filled only when the mapped model left it null.
	 */
	public static TextTemplate toCouchbaseModel(final TextTemplateStoreRequest request, final Identity identity) {

		final TextTemplate model = TextTemplateMapper.cbModelMapper.toCouchbaseModel(request);

		model.setCqsId(UUID.randomUUID().toString());
		model.setTeamId(identity.getTeam().getId());

		if (Objects.isNull(model.getCreator()))
			model.setCreator(identity.getUser().getEmail());

		return model;

	}


	/**
	 * Keeps whatever cqsId the mapping produced and always overrides the creator with the
	 * importing user.
	 */
	public static TextTemplate toCouchbaseModel(final TextTemplateImportRequest request, final Identity identity) {

		final TextTemplate model = TextTemplateMapper.cbModelMapper.toCouchbaseModel(request);

		model.setTeamId(identity.getTeam().getId());
		model.setCreator(identity.getUser().getEmail());

		return model;

	}


	/**
	 * A null XML template yields null. Otherwise same-named properties are copied and the team and
	 * creator are always taken from the identity.
	 */
	public static TextTemplate toCouchbaseModel(final XmlTextTemplate xmlTextTemplate, final Identity identity) {

		if (xmlTextTemplate == null)
			return null;

		final TextTemplate model = new TextTemplate();

		BeanUtils.copyProperties(xmlTextTemplate, model);

		model.setTeamId(identity.getTeam().getId());
		model.setCreator(identity.getUser().getEmail());

		return model;

	}


	/**
	 * Mutates targetModel in place and returns that same instance; nulls in the request overwrite
	 * its fields.
	 */
	public static TextTemplate merge(final TextTemplateStoreRequest request, final TextTemplate targetModel) {

		ObjectUtils.requireNonEmpty(request, "Missing request");
		ObjectUtils.requireNonEmpty(targetModel, "Missing targetModel");

		BeanUtils.copyProperties(request, targetModel);

		return targetModel;

	}


	/**
	 * The copy receives a new cqsId while id, _id and timestamps are cleared, and the copying user
	 * becomes the creator.
	 */
	public static TextTemplate copy(final TextTemplate sourceModel, final Identity identity) {

		ObjectUtils.requireNonEmpty(sourceModel, "Missing sourceModel");

		final TextTemplate targetModel = new TextTemplate();

		BeanUtils.copyProperties(sourceModel, targetModel);

		// Not to be copied and thus unset or regenerated
		targetModel.setId(null);
		targetModel.setCqsId(UUID.randomUUID().toString());
		targetModel.set_id(null);
		targetModel.setCreatedAt(null);
		targetModel.setUpdatedAt(null);
		targetModel.setCreator(identity.getUser().getEmail());

		return targetModel;

	}


	private TextTemplateMapper() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}

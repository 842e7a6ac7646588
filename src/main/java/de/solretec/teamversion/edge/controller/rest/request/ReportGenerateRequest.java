/*
 * Carries the options a client sends to request a report as a JSON body. Jackson binds the
 * snake_case keys onto the fields, and Lombok's @Data supplies the accessors, equals, hashCode and
 * toString. Every field is a wrapper type, so a key missing from the JSON leaves its field null
 * rather than false or zero.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.io.Serializable;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportGenerateRequest implements Serializable {
	protected static final long serialVersionUID = 1L;

	protected Integer checkpoints;

	@JsonProperty("show_media_in_checkpoints")
	protected Boolean showMediaInCheckpoints;

	@JsonProperty("show_signatures_after_each_inspection_item")
	protected Boolean showSignaturesAfterEachInspectionItem;

	@JsonProperty("show_assessment_overview")
	protected Boolean showAssessmentOverview;

	@JsonProperty("separate_document_for_each_inspection_item")
	protected Boolean separateDocumentForEachInspectionItem;

	/**
	 * The JSON key differs from the field name, so renaming the field leaves the wire format
	 * unchanged.
	 */
	@JsonProperty("export_file_attachments")
	protected Boolean shouldExportFileAttachments;

	/**
	 * Read from the camelCase key "groupBy", unlike the snake_case keys around it.
	 */
	protected Integer groupBy;

	@JsonProperty("create_new_page_per_inspection_item")
	protected Boolean createNewPagePerInspectionItem;

	@JsonProperty("select_work_equipment")
	protected Boolean selectWorkEquipment;

	@JsonProperty("special_racks_report_layout")
	protected Boolean isSpecialRacksReportLayout;

	@JsonProperty("inspection_fileattachments")
	protected Boolean showInspectionAttachments;

	@JsonProperty("inspection_item_logo")
	protected Boolean showInspectionItemLogo;

	@JsonProperty("inspection_item_attachments")
	protected Boolean showInspectionItemAttachments;

	@JsonProperty("product_logo")
	protected Boolean showProductLogo;

	@JsonProperty("product_attachments")
	protected Boolean showProductAttachments;

	@JsonProperty("inspection_list_logo")
	protected Boolean showInspectionListLogo;

	@JsonProperty("show_attachment_names")
	protected Boolean showAttachmentNames;

	@JsonProperty("show_dates_without_time")
	protected Boolean showDatesWithoutTime;

	@JsonProperty("report_title_internal")
	protected String reportTitleInternal;

	/**
	 * Kept as a raw integer, and no range is checked here.
	 */
	@JsonProperty("pdf_generator_engine")
	protected Integer pdfGeneratorEngine;

}

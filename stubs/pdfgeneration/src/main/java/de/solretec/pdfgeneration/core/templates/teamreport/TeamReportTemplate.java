// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.templates.teamreport;

import com.fasterxml.jackson.databind.JsonNode;
import de.solretec.pdfgeneration.core.model.template.Inspection;
import de.solretec.pdfgeneration.core.resources.ResourceStore;
import de.solretec.pdfgeneration.core.templates.shared.Locale;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.CheckpointsDisplay;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions.GroupBy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The team report of an inspection: its data, then each inspection item with its inspection lists, checkpoints and
 * assessments, in the keys of the inspection JSON.
 */
public class TeamReportTemplate {
    private static final DateTimeFormatter STORED_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final ZoneId STORED_ZONE = ZoneId.of("Europe/Berlin");

    private final JsonNode inspection;

    public TeamReportTemplate(Inspection data) {
        this.inspection = data.getRoot();
    }

    /**
     * One PDF of all items or, with separateDocumentPerInspectionItem, a ZIP of one PDF per item.
     *
     * @param store        the files of the attachments, by key ("<_id>.<extension>"); may be null
     * @param contentTypes the content types of the resources in the manifest, by key
     */
    public byte[] render(TeamReportTemplateOptions options, Locale locale, ResourceStore store, Map<String, String> contentTypes) throws IOException {
        Report report = new Report(options, locale, store, contentTypes);
        List<JsonNode> items = new ArrayList<>();
        // the inspection's items are written as "inspection_items" (as in the CMU twin of the model)
        inspection.path(inspection.has("inspection_items") ? "inspection_items" : "inspectionItems").forEach(items::add);
        if (options.groupBy() != GroupBy.NONE) {
            items.sort(Comparator.comparing(report::group, String.CASE_INSENSITIVE_ORDER));
        }
        if (!options.separateDocumentPerInspectionItem()) {
            return report.document(items);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < items.size(); i++) {
                String name = report.itemName(items.get(i), i).replaceAll("[^\\p{L}\\p{N}._-]+", "_");
                zip.putNextEntry(new ZipEntry(String.format("%02d_%s.pdf", i + 1, name)));
                zip.write(report.document(List.of(items.get(i))));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The text of a scalar value, or null when it is missing, null or not a scalar. */
    private static String text(JsonNode node, String key) {
        JsonNode value = node.path(key);
        return value.isValueNode() && !value.isNull() && !value.asText().isBlank() ? value.asText().trim() : null;
    }

    private static String join(String separator, String... parts) {
        String joined = Stream.of(parts).filter(Objects::nonNull).collect(Collectors.joining(separator));
        return joined.isEmpty() ? null : joined;
    }

    /** One rendering with its options. */
    private class Report {
        private final TeamReportTemplateOptions options;
        private final Locale locale;
        private final ResourceStore store;
        private final Map<String, String> contentTypes;
        private final DateTimeFormatter dateFormat;
        private ReportWriter writer;

        Report(TeamReportTemplateOptions options, Locale locale, ResourceStore store, Map<String, String> contentTypes) {
            this.options = options;
            this.locale = locale;
            this.store = store;
            this.contentTypes = contentTypes;
            this.dateFormat = DateTimeFormatter.ofPattern(options.showDatesWithoutTime() ? locale.getDatePattern() : locale.getDateTimePattern());
        }

        String title() {
            String title = options.reportTitleInternal();
            return title != null && !title.isBlank() ? title : join(" - ", locale.label("report"), text(inspection, "name"));
        }

        byte[] document(List<JsonNode> items) throws IOException {
            try (ReportWriter w = new ReportWriter()) {
                writer = w;
                w.heading(title(), 18);
                inspectionData();
                if (options.showAssessmentOverview()) {
                    overview(items);
                }
                w.heading(locale.label("items"), 15);
                String group = null;
                for (int i = 0; i < items.size(); i++) {
                    JsonNode item = items.get(i);
                    if (i > 0 && options.createNewPagePerInspectionItem()) {
                        w.newPage();
                    } else {
                        w.rule();
                    }
                    if (options.groupBy() != GroupBy.NONE && !group(item).equals(group)) {
                        group = group(item);
                        w.heading(group.isEmpty() ? locale.label("none") : group, 13);
                    }
                    item(item, i);
                    if (options.showSignaturesAfterEachInspectionItem()) {
                        signatures();
                    }
                }
                if (!options.showSignaturesAfterEachInspectionItem()) {
                    signatures();
                }
                return w.finish(title(), locale.label("page"), options.isDemo() ? locale.label("demo") : null);
            } finally {
                writer = null;
            }
        }

        private void inspectionData() throws IOException {
            ReportWriter w = writer;
            w.heading(locale.label("inspection"), 14);
            w.field(locale.label("name"), text(inspection, "name"));
            w.field(locale.label("code"), text(inspection, "code"));
            w.field(locale.label("status"), text(inspection, "status"));
            w.field(locale.label("type"), text(inspection, "inspection_type"));
            w.field(locale.label("orderDate"), date(inspection, "order_date"));
            w.field(locale.label("startDate"), date(inspection, "inspection_date_start"));
            w.field(locale.label("performedDate"), date(inspection, "inspection_date_performed"));
            w.field(locale.label("lastDate"), date(inspection, "last_inspection_date"));
            w.field(locale.label("nextDate"), date(inspection, "next_inspection_date"));
            w.field(locale.label("reportDate"), date(inspection, "report_date"));
            JsonNode inspector = inspection.path("inspector");
            w.field(locale.label("inspector"), Objects.requireNonNullElse(text(inspection, "report_inspector_name"),
                    Objects.requireNonNullElse(join(" ", text(inspector, "first_name"), text(inspector, "last_name")),
                            Objects.requireNonNullElse(text(inspector, "name"), Objects.toString(text(inspector, "email"), "")))));
            if (inspection.path("reinspection_necessary").isBoolean()) {
                w.field(locale.label("reinspection"), locale.label(inspection.path("reinspection_necessary").asBoolean() ? "yes" : "no"));
            }
            w.field(locale.label("comment"), text(inspection, "comment"));
            w.field(locale.label("inspectorNote"), text(inspection, "inspector_note"));
            labelValues(inspection);
            for (JsonNode contact : inspection.path("contacts")) {
                w.boldText(locale.label(contact.path("is_customer").asBoolean() ? "customer" : "contractor"));
                w.field(locale.label("name"), join(", ", text(contact, "company"), text(contact, "department_branchoffice")));
                w.field(locale.label("address"), join(", ", text(contact, "street"), text(contact, "addition"),
                        join(" ", text(contact, "zip_code"), text(contact, "city")), text(contact, "country")));
                w.field(locale.label("contact"), join(", ", text(contact, "name_contactperson"),
                        text(contact, "email_contactperson"), text(contact, "telephone_contactperson")));
            }
            if (text(inspection, "report_salutation") != null || text(inspection, "report_content") != null) {
                w.space(6);
                w.text(Objects.toString(join("\n\n", text(inspection, "report_salutation"), text(inspection, "report_content"))));
            }
            if (options.showInspectionAttachments() && !inspection.path("fileattachments").isEmpty()) {
                w.heading(locale.label("attachments"), 11);
                attachments(inspection.path("fileattachments"), 240);
            }
        }

        private void overview(List<JsonNode> items) throws IOException {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonNode item : items) {
                for (JsonNode list : item.path("inspection_lists")) {
                    Map<String, JsonNode> assessments = assessments(list);
                    for (JsonNode point : points(list)) {
                        JsonNode assessment = assessments.get(Objects.toString(text(point, "assessment_id"), ""));
                        counts.merge(assessmentTitle(point, assessment), 1, Integer::sum);
                    }
                }
            }
            writer.heading(locale.label("overview"), 14);
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                writer.field(count.getKey(), count.getValue().toString());
            }
        }

        private void item(JsonNode item, int index) throws IOException {
            ReportWriter w = writer;
            JsonNode product = item.path("product");
            w.heading(itemName(item, index), 13);
            if (options.showInspectionItemLogo()) {
                attachment(item.path("logo"), 60, false);
            }
            if (options.showProductLogo()) {
                attachment(product.path("logo"), 60, false);
            }
            w.field(locale.label("product"), text(product, "name"));
            w.field(locale.label("manufacturer"), text(product, "manufacturer"));
            w.field(locale.label("model"), text(product, "model"));
            w.field(locale.label("category"), text(product, "category"));
            w.field(locale.label("inventoryNumber"), text(item, "inventory_number"));
            w.field(locale.label("serialNumber"), text(item, "serial_number"));
            w.field(locale.label("location"), text(item, "location"));
            w.field(locale.label("status"), text(item, "status"));
            w.field(locale.label("performedDate"), date(item, "inspection_date"));
            w.field(locale.label("lastDate"), date(item, "last_inspection_date"));
            w.field(locale.label("nextDate"), date(item, "next_inspection_date"));
            labelValues(item);
            if (options.showInspectionItemAttachments()) {
                attachments(item.path("fileattachments"), 200);
            }
            if (options.showProductAttachments()) {
                attachments(product.path("fileattachments"), 200);
            }
            for (JsonNode list : item.path("inspection_lists")) {
                inspectionList(list);
            }
        }

        private void inspectionList(JsonNode list) throws IOException {
            ReportWriter w = writer;
            w.heading(Objects.requireNonNullElse(text(list, "title"), locale.label("inspection")), 12);
            if (options.showInspectionListLogo()) {
                attachment(list.path("logo"), 60, false);
            }
            w.field(locale.label("description"), text(list, "description"));
            labelValues(list);
            Map<String, JsonNode> assessments = assessments(list);
            boolean any = false;
            for (JsonNode section : list.path("inspectionsections")) {
                boolean sectionTitled = false;
                for (JsonNode point : section.path("inspectionpoints")) {
                    JsonNode assessment = assessments.get(Objects.toString(text(point, "assessment_id"), ""));
                    if (!shown(point, assessment)) {
                        continue;
                    }
                    if (!sectionTitled && text(section, "title") != null) {
                        w.indent = 0;
                        w.heading(text(section, "title"), 11);
                    }
                    sectionTitled = true;
                    any = true;
                    checkpoint(point, assessment);
                }
            }
            w.indent = 0;
            if (!any) {
                w.text(locale.label("noCheckpoints"));
            }
        }

        private void checkpoint(JsonNode point, JsonNode assessment) throws IOException {
            ReportWriter w = writer;
            w.indent = 12;
            w.space(3);
            w.boldText(Objects.requireNonNullElse(text(point, "title"), "-"));
            w.indent = 24;
            w.field(locale.label("assessment"), assessmentTitle(point, assessment));
            w.field(locale.label("description"), text(point, "description"));
            w.field(locale.label("comment"), text(point, "comment"));
            w.field(locale.label("measure"), text(point, "measure"));
            w.field(locale.label("responsible"), text(point, "responsible"));
            w.field(locale.label("deadline"), date(point, "deadline"));
            labelValues(point);
            if (options.showMediaInCheckpoints()) {
                attachments(point.path("fileattachments"), 160);
            }
        }

        private boolean shown(JsonNode point, JsonNode assessment) {
            CheckpointsDisplay display = options.checkpointsDisplay();
            if (display == CheckpointsDisplay.ONLY_WITH_SET_ASSESSMENT) {
                return text(point, "assessment_id") != null;
            }
            if (display == CheckpointsDisplay.ONLY_WITH_HAZARD) {
                return assessment != null && (assessment.path("is_defect").asBoolean() || assessment.path("dangerment_grade").asInt() > 0);
            }
            return true;
        }

        /** The assessments of the list's assessment lists by "_id" and by "cqs_id". */
        private Map<String, JsonNode> assessments(JsonNode list) {
            Map<String, JsonNode> byId = new HashMap<>();
            for (JsonNode assessmentList : list.path("assessmentlists")) {
                for (JsonNode assessment : assessmentList.path("assessments")) {
                    Stream.of(text(assessment, "cqs_id"), text(assessment, "_id")).filter(Objects::nonNull).forEach(id -> byId.put(id, assessment));
                }
            }
            return byId;
        }

        private List<JsonNode> points(JsonNode list) {
            List<JsonNode> points = new ArrayList<>();
            Map<String, JsonNode> assessments = assessments(list);
            list.path("inspectionsections").forEach(section -> section.path("inspectionpoints").forEach(point -> {
                if (shown(point, assessments.get(Objects.toString(text(point, "assessment_id"), "")))) {
                    points.add(point);
                }
            }));
            return points;
        }

        private String assessmentTitle(JsonNode point, JsonNode assessment) {
            if (text(point, "assessment_id") == null) {
                return locale.label("notAssessed");
            }
            return assessment != null && text(assessment, "title") != null ? text(assessment, "title") : text(point, "assessment_id");
        }

        private void labelValues(JsonNode node) throws IOException {
            for (JsonNode labelValue : node.path("labelvalues")) {
                writer.field(Objects.requireNonNullElse(text(labelValue, "label"), "-"), text(labelValue, "value"));
            }
        }

        private void signatures() throws IOException {
            JsonNode inspector = inspection.path("signature_inspector");
            JsonNode customer = inspection.path("signature_customer");
            if (inspector.isObject() || customer.isObject()) {
                writer.indent = 0;
                writer.heading(locale.label("signatures"), 12);
                signature(locale.label("signatureInspector"), inspector, text(inspection, "report_inspector_name"));
                signature(locale.label("signatureCustomer"), customer, text(inspection, "report_customer_name"));
            }
        }

        private void signature(String label, JsonNode signature, String signer) throws IOException {
            if (signature.isObject()) {
                writer.text(join(": ", label, signer));
                attachment(signature, 70, false);
            }
        }

        private void attachments(JsonNode attachments, float maxHeight) throws IOException {
            for (JsonNode attachment : attachments) {
                attachment(attachment, maxHeight, true);
            }
        }

        /**
         * Embeds the attachment when it is an image in the resources and writes its name when the options ask for
         * names; attachments without a file in the resources are skipped.
         */
        private void attachment(JsonNode attachment, float maxHeight, boolean named) throws IOException {
            String id = Objects.requireNonNullElse(text(attachment, "_id"), Objects.toString(text(attachment, "id"), ""));
            String key = id + "." + text(attachment, "extension");
            String type = contentTypes.get(key);
            if (!attachment.isObject() || id.isEmpty() || type == null || store == null || !store.exists(key)) {
                return;
            }
            byte[] bytes = type.startsWith("image/") ? store.read(key) : null;
            if (bytes != null) {
                writer.image(bytes, key, 400, maxHeight);
            }
            if (named && options.showAttachmentNames()) {
                writer.text(Objects.requireNonNullElse(text(attachment, "user_defined_filename"),
                        Objects.requireNonNullElse(text(attachment, "original_filename"), key)));
            }
        }

        String itemName(JsonNode item, int index) {
            String name = join(" - ", text(item.path("product"), "name"), text(item, "inventory_number"));
            name = name != null ? name : text(item, "serial_number");
            return name != null ? name : locale.label("item") + " " + (index + 1);
        }

        String group(JsonNode item) {
            String location = Objects.toString(text(item, "location"), "");
            String template = Objects.toString(text(item.path("product"), "name"), "");
            return switch (options.groupBy()) {
                case BY_LOCATION -> location;
                case BY_INVENTORY_TEMPLATE -> template;
                case BY_LOCATION_AND_INVENTORY_TEMPLATE -> Objects.toString(join(" / ", text(item, "location"), text(item.path("product"), "name")), "");
                case NONE -> "";
            };
        }

        /** A stored date ("yyyy-MM-dd HH:mm:ss" in Berlin time, an ISO date or epoch seconds) in the locale's pattern. */
        private String date(JsonNode node, String key) {
            JsonNode value = node.path(key);
            try {
                if (value.isNumber()) {
                    return dateFormat.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(value.longValue()), STORED_ZONE));
                }
                String raw = text(node, key);
                if (raw == null) {
                    return null;
                }
                if (raw.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    return dateFormat.format(LocalDateTime.parse(raw, STORED_DATE));
                }
                return dateFormat.format(LocalDateTime.ofInstant(OffsetDateTime.parse(raw).toInstant(), STORED_ZONE));
            } catch (Exception e) {
                return text(node, key);
            }
        }
    }
}

// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.solretec.pdfgeneration.core.model.template.Inspection;
import de.solretec.pdfgeneration.core.resources.ResourceStore;
import de.solretec.pdfgeneration.core.resources.ResourceStore_jvmKt;
import de.solretec.pdfgeneration.core.templates.shared.Locale;
import de.solretec.pdfgeneration.core.templates.teamreport.TeamReportTemplate;
import de.solretec.pdfgeneration.core.templates.teamreport.utils.TeamReportTemplateOptions;
import de.solretec.pdfgeneration.core.util.TemplateKey;
import de.solretec.pdfgeneration.core.util.TemplateRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the report of a template: one PDF, or a ZIP of one PDF per inspection item.
 */
public class PdfScriptGenerator {
    private final Builder builder;
    private final ResourceStore store;

    private PdfScriptGenerator(Builder builder, ResourceStore store) {
        this.builder = builder;
        this.store = store;
    }

    /**
     * Calls back once, on this thread: with the bytes (byte[]) and no errors, or with the error text and no bytes.
     */
    public void generatePDF(Callback callback) {
        byte[] bytes;
        try {
            if (builder.template == null) {
                throw new IllegalStateException("No template prepared for " + builder.templateKey);
            }
            if (builder.options == null) {
                throw new IllegalStateException("No template options given");
            }
            bytes = builder.template.render(builder.options, builder.locale, store, contentTypes());
        } catch (Exception e) {
            callback.invoke("Report generation failed: " + e, null, null);
            return;
        }
        callback.invoke(null, bytes, builder.options.getSeparateDocumentPerInspectionItem() ? "zip" : "pdf");
    }

    /**
     * The content types of the resources in the manifest, by key.
     */
    private Map<String, String> contentTypes() throws Exception {
        Map<String, String> types = new HashMap<>();
        if (builder.manifestJson != null) {
            new ObjectMapper().readTree(builder.manifestJson).path("resources").fields()
                    .forEachRemaining(entry -> types.put(entry.getKey(), entry.getValue().asText()));
        }
        return types;
    }

    /**
     * The result callback: errors, bytes and an output string (the kind of file made).
     */
    @FunctionalInterface
    public interface Callback {
        Object invoke(String errors, Object bytes, String outputString);
    }

    public static class Builder {
        private Locale locale = Locale.ENGLISH;
        private String manifestJson;
        private Inspection inspectionData;
        private TemplateKey templateKey;
        private TeamReportTemplate template;
        private TeamReportTemplateOptions options;

        public Builder withLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /**
         * The labels are always taken from the locale, so there is nothing more to embed.
         */
        public Builder withEmbedTranslations() {
            return this;
        }

        public Builder withJson(String json) {
            this.inspectionData = Inspection.fromJson(json);
            return this;
        }

        public Builder withResourceManifest(String manifestJson) {
            this.manifestJson = manifestJson;
            return this;
        }

        /**
         * The inspection read from the JSON, or null when it can't be read.
         */
        public Inspection getInspectionData() {
            return inspectionData;
        }

        public Builder withTemplate(TemplateKey key) {
            this.templateKey = key;
            this.template = TemplateRegistry.INSTANCE.take(key);
            return this;
        }

        public Builder withOptions(TeamReportTemplateOptions options) {
            this.options = options;
            return this;
        }

        public PdfScriptGenerator build() {
            return new PdfScriptGenerator(this, ResourceStore_jvmKt.getActiveResourceStore());
        }
    }
}

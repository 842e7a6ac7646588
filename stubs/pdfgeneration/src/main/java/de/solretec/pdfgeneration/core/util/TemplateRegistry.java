// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.util;

import de.solretec.pdfgeneration.core.model.template.Inspection;
import de.solretec.pdfgeneration.core.templates.teamreport.TeamReportTemplate;

import java.util.EnumMap;
import java.util.Map;

/**
 * Prepares templates with their data; the generator takes them by key on the same thread.
 */
public final class TemplateRegistry {
    public static final TemplateRegistry INSTANCE = new TemplateRegistry();

    private final ThreadLocal<Map<TemplateKey, TeamReportTemplate>> templates =
            ThreadLocal.withInitial(() -> new EnumMap<>(TemplateKey.class));

    private TemplateRegistry() {
    }

    public TeamReportTemplate createKotlinFirstTemplate(TemplateKey key, Inspection data, Map<String, ?> parameters) {
        TeamReportTemplate template = new TeamReportTemplate(data);
        templates.get().put(key, template);
        return template;
    }

    /**
     * Hands out the template prepared for the key and forgets it, or null when none was prepared.
     */
    public TeamReportTemplate take(TemplateKey key) {
        return templates.get().remove(key);
    }
}

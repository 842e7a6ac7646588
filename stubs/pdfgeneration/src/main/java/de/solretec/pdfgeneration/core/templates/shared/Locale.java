// Stand-in for the maker's report library, written for this project from its caller ReportResourceService.
package de.solretec.pdfgeneration.core.templates.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * The report languages with their labels and date patterns.
 */
public enum Locale {
    GERMAN("dd.MM.yyyy", "dd.MM.yyyy HH:mm",
            "report", "Prüfbericht", "inspection", "Prüfung", "name", "Name", "code", "Nummer", "status", "Status",
            "type", "Art", "orderDate", "Auftragsdatum", "startDate", "Prüfbeginn", "performedDate", "Prüfdatum",
            "lastDate", "Letzte Prüfung", "nextDate", "Nächste Prüfung", "reportDate", "Berichtsdatum",
            "inspector", "Prüfer", "customer", "Kunde", "contractor", "Auftragnehmer", "contact", "Ansprechpartner",
            "address", "Anschrift", "comment", "Bemerkung", "inspectorNote", "Notiz des Prüfers",
            "reinspection", "Nachprüfung erforderlich", "yes", "Ja", "no", "Nein",
            "attachments", "Anhänge", "overview", "Bewertungsübersicht",
            "items", "Prüfgegenstände", "item", "Prüfgegenstand", "inventoryNumber", "Inventarnummer",
            "serialNumber", "Seriennummer", "location", "Standort", "product", "Produkt",
            "manufacturer", "Hersteller", "model", "Modell", "category", "Kategorie", "assessment", "Bewertung",
            "notAssessed", "Nicht bewertet", "measure", "Maßnahme", "responsible", "Verantwortlich",
            "deadline", "Frist", "description", "Beschreibung", "noCheckpoints", "Keine Prüfpunkte",
            "signatures", "Unterschriften", "signatureInspector", "Unterschrift Prüfer",
            "signatureCustomer", "Unterschrift Kunde", "none", "Ohne", "page", "Seite %d von %d", "demo", "DEMO"),
    ENGLISH("yyyy-MM-dd", "yyyy-MM-dd HH:mm",
            "report", "Inspection report", "inspection", "Inspection", "name", "Name", "code", "Number",
            "status", "Status", "type", "Type", "orderDate", "Order date", "startDate", "Inspection start",
            "performedDate", "Inspection date", "lastDate", "Last inspection", "nextDate", "Next inspection",
            "reportDate", "Report date", "inspector", "Inspector", "customer", "Customer",
            "contractor", "Contractor", "contact", "Contact person", "address", "Address", "comment", "Comment",
            "inspectorNote", "Inspector's note", "reinspection", "Reinspection necessary", "yes", "Yes", "no", "No",
            "attachments", "Attachments",
            "overview", "Assessment overview", "items", "Inspection items", "item", "Inspection item",
            "inventoryNumber", "Inventory number", "serialNumber", "Serial number", "location", "Location",
            "product", "Product", "manufacturer", "Manufacturer", "model", "Model", "category", "Category",
            "assessment", "Assessment", "notAssessed", "Not assessed", "measure", "Measure",
            "responsible", "Responsible", "deadline", "Deadline", "description", "Description",
            "noCheckpoints", "No checkpoints", "signatures", "Signatures", "signatureInspector", "Inspector's signature",
            "signatureCustomer", "Customer's signature", "none", "None", "page", "Page %d of %d", "demo", "DEMO");

    private final String datePattern;
    private final String dateTimePattern;
    private final Map<String, String> labels = new HashMap<>();

    Locale(String datePattern, String dateTimePattern, String... keysAndLabels) {
        this.datePattern = datePattern;
        this.dateTimePattern = dateTimePattern;
        for (int i = 0; i + 1 < keysAndLabels.length; i += 2) {
            labels.put(keysAndLabels[i], keysAndLabels[i + 1]);
        }
    }

    /**
     * The label for the key, or the key itself when there is none.
     */
    public String label(String key) {
        return labels.getOrDefault(key, key);
    }

    public String getDatePattern() {
        return datePattern;
    }

    public String getDateTimePattern() {
        return dateTimePattern;
    }
}

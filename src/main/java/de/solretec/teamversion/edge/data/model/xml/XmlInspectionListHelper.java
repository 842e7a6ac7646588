/*
 * Prepares inspection lists read from XML before they are stored. It fills missing labels from
 * translation keys, rewrites date label values, prefixes rack titles with their code, copies a
 * template description into an empty list description, and works out which stored template a list
 * refers to. The plain and cmu_ variants write dates differently: the plain one produces formatted
 * text in Berlin time, the cmu_ one produces shifted epoch seconds. Every method changes the given
 * list in place, and getInspectionListTemplate also returns the template it matched.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.couchbase.lite.Expression;

import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.Aliased;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class XmlInspectionListHelper {

    private static final Logger log = LoggerFactory.getLogger(XmlInspectionListHelper.class);

    /**
     * Queried per team in getInspectionListTemplate, first by cqs_id and then by title.
     */
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final LocaleHelper localeHelper;

    /**
     * Handles each label value in one loop, translating first and converting dates second. Because
     * of that order, the date test below sees the translated label: a key that translates to one
     * of the six inspection-date labels keeps its raw millis unless isRacksInspection is true.
     */
    public void parseLabelValuesAndAddSpecialFields(XmlInspectionList inspectionList, boolean isRacksInspection, Identity identity) {
        // Fetched from the application context on each call rather than injected like the fields.
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Berlin"));

        // A null list becomes an empty one and is written back, so the list is never null after
        // this call.
        List<LabelValue> labelValues = Optional.ofNullable(inspectionList.getLabelValues()).orElse(new ArrayList<>());
        for (LabelValue labelValue : labelValues) {
            // Fills only labels that are null or empty and whose key starts with label_; an
            // existing label is kept. The key label_x is looked up as inspections.label_x.
            if (labelValue.getLabelRes() != null &&
                    !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) &&
                    labelValue.getLabelRes().startsWith("label_") &&
                    (labelValue.getLabel() == null || StringHelper.isNullOrEmptyString(labelValue.getLabel()))) {
                labelValue.setLabel(i18n.translate("inspections." + labelValue.getLabelRes(), userLocale));
            }
            // Date values are epoch milliseconds as text. For non-rack inspections the six
            // inspection-date labels, in German or English, are left untouched, and every other
            // non-empty date value is reformatted.
            if (!StringHelper.isNullOrEmptyString(labelValue.getValueType()) &&
                    labelValue.getValueType().equals("date") &&
                    !StringHelper.isNullOrEmptyString(labelValue.getValue()) &&
                    (isRacksInspection ||
                            !("Datum letzte Prüfung".equals(labelValue.getLabel()) ||
                            "Date last inspection".equals(labelValue.getLabel()) ||
                            "Datum nächste Prüfung".equals(labelValue.getLabel()) ||
                            "Date next inspection".equals(labelValue.getLabel()) ||
                            "Datum Prüfung".equals(labelValue.getLabel()) ||
                            "Date inspection".equals(labelValue.getLabel())))) {
                try {
                    // Example: the value 0 becomes 01.01.1970 01:00, because Berlin was one hour
                    // ahead of UTC at that instant.
                    Instant parseInstantIntoString = Instant.ofEpochMilli(Long.parseLong(labelValue.getValue()));
                    String dateAsString = dateTimeFormatter.format(parseInstantIntoString).replace(',', ' ');
                    labelValue.setValue(dateAsString);
                } catch (NumberFormatException e) {
                    log.warn("failed parsing inspection date labelvalue");
                }
            }
        }
        inspectionList.setLabelValues(labelValues);
    }

    /**
     * Translates labels the same way as the method above. It then converts every non-empty date
     * value into epoch seconds rather than display text, whatever its label and whatever
     * isRacksInspection says.
     */
    public void cmu_parseLabelValuesAndAddSpecialFields(XmlInspectionList inspectionList, boolean isRacksInspection, Identity identity) {
        I18nHelper i18n = AppContextHelper.getBean(I18nHelper.class);
        Locale userLocale = localeHelper.getLocale(identity.getLocale());

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Berlin"));

        List<LabelValue> labelValues = Optional.ofNullable(inspectionList.getLabelValues()).orElse(new ArrayList<>());
        for (LabelValue labelValue : labelValues) {
            if (labelValue.getLabelRes() != null &&
                    !StringHelper.isNullOrEmptyString(labelValue.getLabelRes()) &&
                    labelValue.getLabelRes().startsWith("label_") &&
                    (labelValue.getLabel() == null || StringHelper.isNullOrEmptyString(labelValue.getLabel()))) {
                labelValue.setLabel(i18n.translate("inspections." + labelValue.getLabelRes(), userLocale));
            }
            if (!StringHelper.isNullOrEmptyString(labelValue.getValueType()) &&
                    labelValue.getValueType().equals("date") &&
                    !StringHelper.isNullOrEmptyString(labelValue.getValue())) {
                // A non-numeric value is left as it was, without any log entry.
                try {
                    // converts epoch millis to epoch seconds shifted by the Berlin offset
                    long tempTimestamp = Long.parseLong(labelValue.getValue());
                    Instant instant = Instant.ofEpochMilli(tempTimestamp);
                    ZonedDateTime test = ZonedDateTime.ofInstant(instant, ZoneId.of("Europe/Berlin"));
                    ZoneOffset temp = test.getOffset();
                    // Example: 3600000 ms is 01:00 UTC in 1970, when the Berlin offset was 3600 s,
                    // so the stored value is 3600 + 3600 = 7200. Integer division drops any
                    // leftover milliseconds.
                    tempTimestamp = tempTimestamp / 1000 + temp.getTotalSeconds();
                    labelValue.setValue(String.valueOf(tempTimestamp));
                } catch (NumberFormatException ignored) { }
            }
        }
        inspectionList.setLabelValues(labelValues);
    }

    /**
     * Applies only to rack inspections with a non-empty code. Code R1 with title Shelf gives R1 -
     * Shelf, and an empty title gives just R1; all other lists are unchanged.
     */
    public void parseXmlPropertiesIntoCouchbaseModelProperties(XmlInspectionList inspectionList, boolean isRacksInspection) {
        if (isRacksInspection && !StringHelper.isNullOrEmptyString(inspectionList.getCode())) {
            if (!StringHelper.isNullOrEmptyString(inspectionList.getTitle())) {
                inspectionList.setTitle(inspectionList.getCode() + " - " + inspectionList.getTitle());
            } else {
                inspectionList.setTitle(inspectionList.getCode());
            }
        }
    }

    /**
     * Does the same as parseXmlPropertiesIntoCouchbaseModelProperties, for the cmu_ path.
     */
    public void cmu_parseXmlPropertiesIntoCouchbaseModelProperties(XmlInspectionList inspectionList, boolean isRacksInspection) {
        if (isRacksInspection && !StringHelper.isNullOrEmptyString(inspectionList.getCode())) {
            if (!StringHelper.isNullOrEmptyString(inspectionList.getTitle())) {
                inspectionList.setTitle(inspectionList.getCode() + " - " + inspectionList.getTitle());
            } else {
                inspectionList.setTitle(inspectionList.getCode());
            }
        }
    }

    /**
     * Copies the template description only when the list's own description is null or empty and a
     * template is given; otherwise nothing changes.
     */
    public void cmu_parseTemplateValuesIntoInspectionList(CMUInspectionList inspectionList, InspectionListTemplate template, Identity identity) {
        if ((inspectionList.getDescription() == null || StringHelper.isNullOrEmptyString(inspectionList.getDescription())) && template != null) {
            inspectionList.setDescription(template.getDescription());
        }
    }

    /**
     * Finds the team's template for the list, stores its document id in the list's idTemplate (or
     * null when nothing matches) and returns it. The incoming idTemplate is matched against the
     * cqs_id property first, with the title as fallback.
     */
    public InspectionListTemplate getInspectionListTemplate(XmlInspectionList inspectionList, Identity identity) {
        List<InspectionListTemplate> inspectionListTemplates;
        String idTemplate = inspectionList.getIdTemplate();
        // Cleared up front so that every return path leaves either the matched template's id or
        // null, never the incoming value.
        inspectionList.setIdTemplate(null);
        Expression additionalWheres = Aliased.Expression.property("cqs_id").equalTo(Expression.string(
                idTemplate));
        inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId(), additionalWheres);
        // If several templates share the cqs_id, the first one returned is used.
        if (inspectionListTemplates.size() > 0) {
            inspectionList.setIdTemplate(inspectionListTemplates.get(0).getId());
            return inspectionListTemplates.get(0);
        }

        // fall back to matching by title
        if (StringHelper.isNullOrEmptyString(inspectionList.getTitle())) {
            // Without a title, no fallback query is made.
            inspectionList.setIdTemplate(null);
            return null;
        }
        additionalWheres = Aliased.Expression.property("title").equalTo(Expression.string(
                inspectionList.getTitle()));
        inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId(), additionalWheres);

        if (inspectionListTemplates.size() == 0) {
            inspectionList.setIdTemplate(null);
            return null;
        }
        // A single title match is taken as it is, with no further checks.
        if (inspectionListTemplates.size() == 1) {
            inspectionList.setIdTemplate(inspectionListTemplates.get(0).getId());
            return inspectionListTemplates.get(0);
        }

        // several templates share the title: pick the one matching most of description, group and language
        int maxRating = 0;
        // Starting with index 0 and a maximum of 0 means the first template wins when none shares
        // any field. Ties keep the earlier template, because the test below is strictly greater.
        int bestIndex = 0;
        int index = 0;
        for (InspectionListTemplate insTemplate : inspectionListTemplates) {
            int rating = 0;
            // Description, group and language each add one point on exact equality, and a null on
            // the template side scores nothing. Example: template A matches only the description
            // (1) and B matches group and language (2), so B is chosen.
            if (insTemplate.getDescription() != null && insTemplate.getDescription().equals(inspectionList.getDescription())) {
                rating++;
            }
            if (insTemplate.getGroup() != null && insTemplate.getGroup().equals(inspectionList.getGroup())) {
                rating++;
            }
            if (insTemplate.getLanguage() != null && insTemplate.getLanguage().equals(inspectionList.getLanguage())) {
                rating++;
            }

            if (rating > maxRating) {
                maxRating = rating;
                bestIndex = index;
            }
            index++;
        }

        inspectionList.setIdTemplate(inspectionListTemplates.get(bestIndex).getId());
        return inspectionListTemplates.get(bestIndex);
    }

}

/*
 * Compares a current and a previous inspection list template and records what changed, and fills
 * in missing date label values on a template. trackChanges hands label values and the logo to
 * their own helpers and diffs sections and points itself, storing added/deleted actions through
 * ActionDataHelper and comparing label values of points that exist in both versions. The date
 * helpers form a chain: the check decides whether any label with value type "date" is missing, the
 * label lookup picks names by package and language, and the add method appends them before the
 * repository saves the template. A repository count of system templates per team completes the
 * class.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPointTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSectionTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean; its four collaborators arrive through the constructor and are never reassigned.
 */
@Service
public class InspectionListTemplateServiceHelper {

    /**
     * Used only when date label values are added to a template.
     */
    private static final Logger log = LoggerFactory.getLogger(InspectionListTemplateServiceHelper.class);

    // dependencies
    protected final ActionDataHelper actionDataHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    /**
     * Used both to save templates that may have gained date labels and to count system templates
     * for a team.
     */
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;

    /*
     * trackChanges
     */

    public void trackChanges(
            InspectionListTemplate currentInspectionListTemplate,
            InspectionListTemplate previousInspectionListTemplate) {
        // Both templates must be non-null, since every tracker calls getters on each of them; the
        // trackers run in this order: template label values, sections and points, then the logo.
        trackLabelValuesChanges(currentInspectionListTemplate, previousInspectionListTemplate);
        trackSectionsAndPointsChanges(currentInspectionListTemplate, previousInspectionListTemplate);
        trackLogoChanges(currentInspectionListTemplate, previousInspectionListTemplate);
    }

    protected void trackLogoChanges(
            InspectionListTemplate currentInspectionListTemplate,
            InspectionListTemplate previousInspectionListTemplate) {
        // Only the current template's id is used; the previous template's id is never read.
        String parentDocumentId = currentInspectionListTemplate.getId();
        // Wrapping in Optional and unwrapping with orElse(null) returns the getter's value as is,
        // so a missing logo on either side reaches the logo helper as null.
        LogoAttachment currentLogo = Optional
                .ofNullable(currentInspectionListTemplate.getLogo())
                .orElse(null);
        LogoAttachment previousLogo = Optional
                .ofNullable(previousInspectionListTemplate.getLogo())
                .orElse(null);
        logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    protected void trackLabelValuesChanges(
            InspectionListTemplate currentInspectionListTemplate,
            InspectionListTemplate previousInspectionListTemplate) {
        String parentDocumentId = currentInspectionListTemplate.getId();
        // A null list becomes a fresh empty mutable list, so the label helper always receives two
        // non-null lists.
        List<LabelValue> currentLabelValues = Optional
                .ofNullable(currentInspectionListTemplate.getLabelValues())
                .orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional
                .ofNullable(previousInspectionListTemplate.getLabelValues())
                .orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    protected void trackSectionsAndPointsChanges(
            InspectionListTemplate currentInspectionListTemplate,
            InspectionListTemplate previousInspectionListTemplate) {
        String parentDocumentId = currentInspectionListTemplate.getId();
        // A null section list becomes an immutable empty list; these lists are only read here.
        List<InspectionSectionTemplate> currentInspectionSections = Optional
                .ofNullable(currentInspectionListTemplate.getInspectionSections())
                .orElse(List.of());
        List<InspectionSectionTemplate> previousInspectionSections = Optional
                .ofNullable(previousInspectionListTemplate.getInspectionSections())
                .orElse(List.of());
        // Collectors.toMap throws IllegalStateException if two sections in the same list share an
        // _id.
        Map<String, InspectionSectionTemplate> currentInspectionSectionsById = currentInspectionSections.stream()
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        Map<String, InspectionSectionTemplate> previousInspectionSectionsById = previousInspectionSections.stream()
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        // Points of all sections are flattened into one map keyed by point id alone, so a point id
        // that appears in two sections makes toMap throw, and a point moved from one section to
        // another is found in both maps and is reported neither as added nor as deleted.
        Map<String, InspectionPointTemplate> currentInspectionPointsById = currentInspectionSections.stream()
                .map(InspectionSectionTemplate::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        Map<String, InspectionPointTemplate> previousInspectionPointsById = previousInspectionSections.stream()
                .map(InspectionSectionTemplate::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        // store actions for added or deleted inspection sections and points
        currentInspectionSections.forEach(inspectionSection -> {
            // handle added inspection sections
            if (!previousInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                // Arguments are the action type, the template id, then the section id.
                actionDataHelper.storeAction(
                        ActionData.Type.INSPECTION_SECTION_TEMPLATE_ADDED,
                        parentDocumentId,
                        inspectionSection.get_id());
            }
            // handle added inspection points
            Optional
                    .ofNullable(inspectionSection.getInspectionPoints())
                    .orElse(List.of())
                    .forEach(inspectionPoint -> {
                        // The lookup ignores the section, so all points of a newly added section
                        // are reported too: adding section S2 with new points P5 and P6 stores one
                        // section-added and two point-added actions.
                        if (!previousInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                            // Unlike storeAction, this call takes the section id first, the point
                            // id second and the template id last.
                            actionDataHelper.storeActionForInspectionPoints(
                                    ActionData.Type.INSPECTION_POINT_TEMPLATE_ADDED,
                                    inspectionSection.get_id(),
                                    inspectionPoint.get_id(),
                                    parentDocumentId);
                        }
                    });
        });
        // Mirrors the pass above against the current maps; a deleted point is reported with the id
        // of the section that held it in the previous version.
        previousInspectionSections.forEach(inspectionSection -> {
            // handle deleted inspection sections
            if (!currentInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                actionDataHelper.storeAction(
                        ActionData.Type.INSPECTION_SECTION_TEMPLATE_DELETED,
                        parentDocumentId,
                        inspectionSection.get_id());
            }
            // handle deleted inspection points
            Optional
                    .ofNullable(inspectionSection.getInspectionPoints())
                    .orElse(List.of())
                    .forEach(inspectionPoint -> {
                        // A point is counted as deleted only if its id is absent from every
                        // current section.
                        if (!currentInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                            actionDataHelper.storeActionForInspectionPoints(
                                    ActionData.Type.INSPECTION_POINT_TEMPLATE_DELETED,
                                    inspectionSection.get_id(),
                                    inspectionPoint.get_id(),
                                    parentDocumentId);
                        }
                    });
        });
        // handle each inspection point of the current inspection sections
        currentInspectionSections.forEach(currentInspectionSection -> {
            // Only sections present in both versions are walked, so a point sitting in a newly
            // added section has its label values neither compared here nor reported as added
            // unless its id is new.
            if (previousInspectionSectionsById.containsKey(currentInspectionSection.get_id())) {
                Optional
                        .ofNullable(currentInspectionSection.getInspectionPoints())
                        .orElse(List.of())
                        .forEach(currentInspectionPoint -> {
                            // Points whose ids are new were already reported as added above and
                            // have no previous label values to compare against.
                            if (previousInspectionPointsById.containsKey(currentInspectionPoint.get_id())) {
                                // The previous point is found by id across all previous sections,
                                // so it may have come from a different section.
                                InspectionPointTemplate previousInspectionPoint = previousInspectionPointsById
                                        .get(currentInspectionPoint.get_id());
                                trackInspectionPointTemplateLabelValueChanges(currentInspectionPoint,
                                        previousInspectionPoint);
                            }
                        });
            }
        });
    }

    protected void trackInspectionPointTemplateLabelValueChanges(InspectionPointTemplate currentInspectionPoint,
            InspectionPointTemplate previousInspectionPoint) {
        // For point label values the point's own _id, not the template id, is passed as the parent
        // document id.
        String parentDocumentId = currentInspectionPoint.get_id();
        List<LabelValue> currentLabelValues = Optional
                .ofNullable(currentInspectionPoint.getLabelValues())
                .orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional
                .ofNullable(previousInspectionPoint.getLabelValues())
                .orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    /**
     * Returns true only when both arguments are non-null, the package is not excluded and no label
     * value has value type "date"; an empty list for "com.solretec.cranes" gives true, a null list
     * gives false, and a label value with a null value type throws a NullPointerException.
     */
    public boolean checkIfInspectionListTemplateShouldHaveDateLabelValues(String packageName, List<LabelValue> labelValues) {
        if ((packageName == null) || (labelValues == null)) {
            return false;
        }

        // Templates of these four packages never receive date label values.
        List<String> packagesToIgnore = List.of("com.solretec.racks", "com.solretec.racks-ros", "com.solretec.racks_v2", "com.solretec.rosracks");
        if (packagesToIgnore.contains(packageName)) {
            return false;
        }

        // One label of type "date" is enough to skip the whole addition, even if other required
        // date labels are absent.
        boolean containsDateLabelValue = labelValues
                .stream()
                .anyMatch(labelValue -> labelValue.getValueType().equals("date"));
        if (containsDateLabelValue) {
            return false;
        }
        return true;
    }

    /**
     * Picks one of five fixed label lists by package group and language; packageName and language
     * must be non-null, since List.of lists reject contains(null) and language.equals is called
     * directly.
     */
    public List<String> getLabelsForRequiredDateLabelValues(String packageName, String language) {

        // cranes
        List<String> packagesCollection_one = List.of("com.solretec.cranes",
                "com.solretec.electricalinstallations",
                "com.solretec.firedampers",
                "com.solretec.firstaidboxes",
                "com.solretec.industrialtrucks",
                "com.solretec.hydrants",
                "com.solretec.ladders",
                "com.solretec.loadhandlingattachments",
                "com.solretec.playgrounds",
                "com.solretec.doorsandgates",
                "com.solretec.siteinspection",
                "com.solretec.standpipes",
                "com.solretec.psa",
                "com.solretec.firedetectors");
        // Group one shares the last two labels with every other group; only the first label
        // differs per group.
        List<String> labelsCollection_one_en = List.of("Commissioning date", "Date last inspection",
                "Date next inspection");
        List<String> labelsCollection_one_de = List.of("Datum der Inbetriebnahme", "Datum letzte Prüfung",
                "Datum nächste Prüfung");

        // constructionmachines
        List<String> packagesCollection_two = List.of("com.solretec.computerworkstations",
                "com.solretec.constructionmachinery");
        List<String> labelsCollection_two_en = List.of("Inspection date",
                "Date last inspection", "Date next inspection");
        List<String> labelsCollection_two_de = List.of("Datum Prüfung", "Datum letzte Prüfung",
                "Datum nächste Prüfung");
        
        // fireextinguishers
        List<String> packagesCollection_three = List.of("com.solretec.fireextinguishers");
        List<String> labelsCollection_three_en = List.of("Date of manufacture", "Date last inspection", "Date next inspection");
        List<String> labelsCollection_three_de = List.of("Datum der Herstellung", "Datum letzte Prüfung", "Datum nächste Prüfung");

        // scaffoldings
        List<String> packagesCollection_four = List.of("com.solretec.scaffoldings");
        // Scaffoldings is the only group with four labels, so such a template gains four date
        // label values instead of three.
        List<String> labelsCollection_four_en = List.of("Date of inspection", "Commissioning date", "Date last inspection", "Date next inspection");
        List<String> labelsCollection_four_de = List.of("Datum der Prüfung", "Datum der Inbetriebnahme", "Datum letzte Prüfung", "Datum nächste Prüfung");

        // default
        List<String> labelsDefault_en = List.of("Commissioning / inspection date",
                "Date last inspection", "Date next inspection");
        List<String> labelsDefault_de = List.of("Datum der Inbetriebnahme / Prüfung",
                "Datum letzte Prüfung", "Datum nächste Prüfung");

        // For example, "com.solretec.firedampers" with "de" gives the three German labels of the
        // first group, and with "fr" gives the three English ones.
        if (packagesCollection_one.contains(packageName)) {
            // The match is exact and case-sensitive, so "DE", "en" or any other code selects the
            // English list.
            return language.equals("de") ? labelsCollection_one_de : labelsCollection_one_en;
        } else if (packagesCollection_two.contains(packageName)) {
            return language.equals("de") ? labelsCollection_two_de : labelsCollection_two_en;
        } else if (packagesCollection_three.contains(packageName)) {
            return language.equals("de") ? labelsCollection_three_de : labelsCollection_three_en;
        } else if (packagesCollection_four.contains(packageName)) {
            return language.equals("de") ? labelsCollection_four_de : labelsCollection_four_en;
        }
        // Packages in no group, including the packages excluded by the check, get the combined
        // commissioning/inspection label.
        return language.equals("de") ? labelsDefault_de : labelsDefault_en;
    }

    /**
     * addDate… returns null only for null input, so every non-null template is saved here, even
     * when no label value was added.
     */
    public void addDateLabelValuesToInspectionListTemplateIfNotExistingAndSave(InspectionListTemplate ilt) {
        InspectionListTemplate temp = addDateLabelValuesToInspectionListTemplateIfNotExisting(ilt);
        if (temp != null) {
            inspectionListTemplateRepo.save(temp);
        }
    }

    /**
     * Mutates and returns the given instance; the repository is not touched here.
     */
    public InspectionListTemplate addDateLabelValuesToInspectionListTemplateIfNotExisting(InspectionListTemplate ilt) {
        if (ilt == null) {
            return null;
        }
        if (!this.checkIfInspectionListTemplateShouldHaveDateLabelValues(ilt.getPackageName(),
                ilt.getLabelValues())) {
            // Returned unchanged when the check says no date labels are needed, including when the
            // label list is null.
            return ilt;
        }

        List<String> labelValuesToAdd = this.getLabelsForRequiredDateLabelValues(ilt.getPackageName(), ilt.getLanguage());
        log.info("adding date labelvalues to inspectionListTemplate: {} - {} - LVs: {}", ilt.getTitle(),
                ilt.getCqsId(), labelValuesToAdd);

        List<LabelValue> labelValues;
        if (ilt.getLabelValues() != null) {
            // Copying into a new ArrayList leaves the existing list untouched, even if it is
            // immutable, and gives the template a fresh list holding old and new entries.
            labelValues = new ArrayList<>(ilt.getLabelValues());
        } else {
            labelValues = new ArrayList<>();
        }
        labelValuesToAdd.forEach(label -> {
            LabelValue temp = new LabelValue();
            // Each added label value gets its own id from Utils.getUniqueId, so entries with
            // identical labels stay distinct.
            temp.set_id(Utils.getUniqueId());
            temp.setLabel(label);
            // Because these entries have value type "date", a second call on the same template
            // fails the check and adds nothing.
            temp.setValueType("date");
            temp.setParentIs(LabelValue.Parent.OWNER);
            temp.setTemplate(false);
            temp.setLabelEditableBy(LabelValue.EditableBy.INSPECTION_LIST_TEMPLATES);
            temp.setValueEditableBy(LabelValue.EditableBy.INSPECTION_LIST_TEMPLATES);
            labelValues.add(temp);
        });
        ilt.setLabelValues(labelValues);
        return ilt;
    }

    /*
     * Other
     */
    public Integer getCountSystemInspectionListTemplates(Long teamId){
        // A null team id yields 0 without querying the repository.
        if(teamId == null){
            return 0;
        }
        return inspectionListTemplateRepo.getCountSystemInspectionListTemplates(teamId);
    }

    /*
     * Constructor
     */

    public InspectionListTemplateServiceHelper(
            final ActionDataHelper actionDataHelper,
            final LabelValueServiceHelper labelValueServiceHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final InspectionListTemplateRepository inspectionListTemplateRepo) {
        // Dependencies are stored as given; no call on them is made during construction.
        this.actionDataHelper = actionDataHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
    }
}

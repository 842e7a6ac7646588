/*
 * Covers text templates, assessment lists and inspection list templates through their JSON
 * endpoints as the admin. Each type is created, updated by posting to the record's path, copied or
 * browsed, and deleted. Imports are keyed by cqs_id. A second import with the same key is refused
 * unless it asks to overwrite, which replaces the first record with one under a new id. Inspection
 * list templates also take a logo upload, read back through bytes.
 */
package de.solretec.teamversion.edge.masterdata;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Text templates with import, assessment lists and inspection list templates with import and logo.
 */
class TemplateApiTest extends MasterDataApiTest {

    @Test
    void keepsTextTemplatesAndImportsByCqsId() throws Exception {
        // Random, so the first import never meets a record kept from an earlier run.
        String cqsId = UUID.randomUUID().toString();
        String id = ok(HttpMethod.POST, "/api/v2/text-templates", Map.of("text", "All good", "group", "checks")).get("id").asText();
        assertThat(ok(HttpMethod.POST, "/api/v2/text-templates/" + id, Map.of("text", "Fine", "group", "checks")).get("text").asText())
                .isEqualTo("Fine");
        // Copy takes no body and answers with a record under a new id.
        assertThat(ok(HttpMethod.POST, "/api/v2/text-templates/" + id + "/copy", null).get("id").asText()).isNotEqualTo(id);
        // A template without a text field is refused with 400 Bad Request.
        assertThat(status(HttpMethod.POST, "/api/v2/text-templates", Map.of("group", "no text"))).isEqualTo(HttpStatus.BAD_REQUEST);

        String first = ok(HttpMethod.POST, "/api/v2/text-templates/import", Map.of("text", "OK", "cqs_id", cqsId)).get("id").asText();
        // The same cqs_id again, without handleConflict, answers 412 Precondition Failed.
        assertThat(status(HttpMethod.POST, "/api/v2/text-templates/import", Map.of("text", "OK 2", "cqs_id", cqsId)))
                .isEqualTo(HttpStatus.PRECONDITION_FAILED);
        String second = ok(HttpMethod.POST, "/api/v2/text-templates/import", Map.of("text", "OK 2", "cqs_id", cqsId, "handleConflict", "overwrite"))
                .get("id").asText();
        // Overwriting removes the first import; the record with the new text has a different id,
        // since first no longer reads as 200 while second does.
        assertThat(status(HttpMethod.GET, "/api/v2/text-templates/" + first, null)).isNotEqualTo(HttpStatus.OK);
        assertThat(ok(HttpMethod.GET, "/api/v2/text-templates/" + second, null).get("text").asText()).isEqualTo("OK 2");

        ok(HttpMethod.DELETE, "/api/v2/text-templates/" + id, null);
        assertThat(ok(HttpMethod.GET, "/api/v2/text-templates", null).findValuesAsText("id")).doesNotContain(id);
    }

    @Test
    void keepsAssessmentLists() throws Exception {
        // One assessment with a colour; the stored reply echoes the colour back unchanged.
        Map<String, Object> list = Map.of("title", "Traffic light", "assessments", List.of(Map.of("title", "bad", "color", "#f00")));
        JsonNode stored = ok(HttpMethod.POST, "/api/v2/assessment-lists", list);
        String id = stored.get("id").asText();
        assertThat(stored.get("assessments").get(0).get("color").asText()).isEqualTo("#f00");
        // An update with an empty assessments list still succeeds and returns the new title.
        assertThat(ok(HttpMethod.POST, "/api/v2/assessment-lists/" + id, Map.of("title", "Lights", "assessments", List.of())).get("title").asText())
                .isEqualTo("Lights");
        // The filter is lower case while the title is Lights, so the full-text browse must match
        // regardless of case.
        assertThat(ok(HttpMethod.GET, "/api/v2/assessment-lists/browse/fts?filter=lights&filterableFields=title", null).get("data").findValuesAsText("id"))
                .contains(id);
        assertThat(ok(HttpMethod.POST, "/api/v2/assessment-lists/" + id + "/copy", null).get("id").asText()).isNotEqualTo(id);
        ok(HttpMethod.DELETE, "/api/v2/assessment-lists/" + id, null);
        assertThat(status(HttpMethod.GET, "/api/v2/assessment-lists/" + id, null)).isNotEqualTo(HttpStatus.OK);
    }

    @Test
    void keepsInspectionListTemplatesWithLogoAndImport() throws Exception {
        // is_user_template is sent on create and update alike, along with title and package.
        String id = ok(HttpMethod.POST, "/api/v2/inspection-list-templates", Map.of("title", "Ladder check", "package", "ladders", "is_user_template", true)).get("id").asText();
        assertThat(ok(HttpMethod.POST, "/api/v2/inspection-list-templates/" + id, Map.of("title", "Ladder check 2", "package", "ladders", "is_user_template", true))
                .get("title").asText()).isEqualTo("Ladder check 2");
        // The logo goes up as a multipart form under logo and comes back byte for byte from the
        // same path.
        ok(HttpMethod.POST, "/api/v2/inspection-list-templates/" + id + "/logo", form("logo", file("l.png", PNG)));
        assertThat(bytes("/api/v2/inspection-list-templates/" + id + "/logo")).isEqualTo(PNG);

        JsonNode imported = ok(HttpMethod.POST, "/api/v2/inspection-list-templates/import",
                Map.of("title", "Imported check", "package", "ladders", "cqs_id", UUID.randomUUID().toString()));
        assertThat(imported.get("title").asText()).isEqualTo("Imported check");
        // A package name that does not exist makes the import answer something other than 200.
        assertThat(status(HttpMethod.POST, "/api/v2/inspection-list-templates/import",
                Map.of("title", "Unknown package", "package", "no.such.package", "cqs_id", "ilt-2"))).isNotEqualTo(HttpStatus.OK);

        ok(HttpMethod.DELETE, "/api/v2/inspection-list-templates/" + id, null);
        assertThat(ok(HttpMethod.GET, "/api/v2/inspection-list-templates", null).findValuesAsText("id")).doesNotContain(id);
    }
}

/*
 * Integration tests that drive the program's sync end to end: each test creates data through the
 * program's REST API, starts a sync over a STOMP client, and waits for the sync-status topic to
 * report the end. The results are then checked against the cloud's API and sync gateway over plain
 * HTTP, and against the preferences, job repository, inspection repository and file storage
 * injected below. Several tests also act as another device by pushing revisions straight to the
 * gateway, which the next sync pulls or resolves. A sync must have ended before the gateway's
 * contents are read, so most checks follow a startSyncAndAwaitEnd call.
 */
package de.solretec.teamversion.edge.sync;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.support.AbstractApiTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper.PreferenceKey;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.service.PeriodicReplicateService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.TriggerSyncService;
import de.solretec.teamversion.edge.service.job.AttachmentPreloadJobDispatcherService;
import de.solretec.teamversion.edge.service.job.OrphanedFilesCleanupJobDispatcher;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Sync from the UI over STOMP and its file jobs (the replication round trip), REST sync utilities, periodic
 * and triggered sync, metadata recalculation, realtime cloud events, connectivity and the websocket utilities. */
class SyncTest extends AbstractApiTest {

    /**
     * Reads and sets the flags the sync services consult; tests that switch a flag on for their
     * scenario set it back where shown.
     */
    @Autowired
    PreferencesHelper preferences;

    /**
     * Invoked directly through runPeriodic so a test does not wait for the schedule.
     */
    @Autowired
    PeriodicReplicateService periodicReplicateService;

    /**
     * Invoked directly through runPeriodic once the flags it checks have been set.
     */
    @Autowired
    TriggerSyncService triggerSyncService;

    /**
     * Looks up stored files by remote path and checks that their bytes exist on disk.
     */
    @Autowired
    StorageService storage;

    /**
     * Run by hand inside a poll loop so each attempt dispatches pending preload jobs.
     */
    @Autowired
    AttachmentPreloadJobDispatcherService preloadDispatcher;

    /**
     * Run by hand inside a poll loop until the orphaned file is gone.
     */
    @Autowired
    OrphanedFilesCleanupJobDispatcher orphanDispatcher;

    /**
     * Used to find the upload job of an attachment and to check that a fan-out job was queued.
     */
    @Autowired
    JobDataRepository jobs;

    /**
     * Reads an inspection with its metadata to see whether it is blocked until the next sync.
     */
    @Autowired
    InspectionRepository inspections;

    /**
     * Topic that carries sync status messages; every StompClient passed to startSyncAndAwaitEnd
     * must subscribe to it.
     */
    static final String STATUS = "/topic/sync-status-partial";
    /**
     * One client shared by all tests for requests that go to the cloud's ports rather than to the
     * program.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /** Calls the stand-in gateway as another device would, with a session of its own. */
    static JsonNode gateway(String token, String path, Object body) throws Exception {
        // The session is first requested from the cloud API with the bearer token; the gateway
        // itself is then called with a cookie built from that session.
        String api = "http://127.0.0.1:" + CLOUD.apiPort();
        HttpResponse<String> session = HTTP.send(HttpRequest.newBuilder(URI.create(api + "/api/v2/sync-gateway/session"))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // Takes the first entry of the session answer's data array; its cookie_name and session_id
        // together form the Cookie header.
        JsonNode s = JSON.readTree(session.body()).path("data").path(0);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CLOUD.gatewayPort() + "/edge" + path))
                .header("Cookie", s.path("cookie_name").asText() + "=" + s.path("session_id").asText());
        // A null body turns the call into a GET; any other body is serialised to JSON and POSTed.
        request = body == null ? request.GET() : request.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        // The answer is parsed as JSON whatever its status code, so callers read fields such as
        // results or status to judge success.
        return JSON.readTree(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** The bytes the stand-in serves for a path of the program's API, or null. */
    static byte[] cloudFile(String token, String path) throws Exception {
        HttpResponse<byte[]> answer = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CLOUD.apiPort() + path))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 yields null, which the attachment deletion test uses to tell
        // that the cloud no longer serves a file.
        return answer.statusCode() == 200 ? answer.body() : null;
    }

    /**
     * Reads the whole changes feed from the start and scans it for the id, so the cost grows with
     * every document on the gateway. The returned change entry carries id, rev and body, which
     * pushRemoteRevision reuses, and null means the gateway does not hold the document.
     */
    static JsonNode gatewayDoc(String token, String id) throws Exception {
        for (JsonNode change : gateway(token, "/_changes?since=0", null).path("results")) {
            if (change.path("id").asText().equals(id)) {
                return change;
            }
        }
        return null;
    }

    /** A sync as the front end starts it for a team user, awaited until its end. */
    static JsonNode startSyncAndAwaitEnd(StompClient ws) throws Exception {
        // Defaults to an ordinary team sync: not a CMU upload sync and not a CMU user.
        return startSyncAndAwaitEnd(ws, false, false);
    }

    static JsonNode startSyncAndAwaitEnd(StompClient ws, boolean cmuUploadSync, boolean cmuUser) throws Exception {
        // The payload mirrors what the front end sends when the user starts a sync.
        ws.send("start-sync", Map.of("from_where", "ui", "is_cmu_upload_sync", cmuUploadSync, "is_cmu_user", cmuUser));
        // A status only counts as the end when running is 0 and the helper message is not one of
        // the two intermediate states that also report running 0. The wait is capped at 60
        // seconds, and the matching status is returned so callers can check its helper_message.
        return ws.await(STATUS, s -> s.path("running").asInt(-1) == 0 && !"updateProcessingDocuments".equals(s.path("helper_message").asText())
                && !"shouldStopSync".equals(s.path("helper_message").asText()), 60);
    }

    @Test
    void syncFromTheUiPushesALocalCustomerWithItsLogoAndPullsOneTheGatewayHolds() throws Exception {
        String token = signInAdmin();
        // A multipart customer with a logo, so the first sync has to upload a file as well as a
        // document.
        ResponseEntity<String> customer = call(HttpMethod.POST, "/api/v2/customers", token, form("name", "Sync Customer", "logo", file("logo.png", PNG)));
        assertThat(customer.getStatusCode()).as(customer.getBody()).isEqualTo(HttpStatus.OK);
        String customerId = json(customer).path("data").path("id").asText();
        String logoId = json(customer).path("data").path("logo").path("_id").asText();
        // A text template created locally, which the first sync is expected to push.
        ResponseEntity<String> created = call(HttpMethod.POST, "/api/v2/text-templates", token, Map.of("text", "Sync me", "group", "sync"));
        assertThat(created.getStatusCode()).as(created.getBody()).isEqualTo(HttpStatus.OK);
        String id = json(created).path("data").path("id").asText();

        // The client subscribes before the sync starts, so the final status cannot be missed.
        try (StompClient ws = new StompClient(port, STATUS)) {
            JsonNode first = startSyncAndAwaitEnd(ws);
            assertThat(first.path("helper_message").asText()).as(first.toString()).isEqualTo("SyncHelper syncDone full");

            JsonNode pushed = gatewayDoc(token, id);
            assertThat(pushed).as("text template on the gateway").isNotNull();
            assertThat(pushed.path("body").path("text").asText()).isEqualTo("Sync me");
            assertThat(gatewayDoc(token, customerId)).as("customer on the gateway").isNotNull();
            // The logo is fetched straight from the cloud API and compared byte for byte, which
            // proves the sync uploaded the file and not just the document.
            assertThat(HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CLOUD.apiPort() + "/api/v2/customers/"
                    + customerId + "/attachment/" + logoId)).header("Authorization", "Bearer " + token).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body()).as("logo uploaded by the sync").isEqualTo(PNG);

            // another device adds a text template to the gateway
            String otherId = id.substring(0, id.indexOf("::") + 2) + UUID.randomUUID().toString().substring(24);
            // otherId keeps the prefix of id up to and including "::" and adds the last 12
            // characters of a random UUID. The copied body gives it the shape of a real text
            // template, with its own text, id and _id.
            ObjectNode body = pushed.path("body").deepCopy();
            body.put("text", "From another device").put("id", otherId).put("_id", otherId);
            // A "1-" revision with 32 hex characters and no parent makes this a new document on
            // the gateway.
            JsonNode answer = gateway(token, "/_push", Map.of("docs", new Object[] {
                Map.of("_id", otherId, "_rev", "1-" + UUID.randomUUID().toString().replace("-", ""), "body", body)}));
            assertThat(answer.path("results").path(0).path("status").asText()).isEqualTo("ok");

            // The second sync has to pull the document the other device pushed.
            JsonNode second = startSyncAndAwaitEnd(ws);
            assertThat(second.path("helper_message").asText()).as(second.toString()).isEqualTo("SyncHelper syncDone full");
            ResponseEntity<String> pulled = call(HttpMethod.GET, "/api/v2/text-templates/" + otherId, token, null);
            assertThat(pulled.getStatusCode()).as(pulled.getBody()).isEqualTo(HttpStatus.OK);
            assertThat(json(pulled).path("data").path("text").asText()).isEqualTo("From another device");
        }
    }

    @Test
    void aPullOnlyCmuSyncBringsTheCmuItemsAndListsBackIntoAWipedStore() throws Exception {
        // The whole test runs as the mobile user signed in with "cmu".
        String token = signIn(MOBILE, MOBILE_PASSWORD, "cmu");
        // Waits until the template browse endpoint reports at least one template, then uses the
        // first one's id.
        String templateId = poll(30, () -> ok(HttpMethod.GET, "/api/v2/inspection-list-templates/browse/fts", token, null),
                page -> page.path("total").asInt() > 0).path("data").path(0).path("id").asText();
        // Creates a two-level CMU inspection, then a list that links it to the template, which
        // adds one inspection item.
        String inspectionId = ok(HttpMethod.POST, "/api/v2/cmu-inspections", token, form("name", "Pulled back", "inspection_type", "two-level")).path("id").asText();
        String listId = ok(HttpMethod.POST, "/api/v2/cmu-inspection-lists/two-level", token,
                Map.of("inspection_id", inspectionId, "inspection_list_template_id", templateId)).path("id").asText();
        try (StompClient ws = new StompClient(port, STATUS)) {
            // An upload sync run as a CMU user pushes the inspection and its list.
            startSyncAndAwaitEnd(ws, true, true);
        }
        // Wipes local data; the 412 that follows confirms the list is gone from the store.
        ok(HttpMethod.POST, "/manage/invoke", null, Map.of("action", "invoke_wipe_current_data"));
        assertThat(call(HttpMethod.GET, "/api/v2/cmu-inspection-lists/" + listId, token, null).getStatusCode()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
        try (StompClient ws = new StompClient(port, STATUS)) {
            // With the upload flag false and the CMU flag true, this sync only pulls.
            assertThat(startSyncAndAwaitEnd(ws, false, true).path("helper_message").asText()).isEqualTo("SyncHelper syncDone full");
        }
        // The one item created with the list has come back along with the list itself.
        assertThat(ok(HttpMethod.GET, "/api/v2/cmu-inspections/" + inspectionId + "/inspection-items", token, null)).hasSize(1);
        assertThat(ok(HttpMethod.GET, "/api/v2/cmu-inspection-lists/" + listId, token, null).path("id").asText()).isEqualTo(listId);
        signInAdmin();
    }

    @Test
    void stopSyncAbortsAndClosingTheModalClearsTheStop() throws Exception {
        signInAdmin();
        try (StompClient ws = new StompClient(port, STATUS)) {
            // Stop is sent with no sync running; the answer is a status whose helper message is
            // shouldStopSync and whose running is 0.
            ws.send("stop-sync", Map.of());
            JsonNode stopped = ws.await(STATUS, s -> "shouldStopSync".equals(s.path("helper_message").asText()), 10);
            assertThat(stopped.path("running").asInt()).isZero();
            // The stop request persists as a preference after the status is sent.
            assertThat(preferences.get(PreferenceKey.SYNC_SHOULD_STOP, Boolean.class)).isTrue();

            // Closing the modal is expected to remove the stop flag; poll waits up to 5 seconds
            // for it to read back as null.
            ws.send("closed-sync-modal", Map.of("from_where", "ui", "is_cmu_upload_sync", false, "is_cmu_user", false));
            assertThat(poll(5, () -> preferences.get(PreferenceKey.SYNC_SHOULD_STOP, Boolean.class), Objects::isNull)).isNull();
            // The running flag also reads false once the modal is closed.
            assertThat(preferences.get(PreferenceKey.SYNC_RUNNING, Boolean.class)).isFalse();
        }
    }

    @Test
    void restSyncUtilitiesSetTheFlagReplicateAndRunTheFileJobs() throws Exception {
        String token = signInAdmin();
        // The flag is switched off through a GET route with the value in the path.
        assertThat(call(HttpMethod.GET, "/api/v2/setInitialReplicationCompleted/false", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(preferences.get(PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class)).isFalse();
        // a sync tick that starts at the same moment ends this sync unfinished (428), so it is asked again
        ResponseEntity<String> synced = poll(60, () -> call(HttpMethod.GET, "/api/v2/synchronousSyncing/", token, null),
                answer -> answer.getStatusCode() == HttpStatus.OK);
        // Only an OK answer ends the poll, so this assertion reports the last body if 60 seconds
        // pass without one.
        assertThat(synced.getStatusCode()).as(synced.getBody()).isEqualTo(HttpStatus.OK);
        // A completed synchronous sync switches the flag back on and leaves no sync marked as
        // running.
        assertThat(preferences.get(PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class)).isTrue();
        assertThat(preferences.get(PreferenceKey.SYNC_RUNNING, Boolean.class)).isFalse();
        assertThat(call(HttpMethod.GET, "/api/v2/run-file-job-dispatcher/", token, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Without a token the same route answers 401.
        assertThat(call(HttpMethod.GET, "/api/v2/synchronousSyncing/", null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void periodicReplicationPushesOnlyWhenEnabledAfterTheInitialReplication() throws Exception {
        String token = signInAdmin();
        // Preconditions for periodic replication: CMU upload sync on, initial replication done,
        // and periodic replication off for the first half of the test.
        preferences.set(PreferenceKey.IS_CMU_UPLOAD_SYNC, true);
        preferences.set(PreferenceKey.INITIAL_REPLICATION_COMPLETED, true);
        preferences.set(PreferenceKey.PERIODIC_REPLICATE_ENABLED, false);
        String id = json(call(HttpMethod.POST, "/api/v2/text-templates", token, Map.of("text", "Periodic"))).path("data").path("id").asText();
        // With periodic replication off, the run must not push. The one-second sleep only covers a
        // push that would have finished within that time.
        periodicReplicateService.runPeriodic();
        Thread.sleep(1000);
        assertThat(gatewayDoc(token, id)).isNull();

        // With periodic replication on, the same document reaches the gateway within 10 seconds.
        preferences.set(PreferenceKey.PERIODIC_REPLICATE_ENABLED, true);
        periodicReplicateService.runPeriodic();
        assertThat(poll(10, () -> gatewayDoc(token, id), Objects::nonNull)).isNotNull();
        // Leaves periodic replication off again, as the test set it at its start.
        preferences.set(PreferenceKey.PERIODIC_REPLICATE_ENABLED, false);
    }

    @Test
    void triggeredSyncStartsOnceTheSampleDataIsImported() throws Exception {
        signInAdmin();
        try (StompClient ws = new StompClient(port, STATUS)) {
            // Three flags are set before the service runs: initial sync for the current user,
            // sample data imported, and the trigger itself.
            preferences.set(PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, true);
            preferences.set(PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED, true);
            preferences.set(PreferenceKey.TRIGGER_SYNC, true);
            triggerSyncService.runPeriodic();
            // A starting status and then a full-done status must both arrive, the first within 10
            // seconds.
            ws.await(STATUS, s -> "SyncHelper sync starting".equals(s.path("helper_message").asText()), 10);
            ws.await(STATUS, s -> "SyncHelper syncDone full".equals(s.path("helper_message").asText()), 60);
            // The trigger flag is consumed by the sync it started.
            assertThat(preferences.get(PreferenceKey.TRIGGER_SYNC, Boolean.class)).isFalse();
        }
    }

    @Test
    void recalculatingAllMetadataReportsTheBackgroundJob() throws Exception {
        signInAdmin();
        // Listens on the background job topic instead of the sync-status topic.
        try (StompClient ws = new StompClient(port, "/topic/background-job-status")) {
            call(HttpMethod.POST, "/manage/invoke", null, Map.of("action", "invoke_recalculate_all_metadata"));
            // Takes the first status whose last dispatched job is marked completed, within 30
            // seconds.
            JsonNode done = ws.await("/topic/background-job-status", s -> s.path("last_dispatched_job").path("completed").asBoolean(), 30);
            assertThat(done.path("last_dispatched_job").path("name").asText()).isEqualTo("DOCUMENT_SYNC");
        }
    }

    @Test
    void aCloudInspectorChangeBlocksTheInspectionUntilTheNextSyncPullsItAndFansItOut() throws Exception {
        String token = signInAdmin();
        String customerId = ok(HttpMethod.POST, "/api/v2/customers", token, form("name", "Inspector Change")).path("id").asText();
        // An inspection with inspector 1, pushed to the cloud by the first sync below.
        JsonNode created = ok(HttpMethod.POST, "/api/v2/inspections", token, Map.of("customer_id", customerId, "inspector_id", 1));
        String id = created.path("id").asText();
        Map<String, Object> update = Map.of("customer_id", customerId, "inspector_note", "Changed");
        // Subscribes to both the sync-status topic and the inspector-change topic on one
        // connection.
        try (StompClient ws = new StompClient(port, STATUS, "/topic/inspector-changed")) {
            startSyncAndAwaitEnd(ws);
            // the program connects to Pusher on its schedule: the cloud repeats the change until the event arrives
            JsonNode event = null;
            // At most 8 rounds, each with a PUT to the cloud and a wait of 5 seconds, so the event
            // has roughly 40 seconds to arrive.
            for (int i = 0; i < 8 && event == null; i++) {
                HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + CLOUD.apiPort() + "/api/v2/inspections/" + id + "/inspector"))
                        .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                        .PUT(HttpRequest.BodyPublishers.ofString("{\"inspector_id\":1}")).build(), HttpResponse.BodyHandlers.ofString());
                try {
                    // Matches a message whose text contains both the inspection id and the string
                    // "100"; a timeout surfaces as an AssertionError and triggers the next round.
                    event = ws.await("/topic/inspector-changed", s -> s.toString().contains(id) && s.toString().contains("100"), 5);
                } catch (AssertionError notYet) {
                    // not subscribed yet
                }
            }
            assertThat(event).isNotNull();
            // the event is sent before the block is written: wait until the stored metadata reads back blocked
            assertThat(poll(5, () -> inspections.getSingleWithMetadata(id, created.path("team_id").asLong()), Inspection::isBlockedUntilSync)
                    .isBlockedUntilSync()).isTrue();
            // While blocked, a local update is refused with 412 and a dedicated message.
            ResponseEntity<String> refused = call(HttpMethod.POST, "/api/v2/inspections/" + id, token, update);
            assertThat(refused.getStatusCode()).as(refused.getBody()).isEqualTo(HttpStatus.PRECONDITION_FAILED);
            assertThat(json(refused).path("errors").path("message").asText()).isEqualTo("team_inspection_blocked");
            // its own code, apart from a locked inspection's
            assertThat(json(refused).path("errors").path("code").asInt()).isEqualTo(120421);

            // The next sync pulls the change and lifts the block, so the same update then
            // succeeds.
            assertThat(startSyncAndAwaitEnd(ws).path("helper_message").asText()).isEqualTo("SyncHelper syncDone full");
            ok(HttpMethod.POST, "/api/v2/inspections/" + id, token, update);
        }
        // After the pull, a fan-out job naming the inspection exists in the job table.
        assertThat(jobs.findAll()).anyMatch(job -> "INSPECTION_FANOUT".equals(job.getType()) && job.getPayload().contains(id));
        // Browsing by this customer returns exactly the one inspection.
        assertThat(ok(HttpMethod.GET, "/api/v2/inspections/browse/fts?extendedFilter[customer_id]=" + customerId, token, null)
                .path("data")).extracting(inspection -> inspection.path("id").asText()).containsExactly(id);
        ok(HttpMethod.DELETE, "/api/v2/inspections/" + id, token, null);
    }

    @Test
    void websocketUtilitiesAnswerConnectivityEchoAndBlockedInspections() throws Exception {
        signInAdmin();
        // Three topics on one connection, one for each utility below.
        try (StompClient ws = new StompClient(port, "/topic/connectivity", "/topic/messages", "/topic/sync-missing-attachment")) {
            ws.send("get-connectivity-status", Map.of());
            // The predicate accepts the first message on the topic, whatever its content.
            assertThat(ws.await("/topic/connectivity", s -> true, 10).path("status").asText()).isEqualTo("ONLINE");
            ws.send("ws-test-message-route", Map.of("from", "ui", "text", "hi"));
            assertThat(ws.await("/topic/messages", s -> true, 10).path("name").asText()).isEqualTo("test WebSocketController handle");
            ws.send("sync-missing-attachment", Map.of("id", "x"));
            ws.await("/topic/sync-missing-attachment", s -> true, 10);
            // The same id is sent twice; with no reply to await, the fixed 500 ms sleep gives the
            // handler time to store it. The stored list must hold the id once, so a duplicate is
            // not appended.
            ws.send("blocked-inspection-id", "inspections::blocked1");
            ws.send("blocked-inspection-id", "inspections::blocked1");
            Thread.sleep(500);
            assertThat(preferences.get(PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS, String.class))
                    .containsOnlyOnce("inspections::blocked1");
        }
    }

    @Test
    void aConflictKeepsTheLocalWinFieldsAndPushesTheResolution() throws Exception {
        String token = signInAdmin();
        // The template starts with text Base and group g1 on both sides after the first sync.
        String id = json(call(HttpMethod.POST, "/api/v2/text-templates", token, Map.of("text", "Base", "group", "g1")))
                .path("data").path("id").asText();
        try (StompClient ws = new StompClient(port, STATUS)) {
            startSyncAndAwaitEnd(ws);
            // The gateway's revision is captured before the local edit, so the remote revision
            // below branches from the same parent.
            JsonNode remote = gatewayDoc(token, id);
            assertThat(call(HttpMethod.POST, "/api/v2/text-templates/" + id, token, Map.of("id", id, "text", "Local edit", "group", "g1"))
                    .getStatusCode()).isEqualTo(HttpStatus.OK);
            // The remote side changes group to g2 while the local side changed text, so each side
            // differs from the shared parent.
            pushRemoteRevision(token, remote, "group", "g2");

            assertThat(startSyncAndAwaitEnd(ws).path("helper_message").asText()).isEqualTo("SyncHelper syncDone full");
            JsonNode local = json(call(HttpMethod.GET, "/api/v2/text-templates/" + id, token, null)).path("data");
            assertThat(local.path("text").asText()).isEqualTo("Local edit");
            assertThat(local.path("group").asText()).isEqualTo("g1"); // text and group are local-win fields of a text template
            // The resolved document, local text included, is pushed back to the gateway by the
            // same sync.
            assertThat(gatewayDoc(token, id).path("body").path("text").asText()).isEqualTo("Local edit");
        }
    }

    @Test
    void aLocalCustomerEditSurvivesARemoteRevisionOfAnotherField() throws Exception {
        String token = signInAdmin();
        // Berlin becomes Hamburg locally while the remote revision changes only street. After the
        // sync the local city must remain.
        String id = ok(HttpMethod.POST, "/api/v2/customers", token, form("name", "Conflict", "city", "Berlin")).path("id").asText();
        try (StompClient ws = new StompClient(port, STATUS)) {
            startSyncAndAwaitEnd(ws);
            JsonNode remote = gatewayDoc(token, id);
            ok(HttpMethod.POST, "/api/v2/customers/" + id, token, form("name", "Conflict", "city", "Hamburg"));
            pushRemoteRevision(token, remote, "street", "Remote street 1");
            assertThat(startSyncAndAwaitEnd(ws).path("helper_message").asText()).isEqualTo("SyncHelper syncDone full");
        }
        assertThat(ok(HttpMethod.GET, "/api/v2/customers/" + id, token, null).path("city").asText()).isEqualTo("Hamburg");
    }

    /** Another device's revision of a document the gateway holds, with one field changed. */
    static void pushRemoteRevision(String token, JsonNode remote, String field, String value) throws Exception {
        // Copies the body of the change entry from gatewayDoc and sets the one field, keeping
        // every other field as the gateway holds it.
        ObjectNode body = remote.path("body").deepCopy();
        body.put(field, value);
        // A "2-" revision with _parent_rev set to the captured rev makes the push a child of that
        // revision, so the gateway records another device's edit rather than a new document.
        gateway(token, "/_push", Map.of("docs", new Object[] {Map.of("_id", remote.path("id").asText(), "_rev", "2-"
                + UUID.randomUUID().toString().replace("-", ""), "_parent_rev", remote.path("rev").asText(), "body", body)}));
    }

    @Test
    void deletingAnAttachmentTheSyncUploadedDeletesItInTheCloudOnTheNextSync() throws Exception {
        String token = signInAdmin();
        String customerId = ok(HttpMethod.POST, "/api/v2/customers", token, form("name", "Remote Delete")).path("id").asText();
        // An attachment path under a new inventory item of a new customer, reused for the upload,
        // the cloud check and the delete.
        String base = "/api/v2/inventory-items/" + ok(HttpMethod.POST, "/api/v2/inventory-items", token,
                form("customer_id", customerId, "inventory_number", "RD-1")).path("id").asText() + "/attachment/";
        String attachmentId = ok(HttpMethod.POST, base, token, form("file", file("photo.png", PNG)))
                .path("fileattachments").get(0).path("_id").asText();
        try (StompClient ws = new StompClient(port, STATUS)) {
            startSyncAndAwaitEnd(ws);
            // The first sync uploaded the attachment, so the cloud serves the same bytes.
            assertThat(cloudFile(token, base + attachmentId)).isEqualTo(PNG);
            ok(HttpMethod.DELETE, base + attachmentId, token, null);
            assertThat(startSyncAndAwaitEnd(ws).path("helper_message").asText()).isEqualTo("SyncHelper syncDone full");
            // After the local delete, the next sync removes the file in the cloud, and the cloud
            // no longer answers 200.
            assertThat(cloudFile(token, base + attachmentId)).isNull();
        }
    }

    @Test
    void aPreloadJobDownloadsAnAttachmentOnlyTheCloudHolds() throws Exception {
        String token = signInAdmin();
        String customerId = ok(HttpMethod.POST, "/api/v2/customers", token, form("name", "Preload")).path("id").asText();
        String base = "/api/v2/inspections/" + ok(HttpMethod.POST, "/api/v2/inspections", token,
                Map.of("customer_id", customerId, "inspector_id", 1)).path("id").asText();
        // The inspection's own attachment, identified by its remote path.
        JsonNode attachment = ok(HttpMethod.POST, base + "/attachment", token, form("file", file("photo.png", PNG))).path("fileattachments").get(0);
        String path = attachment.path("remote_path").asText();
        // A product with a logo, attached to the inspection through an inventory item, so the
        // product logo counts among the inspection's files too.
        String productId = ok(HttpMethod.POST, "/api/v2/own-products", token, form("name", "Preload", "logo", file("p.png", PNG))).path("id").asText();
        String inventoryItemId = ok(HttpMethod.POST, "/api/v2/inventory-items", token,
                form("customer_id", customerId, "inventory_number", "PL-1", "product_id", productId)).path("id").asText();
        ok(HttpMethod.POST, base + "/inspection-items", token, Map.of("add_inspection_items", new Object[] {Map.of("id", inventoryItemId)}));
        // The product logo's remote path is read from the inspection item returned by the program.
        String productLogo = ok(HttpMethod.GET, base + "/inspection-items", token, null).get(0).path("product").path("logo").path("remote_path").asText();
        try (StompClient ws = new StompClient(port, STATUS)) {
            // This sync uploads both files and leaves a completed upload job for the attachment.
            startSyncAndAwaitEnd(ws);
        }
        // a file whose upload still runs stays for the upload to read
        JobDataEntity upload = jobs.findFirstByStatusInAndTypeInAndTagOrderByIdDesc(List.of("COMPLETED"), List.of("REMOTE_UPLOAD"),
                attachment.path("_id").asText()).orElseThrow();
        // Marking the completed upload job RUNNING makes the attachment look as if its upload were
        // still in progress.
        upload.setStatus("RUNNING");
        jobs.save(upload);
        try {
            ok(HttpMethod.POST, base + "/remove-locally-stored-files", token, null);
            // The file of that upload stays in storage despite the removal request.
            assertThat(storage.getStorageDataByRemotePath(path)).isNotNull();
        } finally {
            // Restores the job in finally, so a failed assertion does not leave it RUNNING for the
            // removal below.
            upload.setStatus("COMPLETED");
            jobs.save(upload);
        }
        // With no upload running, removal reports at least one file, and both the attachment and
        // the product logo leave storage.
        assertThat(ok(HttpMethod.POST, base + "/remove-locally-stored-files", token, null).path("count_removed_files").asInt()).isPositive();
        assertThat(storage.getStorageDataByRemotePath(path)).isNull();
        assertThat(storage.getStorageDataByRemotePath(productLogo)).isNull();

        // The preload endpoint answers with a body naming document_attachments_preloading.
        assertThat(call(HttpMethod.GET, base + "/preload-full-inspection-attachments", token, null).getBody())
                .contains("document_attachments_preloading");
        for (String remotePath : new String[] {path, productLogo}) {
            // Each poll round dispatches preload jobs and then looks the path up; it ends once the
            // entry exists and its file is on disk, within 30 seconds per path.
            StorageData loaded = poll(30, () -> {
                preloadDispatcher.run();
                return storage.getStorageDataByRemotePath(remotePath);
            }, d -> d != null && storage.fileExists(d));
            // The downloaded bytes match the original upload for both the attachment and the
            // product logo.
            assertThat(storage.getFile(loaded).getInputStream().readAllBytes()).as(remotePath).isEqualTo(PNG);
        }
        ok(HttpMethod.DELETE, base, token, null);
    }

    @Test
    void aConflictThatDropsAPulledLogoCleansUpItsLocalFile() throws Exception {
        String token = signInAdmin();
        JsonNode template = ok(HttpMethod.POST, "/api/v2/customers", token, form("name", "Orphan", "logo", file("logo.png", PNG)));
        // The new customer's id is the existing one's id with "o" appended, and its logo gets a
        // random id under the orphan/ path.
        String id = template.path("id").asText() + "o";
        String logoId = UUID.randomUUID().toString();
        String path = "orphan/" + logoId + ".png";
        StorageData pulled;
        try (StompClient ws = new StompClient(port, STATUS)) {
            startSyncAndAwaitEnd(ws);
            // another device adds a customer with a logo of its own
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(token);
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            // The logo file is uploaded to the cloud with the attachment id, owner and path that
            // the pushed document will reference, so the pull can download it.
            rest.postForEntity("http://127.0.0.1:" + CLOUD.apiPort() + "/api/v2/files/logo", new HttpEntity<>(form("fileattachment_id",
                    logoId, "owner_id", "1", "owner_type", "customer", "path", path, "file", file("l.png", PNG)), headers), String.class);
            // The existing customer's gateway body serves as a template; id, _id and the logo's
            // _id and remote_path are replaced before the push.
            ObjectNode body = gatewayDoc(token, template.path("id").asText()).path("body").deepCopy();
            body.put("id", id).put("_id", id);
            ((ObjectNode) body.path("logo")).put("_id", logoId).put("remote_path", path);
            String rev = "1-" + UUID.randomUUID().toString().replace("-", "");
            gateway(token, "/_push", Map.of("docs", new Object[] {Map.of("_id", id, "_rev", rev, "body", body)}));
            // This sync pulls the new customer and downloads its logo into local storage.
            startSyncAndAwaitEnd(ws);
            assertThat(download("/api/v2/customers/" + id + "/logo", token).getBody()).isEqualTo(PNG);
            pulled = storage.getStorageDataByRemotePath(path);
            assertThat(storage.fileExists(pulled)).isTrue();

            // a local edit and a remote logo change conflict: the remote logo wins, the pulled one is orphaned
            ok(HttpMethod.POST, "/api/v2/customers/" + id, token, form("name", "Orphan local"));
            ((ObjectNode) body.path("logo")).put("_id", logoId + "2").put("remote_path", "orphan/" + logoId + "2.png");
            gateway(token, "/_push", Map.of("docs", new Object[] {Map.of("_id", id, "_rev", "2-" + UUID.randomUUID().toString()
                    .replace("-", ""), "_parent_rev", rev, "body", body)}));
            // The conflicting sync replaces the logo reference with a new id and path, leaving the
            // earlier pulled file without a document that points to it.
            startSyncAndAwaitEnd(ws);
        }
        // Each poll round runs the orphan cleanup dispatcher until the storage entry for the first
        // logo path is gone, within 10 seconds.
        assertThat(poll(10, () -> {
            orphanDispatcher.run();
            return storage.getStorageDataByRemotePath(path);
        }, Objects::isNull)).isNull();
        // The cleanup removed the file on disk as well as its storage entry.
        assertThat(storage.fileExists(pulled)).isFalse();
    }
}

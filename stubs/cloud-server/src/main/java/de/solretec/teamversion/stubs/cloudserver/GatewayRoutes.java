/*
 * Stand-in server for the remote API, the Sync Gateway and Pusher, written for this project: the gateway
 * side of the small replication protocol that the Couchbase Lite stand-in speaks (see com.couchbase.lite.Replicator
 * in the Couchbase Lite stand-in):
 *   every request carries "Cookie: <cookie name>=<session id>" (a session from POST /api/v2/sync-gateway/session),
 *   401 for a session not issued or expired;
 *   POST /DB/_push {"docs":[{"_id","_rev","_parent_rev","_deleted","body"}]} -> {"results":[{"id","rev","status":"ok"|"conflict"}]},
 *   a conflict being a parent revision that is not the gateway's current one;
 *   GET /DB/_changes?since=SEQ&channels=a,b -> {"results":[{"seq","id","rev","deleted","body"}],"last_seq":N}.
 * Each document is in channel team_<its team_id>, or in its own channels when it has no team_id.
 */
package de.solretec.teamversion.stubs.cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.solretec.teamversion.stubs.cloudserver.CloudServer.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class GatewayRoutes {

    static final String COOKIE = "SyncGatewaySession";

    private final CloudServer s;

    GatewayRoutes(CloudServer s) {
        this.s = s;
    }

    Res route(Req r) throws Exception {
        String[] push = r.match("POST", "/([^/_][^/]*)/_push");
        String[] changes = r.match("GET", "/([^/_][^/]*)/_changes");
        if (push == null && changes == null) {
            return Res.error(404, "not_found", "Unknown gateway route " + r.method + " " + r.path);
        }
        JsonNode user = sessionUser(r);
        if (user == null) {
            return Res.error(401, "Unauthorized", "Login required: unknown or expired session.");
        }
        return push != null ? push(push[1], r) : changes(changes[1], r, user);
    }

    private JsonNode sessionUser(Req r) {
        String cookies = r.header("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            JsonNode session = kv.length == 2 && kv[0].equals(COOKIE) ? s.section("sessions").get(kv[1]) : null;
            if (session != null && session.path("expires_at").asLong() >= CloudServer.now()) {
                return s.user(session.path("user_id").asLong());
            }
        }
        return null;
    }

    private Res push(String db, Req r) throws Exception {
        ArrayNode results = CloudServer.JSON.createArrayNode();
        for (JsonNode doc : r.json().path("docs")) {
            String id = doc.path("_id").asText();
            String rev = doc.path("_rev").asText(null);
            if (id.isEmpty() || rev == null) {
                return Res.error(400, "bad_request", "Each document needs _id and _rev.");
            }
            JsonNode current = s.section("docs").path(db).get(id);
            String currentRev = current == null ? null : current.path("rev").asText();
            String parent = doc.path("_parent_rev").isTextual() ? doc.path("_parent_rev").asText() : null;
            boolean ok = Objects.equals(parent, currentRev) || rev.equals(currentRev);
            if (ok && !rev.equals(currentRev)) {
                JsonNode body = doc.path("body").isObject() ? doc.get("body") : CloudServer.JSON.createObjectNode();
                put(s, db, id, rev, body, doc.path("_deleted").asBoolean());
            }
            results.addObject().put("id", id).put("rev", ok ? rev : currentRev).put("status", ok ? "ok" : "conflict");
        }
        s.save();
        ObjectNode out = CloudServer.JSON.createObjectNode();
        out.set("results", results);
        return Res.json(200, out);
    }

    private Res changes(String db, Req r, JsonNode user) {
        String sinceParam = r.query.get("since");
        long since = sinceParam == null || sinceParam.isBlank() ? 0 : Long.parseLong(sinceParam);
        String team = user.path("team_id").asText();
        // The channels a user may read come from fixed rules on its team id, its email and its
        // roles in this stub, whereas Sync Gateway grants channel access through its sync function
        // or the user's admin channels.
        Set<String> allowed = new HashSet<>(List.of("team_" + team, user.path("email").asText()));
        for (JsonNode role : user.path("roles")) {
            if (role.asText().matches("team-admin|team-leader|team-inspector-extended|support-user")) {
                allowed.add("team_leaders_" + team);
            }
        }
        String requested = r.query.get("channels");
        if (requested != null && !requested.isBlank()) {
            allowed.retainAll(Arrays.asList(requested.split(",")));
        }
        List<JsonNode> found = new ArrayList<>();
        s.section("docs").path(db).forEach(d -> {
            List<String> channels = new ArrayList<>();
            d.path("channels").forEach(channel -> channels.add(channel.asText()));
            if (d.path("seq").asLong() > since && !Collections.disjoint(allowed, channels)) {
                found.add(d);
            }
        });
        found.sort((a, b) -> Long.compare(a.path("seq").asLong(), b.path("seq").asLong()));
        ObjectNode out = CloudServer.JSON.createObjectNode();
        ArrayNode results = out.putArray("results");
        found.forEach(d -> results.addObject().put("seq", d.path("seq").asLong()).put("id", d.path("id").asText())
                .put("rev", d.path("rev").asText()).put("deleted", d.path("deleted").asBoolean()).set("body", d.path("body")));
        out.put("last_seq", Math.max(since, s.section("gateway_seq").path(db).asLong()));
        return Res.json(200, out);
    }

    /** Saves a revision under the next sequence; a tombstone keeps the channels of the live document. */
    private static void put(CloudServer s, String db, String id, String rev, JsonNode body, boolean deleted) {
        long seq = s.section("gateway_seq").path(db).asLong() + 1;
        s.section("gateway_seq").put(db, seq);
        ObjectNode docs = (ObjectNode) s.section("docs").with(db);
        JsonNode old = docs.get(id);
        JsonNode channels = body.hasNonNull("team_id") ? CloudServer.JSON.createArrayNode().add("team_" + body.path("team_id").asText())
                : body.path("channels").isArray() ? body.path("channels") : old != null ? old.path("channels") : null;
        ObjectNode stored = docs.putObject(id).put("db", db).put("id", id).put("rev", rev).put("seq", seq).put("deleted", deleted);
        stored.set("channels", channels);
        stored.set("body", body);
    }

    /** A change made on the server side (e.g. an inspector change): the next revision of the document. */
    static void store(CloudServer s, String db, String id, JsonNode body, boolean deleted) {
        JsonNode old = s.section("docs").path(db).get(id);
        String oldRev = old == null ? "" : old.path("rev").asText();
        int generation = oldRev.matches("\\d+-.*") ? Integer.parseInt(oldRev.substring(0, oldRev.indexOf('-'))) : 0;
        put(s, db, id, (generation + 1) + "-" + CloudServer.randomHex(16), body, deleted);
    }

    /** Every stored document of every database. */
    static List<ObjectNode> all(CloudServer s) {
        List<ObjectNode> docs = new ArrayList<>();
        s.section("docs").forEach(db -> db.forEach(d -> docs.add((ObjectNode) d)));
        return docs;
    }

    /** A document by its id, or by the uuid part of an id {@code <type>::<uuid>}. */
    static ObjectNode find(CloudServer s, String id) {
        return find(s, id, "");
    }

    /** A document by id whose document_type ends with the given type (an inspection: "inspection"). */
    static ObjectNode find(CloudServer s, String id, String type) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (ObjectNode d : all(s)) {
            String docId = d.path("id").asText();
            if ((docId.equals(id) || docId.endsWith("::" + id)) && d.path("body").path("document_type").asText().endsWith(type)) {
                return d;
            }
        }
        return null;
    }
}

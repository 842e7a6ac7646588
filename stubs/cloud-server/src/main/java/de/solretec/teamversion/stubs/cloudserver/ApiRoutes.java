/*
 * Stand-in server for the remote API, the Sync Gateway and Pusher, written for this project: the routes of
 * the remote REST API (sign-in, identity, presence, files, logs, jobs, inspections, statistics, pass-throughs).
 */
package de.solretec.teamversion.stubs.cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.solretec.teamversion.stubs.cloudserver.CloudServer.Res;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class ApiRoutes {

    private static final String SIZES = "(?:/(full|thumbnail|compressed))?";

    private final CloudServer s;

    ApiRoutes(CloudServer s) {
        this.s = s;
    }

    Res route(Req r) throws Exception {
        String[] m;
        if (r.match("POST", "/proxyoauth/token") != null) {
            return token(r);
        }
        if (r.match("POST", "/api/v2/log-bulk") != null) {
            return logBulk(r);
        }
        if (r.match("POST", "/_stub/local-couchbase-jobs") != null) {
            return queueJob(r);
        }
        if (r.match("POST", "/api/v2/(user|password/reset|user/request-demo-access-for-app-type)") != null) {
            return storeAndEcho(r, "open");
        }
        if (r.match("GET", "/api/v2/support_activity") != null) {
            JsonNode stored = s.section("echo").path("open").get(r.path);
            return Res.data(stored == null ? CloudServer.JSON.createObjectNode() : stored, "support_activity");
        }
        ObjectNode token = bearer(r);
        if (token == null) {
            return Res.error(401, "Unauthorized", "Missing, unknown or expired access token.");
        }
        ObjectNode user = s.user(token.path("user_id").asLong());
        ObjectNode team = team(user.path("team_id").asLong());
        if (user.path("deactivated").asBoolean()) {
            return Res.error(403, "user_deactivated", "The user is deactivated.");
        }
        if (team.path("deactivated").asBoolean()) {
            return Res.error(403, "team_deactivated", "The team is deactivated.");
        }
        String appType = token.path("app_type").asText("team");

        if ((m = r.match("GET", "/api/v2/me(?:/(team|cmu))?")) != null) {
            return roleFor(user, m[1] == null ? appType : m[1]) ? Res.data(profile(user), "user_profile") : missingRole();
        }
        if ((m = r.match("GET", "/api/v2/team(?:/(team|cmu))?")) != null) {
            return roleFor(user, m[1] == null ? appType : m[1]) ? Res.data(teamJson(team), "team") : missingRole();
        }
        if (r.match("GET", "/api/v2/apps") != null) {
            return Res.data(s.settings.path("app_packages"), "app_packages");
        }
        if (r.match("PUT", "/api/v2/me/presence") != null) {
            return presence(r, user);
        }
        if (r.match("POST", "/api/v2/sync-gateway/session") != null) {
            return session(user);
        }
        if ((m = r.match("POST", "/api/v2/files/(fileattachment|logo)")) != null) {
            return upload(r, user);
        }
        if (r.match("POST", "/api/v2/files/delete") != null) {
            return deleteFiles(r);
        }
        if (r.match("GET", "/api/v2/local-couchbase-jobs") != null) {
            return jobs(user);
        }
        if (r.match("GET", "/api/v2/team/import-status") != null) {
            long first = s.section("team_first_login").path(team.path("id").asText()).asLong(CloudServer.now());
            boolean done = CloudServer.now() >= first + team.path("import_delay_s").asLong(0);
            return Res.data(CloudServer.JSON.createObjectNode().put("team_id", team.path("id").asLong())
                    .put("description", done ? "completed" : "running"), "team_import_status");
        }
        if ((m = r.match("PUT", "/api/v2/inspections/([^/]+)/inspector")) != null) {
            return changeInspector(r, m[1], team);
        }
        if ((m = r.match("GET", "/api/v2/inspections/([^/]+)/refreshable")) != null) {
            return refreshable(m[1]);
        }
        if ((m = r.match("POST", "/api/v2/inspections/([^/]+)/refresh")) != null) {
            return refresh(r, m[1], team);
        }
        if (r.match("POST", "/broadcasting/auth") != null) {
            return pusherAuth(r, team);
        }
        Res res = statistics(r, team);
        if (res != null) {
            return res;
        }
        res = logos(r, user, team);
        if (res != null) {
            return res;
        }
        if ((m = r.match("GET", "/api/v2/.+/(attachment|report|product-attachment)/([^/]+)/check")) != null) {
            ObjectNode rec = (ObjectNode) s.section("files").get(m[2]);
            boolean exists = rec != null && Files.exists(fileOf(rec.path("path").asText()));
            return new Res(200, "application/json", String.valueOf(exists).getBytes(StandardCharsets.UTF_8));
        }
        if ((m = r.match("GET", "/api/v2/.+/(?:attachment|report|product-attachment)/([^/]+)" + SIZES)) != null) {
            JsonNode rec = s.section("files").get(m[1]);
            return rec == null ? Res.error(404, "file_not_found", "Unknown attachment " + m[1]) : download(rec.path("path").asText(), m[2]);
        }
        if ((m = r.match("GET", "/api/v2/[a-z-]+/([^/]+)/(logo|productlogo|signature/customer|signature/inspector"
                + "|customer-contact-logo|contractor-contact-logo)" + SIZES)) != null) {
            return documentFile(m[1], m[2], m[3]);
        }
        if ((m = r.match("GET", "/api/v2/team/team-member/([0-9]+)")) != null) {
            ObjectNode member = teamMember(Long.parseLong(m[1]), team);
            return member == null ? noMember() : Res.data(member(member), "team_member");
        }
        if ((m = r.match("DELETE", "/api/v2/team/team-member/([0-9]+)")) != null) {
            return memberDeleted(m[1], team, true);
        }
        if ((m = r.match("POST", "/api/v2/team/team-member/restore/([0-9]+)")) != null) {
            return memberDeleted(m[1], team, false);
        }
        return storeAndEcho(r, user.path("id").asText());
    }

    // ---- sign-in ----------------------------------------------------------------------------

    private Res token(Req r) throws IOException {
        ObjectNode body = r.fields();
        String grant = body.path("grant_type").asText(null);
        if (grant == null) {
            return Res.error(400, "invalid_request", "grant_type is required.");
        }
        ObjectNode user = null;
        String appType = body.path("app_type").asText("team").toLowerCase();
        switch (grant) {
            case "password" -> {
                for (JsonNode u : s.settings.path("users")) {
                    if (u.path("email").asText().equalsIgnoreCase(body.path("username").asText())
                            && u.path("password").asText().equals(body.path("password").asText())) {
                        user = (ObjectNode) u;
                    }
                }
                if (user == null) {
                    return Res.error(401, "invalid_grant", "The user credentials were incorrect.");
                }
                if (user.path("deactivated").asBoolean()) {
                    return Res.error(403, "user_deactivated", "The user is deactivated.");
                }
                if (!roleFor(user, appType)) {
                    return missingRole();
                }
                if (!s.section("team_first_login").has(user.path("team_id").asText())) {
                    s.section("team_first_login").put(user.path("team_id").asText(), CloudServer.now());
                }
            }
            case "refresh_token" -> {
                String access = s.section("refresh_tokens").path(body.path("refresh_token").asText()).asText(null);
                ObjectNode old = access == null ? null : (ObjectNode) s.section("tokens").get(access);
                if (old == null) {
                    return Res.error(401, "invalid_grant", "The refresh token is invalid.");
                }
                s.section("tokens").remove(access);
                s.section("refresh_tokens").remove(body.path("refresh_token").asText());
                user = s.user(old.path("user_id").asLong());
                appType = old.path("app_type").asText();
            }
            case "client_credentials" -> {
                // a token without a user: valid on the open registration routes only
            }
            default -> {
                return Res.error(400, "unsupported_grant_type", "Unsupported grant type " + grant);
            }
        }
        long ttl = s.settings.path("token_ttl_s").asLong(86400);
        String access = CloudServer.randomHex(24), refresh = CloudServer.randomHex(24);
        ObjectNode t = s.section("tokens").putObject(access);
        t.put("app_type", appType).put("expires_at", CloudServer.now() + ttl);
        if (user != null) {
            t.put("user_id", user.path("id").asLong());
            s.section("refresh_tokens").put(refresh, access);
        }
        s.save();
        ObjectNode out = CloudServer.JSON.createObjectNode().put("token_type", "Bearer").put("expires_in", ttl)
                .put("access_token", access);
        if (user != null) {
            out.put("refresh_token", refresh);
        }
        return Res.json(200, out);
    }

    /** The token entry of a valid user's bearer token, else null. */
    private ObjectNode bearer(Req r) {
        String auth = r.header("Authorization");
        String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : r.query.get("access_token");
        JsonNode t = token == null ? null : s.section("tokens").get(token);
        if (t == null || !t.has("user_id") || t.path("expires_at").asLong() < CloudServer.now()) {
            return null;
        }
        return s.user(t.path("user_id").asLong()) == null ? null : (ObjectNode) t;
    }

    private static boolean roleFor(JsonNode user, String appType) {
        for (JsonNode role : user.path("roles")) {
            String name = role.asText();
            if ("cmu".equals(appType) ? name.equals("current-mobile-user") : name.startsWith("team-") || name.equals("support-user")) {
                return true;
            }
        }
        return false;
    }

    private static Res missingRole() {
        return Res.error(403, "user_missing_role_for_app_type", "The user has no role for this app type.");
    }

    // ---- identity ---------------------------------------------------------------------------

    /** A user of the team, else null. */
    private ObjectNode teamMember(long id, ObjectNode team) {
        ObjectNode member = s.user(id);
        return member == null || member.path("team_id").asLong() != team.path("id").asLong() ? null : member;
    }

    private static Res noMember() {
        return Res.error(404, "team_member_not_found", "No such member.");
    }

    private ObjectNode team(long id) {
        for (JsonNode t : s.settings.path("teams")) {
            if (t.path("id").asLong() == id) {
                return (ObjectNode) t;
            }
        }
        return CloudServer.JSON.createObjectNode().put("id", id).put("name", "Team " + id);
    }

    /** A settings value, overridden by what an edit stored for that user or team. */
    private String edited(String who, JsonNode base, String field) {
        JsonNode v = s.section("edits").path(who).get(field);
        return v != null ? v.asText() : base.path(field).asText(null);
    }

    private String logoUrl(String who, String url) {
        return s.section("logos").has(who) ? url : null;
    }

    private ObjectNode member(JsonNode u) {
        String who = "user_" + u.path("id").asLong();
        ObjectNode o = CloudServer.JSON.createObjectNode().put("id", u.path("id").asLong())
                .put("first_name", edited(who, u, "first_name")).put("last_name", edited(who, u, "last_name"))
                .put("email", u.path("email").asText()).put("language", edited(who, u, "language"))
                .put("logo", logoUrl(who, "/api/v2/user/" + u.path("id").asLong() + "/logo"))
                .put("deleted_at", s.section("deleted_members").path(u.path("id").asText()).asText(null))
                .put("disabled_by_cqs_admin_at", u.path("deactivated").asBoolean() ? Instant.EPOCH.toString() : null);
        ArrayNode roles = o.putArray("roles");
        u.path("roles").forEach(role -> roles.addObject().put("name", role.asText()));
        if (u.has("inspections_quota")) {
            o.put("inspections_quota", u.path("inspections_quota").asInt());
        } else {
            o.putNull("inspections_quota");
        }
        return o;
    }

    private ObjectNode profile(ObjectNode u) {
        ObjectNode o = member(u);
        o.remove("inspections_quota");
        o.putObject("team").put("id", u.path("team_id").asLong());
        ObjectNode permissions = o.putObject("permissions");
        u.path("permissions").forEach(p -> permissions.put(p.asText(), true));
        o.putArray("licenses");
        return o;
    }

    private ObjectNode teamJson(ObjectNode t) {
        String who = "team_" + t.path("id").asLong();
        ObjectNode o = CloudServer.JSON.createObjectNode().put("id", t.path("id").asLong()).put("name", edited(who, t, "name"))
                .put("logo", logoUrl(who, "/api/v2/team/logo"))
                .put("disabled_by_cqs_admin_at", t.path("deactivated").asBoolean() ? Instant.EPOCH.toString() : null)
                .put("inspections_quota", t.path("inspections_quota").asLong())
                .put("unassigned_inspections_quota", t.path("unassigned_inspections_quota").asLong());
        o.putObject("inspection_usage_service_plan").put("user_quota", t.path("user_quota").asInt());
        ArrayNode users = o.putArray("users");
        for (JsonNode u : s.settings.path("users")) {
            if (u.path("team_id").asLong() == t.path("id").asLong()) {
                users.add(member(u));
            }
        }
        return o;
    }

    private Res memberDeleted(String id, ObjectNode team, boolean deleted) {
        ObjectNode member = teamMember(Long.parseLong(id), team);
        if (member == null) {
            return noMember();
        }
        if (deleted) {
            s.section("deleted_members").put(id, Instant.now().toString());
        } else {
            s.section("deleted_members").remove(id);
        }
        s.save();
        return Res.data(member(member), deleted ? "team_member_deleted" : "team_member_restored");
    }

    // ---- presence, sessions, logs, jobs -----------------------------------------------------

    private Res presence(Req r, ObjectNode user) throws IOException {
        String agent = r.json().path("agent_identity").asText(null);
        if (agent == null) {
            return Res.error(422, "agent_identity_required", "agent_identity is required.");
        }
        ObjectNode agents = (ObjectNode) s.section("presence").with(user.path("id").asText());
        long now = CloudServer.now();
        ObjectNode seen = agents.has(agent) ? (ObjectNode) agents.get(agent) : agents.putObject(agent).put("first_seen", now);
        seen.put("last_seen", now);
        long window = s.settings.path("presence_window_s").asLong(120);
        List<Map.Entry<String, JsonNode>> active = new ArrayList<>();
        agents.fields().forEachRemaining(e -> {
            if (e.getValue().path("last_seen").asLong() >= now - window) {
                active.add(e);
            }
        });
        active.sort((a, b) -> Long.compare(a.getValue().path("first_seen").asLong(), b.getValue().path("first_seen").asLong()));
        int rank = 0;
        while (!active.get(rank).getKey().equals(agent)) {
            rank++;
        }
        s.save();
        ObjectNode data = CloudServer.JSON.createObjectNode().put("agent_identity", agent).put("concurrent_sessions", active.size())
                .put("is_valid_session", rank < s.settings.path("max_sessions").asInt(1));
        return Res.data(data, "presence_resolved", 240204, "Presence resolved.");
    }

    private Res session(ObjectNode user) {
        String id = CloudServer.randomHex(24);
        long expires = CloudServer.now() + s.settings.path("session_ttl_s").asLong(86400);
        s.section("sessions").putObject(id).put("user_id", user.path("id").asLong()).put("expires_at", expires);
        s.save();
        ArrayNode data = CloudServer.JSON.createArrayNode();
        data.addObject().put("session_id", id).put("cookie_name", GatewayRoutes.COOKIE)
                .put("expires_at", Instant.ofEpochSecond(expires).toString());
        return Res.data(data, "sync_gateway_session");
    }

    private Res logBulk(Req r) throws IOException {
        JsonNode messages = r.json().path("messages");
        if (!messages.isArray()) {
            return Res.error(422, "messages_required", "messages must be an array.");
        }
        StringBuilder lines = new StringBuilder();
        messages.forEach(msg -> lines.append(msg.toString()).append('\n'));
        Files.writeString(s.dataDir.resolve("logs.jsonl"), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Res.data(CloudServer.JSON.createObjectNode().put("received", messages.size()), "logs_received");
    }

    private Res queueJob(Req r) throws IOException {
        JsonNode body = r.json();
        ObjectNode user = null;
        for (JsonNode u : s.settings.path("users")) {
            if (u.path("email").asText().equalsIgnoreCase(body.path("user").asText()) || u.path("id").asText().equals(body.path("user").asText())) {
                user = (ObjectNode) u;
            }
        }
        if (user == null || !body.hasNonNull("job_type")) {
            return Res.error(422, "invalid_job", "user and job_type are required.");
        }
        ArrayNode queue = (ArrayNode) s.section("jobs").withArray(user.path("id").asText());
        queue.addObject().put("job_type", body.path("job_type").asText()).put("document_id", body.path("document_id").asText(null));
        s.save();
        return Res.data(queue, "job_queued");
    }

    private Res jobs(ObjectNode user) {
        JsonNode queue = s.section("jobs").remove(user.path("id").asText());
        s.save();
        return Res.data(queue == null ? CloudServer.JSON.createArrayNode() : queue, "local_couchbase_jobs");
    }

    // ---- files ------------------------------------------------------------------------------

    Path fileOf(String relative) {
        Path root = s.dataDir.resolve("files").normalize();
        Path p = root.resolve(relative).normalize();
        if (!p.startsWith(root) || relative.startsWith("/")) {
            throw new IllegalArgumentException("path outside the file store: " + relative);
        }
        return p;
    }

    private Res upload(Req r, ObjectNode user) throws Exception {
        if (!r.isMultipart()) {
            return Res.error(422, "multipart_required", "The upload must be multipart/form-data.");
        }
        Map<String, Req.Part> parts = r.parts();
        for (String name : List.of("fileattachment_id", "owner_id", "owner_type", "path", "file")) {
            if (!parts.containsKey(name) || parts.get(name).bytes().length == 0) {
                return Res.error(422, "validation_failed", "The " + name + " field is required.");
            }
        }
        String path = parts.get("path").text().trim();
        if (path.startsWith("/") || path.contains("..")) {
            return Res.error(422, "validation_failed", "The path field must be a relative path.");
        }
        byte[] bytes = parts.get("file").bytes();
        Path target = fileOf(path);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        String id = parts.get("fileattachment_id").text().trim();
        ObjectNode rec = s.section("files").putObject(id).put("id", id).put("fileattachment_id", id).put("path", path)
                .put("owner_id", Long.parseLong(parts.get("owner_id").text().trim()))
                .put("owner_type", parts.get("owner_type").text().trim())
                .put("inspection_id", parts.containsKey("inspection_id") ? parts.get("inspection_id").text().trim() : null)
                .put("team_id", user.path("team_id").asLong()).put("size", bytes.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .put("mime_type", URLConnection.guessContentTypeFromName(path))
                .put("uploaded_at", Instant.now().toString());
        s.save();
        return Res.data(rec, "file_uploaded");
    }

    private Res deleteFiles(Req r) throws IOException {
        JsonNode body = r.json();
        List<JsonNode> entries = new ArrayList<>();
        if (body.has("deleted_files")) {
            body.path("deleted_files").forEach(entries::add);
        } else {
            entries.add(body);
        }
        ArrayNode deleted = CloudServer.JSON.createArrayNode();
        List<String> gone = new ArrayList<>();
        for (JsonNode e : entries) {
            for (String key : List.of("path", "thumbnail_path", "compressed_path", "thumbnailPath", "compressedPath")) {
                String path = e.path(key).asText(null);
                if (path != null && !path.isBlank() && Files.deleteIfExists(fileOf(path))) {
                    deleted.add(path);
                    s.section("files").fields().forEachRemaining(f -> {
                        if (f.getValue().path("path").asText().equals(path)) {
                            gone.add(f.getKey());
                        }
                    });
                }
            }
        }
        s.section("files").remove(gone);
        if (deleted.isEmpty()) {
            return Res.error(412, "file_not_found", "None of the paths exists.");
        }
        s.save();
        ObjectNode data = CloudServer.JSON.createObjectNode();
        data.set("deleted", deleted);
        return Res.data(data, "files_deleted");
    }

    /** The bytes of a stored file's size variant ({@code _thumbnail}/{@code _compressed} before the extension). */
    private Res download(String path, String size) throws IOException {
        if (size != null && !size.equals("full")) {
            int dot = path.lastIndexOf('.');
            path = dot > path.lastIndexOf('/') ? path.substring(0, dot) + "_" + size + path.substring(dot) : path + "_" + size;
        }
        Path file = fileOf(path);
        if (!Files.isRegularFile(file)) {
            return Res.error(404, "file_not_found", "No file at " + path);
        }
        String type = URLConnection.guessContentTypeFromName(path);
        return new Res(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /**
     * Logo, signature and contact-logo routes: the file that the gateway's document names. An inspection item keeps
     * its product's logo in product; a CMU inspection its contacts in customer_contact and contractor_contact, a team
     * inspection in contacts, told apart by is_customer.
     */
    private Res documentFile(String id, String kind, String size) throws IOException {
        ObjectNode doc = GatewayRoutes.find(s, id);
        JsonNode body = doc == null ? CloudServer.JSON.missingNode() : doc.path("body");
        JsonNode attachment = switch (kind) {
            case "productlogo" -> body.path("product").path("logo");
            case "signature/customer" -> body.path("signature_customer");
            case "signature/inspector" -> body.path("signature_inspector");
            case "customer-contact-logo", "contractor-contact-logo" -> contact(body, kind.startsWith("customer")).path("logo");
            default -> body.path("logo");
        };
        String path = attachment.path("remote_path").asText(null);
        return path == null ? Res.error(404, "file_not_found", "No " + kind + " for " + id) : download(path, size);
    }

    private static JsonNode contact(JsonNode body, boolean customer) {
        for (JsonNode entry : body.path("contacts")) {
            if (entry.path("is_customer").asBoolean() == customer) {
                return entry;
            }
        }
        return body.path(customer ? "customer_contact" : "contractor_contact");
    }

    private Res logos(Req r, ObjectNode user, ObjectNode team) throws IOException {
        String[] m;
        String who = null;
        if (r.match("GET", "/api/v2/me/logo") != null) {
            who = "user_" + user.path("id").asLong();
        } else if (r.match("GET", "/api/v2/team/logo") != null) {
            who = "team_" + team.path("id").asLong();
        } else if ((m = r.match("GET", "/api/v2/(?:user|team/team-member)/([0-9]+)/logo")) != null) {
            who = "user_" + m[1];
        } else if (r.match("POST", "/api/v2/me/logo") != null || r.match("POST", "/api/v2/team") != null
                || r.match("POST", "/api/v2/team/team-member") != null && r.fields().hasNonNull("id")) {
            ObjectNode fields = r.fields();
            ObjectNode member = r.path.endsWith("team-member") ? teamMember(fields.path("id").asLong(-1), team) : user;
            if (member == null) {
                return noMember();
            }
            who = r.path.endsWith("/team") ? "team_" + team.path("id").asLong() : "user_" + member.path("id").asLong();
            Req.Part logo = r.isMultipart() ? r.parts().get("logo") : null;
            if (logo != null && logo.fileName() != null && logo.bytes().length > 0) {
                Path file = fileOf("logos/" + who);
                Files.createDirectories(file.getParent());
                Files.write(file, logo.bytes());
                s.section("logos").put(who, logo.contentType());
            } else if (fields.path("noLogo").asText().matches("true|1")) {
                s.section("logos").remove(who);
            }
            fields.remove("logo");
            fields.remove("noLogo");
            fields.remove("_method");
            s.section("edits").with(who).setAll(fields);
            s.save();
            return Res.data(r.path.endsWith("/team") ? teamJson(team) : r.path.endsWith("logo") ? profile(user) : member(member), "updated");
        } else if (r.match("PUT", "/api/v2/me") != null) {
            who = "user_" + user.path("id").asLong();
            s.section("edits").with(who).setAll(r.fields());
            s.save();
            return Res.data(profile(user), "updated");
        } else {
            return null;
        }
        if (!s.section("logos").has(who)) {
            return Res.error(404, "logo_not_found", "No logo.");
        }
        return new Res(200, s.section("logos").path(who).asText("image/png"), Files.readAllBytes(fileOf("logos/" + who)));
    }

    /** Other routes: a write stores its fields under the path, a read answers what was stored. */
    private Res storeAndEcho(Req r, String owner) throws IOException {
        ObjectNode store = (ObjectNode) s.section("echo").with(owner);
        switch (r.method) {
            case "POST", "PUT", "PATCH" -> {
                ObjectNode fields = r.fields();
                store.set(r.path, fields);
                s.save();
                return Res.data(fields, "stored");
            }
            case "DELETE" -> {
                JsonNode removed = store.remove(r.path);
                s.save();
                return removed == null ? Res.error(404, "Not Found", "Nothing stored at " + r.path) : Res.data(removed, "deleted");
            }
            default -> {
                JsonNode stored = store.get(r.path);
                return stored == null ? Res.error(404, "Not Found", "Nothing stored at " + r.path) : Res.data(stored, "stored");
            }
        }
    }

    // ---- inspections and Pusher -------------------------------------------------------------

    private Res changeInspector(Req r, String id, ObjectNode team) throws IOException {
        JsonNode inspector = r.json().path("inspector_id");
        if (!inspector.isNull() && !inspector.isMissingNode()) {
            if (teamMember(inspector.asLong(-1), team) == null) {
                return Res.error(422, "inspector_not_in_team", "The inspector is not a member of the team.");
            }
        }
        JsonNode value = inspector.isNull() || inspector.isMissingNode() ? NullNode.getInstance() : LongNode.valueOf(inspector.asLong());
        s.section("inspectors").set(id, value);
        ObjectNode doc = GatewayRoutes.find(s, id, "inspection");
        if (doc != null && !doc.path("deleted").asBoolean()) {
            ObjectNode body = doc.path("body").deepCopy();
            body.set("inspector_id", value);
            GatewayRoutes.store(s, doc.path("db").asText(), doc.path("id").asText(), body, false);
        }
        s.save();
        progress(team, "App\\Events\\InspectorChangedStatusUpdated", id, new int[] {0, 100});
        ObjectNode answer = CloudServer.JSON.createObjectNode().put("id", id);
        answer.set("inspector_id", value);
        return Res.data(answer, "inspector_updated");
    }

    private Res refreshable(String id) {
        ObjectNode doc = GatewayRoutes.find(s, id, "inspection");
        ObjectNode o = CloudServer.JSON.createObjectNode().put("inspectionFound", doc != null && !doc.path("deleted").asBoolean());
        if (doc != null) {
            JsonNode body = doc.path("body");
            o.put("inspectionIsLocked", body.path("locked").asBoolean() || body.path("is_locked").asBoolean());
            checkReference(o, body, "customer");
            checkReference(o, body, "contractor");
            ArrayNode inventoryMissingLogo = o.putArray("idsInventoryItemMissingLogo");
            o.putArray("idsInventoryItemMissingAttachment");
            o.putArray("idsProductMissingLogo");
            o.putArray("idsProductMissingAttachment");
            boolean items = false, inventory = false;
            for (ObjectNode item : GatewayRoutes.all(s)) {
                JsonNode b = item.path("body");
                if (!item.path("deleted").asBoolean() && "inspection_item".equals(b.path("document_type").asText())
                        && (doc.path("id").asText().equals(b.path("inspection_id").asText())
                        || doc.path("id").asText().endsWith("::" + b.path("inspection_id").asText()))) {
                    items = true;
                    ObjectNode inv = GatewayRoutes.find(s, b.path("inventory_item_id").asText());
                    inventory |= inv != null;
                    if (inv != null && inv.path("body").path("logo").path("remote_path").isTextual()
                            && !Files.exists(fileOf(inv.path("body").path("logo").path("remote_path").asText()))) {
                        inventoryMissingLogo.add(inv.path("id").asText());
                    }
                }
            }
            o.put("inspectionItemsExist", items).put("inventoryItemsExist", inventory);
        }
        return Res.data(o, "team_inspection_refreshable_status", 120210, "Refreshable status.");
    }

    private void checkReference(ObjectNode o, JsonNode body, String kind) {
        String cap = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        String ref = body.path(kind + "_id").asText(null);
        ObjectNode other = ref == null ? null : GatewayRoutes.find(s, ref);
        JsonNode logo = other == null ? null : other.path("body").path("logo").path("remote_path");
        o.put("inspection" + cap + "Exists", body.hasNonNull(kind + "_contact") || ref != null)
                .put("team" + cap + "Exists", other != null && !other.path("deleted").asBoolean())
                .put("team" + cap + "LogoMissing", logo != null && logo.isTextual() && !Files.exists(fileOf(logo.asText())));
    }

    private Res refresh(Req r, String id, ObjectNode team) throws IOException {
        ObjectNode doc = GatewayRoutes.find(s, id, "inspection");
        if (doc == null || doc.path("deleted").asBoolean()) {
            return Res.error(404, "inspection_not_found", "Unknown inspection " + id);
        }
        ObjectNode task = r.fields();
        ObjectNode body = doc.path("body").deepCopy();
        body.put("refreshed_at", Instant.now().toString());
        GatewayRoutes.store(s, doc.path("db").asText(), doc.path("id").asText(), body, false);
        s.save();
        progress(team, "App\\Events\\InspectionRefreshStatusUpdated", id, new int[] {0, 50, 100});
        task.put("inspection_id", id).put("status", "started");
        return Res.data(task, "inspection_refresh_started");
    }

    /** Sends a progress event for each percentage, half a second apart; the last one ends the run. */
    private void progress(ObjectNode team, String event, String id, int[] steps) {
        String channel = channel(team);
        for (int i = 0; i < steps.length; i++) {
            String data = CloudServer.JSON.createObjectNode().put("inspectionId", id).put("running", i < steps.length - 1)
                    .put("percentage", steps[i]).toString();
            s.timer.schedule(() -> s.pusher.trigger(channel, event, data), 500L * i, TimeUnit.MILLISECONDS);
        }
    }

    /** The private Pusher channel of the team's events. */
    private static String channel(ObjectNode team) {
        return "private-team-events-" + team.path("id").asLong();
    }

    private Res pusherAuth(Req r, ObjectNode team) throws Exception {
        Map<String, String> form = Req.parseForm(new String(r.body, StandardCharsets.UTF_8));
        String socket = form.get("socket_id"), channel = form.get("channel_name");
        if (socket == null || !channel(team).equals(channel)) {
            return Res.error(403, "Forbidden", "Not allowed on channel " + channel);
        }
        return Res.json(200, CloudServer.JSON.createObjectNode().put("auth", s.pusher.key() + ":" + s.pusher.sign(socket + ":" + channel)));
    }

    // ---- statistics and plans ---------------------------------------------------------------

    private Res statistics(Req r, ObjectNode team) {
        if (!"GET".equals(r.method)) {
            return null;
        }
        long teamId = team.path("id").asLong();
        List<JsonNode> docs = new ArrayList<>();
        for (ObjectNode d : GatewayRoutes.all(s)) {
            if (!d.path("deleted").asBoolean() && d.path("body").path("team_id").asLong() == teamId) {
                docs.add(d.path("body"));
            }
        }
        long used = 0, files = 0;
        for (JsonNode f : s.section("files")) {
            if (f.path("team_id").asLong() == teamId) {
                used += f.path("size").asLong();
                files++;
            }
        }
        ObjectNode data = CloudServer.JSON.createObjectNode();
        switch (r.path) {
            case "/api/v2/team-statistics" -> {
                ObjectNode counts = data.putObject("documents");
                docs.forEach(d -> counts.put(d.path("document_type").asText("unknown"), counts.path(d.path("document_type").asText("unknown")).asLong() + 1));
                data.put("inspections", counts.path("inspection").asLong()).put("members", teamJson(team).path("users").size())
                        .put("files", files).put("storage_used_bytes", used);
            }
            case "/api/v2/team-member-statistics" -> {
                ArrayNode members = data.putArray("members");
                for (JsonNode u : teamJson(team).path("users")) {
                    long inspections = docs.stream().filter(d -> "inspection".equals(d.path("document_type").asText())
                            && d.path("inspector_id").asText().equals(u.path("id").asText())).count();
                    long created = docs.stream().filter(d -> d.path("creator").asText().equalsIgnoreCase(u.path("email").asText())).count();
                    members.addObject().put("user_id", u.path("id").asLong()).put("email", u.path("email").asText())
                            .put("inspections", inspections).put("documents_created", created);
                }
            }
            case "/api/v2/team-customer-statistics" -> {
                ObjectNode customers = data.putObject("inspections_by_customer");
                docs.stream().filter(d -> "inspection".equals(d.path("document_type").asText()) && d.hasNonNull("customer_id"))
                        .forEach(d -> customers.put(d.path("customer_id").asText(), customers.path(d.path("customer_id").asText()).asLong() + 1));
            }
            case "/api/v2/storage/usage" -> {
                long quota = team.path("storage_quota_bytes").asLong();
                data.put("used_bytes", used).put("quota_bytes", quota).put("files", files)
                        .put("percentage", quota == 0 ? 0 : (int) Math.min(100, used * 100 / quota));
            }
            case "/api/v2/storage-usage-plans", "/api/v2/inspection-usage-plans" -> {
                boolean storage = r.path.contains("storage");
                String key = storage ? "storage_quota_bytes" : "user_quota";
                ArrayNode plans = data.putArray("plans");
                for (JsonNode p : s.settings.path(storage ? "storage_plans" : "inspection_plans")) {
                    plans.add(((ObjectNode) p.deepCopy()).put("current", p.path(key).asLong() == team.path(key).asLong()));
                }
                data.put("used", storage ? used : docs.stream().filter(d -> "inspection".equals(d.path("document_type").asText())).count());
            }
            case "/api/v1/settings/help-links" -> {
                return Res.data(s.settings.path("help_links"), "help_links");
            }
            default -> {
                return null;
            }
        }
        return Res.data(data, r.path.substring(r.path.lastIndexOf('/') + 1));
    }
}

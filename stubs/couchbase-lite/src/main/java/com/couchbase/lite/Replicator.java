// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
//
// Replication protocol between this stand-in and the Sync Gateway stand-in (stubs/cloud-server):
//  - The endpoint ws://HOST:PORT/DB is reached as http://HOST:PORT/DB (wss -> https). Every request carries
//    "Cookie: <cookie name>=<session id>" from the SessionAuthenticator; the gateway answers 401 to a session it
//    did not issue or that expired.
//  - push: POST /DB/_push with {"docs":[{"_id":ID,"_rev":REV,"_parent_rev":REV|null,"_deleted":BOOL,"body":{...}}]}
//          -> {"results":[{"id":ID,"rev":REV,"status":"ok"|"conflict"}]}
//    _parent_rev is the gateway revision the local change was made on (null if the gateway never sent or took the
//    document); a conflict is a _parent_rev that is not the gateway's current revision ("rev" then names that one).
//  - pull: GET /DB/_changes?since=SEQ&channels=a,b (channel names URL-encoded)
//          -> {"results":[{"seq":N,"id":ID,"rev":REV,"deleted":BOOL,"body":{...}}],"last_seq":N}
//  - A run pushes the local documents not yet pushed that pass the push filter (PUSH, PUSH_AND_PULL), then pulls
//    the channels' changes since its checkpoint (PULL, PUSH_AND_PULL). Where a pulled or refused document has an
//    unpushed local change (filtered or not), the ConflictResolver decides; its result is saved and pushed in a
//    second push round.
//  - Errors: 401 -> 10401, other HTTP errors -> 10000 + status, unknown host -> 5002, TLS -> 5006,
//    connection refused/unreachable -> 14001, other I/O -> 5002; a document still refused at the end -> 10409.
package com.couchbase.lite;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.net.ssl.SSLException;

/**
 * A one-shot replicator of one collection with a Sync Gateway. {@link #start} sets CONNECTING and runs on the
 * replicator's own thread, where listeners hear CONNECTING, BUSY with progress, and STOPPED with or without an
 * error.
 */
public final class Replicator {
  private static final System.Logger LOG = System.getLogger(Replicator.class.getName());
  private static final int PUSH_BATCH = 200;

  private final ReplicatorConfiguration config;
  private final Collection collection;
  private final CollectionConfiguration collectionConfig;
  private final String base;
  private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
  private final ThreadPoolExecutor executor;
  private final List<ReplicatorChangeListener> changeListeners = new CopyOnWriteArrayList<>();
  private final List<DocumentReplicationListener> documentListeners = new CopyOnWriteArrayList<>();
  private volatile ReplicatorStatus status = new ReplicatorStatus(ReplicatorActivityLevel.STOPPED, new ReplicatorProgress(0, 0), null);
  private volatile boolean stopRequested;
  private long completed;
  private long total;

  public Replicator(ReplicatorConfiguration config) {
    if (config.collections().isEmpty()) throw new IllegalArgumentException("No collection to replicate");
    this.config = config;
    // Only the first collection added to the configuration is replicated here; Couchbase Lite
    // replicates every collection the configuration names, each with its own settings.
    Map.Entry<Collection, CollectionConfiguration> first = config.collections().entrySet().iterator().next();
    this.collection = first.getKey();
    this.collectionConfig = first.getValue();
    String url = ((URLEndpoint) config.getTarget()).getURL().toString().replaceFirst("^ws", "http");
    this.base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
      Thread t = new Thread(r, "cbl-replicator");
      t.setDaemon(true);
      return t;
    });
    executor.allowCoreThreadTimeOut(true);
  }

  public ReplicatorStatus getStatus() { return status; }

  public ListenerToken addChangeListener(ReplicatorChangeListener listener) {
    changeListeners.add(listener);
    return () -> changeListeners.remove(listener);
  }

  public ListenerToken addDocumentReplicationListener(DocumentReplicationListener listener) {
    documentListeners.add(listener);
    return () -> documentListeners.remove(listener);
  }

  /** Starts a run unless one is going on; resetCheckpoint pulls everything again. */
  public void start(boolean resetCheckpoint) {
    synchronized (this) {
      ReplicatorActivityLevel level = status.getActivityLevel();
      if (level != ReplicatorActivityLevel.STOPPED && level != ReplicatorActivityLevel.IDLE) return;
      stopRequested = false;
      status = new ReplicatorStatus(ReplicatorActivityLevel.CONNECTING, new ReplicatorProgress(0, 0), null);
    }
    executor.execute(() -> run(resetCheckpoint));
  }

  /** Asks a running run to stop after its current step; it then reports STOPPED. */
  public void stop() {
    synchronized (this) {
      if (status.getActivityLevel() != ReplicatorActivityLevel.STOPPED) stopRequested = true;
    }
  }

  /** The ids of the local changes not pushed yet that pass the push filter. */
  public Set<String> getPendingDocumentIds(Collection collection) throws CouchbaseLiteException {
    if (config.getType() == ReplicatorType.PULL) {
      throw new CouchbaseLiteException("A pull-only replicator has no pending documents", 19);
    }
    return unpushed(collection.db).stream().map(Database.Rec::id).collect(Collectors.toCollection(HashSet::new));
  }

  // ---- a run ----

  private void run(boolean resetCheckpoint) {
    completed = 0;
    total = 0;
    emit(ReplicatorActivityLevel.CONNECTING, null);
    CouchbaseLiteException error = null;
    try {
      boolean push = config.getType() != ReplicatorType.PULL;
      boolean pull = config.getType() != ReplicatorType.PUSH;
      if (push && !stopRequested) push(!pull);
      if (pull && !stopRequested) pull(resetCheckpoint);
      if (push && pull && !stopRequested) push(true);
    } catch (CouchbaseLiteException e) {
      error = e;
    } catch (RuntimeException e) {
      error = new CouchbaseLiteException("Replication failed: " + e, 1, e);
    }
    emit(ReplicatorActivityLevel.STOPPED, error);
  }

  private void push(boolean reportRefused) throws CouchbaseLiteException {
    Database db = collection.db;
    List<Database.Rec> todo = unpushed(db);
    if (todo.isEmpty()) return;
    total += todo.size();
    emit(ReplicatorActivityLevel.BUSY, null);
    for (int from = 0; from < todo.size() && !stopRequested; from += PUSH_BATCH) {
      List<Database.Rec> batch = todo.subList(from, Math.min(todo.size(), from + PUSH_BATCH));
      List<Map<String, Object>> docs = new ArrayList<>();
      for (Database.Rec r : batch) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("_id", r.id());
        d.put("_rev", r.rev());
        d.put("_parent_rev", r.remoteRev());
        d.put("_deleted", r.deleted());
        d.put("body", r.body());
        docs.add(d);
      }
      Map<String, Object> response = send(HttpRequest.newBuilder(URI.create(base + "/_push"))
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json(Map.of("docs", docs)))));
      Map<String, Map<String, Object>> results = new HashMap<>();
      for (Map<String, Object> res : list(response.get("results"))) results.put((String) res.get("id"), res);
      List<ReplicatedDocument> reported = new ArrayList<>();
      for (Database.Rec r : batch) {
        Map<String, Object> res = results.get(r.id());
        if (res != null && "ok".equals(res.get("status"))) {
          db.pushed(r.id(), r.seq(), (String) res.get("rev"));
          reported.add(new ReplicatedDocument(r.id(), flags(r.deleted()), null));
        } else if (reportRefused) {
          reported.add(new ReplicatedDocument(r.id(), flags(r.deleted()),
              new CouchbaseLiteException("The gateway refused the document (conflict)", 10409)));
        }
      }
      completed += batch.size();
      emitDocuments(true, reported);
      emit(ReplicatorActivityLevel.BUSY, null);
    }
  }

  private void pull(boolean resetCheckpoint) throws CouchbaseLiteException {
    Database db = collection.db;
    List<String> channels = collectionConfig.getChannels();
    String key = base + "|" + (channels == null ? "*" : String.join(",", channels));
    long since = resetCheckpoint ? 0 : db.checkpoint(key);
    String query = "?since=" + since + (channels == null ? "" : "&channels="
        + channels.stream().map(c -> URLEncoder.encode(c, StandardCharsets.UTF_8)).collect(Collectors.joining(",")));
    Map<String, Object> response = send(HttpRequest.newBuilder(URI.create(base + "/_changes" + query)).GET());
    List<Map<String, Object>> changes = list(response.get("results"));
    total += changes.size();
    emit(ReplicatorActivityLevel.BUSY, null);
    List<ReplicatedDocument> reported = new ArrayList<>();
    long checkpoint = response.get("last_seq") instanceof Number n ? n.longValue() : since;
    for (Map<String, Object> change : changes) {
      long seq = change.get("seq") instanceof Number n ? n.longValue() : since;
      if (stopRequested) {
        checkpoint = Math.min(checkpoint, seq - 1);
        break;
      }
      @SuppressWarnings("unchecked")
      ReplicatedDocument doc = applyChange(db, (String) change.get("id"), (String) change.get("rev"),
          Boolean.TRUE.equals(change.get("deleted")), Values.plainMap((Map<String, Object>) change.get("body")));
      if (doc != null) {
        reported.add(doc);
        if (doc.getError() != null) checkpoint = Math.min(checkpoint, seq - 1);
      }
      completed++;
    }
    db.checkpoint(key, Math.max(since, checkpoint));
    emitDocuments(false, reported);
    emit(ReplicatorActivityLevel.BUSY, null);
  }

  /** Takes one gateway revision in; null when the document already had it. */
  private ReplicatedDocument applyChange(Database db, String id, String rev, boolean deleted, Map<String, Object> body)
      throws CouchbaseLiteException {
    Map<String, Object> stored = deleted ? new LinkedHashMap<>() : body;
    for (int attempt = 0; attempt < 3; attempt++) {
      Database.Rec local = db.rec(id);
      long expect = local == null ? 0 : local.seq();
      if (local != null && (rev.equals(local.remoteRev()) || rev.equals(local.rev()))) return null;
      if (local == null || !local.pending()) {
        if (local == null && deleted) return null;
        if (db.write(id, expect, stored, deleted, false, rev, rev) != null) return new ReplicatedDocument(id, flags(deleted), null);
        continue;
      }
      Document mine = local.deleted() ? null : new Document(id, local.rev(), local.seq(), local.body());
      Document theirs = deleted ? null : new Document(id, rev, 0, body);
      // When no resolver is set, the gateway's revision always wins here, even over a local
      // deletion; Couchbase Lite's default resolver lets a deletion win.
      ConflictResolver resolver = collectionConfig.getConflictResolver();
      Document resolved;
      try {
        resolved = resolver == null ? theirs : resolver.resolve(new Conflict(id, mine, theirs));
      } catch (RuntimeException e) {
        return new ReplicatedDocument(id, flags(deleted), new CouchbaseLiteException("Conflict resolver failed: " + e, 10409, e));
      }
      Database.Rec written;
      if (resolved == theirs || (resolved == null && deleted)) {
        written = db.write(id, expect, stored, deleted, false, rev, rev);
      } else if (resolved == null) {
        written = db.write(id, expect, new LinkedHashMap<>(), true, true, rev, null);
      } else {
        written = db.write(id, expect, Values.plainMap(resolved.body), false, true, rev, null);
      }
      if (written != null) return new ReplicatedDocument(id, flags(deleted), null);
    }
    return new ReplicatedDocument(id, flags(deleted), new CouchbaseLiteException("The document kept changing locally", 10409));
  }

  private List<Database.Rec> unpushed(Database db) {
    List<Database.Rec> out = new ArrayList<>();
    for (Database.Rec r : db.records(true)) if (r.pending() && passes(r)) out.add(r);
    return out;
  }

  private boolean passes(Database.Rec r) {
    ReplicationFilter filter = collectionConfig.getPushFilter();
    return filter == null || filter.filtered(new Document(r.id(), r.rev(), r.seq(), r.body()), flags(r.deleted()));
  }

  private static EnumSet<DocumentFlag> flags(boolean deleted) {
    return deleted ? EnumSet.of(DocumentFlag.DELETED) : EnumSet.noneOf(DocumentFlag.class);
  }

  // ---- HTTP ----

  @SuppressWarnings("unchecked")
  private Map<String, Object> send(HttpRequest.Builder request) throws CouchbaseLiteException {
    // Only a SessionAuthenticator is applied here, and a BasicAuthenticator is ignored; Couchbase
    // Lite sends basic credentials to the gateway.
    if (config.getAuthenticator() instanceof SessionAuthenticator s) request.header("Cookie", s.getCookieName() + "=" + s.getSessionID());
    HttpResponse<String> response;
    try {
      response = http.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
    } catch (IOException e) {
      throw networkError(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CouchbaseLiteException("Interrupted", 1, e);
    }
    int code = response.statusCode();
    if (code == 401) throw new CouchbaseLiteException("The gateway did not accept the session (401)", 10401);
    if (code / 100 != 2) throw new CouchbaseLiteException("The gateway answered " + code + ": " + response.body(), 10000 + code);
    try {
      return Database.JSON.readValue(response.body(), Map.class);
    } catch (IOException e) {
      throw new CouchbaseLiteException("Unreadable gateway answer: " + e.getMessage(), 10502, e);
    }
  }

  private static CouchbaseLiteException networkError(IOException e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof UnknownHostException || t instanceof UnresolvedAddressException) {
        return new CouchbaseLiteException("Unknown host: " + e, 5002, e);
      }
      if (t instanceof SSLException) return new CouchbaseLiteException("TLS handshake failed: " + e, 5006, e);
    }
    if (e instanceof ConnectException) return new CouchbaseLiteException("The gateway is unreachable: " + e, 14001, e);
    return new CouchbaseLiteException("Network error: " + e, 5002, e);
  }

  private static String json(Object value) throws CouchbaseLiteException {
    try {
      return Database.JSON.writeValueAsString(value);
    } catch (IOException e) {
      throw new CouchbaseLiteException("Cannot write JSON: " + e.getMessage(), 1, e);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> list(Object value) {
    return value instanceof List ? (List<Map<String, Object>>) value : List.of();
  }

  // ---- events ----

  private void emit(ReplicatorActivityLevel level, CouchbaseLiteException error) {
    ReplicatorStatus s = new ReplicatorStatus(level, new ReplicatorProgress(completed, total), error);
    synchronized (this) {
      status = s;
    }
    ReplicatorChange change = new ReplicatorChange(this, s);
    notify(changeListeners, l -> l.changed(change), "Replicator change");
  }

  private void emitDocuments(boolean push, List<ReplicatedDocument> documents) {
    if (documents.isEmpty()) return;
    DocumentReplication replication = new DocumentReplication(push, documents);
    notify(documentListeners, l -> l.replication(replication), "Document replication");
  }

  /** Calls each listener; one that fails is logged and the others still hear the event. */
  private static <L> void notify(List<L> listeners, Consumer<L> call, String what) {
    for (L l : listeners) {
      try {
        call.accept(l);
      } catch (RuntimeException e) {
        LOG.log(System.Logger.Level.WARNING, what + " listener failed", e);
      }
    }
  }
}

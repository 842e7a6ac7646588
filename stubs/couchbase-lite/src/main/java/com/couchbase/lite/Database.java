// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * A database kept in memory and persisted under {@code <directory>/<name>.cblite2/}: {@code db.jsonl} is an
 * append-only journal (one line per written revision or purge, replayed on open, rewritten by COMPACT) and
 * {@code meta.json} holds the index names, replication checkpoints and the last sequence.
 */
public final class Database {
  public static final Log log = new Log();
  static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

  /** One stored revision; {@code pending} marks a local change not yet pushed, {@code remoteRev} the gateway's. */
  record Rec(String id, String rev, long seq, boolean deleted, boolean pending, String remoteRev, Map<String, Object> body) { }

  private final String name;
  private final Path dir;
  private final Map<String, Rec> docs = new LinkedHashMap<>();
  private final Set<String> indexes = new LinkedHashSet<>();
  private final Map<String, Long> checkpoints = new HashMap<>();
  private final Collection collection = new Collection(this);
  private long lastSeq;
  private long journalLines;
  private int batchDepth;
  private Writer journal;

  public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
    this.name = name;
    this.dir = Path.of(config.getDirectory(), name + ".cblite2");
    try {
      Files.createDirectories(dir);
      // A folder holding the SQLite file that Couchbase Lite itself keeps inside a .cblite2 folder
      // is refused with code 19, where the library would open it; this stub reads only its own
      // JSON journal.
      if (Files.exists(dir.resolve("db.sqlite3"))) {
        throw new CouchbaseLiteException("Not a database of the Couchbase Lite stand-in: " + dir, 19);
      }
      load();
    } catch (IOException e) {
      throw new CouchbaseLiteException("Cannot open database " + dir + ": " + e, 14000, e);
    }
  }

  @SuppressWarnings("unchecked")
  private void load() throws IOException {
    Path meta = dir.resolve("meta.json");
    if (Files.exists(meta)) {
      Map<String, Object> m = JSON.readValue(meta.toFile(), Map.class);
      indexes.addAll((List<String>) m.getOrDefault("indexes", List.of()));
      ((Map<String, Object>) m.getOrDefault("checkpoints", Map.of())).forEach((k, v) -> checkpoints.put(k, ((Number) v).longValue()));
      lastSeq = ((Number) m.getOrDefault("lastSeq", 0L)).longValue();
    }
    Path file = dir.resolve("db.jsonl");
    if (Files.exists(file)) {
      try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        for (String line; (line = in.readLine()) != null; journalLines++) {
          Map<String, Object> m;
          try {
            m = JSON.readValue(line, Map.class);
          } catch (IOException e) {
            break; // a line cut short by a crash ends the journal
          }
          String id = (String) m.get("id");
          if (Boolean.TRUE.equals(m.get("purged"))) {
            docs.remove(id);
            continue;
          }
          Rec r = new Rec(id, (String) m.get("rev"), ((Number) m.get("seq")).longValue(), Boolean.TRUE.equals(m.get("del")),
              Boolean.TRUE.equals(m.get("pend")), (String) m.get("rrev"), Values.plainMap((Map<String, Object>) m.get("body")));
          if (docs.containsKey(id) && docs.get(id).seq() != r.seq()) docs.remove(id);
          docs.put(id, r);
          lastSeq = Math.max(lastSeq, r.seq());
        }
      }
    }
    openJournal();
    if (journalLines > 2L * docs.size() + 1000) compact();
  }

  private void openJournal() throws IOException {
    journal = Files.newBufferedWriter(dir.resolve("db.jsonl"), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  public String getName() { return name; }

  /** The database folder while open, null once closed or deleted. */
  public synchronized String getPath() { return journal == null ? null : dir.toString() + File.separator; }

  public Collection getDefaultCollection() throws CouchbaseLiteException { return collection; }

  public Scope getDefaultScope() throws CouchbaseLiteException { return new Scope(this); }

  /** The live document with this id, or null when it is absent or deleted. */
  public Document getDocument(String id) {
    Rec r = rec(id);
    return r == null || r.deleted() ? null : new Document(r.id(), r.rev(), r.seq(), r.body());
  }

  /** Runs the work under the database lock and writes its changes to disk at the end. */
  public <T extends Exception> void inBatch(UnitOfWork<T> work) throws CouchbaseLiteException, T {
    // Unlike Couchbase Lite, which rolls the whole batch back when the work throws, this stub
    // keeps every write made before the exception, in memory and in the journal, and the finally
    // block still flushes them to disk.
    synchronized (this) {
      checkOpen();
      batchDepth++;
      try {
        work.run();
      } finally {
        batchDepth--;
        if (batchDepth == 0) flush();
      }
    }
  }

  public synchronized boolean performMaintenance(MaintenanceType type) throws CouchbaseLiteException {
    checkOpen();
    // Only COMPACT does any work here; every other maintenance type, such as REINDEX or
    // INTEGRITY_CHECK, which Couchbase Lite carries out, just returns true.
    if (type == MaintenanceType.COMPACT) {
      try {
        compact();
      } catch (IOException e) {
        throw new CouchbaseLiteException("Compaction failed: " + e, 14000, e);
      }
    }
    return true;
  }

  /** Closes the database; closing a closed or deleted database does nothing. */
  public synchronized void close() throws CouchbaseLiteException {
    if (journal == null) return;
    try {
      journal.close();
      writeMeta();
    } catch (IOException e) {
      throw new CouchbaseLiteException("Close failed: " + e, 14000, e);
    } finally {
      journal = null;
      docs.clear();
    }
  }

  /** Closes the database and removes its folder. */
  public synchronized void delete() throws CouchbaseLiteException {
    close();
    try (Stream<Path> files = Files.walk(dir)) {
      for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    } catch (IOException e) {
      throw new CouchbaseLiteException("Delete failed: " + e, 14000, e);
    }
  }

  // ---- store used by Collection, queries and the replicator ----

  synchronized Rec rec(String id) {
    checkState();
    return docs.get(id);
  }

  /** All records in sequence order (live only, or with tombstones). */
  synchronized List<Rec> records(boolean withDeleted) {
    checkState();
    List<Rec> out = new ArrayList<>(docs.size());
    for (Rec r : docs.values()) if (withDeleted || !r.deleted()) out.add(r);
    return out;
  }

  /**
   * Writes the next revision of a document unless it changed since {@code expectSeq} was read (-1: no check,
   * 0: must be absent). A null rev makes a new one, one generation above the local and the remote revision.
   */
  synchronized Rec write(String id, long expectSeq, Map<String, Object> body, boolean deleted, boolean pending, String remoteRev, String rev)
      throws CouchbaseLiteException {
    checkOpen();
    Rec old = docs.get(id);
    if (expectSeq >= 0 && (old == null ? 0 : old.seq()) != expectSeq) return null;
    if (rev == null) {
      rev = (Math.max(old == null ? 0 : generation(old.rev()), generation(remoteRev)) + 1) + "-" + UUID.randomUUID().toString().replace("-", "");
    }
    Rec r = new Rec(id, rev, ++lastSeq, deleted, pending, remoteRev, body);
    docs.remove(id);
    docs.put(id, r);
    append(r);
    return r;
  }

  /** Records a push the gateway accepted: the local revision is no longer pending if it was not changed since. */
  synchronized void pushed(String id, long seq, String remoteRev) throws CouchbaseLiteException {
    checkOpen();
    Rec old = docs.get(id);
    if (old == null) return;
    Rec r = new Rec(id, old.rev(), old.seq(), old.deleted(), old.pending() && old.seq() != seq, remoteRev, old.body());
    docs.put(id, r);
    append(r);
  }

  synchronized boolean purgeRec(String id) throws CouchbaseLiteException {
    checkOpen();
    if (docs.remove(id) == null) return false;
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("id", id);
    line.put("purged", true);
    appendLine(line);
    return true;
  }

  synchronized Set<String> indexes() {
    checkState();
    return new LinkedHashSet<>(indexes);
  }

  synchronized void index(String name, boolean create) throws CouchbaseLiteException {
    checkOpen();
    if (create ? indexes.add(name) : indexes.remove(name)) metaChanged();
  }

  synchronized long checkpoint(String key) {
    checkState();
    return checkpoints.getOrDefault(key, 0L);
  }

  synchronized void checkpoint(String key, long seq) throws CouchbaseLiteException {
    checkOpen();
    checkpoints.put(key, seq);
    metaChanged();
  }

  static int generation(String rev) {
    try {
      return rev == null ? 0 : Integer.parseInt(rev.substring(0, rev.indexOf('-')));
    } catch (RuntimeException e) {
      return 0;
    }
  }

  private void checkState() {
    if (journal == null) throw new IllegalStateException("Database " + name + " is closed");
  }

  private void checkOpen() throws CouchbaseLiteException {
    if (journal == null) throw new CouchbaseLiteException("Database " + name + " is closed", 19);
  }

  private void append(Rec r) throws CouchbaseLiteException {
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("id", r.id());
    line.put("rev", r.rev());
    line.put("seq", r.seq());
    line.put("del", r.deleted());
    line.put("pend", r.pending());
    line.put("rrev", r.remoteRev());
    line.put("body", r.body());
    appendLine(line);
  }

  private void appendLine(Map<String, Object> line) throws CouchbaseLiteException {
    try {
      journal.write(JSON.writeValueAsString(line));
      journal.write('\n');
      journalLines++;
      if (batchDepth == 0) journal.flush();
    } catch (IOException e) {
      throw new CouchbaseLiteException("Write failed: " + e, 14000, e);
    }
  }

  private void flush() throws CouchbaseLiteException {
    try {
      journal.flush();
    } catch (IOException e) {
      throw new CouchbaseLiteException("Write failed: " + e, 14000, e);
    }
  }

  private void metaChanged() throws CouchbaseLiteException {
    try {
      writeMeta();
    } catch (IOException e) {
      throw new CouchbaseLiteException("Write failed: " + e, 14000, e);
    }
  }

  private void writeMeta() throws IOException {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("indexes", new ArrayList<>(indexes));
    m.put("checkpoints", checkpoints);
    m.put("lastSeq", lastSeq);
    Path tmp = dir.resolve("meta.json.tmp");
    JSON.writeValue(tmp.toFile(), m);
    Files.move(tmp, dir.resolve("meta.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** Rewrites the journal with one line per record and swaps it in atomically. */
  private void compact() throws IOException {
    journal.close();
    Path tmp = dir.resolve("db.jsonl.tmp");
    try (BufferedWriter out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
      journal = out;
      batchDepth++;
      for (Rec r : docs.values()) append(r);
    } catch (CouchbaseLiteException e) {
      throw new IOException(e.getMessage(), e);
    } finally {
      batchDepth--;
    }
    Files.move(tmp, dir.resolve("db.jsonl"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    journalLines = docs.size();
    writeMeta();
    openJournal();
  }

  @Override
  public String toString() { return "Database{" + name + " @ " + dir + "}"; }
}

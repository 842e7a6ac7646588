/*
 * Owns one lazily opened Couchbase Lite database and the maintenance and auditing around it. getDb
 * is the usual entry point: it calls loadDatabase, which opens the database under a lock in a
 * subdirectory named after the lower-cased app type, then rebuilds the partial value indexes on
 * the default collection. closeDatabase and deleteDatabase reset the shared volatile handle to
 * null, so the next getDb reopens it. Separately, stampUpdatedBy writes an updated_by dictionary
 * onto documents, taking the user id from a settable supplier unless runAsSystemChange has marked
 * the current thread.
 */
package de.solretec.teamversion.edge.service.couchbase;

import com.couchbase.lite.Collection;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.MaintenanceType;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDictionary;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.couchbase.lite.ValueIndexConfiguration;

import de.solretec.teamversion.edge.common.AppVersionProvider;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.data.repository.couchbase.exception.CouchbaseLiteRepositoryException;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;

import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CouchbaseDbService {

    private static final Logger log = LoggerFactory.getLogger(CouchbaseDbService.class);

    protected final PreferencesHelper preferencesHelper;

    protected final AppVersionProvider appVersionProvider;

    /**
     * Database name passed to Couchbase Lite; its files live under dbPath plus the app-type
     * subdirectory.
     */
    protected final String dbName;

    /**
     * Base directory only; loadDatabase appends the lower-cased app type, so base /data/cb and app
     * type Team give /data/cb/team.
     */
    protected final String dbPath;

    /**
     * Shared handle, null before the first open and after a close or delete. It is volatile so
     * that the unlocked first check in loadDatabase sees a handle published by another thread.
     */
    protected volatile Database database;

    public static final String PROPERTY_UPDATED_BY = "updated_by";
    public static final String PROPERTY_UPDATED_BY_USER_ID = "user_id";
    public static final String PROPERTY_UPDATED_BY_PLATFORM = "platform";
    public static final String PROPERTY_UPDATED_BY_APP_VERSION = "app_version";

    /**
     * Supplies the user id written into updated_by; the default returns null, so stamps carry no
     * user until a supplier is set.
     */
    protected volatile Supplier<Long> updatedByUserSupplier = () -> null;

    /**
     * Per-thread flag, false by default, set to true only inside runAsSystemChange.
     */
    private final ThreadLocal<Boolean> systemChange = ThreadLocal.withInitial(() -> false);

    public CouchbaseDbService(PreferencesHelper preferencesHelper, AppVersionProvider appVersionProvider, @Value("${app.couchbaselite.name}") String dbName, @Value("${app.couchbaselite.path}") String dbPath) {
        this.preferencesHelper = preferencesHelper;
        this.appVersionProvider = appVersionProvider;
        this.dbName = dbName;
        this.dbPath = dbPath;
    }

    public void setUpdatedByUserSupplier(final Supplier<Long> updatedByUserSupplier) {
        // A null argument falls back to the null-returning supplier, so stampUpdatedBy can always
        // call get().
        this.updatedByUserSupplier = updatedByUserSupplier != null ? updatedByUserSupplier : () -> null;
    }

    /**
     * Replaces the document's whole updated_by dictionary with the user id, platform Desktop and
     * the current app version. The user id is null during a system change. The document is not
     * saved here.
     */
    public void stampUpdatedBy(final MutableDocument document) {
        final MutableDictionary updatedBy = new MutableDictionary();
        updatedBy.setValue(PROPERTY_UPDATED_BY_USER_ID, systemChange.get() ? null : updatedByUserSupplier.get());
        updatedBy.setString(PROPERTY_UPDATED_BY_PLATFORM, "Desktop");
        updatedBy.setString(PROPERTY_UPDATED_BY_APP_VERSION, appVersionProvider.getAppVersion());
        document.setDictionary(PROPERTY_UPDATED_BY, updatedBy);
    }

    public void runAsSystemChange(final Runnable change) {
        // Saving and restoring the previous value keeps nesting correct: an inner call leaves the
        // flag true for the rest of the outer change, and the finally block restores it even if
        // the change throws.
        final boolean previous = systemChange.get();
        systemChange.set(true);
        try {
            change.run();
        } finally {
            systemChange.set(previous);
        }
    }

    /**
     * Goes through getDb, so it opens the database first if needed; failures are logged and
     * rethrown as unchecked.
     */
    public void compactDatabase() {
        try {
            log.info("Compacting database...");
            getDb().performMaintenance(MaintenanceType.COMPACT);
        } catch (CouchbaseLiteException e) {
            log.error("Problem compacting database", e);
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Rebuilds indexes through Couchbase Lite maintenance; failures are handled the same way as in
     * compaction.
     */
    public void reindexDatabase() {
        try {
            log.info("Reindexing database...");
            getDb().performMaintenance(MaintenanceType.REINDEX);
        } catch (CouchbaseLiteException e) {
            log.error("Problem Reindexing database", e);
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Deletes each existing index of the default collection whose name lacks the partial_ prefix,
     * then creates the fixed set of partial indexes below. Each WHERE clause limits which
     * documents enter an index. loadDatabase calls this on each open, after it has assigned the
     * handle, so the getDb calls here return that handle without opening again.
     */
    public void createPartialIndexes() {
        log.info("Creating partial indexes...");
        try {
            if (Objects.requireNonNull(getDb().getDefaultCollection()).getIndexes() != null) {
                for (String indexName: Objects.requireNonNull(getDb().getDefaultCollection()).getIndexes()) {
                    // Indexes already named with the partial_ prefix are left in place; every
                    // other name is removed.
                    if (!indexName.startsWith("partial_")) {
                        log.info("Deleting old index {}", indexName);
                        Objects.requireNonNull(getDb().getDefaultCollection()).deleteIndex(indexName);
                    }
                }
            }

            // IS NOT VALUED matches a missing or null property, so company documents whose
            // deleted_at has a value stay out of this index.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_company_default_index",
                new ValueIndexConfiguration("team_id", "type")
                    .setWhere(
                        "document_type = 'company' AND deleted_at IS NOT VALUED"
                    )
            );

            // Contractors and customers get separate updated_at indexes; because the WHERE clause
            // filters on type, the key needs only team_id and updated_at.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_contractor_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'company' AND type = 'contractor' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_customer_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'company' AND type = 'customer' AND deleted_at IS NOT VALUED"
                    )
            );

            // Keyed on parent_customer_id within a team, for non-deleted customers only.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_customer_parent_id_index",
                new ValueIndexConfiguration("team_id", "parent_customer_id")
                    .setWhere(
                        "document_type = 'company' AND type = 'customer' AND deleted_at IS NOT VALUED"
                    )
            );

            // Text templates, assessment lists, inspection list templates, products and inventory
            // items each get two indexes over non-deleted documents: one on team_id alone and one
            // on team_id plus updated_at.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_text_template_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'text_template' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_text_template_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'text_template' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_assessment_list_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'assessment_list' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_assessment_list_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'assessment_list' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_list_template_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'inspection_list_template' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_list_template_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'inspection_list_template' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_product_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'product' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_product_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'product' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inventory_item_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'inventory_item' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inventory_item_updated_at_index",
                new ValueIndexConfiguration("team_id", "updated_at")
                    .setWhere(
                        "document_type = 'inventory_item' AND deleted_at IS NOT VALUED"
                    )
            );

            // Inventory items also get an index on customer_id within a team.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inventory_item_customer_id_index",
                new ValueIndexConfiguration("team_id", "customer_id")
                    .setWhere(
                        "document_type = 'inventory_item' AND deleted_at IS NOT VALUED"
                    )
            );

            // Covers only inventory items whose status has a value; the key is team_id, and status
            // itself is not indexed.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inventory_item_status_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'inventory_item' AND status IS VALUED AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_default_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'inspection' AND deleted_at IS NOT VALUED"
                    )
            );

            // The three metadata_fanout indexes have no deleted_at condition and no team_id key;
            // each indexes a single reference property.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_fanout_default_index",
                new ValueIndexConfiguration("reference_document_id")
                    .setWhere(
                        "document_type = 'metadata_fanout'"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_fanout_customer_id_index",
                new ValueIndexConfiguration("contacts_customer_id")
                    .setWhere(
                        "document_type = 'metadata_fanout'"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_fanout_contractor_id_index",
                new ValueIndexConfiguration("contacts_contractor_id")
                    .setWhere(
                        "document_type = 'metadata_fanout'"
                    )
            );

            // The inspection_metadata indexes also ignore deleted_at; the second one adds
            // last_updated_at_including_children as a second key.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_metadata_default_index",
                new ValueIndexConfiguration("inspection_id")
                    .setWhere(
                        "document_type = 'inspection_metadata'"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_metadata_updated_at_index",
                new ValueIndexConfiguration("inspection_id", "last_updated_at_including_children")
                    .setWhere(
                        "document_type = 'inspection_metadata'"
                    )
            );

            // Follows the inventory status index: a team_id key, limited to non-deleted
            // inspections that have a status.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_status_index",
                new ValueIndexConfiguration("team_id")
                    .setWhere(
                        "document_type = 'inspection' AND status IS VALUED AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_item_default_index",
                new ValueIndexConfiguration("inspection_id")
                    .setWhere(
                        "document_type = 'inspection_item' AND deleted_at IS NOT VALUED"
                    )
            );

            // Uses the same key as the default inspection_item index but drops the deleted_at
            // condition, so deleted items are included too.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_item_background_job_index",
                new ValueIndexConfiguration("inspection_id")
                    .setWhere(
                        "document_type = 'inspection_item'"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_item_metadata_default_index",
                new ValueIndexConfiguration("inspection_item_id")
                    .setWhere(
                        "document_type = 'inspection_item_metadata'"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_item_metadata_updated_at_index",
                new ValueIndexConfiguration("inspection_item_id", "last_updated_at_including_children")
                    .setWhere(
                        "document_type = 'inspection_item_metadata'"
                    )
            );

            // Keyed by status alone, with no team_id, over non-deleted items that have a status.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_item_status_index",
                new ValueIndexConfiguration("status")
                    .setWhere(
                        "document_type = 'inspection_item' AND status IS VALUED AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_list_default_index",
                new ValueIndexConfiguration("inspection_item_id")
                    .setWhere(
                        "document_type = 'inspection_list' AND deleted_at IS NOT VALUED"
                    )
            );

            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_list_updated_index",
                new ValueIndexConfiguration("inspection_item_id", "updated_at")
                    .setWhere(
                        "document_type = 'inspection_list' AND deleted_at IS NOT VALUED"
                    )
            );

            // Same keys as partial_inspection_list_updated_index, but deleted lists are covered as
            // well.
            Objects.requireNonNull(getDb().getDefaultCollection()).createIndex(
                "partial_inspection_list_background_index",
                new ValueIndexConfiguration("inspection_item_id", "updated_at")
                    .setWhere(
                        "document_type = 'inspection_list'"
                    ))
            ;

            log.info("couchbase DB indexes: {}", Objects.requireNonNull(getDb().getDefaultCollection()).getIndexes());

        } catch (CouchbaseLiteException e) {
            // Any failure propagates as an unchecked exception. loadDatabase assigned the handle
            // before calling here, so it stays assigned and later getDb calls do not retry index
            // creation.
            log.error("Problem creating browse fts index", e);
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Opens the database if needed and returns the handle. A CouchbaseLiteException from opening
     * becomes CouchbaseLiteRepositoryException, so callers need not catch checked exceptions.
     */
    public Database getDb() {
        try {
            loadDatabase();
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
        return this.database;
    }

    /**
     * Shares the instance lock with deleteDatabase and the locked part of loadDatabase. If close
     * fails, the error is only logged and the handle stays assigned.
     */
    public synchronized void closeDatabase() {
        if (this.database != null) {
            try {
                this.database.close();
                this.database = null;
            } catch (CouchbaseLiteException e) {
                log.error("Error closing the Couchbase database connection", e);
            }
        }
    }

    /**
     * The database is opened first so there is a handle to delete, and the replicator helper's
     * deinit runs before the delete. After delete and close the handle is cleared, so the final
     * loadDatabase creates an empty database with fresh partial indexes.
     */
    public synchronized void deleteDatabase(CouchbaseReplicatorHelper couchbaseReplicatorHelper) {
        try {
            loadDatabase();
            couchbaseReplicatorHelper.deinit();
            this.database.delete();
            this.database.close();
            this.database = null;
            loadDatabase();
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Removes every document in the default collection by purging its id, which, unlike a delete,
     * leaves no tombstone. The database itself stays open and keeps its indexes.
     */
    public void purgeDatabase() {
        try {
            loadDatabase();
            Query query = QueryBuilder
                .select(SelectResult.expression(Meta.id))
                .from(DataSource.collection(Objects.requireNonNull(this.database.getDefaultCollection())));
            // All ids are collected and the ResultSet is closed before purging starts, so the
            // purge loop does not walk a live query result.
            List<Result> result;
            final List<String> ids;

            try (ResultSet resultSet = query.execute()) {
                result = resultSet.allResults();
                // Meta.id selected without an alias is read back under the column name id.
                ids = result.stream().map(r -> r.getString("id")).toList();
            }

            log.info("Purging {} documents...", ids.size());

            // inBatch runs all purges in one transaction. A failing id is logged and skipped, so
            // the remaining ids are still purged.
            this.database.inBatch(() -> {
                ids.forEach(id -> {
                    try {
                        Objects.requireNonNull(this.database.getDefaultCollection()).purge(id);
                    } catch (CouchbaseLiteException e) {
                        log.error("Problem purging document with id {}", id, e);
                    }
                });
            });
        } catch (CouchbaseLiteException e) {
            throw new CouchbaseLiteRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Double-checked locking: the unlocked test skips the monitor once the database is open, and
     * the second test inside synchronized stops two threads from opening it twice. A handle whose
     * getPath is null is treated as unusable and replaced.
     */
    protected void loadDatabase() throws CouchbaseLiteException {
        if (Objects.isNull(this.database) || Objects.isNull(this.database.getPath())) {
            synchronized (this) {
                if (Objects.isNull(this.database) || Objects.isNull(this.database.getPath())) {

                    // Determine the application type via AppTypeContextHolder.
                    String appType = AppTypeContextHolder.getAppType();

                    // Construct a subdirectory from the base path and the appType (forced to lowercase).
                    String effectiveDbPath = Paths.get(this.dbPath, appType.toLowerCase()).toString();
                    log.info("CouchbaseDBService: using appType '{}', effectiveDbPath: '{}'", appType, effectiveDbPath);

                    // Couchbase Lite creates the database in this directory if it does not exist
                    // yet.
                    DatabaseConfiguration config = new DatabaseConfiguration();
                    config.setDirectory(effectiveDbPath);
                    this.database = new Database(this.dbName, config);
                    // Indexes are rebuilt on every open. The handle is assigned before this call,
                    // so the getDb calls inside createPartialIndexes find it and do not start
                    // another open.
                    createPartialIndexes();
                }
            }
        }
    }

}

package de.solretec.teamversion.edge.config;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Service to programmatically switch between appType-specific DataSources at runtime.
 *
 * <h3>appType Switching Flow</h3>
 * <ol>
 *   <li>{@link #switchToAppType(String)} makes sure the target DataSource exists (Flyway runs for new ones)</li>
 *   <li>The routing key of the {@link AppTypeRoutingDataSource} is switched</li>
 *   <li>APP_TYPE is written into the new DataSource's {@code preferences_data} table for consistency</li>
 *   <li>All subsequent JPA operations use the new DataSource based on the appType routing key</li>
 * </ol>
 *
 * <h3>On Application Restart</h3>
 * {@link #restoreAppType} switches back to a previously saved APP_TYPE. If none is given,
 * the h2 directory is scanned (marker file, then most recently modified database).
 */
@Service
public class AppTypeDataSourceService {

    private static final Logger log = LoggerFactory.getLogger(AppTypeDataSourceService.class);

    private final AppTypeRoutingDataSource routingDataSource;
    private final DataSource dataSource;
    private final EntityManagerFactory entityManagerFactory;

    public AppTypeDataSourceService(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        this.dataSource = dataSource;
        this.entityManagerFactory = entityManagerFactory;

        // Without a routing DataSource this stays null. A switch then only updates the holder and
        // writes the preference. No pool is created and no marker is written.
        if (dataSource instanceof AppTypeRoutingDataSource) {
            this.routingDataSource = (AppTypeRoutingDataSource) dataSource;
        } else {
            log.warn("DataSource is not an AppTypeRoutingDataSource (type: {}). AppType switching will be disabled.",
                    dataSource.getClass().getSimpleName());
            this.routingDataSource = null;
        }
    }

    /**
     * Switch to the DataSource for the given appType.
     * If no DataSource exists yet for this appType, it will be created and Flyway
     * migrations will run automatically.
     *
     * <p>The JPA persistence context is cleared and the preference value is immediately
     * written into the target DataSource to ensure consistency.</p>
     *
     * @param appType the appType (must match a folder name in the h2 path)
     */
    public void switchToAppType(String appType) {
        if (appType == null || appType.isBlank()) {
            log.warn("switchToAppType called with null/blank appType, ignoring");
            return;
        }

        // Same normalization as the holder, so the key passed to ensureInitialized matches the key
        // later read by determineTargetDataSource.
        String normalizedAppType = appType.toLowerCase().trim();
        log.info("Switching DataSource to APP_TYPE appType '{}'", normalizedAppType);

        // Guard: must not be inside a running transaction — the JPA EntityManager is transaction-scoped
        // and cannot be safely replaced mid-transaction.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException(
                "Cannot switch appType while a transaction is active. "
                + "Call switchToAppType() before opening a transaction.");
        }

        // Step 1: ensure DataSource is initialized (creates DB + runs Flyway if missing)
        if (routingDataSource != null) {
            routingDataSource.ensureInitialized(normalizedAppType);
        }

        // Step 2: set the context BEFORE any JPA operation so the routing DataSource resolves correctly
        AppTypeContextHolder.setAppType(normalizedAppType);

        // Step 3: clear JPA first-level cache so no stale entities from the old DB are reused
        clearJpaPersistenceContext();

        // Step 4: write APP_TYPE into the new DataSource's preferences_data
        writeAppTypePreference(normalizedAppType);

        // Step 5: persist appType in directory structure (survives restart without DB access)
        if (routingDataSource != null) {
            // Runs even if the preference write failed, because writeAppTypePreference only logs
            // its errors. The marker therefore reflects the holder, not the database content.
            routingDataSource.writeCurrentAppTypeMarker(normalizedAppType);
        }
    }

    /**
     * Detects the appType from the h2 directory and switches to it.
     * If the detected appType is already the current one, its DataSource is only
     * made sure to be initialized (Flyway migrations applied).
     */
    public void detectAndSetInitialAppType() {
        if (routingDataSource == null) {
            log.info("detectAndSetInitialAppType: routing DataSource not available, using fallback '{}'", AppTypeContextHolder.FALLBACK_APP_TYPE);
            AppTypeContextHolder.setAppType(AppTypeContextHolder.FALLBACK_APP_TYPE);
            return;
        }

        String detectedAppType = routingDataSource.detectInitialAppType();
        log.info("detectAndSetInitialAppType: detected appType '{}' from filesystem", detectedAppType);
        
        String currentAppType = AppTypeContextHolder.getAppType();
        // detectInitialAppType returns a value on every path, so this never compares null. The
        // holder starts at "team", so detecting "team" takes this branch: no preference is
        // written, and this method writes no marker.
        if (detectedAppType.equals(currentAppType)) {
            log.info("detectAndSetInitialAppType: detected appType '{}' matches current, ensuring initialized", detectedAppType);
            routingDataSource.ensureInitialized(detectedAppType);
        } else {
            log.info("detectAndSetInitialAppType: switching from '{}' to detected appType '{}'", currentAppType, detectedAppType);
            // switchToAppType already calls ensureInitialized internally
            switchToAppType(detectedAppType);
        }
    }

    /**
     * Restores a previously saved appType after application startup.
     *
     * <p>If the given appType is null, blank or "unknown", the appType is detected from
     * the h2 directory instead (falling back to "team" if nothing is found). Afterwards
     * the active appType is written into the marker file.</p>
     *
     * @param appType the previously saved appType
     */
    public void restoreAppType(String appType) {
        // "unknown" is matched ignoring case and treated like a missing value. A saved appType
        // without a database still switches, and its database is created with Flyway.
        if (appType != null && !appType.isBlank() && !"unknown".equalsIgnoreCase(appType)) {
            log.info("Restoring DataSource for previously saved appType '{}'", appType);
            switchToAppType(appType);
        } else {
            log.info("No previously saved appType to restore, detecting from filesystem");
            detectAndSetInitialAppType();
        }

        // Marker file in the h2 directory so the next detectInitialAppType() resolves
        // the active appType directly instead of relying on the mtime comparison.
        if (routingDataSource != null) {
            // Written on both paths. The branch where detection matched the current appType does
            // not switch and writes no marker itself.
            routingDataSource.writeCurrentAppTypeMarker(AppTypeContextHolder.getAppType());
        }
    }

    /**
     * Read a preference value from a specific appType's database without switching permanently.
     *
     * @param appType the appType to read from
     * @param preferenceKey the preference key
     * @return the preference value, or null if not found
     */
    public String readPreferenceFromAppTypeDb(String appType, String preferenceKey) {
        if (routingDataSource == null || appType == null || appType.isBlank()) {
            return null;
        }

        String normalizedAppType = appType.toLowerCase().trim();

        try {
            // Side effect: reading from an appType that has no database yet creates its file and
            // runs Flyway.
            routingDataSource.ensureInitialized(normalizedAppType);
            DataSource ds = routingDataSource.getDataSourceForAppType(normalizedAppType);
            if (ds == null) {
                return null;
            }

            JdbcTemplate jdbc = new JdbcTemplate(ds);
            List<String> results = jdbc.query(
                "SELECT preference_value FROM preferences_data WHERE preference_key = ?",
                (rs, rowNum) -> rs.getString("preference_value"),
                preferenceKey
            );

            // Errors are swallowed, so null means either "no such key" or "read failed". The keyed
            // MERGE keeps at most one row per key.
            return results.isEmpty() ? null : results.get(0);
        } catch (Exception e) {
            log.debug("Could not read preference '{}' from appType '{}' DB: {}", preferenceKey, normalizedAppType, e.getMessage());
            return null;
        }
    }

    /**
     * Write a preference value into a specific appType's database without switching permanently.
     *
     * @param appType the appType whose database to write into
     * @param preferenceKey the preference key
     * @param preferenceValue the preference value
     */
    public void writePreferenceToAppTypeDb(String appType, String preferenceKey, String preferenceValue) {
        if (routingDataSource == null || appType == null || appType.isBlank()) {
            log.warn("writePreferenceToAppTypeDb: routing DataSource or appType not available");
            return;
        }

        String normalizedAppType = appType.toLowerCase().trim();

        try {
            // Ensure the DataSource is initialized (creates file + runs Flyway if missing)
            routingDataSource.ensureInitialized(normalizedAppType);
            DataSource ds = routingDataSource.getDataSourceForAppType(normalizedAppType);
            if (ds == null) {
                log.warn("writePreferenceToAppTypeDb: no DataSource for appType '{}'", normalizedAppType);
                return;
            }

            JdbcTemplate jdbc = new JdbcTemplate(ds);
            // H2 MERGE with KEY updates the row whose preference_key matches or inserts a new one,
            // so repeated writes never duplicate a key. updated_at uses the database clock.
            jdbc.update(
                "MERGE INTO preferences_data (preference_key, preference_value, updated_at) KEY (preference_key) VALUES (?, ?, CURRENT_TIMESTAMP)",
                preferenceKey, preferenceValue
            );

            log.debug("Written preference '{}' = '{}' into appType '{}' database", preferenceKey, preferenceValue, normalizedAppType);
        } catch (Exception e) {
            log.warn("Could not write preference '{}' into appType '{}' DB: {}", preferenceKey, normalizedAppType, e.getMessage());
        }
    }

    /**
     * Write the APP_TYPE preference into the current DataSource's preferences_data table.
     * This ensures the value is persisted and consistent with the active DataSource.
     */
    private void writeAppTypePreference(String appType) {
        try {
            // dataSource is the routing DataSource. This write lands in the database of the
            // holder's current appType, which is why it runs only after setAppType.
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            jdbc.update(
                "MERGE INTO preferences_data (preference_key, preference_value, updated_at) KEY (preference_key) VALUES (?, ?, CURRENT_TIMESTAMP)",
                "appType", appType
            );
            log.debug("Written APP_TYPE='{}' into appType-specific database", appType);
        } catch (Exception e) {
            log.warn("Could not write APP_TYPE preference into appType database: {}", e.getMessage());
        }
    }

    /**
     * Write a preference into the CURRENT DataSource (the one that JPA uses for the active appType).
     *
     * @param preferenceKey the preference key
     * @param preferenceValue the preference value
     */
    public void writePreferenceToCurrentDb(String preferenceKey, String preferenceValue) {
        try {
            log.debug("writePreferenceToCurrentDb: key='{}', value='{}', routingKey='{}'",
                preferenceKey, preferenceValue, AppTypeContextHolder.getRoutingKey());
            // Targets whatever appType the holder names at call time. A concurrent switch on
            // another thread redirects this write.
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            jdbc.update(
                "MERGE INTO preferences_data (preference_key, preference_value, updated_at) KEY (preference_key) VALUES (?, ?, CURRENT_TIMESTAMP)",
                preferenceKey, preferenceValue
            );
        } catch (Exception e) {
            log.warn("Could not write preference '{}' into current database: {}", preferenceKey, e.getMessage());
        }
    }

    /**
     * Delete a preference from the CURRENT DataSource (the one that JPA uses for the active appType).
     *
     * @param preferenceKey the preference key to delete
     */
    public void deletePreferenceFromCurrentDb(String preferenceKey) {
        try {
            log.debug("deletePreferenceFromCurrentDb: key='{}', routingKey='{}'",
                preferenceKey, AppTypeContextHolder.getRoutingKey());
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            // Deleting a key that is not present affects zero rows and is not an error.
            jdbc.update("DELETE FROM preferences_data WHERE preference_key = ?", preferenceKey);
        } catch (Exception e) {
            log.warn("Could not delete preference '{}' from current database: {}", preferenceKey, e.getMessage());
        }
    }

    /**
     * Clears the transactional EntityManager and replaces the EntityManagerHolder bound to the
     * current thread with a fresh EntityManager, so that no stale entities or connections of
     * the previously active DataSource are reused.
     */
    private void clearJpaPersistenceContext() {
        // Step 1: Clear the transactional EntityManager explicitly so stale entities are purged.
        try {
            // Returns null when no EntityManager is bound to the thread. switchToAppType rejects
            // active transactions, so this mostly finds an EntityManager bound outside a
            // transaction. Flushing before clear keeps pending changes from being dropped.
            EntityManager txEm = EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
            if (txEm != null && txEm.isOpen()) {
                txEm.flush();
                txEm.clear();
                log.debug("Cleared transactional EntityManager");
            }
        } catch (Exception e) {
            log.trace("No transactional EntityManager to clear: {}", e.getMessage());
        }

        // Step 2: Replace the OEMIV thread-bound EntityManagerHolder so future calls create
        // a fresh EntityManager that resolves its DataSource through AppTypeRoutingDataSource.
        try {
            Object resource = TransactionSynchronizationManager.getResource(entityManagerFactory);
            // Any other resource, or none, leaves the thread binding unchanged.
            if (resource instanceof EntityManagerHolder) {
                EntityManagerHolder oldHolder = (EntityManagerHolder) resource;

                // Step 2a: Evict all first-level cached objects from the old EM.
                EntityManager oldEm = oldHolder.getEntityManager();
                if (oldEm != null && oldEm.isOpen()) {
                    oldEm.clear();
                }

                // Step 2b: Unbind the old holder.
                TransactionSynchronizationManager.unbindResource(entityManagerFactory);

                // Step 2c: Bind a fresh EntityManager (against the NEW AppTypeRoutingDataSource).
                EntityManager freshEm = entityManagerFactory.createEntityManager();
                TransactionSynchronizationManager.bindResource(
                    entityManagerFactory,
                    new EntityManagerHolder(freshEm));

                // Step 2d: Close the old EM so its JDBC connection is returned to the pool.
                if (oldEm != null && oldEm.isOpen()) {
                    // Closed only after the fresh holder is bound, so the thread always has a
                    // holder bound.
                    EntityManagerFactoryUtils.closeEntityManager(oldEm);
                }

                log.debug("Replaced OEMIV EntityManager with fresh instance (old EM closed, connection returned to pool)");
            }
        } catch (IllegalStateException e) {
            // unbindResource and bindResource signal binding conflicts with IllegalStateException.
            // They are expected here when nothing is bound.
            log.trace("No OEMIV EntityManager bound to current thread: {}", e.getMessage());
        } catch (Exception e) {
            log.warn("Error replacing OEMIV EntityManager: {}", e.getMessage());
        }
    }
}

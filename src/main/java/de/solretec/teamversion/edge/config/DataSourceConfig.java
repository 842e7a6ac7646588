package de.solretec.teamversion.edge.config;

import de.solretec.teamversion.edge.common.Utils;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(DataSourceConfig.class);

    // H2 Settings
    public static final String FILE_ENCRYPTION = "CIPHER=AES";
    /**
     * With CIPHER set, H2 expects the file password and the user password in one string separated
     * by a space, which is how the pool password is built below.
     */
    public static final String FILE_ENCRYPTION_PASSWORD = "FILE_ENCRYPTION_PASSWORD_PLACEHOLDER";
    /**
     * These are read once when the class loads, before Spring injects properties, because the
     * migration below runs during static initialisation.
     */
    public static final String H2_MODE = Utils.getAppProperty("app.h2.mode");
    public static final String H2_PATH = Utils.getAppProperty("app.h2.path");
    public static final String H2_NAME = Utils.getAppProperty("app.h2.name");
    public static final String DB_USERNAME = "root";
    public static final String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
    public static final String DRIVER_CLASS = "org.h2.Driver";

    /**
     * Runs the appType structure migration (single db to subfolders) before the pool is built.
     */
    private static final AppTypeMigrationResult MIGRATION_RESULT = AppTypeStructureMigration.migrateIfNeeded(
            H2_MODE, H2_PATH, H2_NAME, Utils.getAppProperty("app.storage.root_dir"), Utils.getAppProperty("app.couchbaselite.path"),
            FILE_ENCRYPTION, FILE_ENCRYPTION_PASSWORD, DB_PASSWORD, DB_USERNAME);

    /**
     * Static fields initialise in declaration order, so MIGRATION_RESULT is always computed before
     * this flag and the fields that follow.
     */
    public static final boolean MIGRATION_DECISION_PENDING = MIGRATION_RESULT.getStatus() == AppTypeMigrationResult.Status.PENDING_DECISION;

    /**
     * Returns the result computed once at class load; calling it never reruns the migration.
     */
    public static AppTypeMigrationResult getMigrationResult() {
        return MIGRATION_RESULT;
    }

    /**
     * The initial routing target: the migrated app type, the pending key while the decision is
     * pending, or otherwise the app type detected from the path.
     */
    public static final String INITIAL_APP_TYPE = MIGRATION_RESULT.getStatus() == AppTypeMigrationResult.Status.MIGRATED
            ? MIGRATION_RESULT.getAppType()
            : (MIGRATION_DECISION_PENDING
                    ? MigrationDecisionState.PENDING_ROUTING_KEY
                    : AppTypeRoutingDataSource.detectInitialAppTypeFromPath(H2_PATH, H2_NAME));

    /**
     * While the migration decision is pending, use a throwaway in-memory DB.
     */
    public static final String DB_URL = MIGRATION_DECISION_PENDING
            ? "jdbc:h2:mem:apptype-pending;DB_CLOSE_DELAY=-1"
            : String.format("jdbc:h2:%s:%s/%s/%s", DataSourceConfig.H2_MODE, DataSourceConfig.H2_PATH, INITIAL_APP_TYPE, DataSourceConfig.H2_NAME);

    /**
     * Initial DataSource the Spring context is built with, wrapped in an {@link AppTypeRoutingDataSource}.
     * While the migration decision is pending this is the throwaway in-memory db (see {@link #DB_URL}).
     */
    @Bean
    public DataSource dataSource() {

        // Example: mode "file", path "/data", app type "x" and name "db" give
        // jdbc:h2:file:/data/x/db, and the pool URL then appends ;CIPHER=AES.
        log.info("DataSourceConfig creating initial DataSource for appType '{}' (decisionPending={}) - URL: {}", INITIAL_APP_TYPE, MIGRATION_DECISION_PENDING,
                DB_URL);
        // Publish that the decision is pending.
        if(MIGRATION_DECISION_PENDING) {
            // The flag is set only when pending; a normal start leaves it at its default false.
            MigrationDecisionState.setPending(true);
        }
        // Records the initial app type before the routing data source is created.
        AppTypeContextHolder.setAppType(INITIAL_APP_TYPE);
        // Pool tuning per H2 target.
        final DataSource initialDataSource = AppTypeRoutingDataSource.applyPoolTuning(
                DataSourceBuilder.create()
                        .url(String.format("%s;%s", DB_URL, FILE_ENCRYPTION))
                        .username(DB_USERNAME).password(String.format("%s %s", FILE_ENCRYPTION_PASSWORD, DB_PASSWORD))
                        .driverClassName(DRIVER_CLASS)
                        .build(),
                "edge-h2-" + INITIAL_APP_TYPE);
        // The routing data source gets the same mode, path, name, encryption and credentials used
        // for the initial pool.
        final AppTypeRoutingDataSource routingDataSource = new AppTypeRoutingDataSource(initialDataSource,
                INITIAL_APP_TYPE, H2_MODE, H2_PATH, H2_NAME, FILE_ENCRYPTION, FILE_ENCRYPTION_PASSWORD,
                DB_PASSWORD, DB_USERNAME, DRIVER_CLASS);
        log.info("DataSourceConfig created AppTypeRoutingDataSource");
        return routingDataSource;
    }
}

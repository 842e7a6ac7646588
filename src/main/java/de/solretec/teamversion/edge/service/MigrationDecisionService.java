package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.config.AppTypeDataSourceService;
import de.solretec.teamversion.edge.config.AppTypeMigrationResult;
import de.solretec.teamversion.edge.config.AppTypeStructureMigration;
import de.solretec.teamversion.edge.config.DataSourceConfig;
import de.solretec.teamversion.edge.config.MigrationDecisionState;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;

import java.io.File;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static de.solretec.teamversion.edge.config.DataSourceConfig.H2_MODE;
import static de.solretec.teamversion.edge.config.DataSourceConfig.H2_NAME;
import static de.solretec.teamversion.edge.config.DataSourceConfig.H2_PATH;

/**
 * Resolves the pending choice of appType for legacy flat data, and seeds an appType from that data
 * at login when no choice is needed.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class MigrationDecisionService {

    private final AppTypeDataSourceService appTypeDataSourceService;
    private final CouchbaseDbService couchbaseDbService;
    private final LogTransportService logTransportService;

    /**
     * True when a manual appType migration decision is pending.
     */
    public boolean isDecisionPending() {
        return MigrationDecisionState.isPending();
    }

    /**
     * Reads the last logged-in user from the legacy flat DB; null unless a decision is pending.
     */
    public String readLastLoggedInUserHint() {
        // Returns null without touching the flat DB unless a decision is pending.
        if (!MigrationDecisionState.isPending()) {
            return null;
        }
        return AppTypeStructureMigration.readLastLoggedInUserFromFlatDb(
                H2_MODE, H2_PATH, H2_NAME, "CIPHER=AES", DataSourceConfig.FILE_ENCRYPTION_PASSWORD, DataSourceConfig.DB_PASSWORD, "root");
    }

    /**
     * Migrates the legacy flat data into the chosen appType, then clears the pending state,
     * switches to that appType and closes the Couchbase database.
     * On failure the pending state is kept and the exception is rethrown.
     */
    public synchronized void decide(String appType) {
        // Lowercases and trims, so " TEAM " becomes "team". Null stays null and is rejected below.
        String target = appType == null ? null : appType.toLowerCase().trim();
        // The argument is checked before the pending state, so bad input always gets
        // IllegalArgumentException, even when nothing is pending.
        if (!"cmu".equals(target) && !"team".equals(target)) {
            throw new IllegalArgumentException("app_type must be 'cmu' or 'team'");
        }
        if (!MigrationDecisionState.isPending()) {
            throw new IllegalStateException("No appType migration decision is pending");
        }

        // Taken before the migration so both the failure report and the success report cover its
        // full duration.
        long start = System.currentTimeMillis();
        try {
            AppTypeStructureMigration.migrateForDecision(
                    target, H2_MODE, H2_PATH, H2_NAME, Utils.getAppProperty("app.storage.root_dir"),
                    Utils.getAppProperty("app.couchbaselite.path"), "CIPHER=AES", DataSourceConfig.FILE_ENCRYPTION_PASSWORD, DataSourceConfig.DB_PASSWORD, "root");
        } catch (Exception e) {
            log.error("Migration decision '{}' failed — pending state kept, flat data untouched: {}",
                    target, e.getMessage(), e);
            // reportOutcomeToGraylog swallows its own errors, so the rethrow below always happens.
            reportOutcomeToGraylog(AppTypeMigrationResult.pendingDecision("decision migration failed", e.getMessage())
                    .withDurationMs(System.currentTimeMillis() - start));
            throw new RuntimeException("Migration into '" + target + "' failed: " + e.getMessage(), e);
        }

        // Runs only after the migration returned. On failure the method has already thrown, so the
        // pending state survives and decide can be called again. The state is cleared first, then
        // the appType is switched, then Couchbase is closed.
        MigrationDecisionState.setPending(false);
        appTypeDataSourceService.switchToAppType(target);
        couchbaseDbService.closeDatabase();

        log.warn("Migration decision applied: appType '{}' is now active", target);
        reportOutcomeToGraylog(AppTypeMigrationResult.migrated(target, "resolved pending decision")
                .withDurationMs(System.currentTimeMillis() - start));
    }

    /**
     * Never throws, so a failed report cannot change the outcome of decide.
     */
    private void reportOutcomeToGraylog(AppTypeMigrationResult outcome) {
        try {
            logTransportService.forwardSingleMessage(outcome.toGraylogMessage());
        } catch (Exception e) {
            log.warn("Failed to report migration decision outcome to Graylog: {}", e.getMessage());
        }
    }

    /**
     * Migrates the legacy flat DB into the given appType when no structure migration marker is
     * present, the target DB does not exist yet and the flat DB's last logged-in user is the one
     * logging in. Failures are logged and never propagate.
     */
    public synchronized void lateSeedFromFlatDbIfApplicable(String targetAppType, String username) {
        // Shares the instance monitor with decide, so a late seed and a decision never migrate at
        // the same time on this bean.
        try {
            // A null or blank type or user skips quietly, like every other check here.
            if (StringUtils.isAnyBlank(targetAppType, username)) {
                return;
            }
            String target = targetAppType.toLowerCase().trim();
            if (!"cmu".equals(target) && !"team".equals(target)) {
                return;
            }
            // Marker present: the flat DB has already been claimed by a completed structure migration.
            if (AppTypeStructureMigration.isMigrationMarkerPresent(H2_PATH)) {
                log.info("Late-seed skipped for appType '{}': structure migration already completed (marker present), flat DB already claimed", target);
                return;
            }
            File h2Dir = new File(H2_PATH);
            File flatDb = new File(h2Dir, H2_NAME + ".mv.db");
            // For example, the target "team" gives H2_PATH/team/H2_NAME.mv.db.
            File targetDb = new File(new File(h2Dir, target), H2_NAME + ".mv.db");
            if (!flatDb.exists() || targetDb.exists()) {
                return; // nothing to seed, or the target DB already exists
            }
            String flatUser = AppTypeStructureMigration.readLastLoggedInUserFromFlatDb(
                    H2_MODE, H2_PATH, H2_NAME, "CIPHER=AES", DataSourceConfig.FILE_ENCRYPTION_PASSWORD, DataSourceConfig.DB_PASSWORD, "root");
            // A null flat user skips the seed. The name compare ignores case, and only the login
            // name is trimmed.
            if (flatUser == null || !flatUser.equalsIgnoreCase(username.trim())) {
                return; // flat data belongs to another user
            }
            log.warn("Late-seeding appType '{}' from legacy flat DB for user '{}' "
                    + "(target DB missing, flat DB belongs to this user)", target, flatUser);
            // Unlike decide, this leaves the pending state and the active appType unchanged.
            AppTypeStructureMigration.migrateForDecision(
                    target, H2_MODE, H2_PATH, H2_NAME, Utils.getAppProperty("app.storage.root_dir"),
                    Utils.getAppProperty("app.couchbaselite.path"), "CIPHER=AES", DataSourceConfig.FILE_ENCRYPTION_PASSWORD, DataSourceConfig.DB_PASSWORD, "root");
        } catch (Exception e) {
            // Never fail the login
            log.error("Late seed from legacy flat DB failed — continuing with normal login: {}", e.getMessage(), e);
        }
    }
}

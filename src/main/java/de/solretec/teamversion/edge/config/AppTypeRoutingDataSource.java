package de.solretec.teamversion.edge.config;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Custom DataSource implementation that routes to different appType-specific databases.
 * Each appType gets its own H2 database file.
 */
public class AppTypeRoutingDataSource extends AbstractRoutingDataSource {

    private static final Logger log = LoggerFactory.getLogger(AppTypeRoutingDataSource.class);

    /** Marker file in the h2 directory that persists the last known active appType on disk. */
    public static final String CURRENT_APP_TYPE_MARKER_FILE = ".current_apptype";

    /** Maximum number of simultaneous connections in the HikariCP pool. */
    public static final int MAX_POOL_SIZE = Math.max(32, Runtime.getRuntime().availableProcessors() * 4 + 8);

    /** Maximum time (ms) to wait for a free connection. */
    public static final long CONNECTION_TIMEOUT_MS = 10_000L;

    /** Duration (ms) after which a held connection is reported as a potential leak. */
    public static final long LEAK_DETECTION_THRESHOLD_MS = 60_000L;

    /**
     * Applies centrally tuned HikariCP pool settings to a HikariDataSource.
     * Used for all dynamically created appType DataSources here.
     *
     * @param dataSource the DataSource to tune (non-Hikari instances are left untouched)
     * @param poolName   name reported in HikariCP diagnostics
     * @return the same DataSource instance for fluent use
     */
    public static DataSource applyPoolTuning(DataSource dataSource, String poolName) {
        // Pattern matching; a null DataSource fails the test and takes the warning branch.
        if (dataSource instanceof HikariDataSource hikari) {
            hikari.setMaximumPoolSize(MAX_POOL_SIZE);
            hikari.setMinimumIdle(2);
            hikari.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
            hikari.setLeakDetectionThreshold(LEAK_DETECTION_THRESHOLD_MS);
            hikari.setPoolName(poolName);
            log.info("Applied Hikari pool tuning to '{}': maximumPoolSize={}, connectionTimeout={}ms",
                poolName, MAX_POOL_SIZE, CONNECTION_TIMEOUT_MS);
        } else {
            log.warn("applyPoolTuning: DataSource for '{}' is not a HikariDataSource ({}) — pool tuning skipped",
                poolName, dataSource == null ? "null" : dataSource.getClass().getName());
        }
        return dataSource;
    }

    /**
     * Keys are lower-cased appTypes. computeIfAbsent is atomic per key, so concurrent first
     * accesses create one pool and run Flyway once.
     */
    private final ConcurrentHashMap<String, DataSource> appTypeDataSources = new ConcurrentHashMap<>();

    private final String h2Mode;
    private final String h2Path;
    private final String h2Name;
    private final String fileEncryption;
    private final String encryptionPassword;
    private final String dbPassword;
    private final String dbUsername;
    private final String driverClass;

    /**
     * Constructor with the initial appType DataSource.
     * Important: The initialAppType must match the appType that the initialDataSource is already
     * pointing to, because no Flyway migrations are run on this DataSource here.
     */
    public AppTypeRoutingDataSource(
            DataSource initialDataSource,
            String initialAppType,
            String h2Mode,
            String h2Path,
            String h2Name,
            String fileEncryption,
            String encryptionPassword,
            String dbPassword,
            String dbUsername,
            String driverClass) {

        this.h2Mode = h2Mode;
        this.h2Path = h2Path;
        this.h2Name = h2Name;
        this.fileEncryption = fileEncryption;
        this.encryptionPassword = encryptionPassword;
        this.dbPassword = dbPassword;
        this.dbUsername = dbUsername;
        this.driverClass = driverClass;

        // Pre-populate with the initial appType DataSource so no new one is created for it
        String key = initialAppType.toLowerCase().trim();
        this.appTypeDataSources.put(key, initialDataSource);
        this.setTargetDataSources(Map.of(key, initialDataSource));
        this.setDefaultTargetDataSource(initialDataSource);
        // Resolves the target map set just above. The constructor configures the parent directly
        // instead of through setter injection.
        this.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Used only by the parent's lookup. determineTargetDataSource below does its own
        // resolution.
        return AppTypeContextHolder.getRoutingKey();
    }

    @Override
    protected DataSource determineTargetDataSource() {
        String key = AppTypeContextHolder.getRoutingKey();
        // An unseen key creates a new database file and runs Flyway on the calling thread during
        // connection acquisition. If Flyway throws, nothing is stored and the next access retries.
        return appTypeDataSources.computeIfAbsent(key, this::createAppTypeDataSource);
    }

    /**
     * Ensures that the DataSource for the given appType is initialized (database created + Flyway run).
     * Always call this BEFORE switching the context to a new appType, so that even a fresh (empty)
     * appType gets its database file created and Flyway migrations applied.
     *
     * @param appType the appType to ensure (can be null/blank, in which case it is ignored)
     */
    public void ensureInitialized(String appType) {
        if (appType == null || appType.isBlank()) return;
        // Lower-cased but not trimmed. Callers must pass already-trimmed keys so they match the
        // map.
        String key = appType.toLowerCase();
        appTypeDataSources.computeIfAbsent(key, this::createAppTypeDataSource);
    }

    /**
     * Closes and removes the HikariCP pool for the given appType.
     * A later access to this appType creates a new pool.
     *
     * @param appType the appType whose pool should be closed
     */
    public void closeAppTypeDataSource(String appType) {
        if (appType == null || appType.isBlank()) return;
        String key = appType.toLowerCase();
        DataSource removed = appTypeDataSources.remove(key);
        // A removed non-Hikari DataSource is dropped without being closed.
        if (removed instanceof HikariDataSource hikari) {
            log.info("Closing DataSource for appType '{}'", key);
            hikari.close();
        }
    }

    /**
     * Returns the DataSource for a specific appType without making it the current routing target.
     * Returns null if no DataSource has been created yet for that appType.
     *
     * @param appType the appType
     * @return the DataSource, or null if not yet initialized
     */
    public DataSource getDataSourceForAppType(String appType) {
        if (appType == null || appType.isBlank()) return null;
        // Lookup only. It never creates a DataSource, unlike ensureInitialized.
        return appTypeDataSources.get(appType.toLowerCase());
    }

    /**
     * Detects the active appType from the h2 directory of this instance.
     *
     * @return the detected appType, or the default appType
     * @see #detectInitialAppTypeFromPath(String, String)
     */
    public String detectInitialAppType() {
        return detectInitialAppTypeFromPath(h2Path, h2Name);
    }

    /**
     * Static version of {@link #detectInitialAppType()} that works without an instance.
     *
     * <p>Scanning strategy (in order):
     * <ol>
     *   <li>Read the {@code .current_apptype} marker file inside the H2Path directory.
     *       It wins if the database file of that appType exists.</li>
     *   <li>Compare last-modified timestamps of {@code <subdir>/<h2Name>.mv.db} files. The
     *       most recently modified wins.</li>
     *   <li>Fall back to the default appType "team".</li>
     * </ol></p>
     *
     * @param h2Path the h2 base path from application properties
     * @param h2Name the h2 database name
     * @return the detected appType, or "team" as default
     */
    public static String detectInitialAppTypeFromPath(String h2Path, String h2Name) {
        log.info("detectInitialAppTypeFromPath: scanning h2 directory '{}'", h2Path);
        System.out.println("detectInitialAppTypeFromPath: scanning h2 directory '" + h2Path + "'");
        try {
            File h2Dir = new File(h2Path);
            if (!h2Dir.exists() || !h2Dir.isDirectory()) {
                log.info("detectInitialAppType: h2 directory '{}' does not exist, defaulting to '{}'", h2Path, AppTypeContextHolder.FALLBACK_APP_TYPE);
                System.out.println("detectInitialAppType: h2 directory '" + h2Path + "' does not exist, defaulting to '" + AppTypeContextHolder.FALLBACK_APP_TYPE + "'");
                return AppTypeContextHolder.FALLBACK_APP_TYPE;
            }

            String dbFileName = h2Name + ".mv.db";

            // Prefer the persisted marker: it records the active appType.
            String fromMarker = readCurrentAppTypeMarker(h2Path);
            if (fromMarker != null) {
                // The marker must point to an EXISTING database file; otherwise it is treated
                // as stale and the mtime-based scan decides.
                boolean markerDbExists = new File(new File(h2Dir, fromMarker), dbFileName).isFile();
                if (markerDbExists) {
                    log.info("detectInitialAppType: marker file resolved appType '{}'", fromMarker);
                    System.out.println("detectInitialAppType: marker file resolved appType '" + fromMarker + "'");
                    return fromMarker;
                }
                log.warn("detectInitialAppType: marker file says '{}' but no DB at '{}' — ignoring marker, falling back to mtime scan",
                    fromMarker, new File(new File(h2Dir, fromMarker), dbFileName).getAbsolutePath());
                System.out.println("detectInitialAppType: marker file says '" + fromMarker + "' but no DB at '"
                    + new File(new File(h2Dir, fromMarker), dbFileName).getAbsolutePath() + "' — ignoring marker");
            }

            String bestAppType = null;
            long latestModified = -1;

            // listFiles returns null when the directory cannot be read. That case is handled like
            // an empty directory.
            File[] subDirs = h2Dir.listFiles(File::isDirectory);
            if (subDirs == null || subDirs.length == 0) {
                log.info("detectInitialAppType: no subdirectories in '{}', defaulting to '{}'", h2Path, AppTypeContextHolder.FALLBACK_APP_TYPE);
                System.out.println("detectInitialAppType: no subdirectories in '" + h2Path + "', defaulting to '" + AppTypeContextHolder.FALLBACK_APP_TYPE + "'");
                return AppTypeContextHolder.FALLBACK_APP_TYPE;
            }

                for (File subDir : subDirs) {
                    File dbFile = new File(subDir, dbFileName);
                    if (dbFile.exists() && dbFile.isFile()) {
                        long lastMod = dbFile.lastModified();
                        log.info("detectInitialAppType: found DB for appType '{}', lastModified={}", subDir.getName(), lastMod);
                        System.out.println("detectInitialAppType: found DB for appType '" + subDir.getName() + "', lastModified=" + lastMod);
                        // Strict comparison: on equal mtimes the first directory listed wins, and
                        // listFiles gives no ordering guarantee.
                        if (lastMod > latestModified) {
                            latestModified = lastMod;
                            // Lower-cased to match map keys. A folder "Team" yields "team".
                            bestAppType = subDir.getName().toLowerCase();
                        }
                    }
                }

            if (bestAppType != null) {
                log.info("detectInitialAppType: most recently modified DB belongs to appType '{}' (mtime fallback)", bestAppType);
                System.out.println("detectInitialAppType: most recently modified DB belongs to appType '" + bestAppType + "' (mtime fallback)");
                return bestAppType;
            }

            log.info("detectInitialAppType: no DB files found, defaulting to '{}'", AppTypeContextHolder.FALLBACK_APP_TYPE);
            System.out.println("detectInitialAppType: no DB files found, defaulting to '" + AppTypeContextHolder.FALLBACK_APP_TYPE + "'");
            return AppTypeContextHolder.FALLBACK_APP_TYPE;
        } catch (Exception e) {
            log.warn("detectInitialAppType: error scanning h2 directory, defaulting to '{}': {}", AppTypeContextHolder.FALLBACK_APP_TYPE, e.getMessage());
            System.out.println("detectInitialAppType: error scanning h2 directory, defaulting to '" + AppTypeContextHolder.FALLBACK_APP_TYPE + "': " + e.getMessage());
            return AppTypeContextHolder.FALLBACK_APP_TYPE;
        }
    }

    /**
     * Persists the given appType into the marker file in the h2 directory so that
     * {@link #detectInitialAppTypeFromPath} resolves it on the next startup.
     * Best-effort: logs a warning and continues if the file cannot be written.
     *
     * @param appType the active appType to persist
     */
    public void writeCurrentAppTypeMarker(String appType) {
        writeCurrentAppTypeMarker(h2Path, appType);
    }

    /**
     * Reads the appType stored in the marker file of the given h2 directory.
     *
     * @param h2Path the h2 base path from application properties
     * @return the normalized (lower-cased, trimmed) appType, or null if no valid marker exists
     */
    public static String readCurrentAppTypeMarker(String h2Path) {
        if (h2Path == null || h2Path.isBlank()) return null;
        File markerFile = new File(h2Path, CURRENT_APP_TYPE_MARKER_FILE);
        if (!markerFile.exists() || !markerFile.isFile()) return null;
        try {
            String content = Files.readString(markerFile.toPath(), StandardCharsets.UTF_8).trim().toLowerCase();
            return content.isEmpty() ? null : content;
        } catch (Exception e) {
            log.warn("readCurrentAppTypeMarker: could not read marker file '{}': {}", markerFile.getAbsolutePath(), e.getMessage());
            return null;
        }
    }

    /**
     * Persists an appType into the marker file of the given h2 directory.
     * Best-effort: logs a warning and continues if the file cannot be written.
     *
     * @param h2Path  the h2 base path from application properties
     * @param appType the active appType to persist
     */
    public static void writeCurrentAppTypeMarker(String h2Path, String appType) {
        if (h2Path == null || h2Path.isBlank() || appType == null || appType.isBlank()) {
            log.warn("writeCurrentAppTypeMarker: skipping — h2Path or appType is null/blank (h2Path='{}', appType='{}')", h2Path, appType);
            return;
        }
        String normalized = appType.toLowerCase().trim();
        try {
            File h2Dir = new File(h2Path);
            if (!h2Dir.exists()) {
                // The mkdirs result is not checked. A failure surfaces in writeString and is
                // caught below.
                h2Dir.mkdirs();
            }
            File targetFile = new File(h2Dir, CURRENT_APP_TYPE_MARKER_FILE);
            Path target = targetFile.toPath();
            Path tmp = new File(h2Dir, CURRENT_APP_TYPE_MARKER_FILE + ".tmp").toPath();
            // Written to a temp file, then moved, so a reader never sees a half-written marker.
            // The fallback replace is not atomic.
            Files.writeString(tmp, normalized, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFailed) {
                // Atomic move not supported — fall back to a plain replace.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("writeCurrentAppTypeMarker: wrote appType '{}' to '{}'", normalized, target);
        } catch (Exception e) {
            log.warn("writeCurrentAppTypeMarker: could not write marker file in '{}': {}", h2Path, e.getMessage());
        }
    }

    private DataSource createAppTypeDataSource(String appTypeKey) {
        // Build the database path: h2Path/appTypeKey/h2Name
        String appTypePath = Paths.get(h2Path, appTypeKey).toString();
        // Example: mode "file", path "/data/h2", key "team", name "edge" gives
        // "jdbc:h2:file:/data/h2/team/edge". Only this URL is logged, not fullUrl or the password.
        String dbUrl = String.format("jdbc:h2:%s:%s/%s", h2Mode, appTypePath, h2Name);
        String fullUrl = String.format("%s;%s", dbUrl, fileEncryption);
        String fullPassword = String.format("%s %s", encryptionPassword, dbPassword);

        log.info("Creating DataSource for appType '{}' - URL: {}", appTypeKey, dbUrl);

        DataSource ds = applyPoolTuning(
            DataSourceBuilder.create()
                .url(fullUrl)
                .username(dbUsername)
                .password(fullPassword)
                .driverClassName(driverClass)
                .build(),
            "edge-h2-" + appTypeKey);

        // Run Flyway migrations for the new DataSource
        try {
            runFlywayMigrations(ds, appTypeKey);
        } catch (RuntimeException e) {
            if (ds instanceof HikariDataSource hikari) {
                hikari.close();
            }
            throw e;
        }

        return ds;
    }

    /**
     * Runs Flyway database migrations for the specified DataSource.
     * This creates all necessary tables and schema if they don't exist.
     *
     * @param dataSource the DataSource to run migrations on
     * @param appTypeKey the appType key for logging purposes
     */
    private void runFlywayMigrations(DataSource dataSource, String appTypeKey) {
        log.info("Running Flyway migrations for appType '{}'...", appTypeKey);
        try {
            // Flyway skips migrations already recorded in the database, so an existing file only
            // receives newer migrations.
            Flyway flyway = Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration")
                .load();

            flyway.migrate();

            log.info("Flyway migrations completed for appType '{}'", appTypeKey);
        } catch (Exception e) {
            log.error("Flyway migration failed for appType '{}': {}", appTypeKey, e.getMessage(), e);
            // Propagates through computeIfAbsent, so the failed appType gets no map entry.
            throw new RuntimeException("Failed to run Flyway migrations for appType: " + appTypeKey, e);
        }
    }
}

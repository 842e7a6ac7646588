package de.solretec.teamversion.edge.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.logstash.logback.marker.Markers;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-time, idempotent migration from the pre-appType flat storage layout
 * to the appType-isolated layout.
 *
 * <h3>Old flat layout:</h3>
 * <pre>
 *   h2Path/databaseName.mv.db
 *   h2Path/databaseName.trace.db
 *   couchbasePath/*.cblite2/
 *   storageRootDir/uploaded_files/...
 * </pre>
 *
 * <h3>New isolated layout:</h3>
 * <pre>
 *   h2Path/&lt;appType&gt;/databaseName.mv.db
 *   couchbasePath/&lt;appType&gt;/*.cblite2/
 *   storageRootDir/uploaded_files/&lt;appType&gt;/...
 *   h2Path/.migrated_to_apptype_structure  ← marker file
 * </pre>
 *
 * <h3>Invariants & safety</h3>
 * <ul>
 *   <li>appType is resolved <b>confidently</b> from the {@code roles} column of the
 *       user named by the old flat DB's {@code lastLoggedInUser} preference:
 *       {@code current-mobile-user} only → cmu; {@code team-*} only → team; both,
 *       none or unreadable → <b>no automatic decision</b> → pending decision
 *       (nothing is touched, no marker). A disagreeing {@code appType} preference
 *       only produces a WARN, never a decision. An explicit decision is applied via
 *       {@link #migrateForDecision}. Never "default to cmu".</li>
 *   <li>Idempotent: skips if the marker file already exists.</li>
 *   <li>H2 files and the couchbaselite DBs are copied <b>by directory listing</b>
 *       into a {@code &lt;appType&gt;.migrating} staging dir, sizes are verified, and
 *       only then promoted (atomic rename when possible). {@code uploaded_files}
 *       entries are moved through a staging dir the same way.</li>
 *   <li>Retry with delay for transient file locks.</li>
 *   <li>The old H2 and couchbaselite files are kept.</li>
 *   <li>The marker and the current appType marker are written only after every
 *       copy verified.</li>
 * </ul>
 */
public class AppTypeStructureMigration {

	private static final Logger log = LoggerFactory.getLogger(AppTypeStructureMigration.class);

	/**
	 * Lives in the H2 root rather than inside an appType dir, so it can be found before any
	 * appType is known.
	 */
	private static final String MIGRATION_MARKER_FILE = ".migrated_to_apptype_structure";

	/** Suffix for the staging directory used during the copy → verify → commit migration. */
	private static final String STAGING_SUFFIX = ".migrating";

	/** Log marker value for migration log lines of this feature. */
	public static final String LOG_FEATURE = "appTypeMigration";

	// --- Retry configuration (overridable in tests) ---
	static int lockRetryAttempts = 5;
	/**
	 * Non-final and package-visible so tests can shorten the retries. Both the H2 open loop and
	 * the file copy loop read these values.
	 */
	static long lockRetryDelayMs = 2000;

	// --- H2 lock detection ---
	private static final int H2_ERROR_DATABASE_ALREADY_OPEN = 90020;

	/**
	 * Executes the one-time migration if needed (roles-only, confident).
	 *
	 * <p>The marker file is written ONLY after every copy has been verified, so a
	 * migration that fails mid-way can be safely re-run. If an appType subdirectory
	 * already contains the database, the marker is created and nothing is
	 * migrated.</p>
	 *
	 * @param h2Mode             H2 connection mode
	 * @param h2Path             H2 root path (flat DBs directly here)
	 * @param h2Name             H2 database name
	 * @param storageRootDir     Root for uploaded_files
	 * @param couchbaseLitePath  Root for couchbaselite files
	 * @param fileEncryption     H2 file encryption options
	 * @param encryptionPassword H2 encryption password prefix
	 * @param dbPassword         H2 DB password
	 * @param dbUsername         H2 username
	 * @return the migration status; on a pending decision nothing has been touched.
	 */
	public static AppTypeMigrationResult migrateIfNeeded(
			String h2Mode, String h2Path, String h2Name,
			String storageRootDir, String couchbaseLitePath,
			String fileEncryption, String encryptionPassword,
			String dbPassword, String dbUsername) {
		long startMs = System.currentTimeMillis();

		System.out.println("[AppTypeStructureMigration] migrateIfNeeded() ENTER");
		System.out.println("[AppTypeStructureMigration]   h2Mode=" + h2Mode + " h2Path=" + h2Path + " h2Name=" + h2Name);
		System.out.println("[AppTypeStructureMigration]   storageRootDir=" + storageRootDir + " couchbaseLitePath=" + couchbaseLitePath);

		// Null or blank paths end the run before anything is touched and no marker is written, so
		// this check repeats on every start.
		if (isBlank(h2Path) || isBlank(h2Name) || isBlank(storageRootDir) || isBlank(couchbaseLitePath)) {
			System.out.println("[AppTypeStructureMigration] RESULT: required config missing (null/blank) -> NOT_NEEDED");
			return AppTypeMigrationResult.notNeeded("required config missing (null/blank h2/storage/couchbase paths)")
					.withDurationMs(System.currentTimeMillis() - startMs);
		}

		File h2Dir = new File(h2Path);
		File markerFile = new File(h2Dir, MIGRATION_MARKER_FILE);
		String dbFileName = h2Name + ".mv.db";
		File oldDbFile = new File(h2Dir, dbFileName);

		try {
			// Always sweep known locations for interrupted staging dirs, even when a
			// marker is present.
			cleanupStagingDirs(h2Dir, new File(couchbaseLitePath));

			System.out.println("[AppTypeStructureMigration]   markerFile=" + markerFile.getAbsolutePath() + " exists=" + markerFile.exists());
			// 1. Marker file check (fastest exit)
			if (markerFile.exists()) {
				System.out.println("[AppTypeStructureMigration] RESULT: marker exists -> NOT_NEEDED");
				return AppTypeMigrationResult.notNeeded("marker file present — already migrated")
						.withDurationMs(System.currentTimeMillis() - startMs);
			}

			System.out.println("[AppTypeStructureMigration]   oldDbFile=" + oldDbFile.getAbsolutePath() + " exists=" + oldDbFile.exists());
			// 2. No old flat DB → nothing to migrate (fresh install)
			if (!oldDbFile.exists()) {
				System.out.println("[AppTypeStructureMigration] RESULT: no flat DB -> creating marker, NOT_NEEDED");
				// Later starts then stop at step 1, even if a flat DB is placed here afterwards.
				createMarkerFile(markerFile);
				return AppTypeMigrationResult.notNeeded("no legacy flat-structure H2 database found")
						.withDurationMs(System.currentTimeMillis() - startMs);
			}

			// 3. Already migrated (appType subdirectories with DBs exist)
			if (hasAppTypeSubdirectories(h2Dir, dbFileName)) {
				System.out.println("[AppTypeStructureMigration] RESULT: appType subdirectories already exist -> creating marker, NOT_NEEDED");
				createMarkerFile(markerFile);
				return AppTypeMigrationResult.notNeeded("appType subdirectories already present")
						.withDurationMs(System.currentTimeMillis() - startMs);
			}

			// 4. Old flat DB exists without appType subdirs → migrate. appType is
			// resolved CONFIDENTLY from the user's roles, NEVER defaulted.
			System.out.println("[AppTypeStructureMigration] old flat DB detected, determining appType (roles only)");
			String appType = determineAppTypeConfidently(h2Mode, h2Path, h2Name, fileEncryption,
					encryptionPassword, dbPassword, dbUsername);
			if (appType == null) {
				// Ambiguous / unreadable → NO DECISION. Touch NOTHING (no copy, no
				// delete, no marker).
				System.out.println("[AppTypeStructureMigration] RESULT: appType NOT confident -> PENDING_DECISION (nothing touched, no marker)");
				return AppTypeMigrationResult.pendingDecision(
								"appType could not be determined confidently from roles")
						.withDurationMs(System.currentTimeMillis() - startMs);
			}

			performMigration(appType, h2Mode, h2Path, h2Name, storageRootDir,
					couchbaseLitePath, fileEncryption, encryptionPassword, dbPassword, dbUsername);

			System.out.println("[AppTypeStructureMigration] RESULT: MIGRATED to '" + appType + "'");
			return AppTypeMigrationResult.migrated(appType, "confident via lastLoggedInUser roles")
					.withDurationMs(System.currentTimeMillis() - startMs);

		} catch (Exception e) {
			// Fail-safe: an error must NOT be treated as "go migrate" — the marker is
			// not written, so the result is a pending decision.
			System.out.println("[AppTypeStructureMigration] EXCEPTION: " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace(System.out);
			// By this point the couchbase data may already be copied and uploaded_files moved. A
			// rerun skips those targets because they are non-empty, and resumes with the H2 copy.
			return AppTypeMigrationResult.pendingDecision("migration failed — fail-safe", e.getMessage())
					.withDurationMs(System.currentTimeMillis() - startMs);
		}
	}

	/**
	 * Runs the migration for an explicitly chosen appType. Skips the role-based
	 * auto-detection but still performs the full guarded copy → verify → commit
	 * and writes the marker, exactly like the automatic path.
	 *
	 * @param appType "cmu" or "team"
	 */
	public static synchronized void migrateForDecision(String appType,
			String h2Mode, String h2Path, String h2Name,
			String storageRootDir, String couchbaseLitePath,
			String fileEncryption, String encryptionPassword,
			String dbPassword, String dbUsername) throws IOException {
		// " Team " becomes "team", and the normalized value is used as the directory name under
		// all three roots. Only calls to this method are serialized by the class lock;
		// migrateIfNeeded does not take it.
		String normalized = appType.toLowerCase().trim();
		System.out.println("[AppTypeStructureMigration] migrateForDecision('" + normalized + "')");
		log.warn(Markers.append("feature", LOG_FEATURE),
				"AppTypeStructureMigration: migrating legacy flat DB into '{}' by explicit decision/late-seed", normalized);
		// Resume/repair: sweep leftover staging dirs from interrupted migrations
		// BEFORE the guarded copies look at the (possibly partial) appType targets.
		cleanupStagingDirs(new File(h2Path), new File(couchbaseLitePath));
		// There is no marker check here. An already migrated install reaches performMigration,
		// where an existing .mv.db in the H2 target is refused.
		performMigration(normalized, h2Mode, h2Path, h2Name, storageRootDir,
				couchbaseLitePath, fileEncryption, encryptionPassword, dbPassword, dbUsername);
	}

	/**
	 * Core migration: copy old flat data into the target appType directory, seed it,
	 * write the marker and the current appType marker.
	 *
	 * <p>H2 and the couchbaselite DB are copied copy → verify → commit via a
	 * {@code <appType>.migrating} staging directory and promoted via atomic rename.
	 * {@code uploaded_files} entries are moved through a staging directory. All
	 * content lookups go through the OLD source directory <b>listing</b>.</p>
	 */
	private static void performMigration(String appType,
			String h2Mode, String h2Path, String h2Name,
			String storageRootDir, String couchbaseLitePath,
			String fileEncryption, String encryptionPassword,
			String dbPassword, String dbUsername) throws IOException {

		File h2Dir = new File(h2Path);
		File markerFile = new File(h2Dir, MIGRATION_MARKER_FILE);

		File h2FinalDir = new File(h2Dir, appType);

		// 1. Refuse to start if the H2 target directory already holds a database.
		if (h2FinalDir.isDirectory()) {
			// This repeats the check in copyH2FilesStaged, but runs before anything is touched.
			// uploaded_files are moved rather than copied, and could not be put back after a later
			// refusal.
			File[] existingDbs = h2FinalDir.listFiles((d, n) -> n.toLowerCase().endsWith(".mv.db"));
			if (existingDbs != null && existingDbs.length > 0) {
				throw new IOException("H2 target directory '" + h2FinalDir.getAbsolutePath()
						+ "' already contains a database — refusing to overwrite");
			}
		}
		// 2. Copy couchbaselite DBs into couchbasePath/<appType>/ (staged, verified, committed)
		copyCouchbaseLiteFilesStaged(couchbaseLitePath, appType);

		// 3. Move uploaded_files into uploaded_files/<appType>/ (exclude appType subdirs).
		// NOT gated on the marker: an interrupted run may have moved files but not
		// written the marker. moveUploadedFiles() itself skips its target if it is
		// already present (resume case).
		moveUploadedFiles(storageRootDir, appType);

		// 4. Copy H2 files AFTER couchbaselite + uploaded_files succeeded, so a
		// failure there can never leave an orphaned .mv.db behind.
		copyH2FilesStaged(h2Dir, appType);

		// 5 + 6. Seed the appType preference and write the markers ONLY after every
		// copy verified.
		writeResolvedAppTypeIntoMigratedDb(h2Mode, h2Path, h2Name, appType,
				fileEncryption, encryptionPassword, dbPassword, dbUsername);
		// The current appType marker is written last, after the migration marker.
		createMarkerFile(markerFile);
		AppTypeRoutingDataSource.writeCurrentAppTypeMarker(h2Path, appType);

		log.info(Markers.append("feature", LOG_FEATURE),
				"AppTypeStructureMigration: migration completed for appType '{}'", appType);
	}

	/**
	 * Opens the OLD flat H2 database and resolves the appType ONLY from the roles of
	 * the last-logged-in user. A stored {@code appType} preference is a WARN hint
	 * only and can never create a decision. Returns {@code null} (no decision) for
	 * an ambiguous role combination or an unreadable DB. A locked DB is retried.
	 */
	private static String determineAppTypeConfidently(String h2Mode, String h2Path, String h2Name,
			String fileEncryption, String encryptionPassword,
			String dbPassword, String dbUsername) {
		// IFEXISTS=TRUE makes H2 fail instead of creating an empty database, so a missing file
		// ends in no decision. Example: mode "file", path "/data/h2", name "app" and options
		// "CIPHER=AES" give "jdbc:h2:file:/data/h2/app;CIPHER=AES;IFEXISTS=TRUE".
		String dbUrl = String.format("jdbc:h2:%s:%s/%s;%s;IFEXISTS=TRUE", h2Mode, h2Path, h2Name, fileEncryption);
		// With H2 file encryption the password is the file password and the user password joined
		// by one space; "fk" and "pw" give "fk pw".
		String password = encryptionPassword + " " + dbPassword;
		System.out.println("[AppTypeStructureMigration] determineAppTypeConfidently: connecting via " + dbUrl);
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			log.error("AppTypeStructureMigration: H2 driver not found", e);
			return null;
		}

		int attempt = 1;
		// With the defaults (5 attempts, 2000 ms), a locked DB is opened five times with four
		// pauses, about 8 s in total, before giving up. Any other SQLException ends the loop on
		// its first occurrence.
		while (attempt <= lockRetryAttempts) {
			try (Connection conn = DriverManager.getConnection(dbUrl, dbUsername, password)) {
				return classifyFromConnection(conn);
			} catch (SQLException e) {
				// A lock is recognised by H2's error code or by the message text, and both lead to
				// the same retry.
				boolean locked = e.getErrorCode() == H2_ERROR_DATABASE_ALREADY_OPEN
						|| (e.getMessage() != null && e.getMessage().contains("already in use"));
				System.out.println("[AppTypeStructureMigration]   open attempt " + attempt + "/" + lockRetryAttempts
						+ " failed (locked=" + locked + "): " + e.getMessage());
				// The last attempt does not sleep; it falls through to the no-decision return.
				if (locked && attempt != lockRetryAttempts) {
					try {
						Thread.sleep(lockRetryDelayMs);
						attempt++;
						continue;
					} catch (InterruptedException ie) {
						// The interrupt flag is restored for the caller, and returning null turns
						// the interruption into a pending decision instead of a guess.
						Thread.currentThread().interrupt();
						return null;
					}
				}
				// Unreadable → no decision. fail-safe: do not silently default to cmu.
				log.warn("AppTypeStructureMigration: cannot read old DB ({} attempt(s), locked={}): {}",
						attempt, locked, e.getMessage());
				return null;
			} catch (Exception e) {
				System.out.println("[AppTypeStructureMigration]   open failed (non-SQL): " + e.getMessage());
				log.warn("AppTypeStructureMigration: error reading old DB: {}", e.getMessage());
				return null;
			}
		}
		// Reached only when lockRetryAttempts is zero or negative. Then no open is attempted and
		// no decision results.
		return null;
	}

	/**
	 * Classifies the old flat DB on an already-open connection: roles of
	 * {@code lastLoggedInUser} → "cmu"/"team", else {@code null} (no decision).
	 * A disagreeing preference is logged as WARN and otherwise ignored.
	 */
	private static String classifyFromConnection(Connection conn) {
		String lastLoggedInUser = readPreference(conn, "lastLoggedInUser");
		String storedAppType = readPreference(conn, "appType");
		System.out.println("[AppTypeStructureMigration]   lastLoggedInUser='" + lastLoggedInUser
				+ "' storedAppType='" + storedAppType + "' (pref is hint-only)");

		// Without a user there are no roles to read, so the DB is treated as ambiguous.
		if (lastLoggedInUser == null || lastLoggedInUser.isBlank()) {
			System.out.println("[AppTypeStructureMigration]   no lastLoggedInUser -> NOT confident");
			return null;
		}
		String roles = readUserRoles(conn, lastLoggedInUser);
		RoleClassification classification = classifyRoles(roles);
		System.out.println("[AppTypeStructureMigration]   roles='" + roles + "' classification=" + classification);
		if (classification != RoleClassification.CMU && classification != RoleClassification.TEAM) {
			// BOTH or NONE → ambiguous → NO decision. fail-safe: do nothing.
			return null;
		}
		String fromRoles = classification == RoleClassification.CMU ? "cmu" : "team";
		// The comparison is trimmed and case-insensitive, so " CMU " agrees with "cmu". A missing
		// preference produces no warning.
		if (storedAppType != null && !fromRoles.equalsIgnoreCase(storedAppType.trim())) {
			// A stale preference must never produce a decision — roles win and
			// the mismatch is only logged.
			log.warn("AppTypeStructureMigration: storedAppType='{}' disagrees with role-derived '{}' — roles win",
					storedAppType, fromRoles);
		}
		System.out.println("[AppTypeStructureMigration]   CONFIDENT via roles -> '" + fromRoles + "'");
		return fromRoles;
	}

	/** Role classification — only CMU and TEAM are decisive. */
	private enum RoleClassification { NONE, CMU, TEAM, BOTH }

	/**
	 * Classifies the comma-separated roles by split-trim-lowercase tokens.
	 * Exactly "current-mobile-user" → CMU; a token starting with "team-" → TEAM;
	 * both present → BOTH (ambiguous); neither → NONE.
	 */
	private static RoleClassification classifyRoles(String roles) {
		// Null or blank roles, which includes a user row that was not found, give NONE.
		if (roles == null || roles.isBlank()) return RoleClassification.NONE;
		boolean hasCmu = false;
		boolean hasTeam = false;
		// Tokens are trimmed and lowercased. "Team-Admin, Current-Mobile-User" is BOTH; "team"
		// without a hyphen and "current-mobile-user-x" match nothing.
		for (String role : roles.split(",")) {
			String r = role.trim().toLowerCase();
			if ("current-mobile-user".equals(r)) {
				hasCmu = true;
			} else if (r.startsWith("team-")) {
				hasTeam = true;
			}
		}
		if (hasCmu && hasTeam) return RoleClassification.BOTH;
		if (hasCmu) return RoleClassification.CMU;
		if (hasTeam) return RoleClassification.TEAM;
		return RoleClassification.NONE;
	}

	/**
	 * Writes the resolved {@code appType} into the MIGRATED target appType DB under
	 * the preference key {@code appType}, using {@code MERGE ... KEY(preference_key)}
	 * so an existing value is corrected rather than kept.
	 *
	 * <p>Only the copied target DB is written; the old source DB is untouched.
	 * A failure is logged but never aborts the already-committed copy.</p>
	 */
	private static void writeResolvedAppTypeIntoMigratedDb(String h2Mode, String h2Path, String h2Name,
			String appType, String fileEncryption, String encryptionPassword,
			String dbPassword, String dbUsername) {
		// Points at h2Path/<appType>/h2Name, the copy just committed; with appType "cmu" this
		// gives "jdbc:h2:file:/data/h2/cmu/app;...;IFEXISTS=TRUE". IFEXISTS keeps a missing copy
		// from being created empty here.
		String migratedDbUrl = String.format("jdbc:h2:%s:%s/%s/%s;%s;IFEXISTS=TRUE",
				h2Mode, h2Path, appType, h2Name, fileEncryption);
		String password = encryptionPassword + " " + dbPassword;
		System.out.println("[AppTypeStructureMigration] writeResolvedAppTypeIntoMigratedDb: '"
				+ appType + "' -> " + migratedDbUrl);
		try (Connection conn = DriverManager.getConnection(migratedDbUrl, dbUsername, password);
			 PreparedStatement ps = conn.prepareStatement(
					 // Upsert on preference_key: inserts the row or updates its value.
					 "MERGE INTO preferences_data (preference_key, preference_value, updated_at) "
							 + "KEY (preference_key) VALUES (?, ?, CURRENT_TIMESTAMP)")) {
			ps.setString(1, "appType");
			ps.setString(2, appType);
			int affected = ps.executeUpdate();
			System.out.println("[AppTypeStructureMigration]   MERGE affected " + affected + " row(s)");
			log.info("AppTypeStructureMigration: wrote appType='{}' into migrated DB ({} row(s) affected)", appType, affected);
		} catch (Exception e) {
			System.out.println("[AppTypeStructureMigration]   FAILED to write appType into migrated DB: " + e.getMessage());
			log.warn("AppTypeStructureMigration: could not write appType preference into migrated DB: {}", e.getMessage(), e);
		}
	}

	// ------------------------------------------------------------------ //
	//  Preference / user reading (on an OPEN connection)
	// ------------------------------------------------------------------ //

	/** Reads a value from {@code preferences_data} on an already-open connection. */
	private static String readPreference(Connection conn, String preferenceKey) {
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT preference_value FROM preferences_data WHERE preference_key = ?")) {
			ps.setString(1, preferenceKey);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is read. A query error, such as a missing table, is
				// logged at debug level and yields null, the same as an absent key.
				if (rs.next()) {
					return rs.getString("preference_value");
				}
			}
		} catch (Exception e) {
			log.debug("AppTypeStructureMigration: could not read preference '{}': {}", preferenceKey, e.getMessage());
		}
		return null;
	}

	/** Reads the FULL {@code roles} column of a user on an already-open connection. */
	private static String readUserRoles(Connection conn, String email) {
		try (PreparedStatement ps = conn.prepareStatement("SELECT roles FROM users WHERE email = ?")) {
			ps.setString(1, email);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row for this email is read; a query error yields null, which
				// classifies as NONE.
				if (rs.next()) {
					return rs.getString("roles");
				}
			}
		} catch (Exception e) {
			log.debug("AppTypeStructureMigration: could not read user roles for '{}': {}", email, e.getMessage());
		}
		return null;
	}

	// ------------------------------------------------------------------ //
	//  File operations
	// ------------------------------------------------------------------ //

	/**
	 * Deletes leftover {@code .migrating} staging directories from a previously
	 * interrupted migration under the H2 and couchbaselite roots.
	 */
	static void cleanupStagingDirs(File h2Dir, File couchbaseLiteDir) {
		for (File base : new File[]{h2Dir, couchbaseLiteDir}) {
			if (base == null || !base.isDirectory()) {
				continue;
			}
			File[] leftovers = base.listFiles(f -> f.isDirectory() && f.getName().endsWith(STAGING_SUFFIX));
			if (leftovers == null) {
				continue;
			}
			for (File leftover : leftovers) {
				System.out.println("[AppTypeStructureMigration]   deleting leftover staging dir " + leftover.getAbsolutePath());
				log.warn("AppTypeStructureMigration: deleting leftover staging dir '{}'", leftover.getAbsolutePath());
				org.apache.commons.io.FileUtils.deleteQuietly(leftover);
			}
		}
	}

	/**
	 * Copies the flat H2 files (*.db) to h2Path/&lt;appType&gt;/ — staged,
	 * size-verified and committed via atomic rename, so an interrupted run never
	 * leaves a partial non-empty target directory behind.
	 *
	 * <p>A target that already holds a {@code .mv.db} is refused instead of being
	 * overwritten; an empty target directory is replaced.</p>
	 */
	private static void copyH2FilesStaged(File h2Dir, String appType) throws IOException {
		File finalDir = new File(h2Dir, appType);
		// A target without a .mv.db is deleted recursively, together with anything else it holds,
		// so the rename below can create it. Files.move does not replace an existing target.
		if (finalDir.isDirectory()) {
			File[] existingDbs = finalDir.listFiles((d, n) -> n.toLowerCase().endsWith(".mv.db"));
			if (existingDbs != null && existingDbs.length > 0) {
				throw new IOException("H2 target directory '" + finalDir.getAbsolutePath()
						+ "' already contains a database — refusing to overwrite");
			}
			// Empty husk from an interrupted copy: replace it.
			org.apache.commons.io.FileUtils.deleteQuietly(finalDir);
		}

		// Every regular file ending in ".db" directly in the H2 root is staged, not only the files
		// of h2Name. Subdirectories, including the appType dirs, are skipped.
		File[] h2Files = h2Dir.listFiles((dir, name) -> {
			String lower = name.toLowerCase();
			// Flat-layout DB files, e.g. databaseName.mv.db, databaseName.trace.db
			return lower.endsWith(".db") && !new File(dir, name).isDirectory();
		});

		if (h2Files == null || h2Files.length == 0) {
			throw new IOException("No flat H2 files found under '" + h2Dir.getAbsolutePath() + "'");
		}

		File stagingDir = new File(h2Dir, appType + STAGING_SUFFIX);
		// Emptying the staging dir first makes sure only files copied in this run are promoted.
		// validateStagedCopy checks only the listed sources and would not notice stray leftovers.
		org.apache.commons.io.FileUtils.deleteQuietly(stagingDir);
		org.apache.commons.io.FileUtils.forceMkdir(stagingDir);

		for (File h2File : h2Files) {
			copyFileToDirectoryWithRetry(h2File, stagingDir);
			System.out.println("[AppTypeStructureMigration]   staged H2 file '" + h2File.getName() + "'");
			log.info("AppTypeStructureMigration: staged H2 file '{}'", h2File.getName());
		}
		validateStagedCopy(h2Files, stagingDir);
		atomicRename(stagingDir, finalDir);
		System.out.println("[AppTypeStructureMigration]   H2 staged copy committed -> " + finalDir.getAbsolutePath());
	}

	/**
	 * Copies couchbaselite DB directories (<code>*.cblite2</code>) found by listing
	 * the couchbaselite root to couchbasePath/&lt;appType&gt;/ — into a staging
	 * directory first, with per-DB size verification, then committed via atomic
	 * rename.
	 *
	 * <p>An existing target that already contains a <code>.cblite2</code> DB is
	 * treated as the result of an interrupted run of this migration and left
	 * unchanged.</p>
	 */
	private static void copyCouchbaseLiteFilesStaged(String couchbaseLitePath, String appType)
			throws IOException {
		File couchbaseLiteDir = new File(couchbaseLitePath);
		if (!couchbaseLiteDir.isDirectory()) {
			System.out.println("[AppTypeStructureMigration]   couchbaselite dir missing, nothing to copy");
			log.info("AppTypeStructureMigration: couchbaselite directory does not exist, nothing to copy");
			return;
		}

		File finalDir = new File(couchbaseLiteDir, appType);
		// Unlike the H2 copy, an existing couchbase DB in the target is not an error. The copy is
		// skipped and the migration goes on with the other steps.
		if (finalDir.exists()) {
			File[] existing = finalDir.listFiles(f -> f.isDirectory()
					&& f.getName().toLowerCase().endsWith(".cblite2"));
			if (existing != null && existing.length > 0) {
				// Interrupted resume: keep what is already there.
				System.out.println("[AppTypeStructureMigration]   couchbase target '" + finalDir.getAbsolutePath()
						+ "' already present — resuming, skipping couchbase copy");
				log.warn("AppTypeStructureMigration: couchbase target '{}' already present — "
						+ "resuming, skipping couchbase copy", finalDir.getAbsolutePath());
				return;
			}
		}

		// Listing-based discovery on the OLD source location only.
		File[] cbliteDirs = couchbaseLiteDir.listFiles(child ->
				child.isDirectory() && child.getName().toLowerCase().endsWith(".cblite2"));

		// With nothing to copy, no target dir is created and the migration continues.
		if (cbliteDirs == null || cbliteDirs.length == 0) {
			System.out.println("[AppTypeStructureMigration]   no .cblite2 dirs to copy");
			return;
		}

		File stagingDir = new File(couchbaseLiteDir, appType + STAGING_SUFFIX);
		org.apache.commons.io.FileUtils.deleteQuietly(stagingDir);
		org.apache.commons.io.FileUtils.forceMkdir(stagingDir);

		for (File cbliteDir : cbliteDirs) {
			org.apache.commons.io.FileUtils.copyDirectoryToDirectory(cbliteDir, stagingDir);
			System.out.println("[AppTypeStructureMigration]   staged couchbaselite DB '" + cbliteDir.getName() + "'");
			log.info("AppTypeStructureMigration: staged couchbaselite DB '{}'", cbliteDir.getName());

			// Verify the staged copy matches the source before committing.
			File stagedCopy = new File(stagingDir, cbliteDir.getName());
			// sizeOfDirectory sums the sizes of all files below each .cblite2 dir. On a mismatch
			// the whole staging dir is discarded, including DBs that already passed.
			long srcSize = org.apache.commons.io.FileUtils.sizeOfDirectory(cbliteDir);
			long dstSize = org.apache.commons.io.FileUtils.sizeOfDirectory(stagedCopy);
			if (srcSize != dstSize) {
				org.apache.commons.io.FileUtils.deleteQuietly(stagingDir);
				throw new IOException("Staged couchbase copy size mismatch for '" + cbliteDir.getName()
						+ "': src=" + srcSize + " staged=" + dstSize);
			}
		}

		// Clear any previous target without a DB before committing.
		org.apache.commons.io.FileUtils.deleteQuietly(finalDir);
		// finalDir was deleted just before, so the rename creates it instead of colliding with an
		// existing directory.
		atomicRename(stagingDir, finalDir);
		System.out.println("[AppTypeStructureMigration]   couchbaselite staged copy committed -> " + finalDir.getAbsolutePath());
	}

	/**
	 * Copies a single file to the target directory with retry logic
	 * to handle transient file locks.
	 */
	private static void copyFileToDirectoryWithRetry(File src, File destDir) throws IOException {
		IOException last = null;
		// Any IOException is retried, not only lock errors; with the defaults that is five
		// attempts and four 2000 ms pauses. The last failure is kept as the cause of the final
		// exception.
		for (int attempt = 1; attempt <= lockRetryAttempts; attempt++) {
			try {
				org.apache.commons.io.FileUtils.copyFileToDirectory(src, destDir);
				return;
			} catch (IOException e) {
				last = e;
				System.out.println("[AppTypeStructureMigration]   copy attempt " + attempt + "/" + lockRetryAttempts
						+ " for '" + src.getName() + "' failed: " + e.getMessage());
				log.warn("AppTypeStructureMigration: copy of '{}' failed on attempt {}: {}",
						src.getName(), attempt, e.getMessage());
				if (attempt == lockRetryAttempts) {
					break;
				}
				try {
					Thread.sleep(lockRetryDelayMs);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					// The interrupt flag is restored, and the copy aborts at once instead of
					// continuing the retries.
					throw new IOException("Interrupted while retrying copy of '" + src.getName() + "'", ie);
				}
			}
		}
		throw new IOException("Could not copy '" + src.getName() + "' into '" + destDir.getAbsolutePath()
				+ "' after " + lockRetryAttempts + " attempt(s)", last);
	}

	/** Verifies every source file has an identically-sized counterpart in {@code stagedDir}. */
	static void validateStagedCopy(File[] sourceFiles, File stagedDir) throws IOException {
		for (File src : sourceFiles) {
			File staged = new File(stagedDir, src.getName());
			if (!staged.isFile()) {
				throw new IOException("Staged copy missing file '" + src.getName() + "' in " + stagedDir.getAbsolutePath());
			}
			// Only presence and byte length are compared, not content, so a different file of the
			// same size passes.
			if (staged.length() != src.length()) {
				throw new IOException("Staged copy size mismatch for '" + src.getName()
						+ "': src=" + src.length() + " staged=" + staged.length());
			}
		}
	}

	/** Promotes {@code stagingDir} to {@code finalDir} — atomic rename when possible, plain fallback otherwise. */
	private static void atomicRename(File stagingDir, File finalDir) throws IOException {
		try {
			Files.move(stagingDir.toPath(), finalDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception atomicFailed) {
			try {
				// If both moves fail, the staging copy is deleted, so no half-committed directory
				// remains under the staging name.
				Files.move(stagingDir.toPath(), finalDir.toPath());
			} catch (Exception plainFailed) {
				org.apache.commons.io.FileUtils.deleteQuietly(stagingDir);
				throw new IOException("Could not commit staged dir to '" + finalDir.getAbsolutePath()
						+ "': " + plainFailed.getMessage(), plainFailed);
			}
		}
	}

	/**
	 * Moves all files/directories from storageRootDir/uploaded_files/ root
	 * into storageRootDir/uploaded_files/&lt;appType&gt;/ (excluding the
	 * {@code team} and {@code cmu} subdirectories).
	 *
	 * <p>All content is moved into a {@code <appType>.migrating} staging directory
	 * first; the staging dir is then promoted to the final target. A non-empty
	 * target is left as it is and nothing is moved.</p>
	 */
	private static void moveUploadedFiles(String storageRootDir, String appType) throws IOException {
		File uploadedFilesDir = new File(storageRootDir, "uploaded_files");
		if (!uploadedFilesDir.exists() || !uploadedFilesDir.isDirectory()) {
			log.info("AppTypeStructureMigration: uploaded_files directory does not exist, nothing to move");
			return;
		}

		File finalDir = new File(uploadedFilesDir, appType);
		// An empty target is removed so the move below can create it. A non-empty one means an
		// earlier run already committed, and nothing is moved again.
		if (finalDir.isDirectory()) {
			File[] existing = finalDir.listFiles();
			if (existing != null && existing.length > 0) {
				// Interrupted resume — keep the existing target.
				log.warn("AppTypeStructureMigration: uploaded_files target '{}' already present — resuming, skipping move",
						finalDir.getAbsolutePath());
				return;
			}
			org.apache.commons.io.FileUtils.deleteQuietly(finalDir);
		}

		// This staging dir is not emptied first and is not swept by cleanupStagingDirs. Entries
		// left in it by an interrupted move are kept and promoted together with the rest.
		File stagingDir = new File(uploadedFilesDir, appType + STAGING_SUFFIX);
		org.apache.commons.io.FileUtils.forceMkdir(stagingDir);

		File[] children = uploadedFilesDir.listFiles();
		if (children != null) {
			for (File child : children) {
				String childName = child.getName().toLowerCase();

				// Skip the team/cmu subdirectories and the staging dir itself
				if (childName.equals("team") || childName.equals("cmu")
						|| child.getName().equals(stagingDir.getName())) {
					continue;
				}

				if (child.isDirectory()) {
					org.apache.commons.io.FileUtils.moveDirectoryToDirectory(child, stagingDir, true);
				} else {
					org.apache.commons.io.FileUtils.moveFileToDirectory(child, stagingDir, true);
				}
				log.info("AppTypeStructureMigration: staged uploaded_files entry '{}'", child.getName());
			}
		}

		try {
			// The target is absent at this point, and Files.move does not replace an existing one.
			// If the fallback move also fails, the staged entries stay in the staging dir for a
			// later run.
			Files.move(stagingDir.toPath(), finalDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception atomicFailed) {
			Files.move(stagingDir.toPath(), finalDir.toPath());
		}
		System.out.println("[AppTypeStructureMigration]   uploaded_files staged move committed -> " + finalDir.getAbsolutePath());
		log.info("AppTypeStructureMigration: uploaded_files staged move committed -> {}", finalDir.getAbsolutePath());
	}

	// ------------------------------------------------------------------ //
	//  Marker / detection helpers
	// ------------------------------------------------------------------ //

	private static boolean hasAppTypeSubdirectories(File h2Dir, String dbFileName) {
		// Any subdirectory holding a file named like the flat DB counts, whatever its name. So
		// leftover "<appType>.migrating" dirs must already be swept when this runs, which
		// migrateIfNeeded does before step 1.
		File[] subDirs = h2Dir.listFiles(File::isDirectory);
		if (subDirs == null) {
			return false;
		}
		for (File subDir : subDirs) {
			File dbFile = new File(subDir, dbFileName);
			if (dbFile.exists()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * Read-only check whether the migration marker file exists, without triggering
	 * the migration itself.
	 */
	public static boolean isMigrationMarkerPresent(String h2Path) {
		if (isBlank(h2Path)) {
			return false;
		}
		return new File(new File(h2Path), MIGRATION_MARKER_FILE).exists();
	}

	/**
	 * Read-only access to the {@code lastLoggedInUser} hint from the OLD flat
	 * database. Not used for the automatic migration decision. Returns
	 * {@code null} when no hint is present or the DB is unreadable.
	 */
	public static String readLastLoggedInUserFromFlatDb(String h2Mode, String h2Path, String h2Name,
			String fileEncryption, String encryptionPassword, String dbPassword, String dbUsername) {
		String dbUrl = String.format("jdbc:h2:%s:%s/%s;%s;IFEXISTS=TRUE", h2Mode, h2Path, h2Name, fileEncryption);
		String password = encryptionPassword + " " + dbPassword;
		// Unlike determineAppTypeConfidently, there is no driver load and no lock retry here, so a
		// locked DB simply yields null.
		try (Connection conn = DriverManager.getConnection(dbUrl, dbUsername, password)) {
			return readPreference(conn, "lastLoggedInUser");
		} catch (Exception e) {
			log.debug("AppTypeStructureMigration: could not read lastLoggedInUser hint: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Creates the (empty) migration marker file.
	 */
	private static void createMarkerFile(File markerFile) {
		try {
			markerFile.getParentFile().mkdirs();
			// createNewFile leaves an existing marker as it is. Failures are only logged, so the
			// result is unaffected and the next start repeats the checks.
			markerFile.createNewFile();
			log.info("AppTypeStructureMigration: created marker file '{}'", markerFile.getAbsolutePath());
		} catch (IOException e) {
			log.warn("AppTypeStructureMigration: could not create marker file: {}", e.getMessage());
		}
	}

}

/*
 * Keeps the signed-in identity (OAuth access token, user, and team with its members) in local
 * repositories and in memory, and rebuilds it from three backend endpoints. initIdentity validates
 * a token response, fetches the user profile, team and app packages in parallel, can switch to
 * another appType database, and replaces the stored identity rows in one transaction, optionally
 * wiping synced data. It then reloads the identity and publishes a snapshot.
 * refreshIdentityUserDataIfPossible re-fetches the same data with the stored token while online,
 * at most once per 60 seconds unless forced, and invalidateCurrentIdentity deletes the stored
 * token and shuts down replication. loadIdentity is the single routine that rebuilds
 * currentIdentity from the repositories; every public method here that can change currentIdentity
 * holds the shared lock.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.UserMissingRoleForAppTypeException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.config.AppTypeDataSourceService;
import de.solretec.teamversion.edge.data.mapper.AppPackageMapper;
import de.solretec.teamversion.edge.data.mapper.OAuthAccessTokenMapper;
import de.solretec.teamversion.edge.data.mapper.TeamMapper;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.OAuthAccessToken;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.entity.AppPackageEntity;
import de.solretec.teamversion.edge.data.model.entity.OAuthAccessTokenEntity;
import de.solretec.teamversion.edge.data.model.entity.TeamEntity;
import de.solretec.teamversion.edge.data.model.entity.UserEntity;
import de.solretec.teamversion.edge.data.repository.ActionDataRepository;
import de.solretec.teamversion.edge.data.repository.AppPackageRepository;
import de.solretec.teamversion.edge.data.repository.CachedDataRepository;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.OAuthAccessTokenRepository;
import de.solretec.teamversion.edge.data.repository.StorageDataRepository;
import de.solretec.teamversion.edge.data.repository.TeamRepository;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.event.IdentityInitializedEvent;
import de.solretec.teamversion.edge.event.IdentityInvalidatingEvent;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;
import de.solretec.teamversion.edge.service.couchbase.replicator.SyncGatewaySessionHelper;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.response.AppPackagesRemoteResponse;
import de.solretec.teamversion.edge.service.response.OAuthAccessTokenRemoteResponse;
import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;
import de.solretec.teamversion.edge.service.response.UserProfileRemoteResponse;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring singleton, so currentIdentity and lastRefreshAttempt are shared by all callers; the
 * readers getCurrentIdentityWithoutLoading, isAuthenticated and the fast path of getIdentity do
 * not take the lock.
 */
@Service
public class IdentityService {
  private static final Logger log = LoggerFactory.getLogger(IdentityService.class);

  protected final ApplicationEventPublisher applicationEventPublisher;
  protected final TransactionTemplate transactionTemplate;
  /**
   * Used for all three backend GETs; its URI template handler also supplies the host that stored
   * access tokens are keyed by (see getHost).
   */
  protected final RestTemplate shortTimeoutRestTemplate;
  protected final OAuthAccessTokenRepository oAuthAccessTokenRepository;
  protected final UserRepository userRepository;
  protected final TeamRepository teamRepository;
  protected final BackgroundJobService backgroundJobService;
  protected final CachedDataRepository cachedDataRepository;
  protected final AppPackageRepository appPackageRepository;
  protected final ActionDataRepository actionDataRepository;
  protected final JobDataRepository jobDataRepository;
  protected final StorageDataRepository storageDataRepository;
  protected final CouchbaseDbService couchbaseDbService;
  protected final StorageService storageService;
  protected final CouchbaseReplicatorHelper couchbaseReplicatorHelper;
  protected final SyncGatewaySessionHelper syncGatewaySessionHelper;
  protected final ValidatorHelper validator;
  protected final ConnectivityMonitor connectivityMonitor;
  protected final PreferencesHelper preferencesHelper;
  protected final AppTypeDataSourceService appTypeDataSourceService;

  /**
   * Monitor held by initIdentity, both refresh paths, invalidation, setCurrentIdentity,
   * ensureIdentityDataInCurrentDb and the slow path of getIdentity, so a refresh cannot interleave
   * with initIdentity's delete-and-save of the identity rows.
   */
  protected final Object lock = new Object();
  /**
   * Starts at EPOCH so the first refresh is never throttled by it; it is set before the remote
   * calls, so a failed attempt still blocks non-forced retries for 60 seconds.
   */
  protected volatile Instant lastRefreshAttempt = Instant.EPOCH;

  /**
   * Field-injected, unlike the constructor dependencies; loadIdentity uses it to broadcast an
   * empty message on /topic/identity-invalidated whenever the identity becomes null.
   */
  @Autowired
  private SimpMessagingTemplate wsMessaging;

  /**
   * URI template expanded with an "appType" variable by fetchRemoteUserProfile.
   */
  @Value("${app.backend.user_profile_by_app_type_uri}")
  protected String userProfileRemoteUri;

  /**
   * URI template expanded with an "appType" variable by fetchRemoteTeam.
   */
  @Value("${app.backend.team_by_app_type_uri}")
  protected String teamRemoteUri;

  /**
   * Used as is, with no variable expansion, by fetchRemoteAppPackages.
   */
  @Value("${app.backend.app_packages_uri}")
  protected String appPackagesRemoteUri;

  /**
   * Supplies CouchbaseDbService with the id of the signed-in user (or null if there is none),
   * used to mark which user updated a document.
   */
  @PostConstruct
  protected void registerUpdatedByUserSupplier() {
    // The supplier reads the field without the lock and without loading, so it returns null both
    // when nobody is signed in and when the identity has not been loaded yet.
    couchbaseDbService.setUpdatedByUserSupplier(() -> (Long) Optional.ofNullable(this.getCurrentIdentityWithoutLoading())
        .map(Identity::getUser)
        .map(User::getId)
        .orElse(null));
  }

  /**
   * Null means not authenticated; loadIdentity sets it to null whenever the token, user or team
   * row is missing or loading fails.
   */
  protected Identity currentIdentity = null;

  /**
   * Passes no pendingAppType, so the data source stays as it is and the appType comes from the
   * stored APP_TYPE preference.
   */
  public void initIdentity(final OAuthAccessTokenRemoteResponse oauthAccessTokenResponse, final boolean wipeCouchbaseDb, final boolean hasUserChanged) {
    this.initIdentity(oauthAccessTokenResponse, wipeCouchbaseDb, hasUserChanged, null);
  }

  /**
   * @param pendingAppType When not blank, the APP_TYPE preference is written directly into the database of this appType
   *                       and the user data is fetched for it. The DataSource is switched to pendingAppType before the
   *                       identity data is written.
   */
  public void initIdentity(final OAuthAccessTokenRemoteResponse oauthAccessTokenResponse, boolean wipeCouchbaseDb, final boolean hasUserChanged, final String pendingAppType) {
    // The whole sequence runs under the lock; an exception from any step leaves the method and
    // releases it, and the steps already done are not undone.
    synchronized (lock) {
      // -------- validate OAuthAccessTokenResponse data input
      try {
        // Rejects the token response before any remote call or database write; the
        // ValidationException is wrapped so callers see an IllegalStateException.
        validator.validate(oauthAccessTokenResponse);
      } catch (ValidationException e) {
        log.error("initIdentity: OAuthAccessTokenResponse validation failed: {}", e.getMessage());
        throw new IllegalStateException("Could not validate OAuthAccessTokenResponse", e);
      }

      // -------- write the APP_TYPE preference directly into the target appType DB (bypassing routing)
      // before any fetches.
      if (pendingAppType != null && !pendingAppType.isBlank()) {
        log.info("initIdentity: writing APP_TYPE='{}' directly into target appType DB (bypassing routing)", pendingAppType);
        // This write is not undone if the fetches below fail, so the target database keeps the new
        // appType value even when initialization aborts.
        appTypeDataSourceService.writePreferenceToAppTypeDb(pendingAppType, "appType", pendingAppType);
      }

      // -------- effective appType for the subsequent API calls
      final String effectiveAppType = (pendingAppType != null && !pendingAppType.isBlank())
          ? pendingAppType.toLowerCase() : preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_TYPE, String.class, "team").toLowerCase();

      // response data holder instances
      UserProfileRemoteResponse userProfileResponse = null;
      TeamRemoteResponse teamResponse = null;
      AppPackagesRemoteResponse appPackagesResponse = null;

      // request three entities in parallel - with the effective appType
      // - future.join() within allOf throws a CompletionException wrapping any exception thrown inside the future
      // - future.get() throwing an exception becomes an ExecutionException
      try {
        // No executor is passed, so the three requests run on the common ForkJoinPool and all use
        // the access token from the new response, not any stored token.
        CompletableFuture<UserProfileRemoteResponse> userProfileResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteUserProfile(oauthAccessTokenResponse.getAccessToken(), effectiveAppType));
        CompletableFuture<TeamRemoteResponse> teamResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteTeam(oauthAccessTokenResponse.getAccessToken(), effectiveAppType));
        CompletableFuture<AppPackagesRemoteResponse> appPackagesResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteAppPackages(oauthAccessTokenResponse.getAccessToken()));
        // allOf completes only after all three futures finish; if any failed, join throws a
        // CompletionException, so the get() calls below are reached only when every fetch
        // succeeded.
        CompletableFuture.allOf(userProfileResponseFuture, teamResponseFuture, appPackagesResponseFuture).join();
        userProfileResponse = userProfileResponseFuture.get();
        teamResponse = teamResponseFuture.get();
        appPackagesResponse = appPackagesResponseFuture.get();
      } catch (Exception e) {
        log.info("exception in future get... exception type: {} - message: {}", e.getClass().getName(),
            e.getMessage());

        // -------- throw the HttpConnectivityException if there is one anywhere in the cause chain
        HttpConnectivityException connectivityEx = null;
        HttpClientErrorException httpError = null;

        // Walks the cause chain and keeps the first exception of each kind; the self-reference
        // check stops at a throwable whose cause is itself. Example: CompletionException caused by
        // HttpClientErrorException sets httpError.
        Throwable current = e;
        while (current != null && current != current.getCause()) {
          if (connectivityEx == null && current instanceof HttpConnectivityException) {
            connectivityEx = (HttpConnectivityException) current;
          }
          if (httpError == null && current instanceof HttpClientErrorException) {
            httpError = (HttpClientErrorException) current;
          }
          current = current.getCause();
        }

        // A missing-role response takes precedence over a connectivity error. Example: a 403 whose
        // body contains user_missing_role_for_app_type for appType "team" becomes
        // UserMissingRoleForAppTypeException naming "team".
        if (httpError != null
            && httpError.getResponseBodyAsString().contains("user_missing_role_for_app_type")) {
          throw new UserMissingRoleForAppTypeException(
              "User does not have the required role for app type: " + effectiveAppType, httpError);
        }

        // Rethrown unwrapped, so callers can catch HttpConnectivityException directly instead of
        // digging through CompletionException.
        if (connectivityEx != null) {
          throw connectivityEx;
        }

        // -------- any other error is wrapped and re-thrown
        throw new IllegalStateException("Error fetching remote user data", e);
      }

      // The token entity is given the mapped user's id (null if the user did not map) and the
      // current host, which is what loadIdentity later searches by.
      TeamEntity team = TeamMapper.toEntity(teamResponse);
      UserEntity user = UserMapper.toEntity(userProfileResponse.getData());
      OAuthAccessTokenEntity oAuthAccessToken = OAuthAccessTokenMapper.toEntity(oauthAccessTokenResponse, (Long) Optional.ofNullable(user).map(UserEntity::getId).orElse(null), this.getHost());
      List<AppPackageEntity> appPackages = appPackagesResponse.getData().stream().map(AppPackageMapper::toEntity).collect(Collectors.toList());

      // Checked before the data source switch and before any repository write, so a bad mapping
      // aborts with the old identity rows untouched; appPackages is not part of this check.
      if (team == null || user == null || oAuthAccessToken == null) {
        throw new IllegalStateException("Missing team, user or oauthAccessToken");
      }

      // Drops the signed-in user from the team listing, so saveAll(teamMembers) cannot overwrite
      // the profile row saved just before it. Example: team ids 1, 2, 3 for user 2 leaves members
      // 1 and 3.
      List<UserEntity> teamMembers = UserMapper.toEntities(teamResponse.getData()).stream().filter(member -> member.getId().longValue() != user.getId().longValue()).toList();

      // Capture the user's current APP_LOCALE before the DataSource-switch, so it can be
      // carried over to the new appType DB.
      String appLocaleToCarryOver = null;

      // -------- switch the DataSource to pendingAppType before writing anything,
      // regardless of whether wipeCouchbaseDb is true or false.
      if (pendingAppType != null && !pendingAppType.isBlank()) {
        // APP_LOCALE is read from the previous database before the switch, because after
        // switchToAppType the preferences helper reads the target one.
        appLocaleToCarryOver = preferencesHelper.get(PreferencesHelper.PreferenceKey.APP_LOCALE, String.class);
        log.info("initIdentity: switching DataSource to appType '{}' before writing identity data", pendingAppType);
        // After the switch, the replicator and the open Couchbase database are shut down before
        // any identity data is written.
        appTypeDataSourceService.switchToAppType(pendingAppType);
        couchbaseReplicatorHelper.deinit();
        couchbaseDbService.closeDatabase();
      }

      // -------- if the LAST_LOGGED_IN_USER stored in the pendingAppType database differs from the
      // incoming user, the stored data belongs to the previous user, so a full data wipe is forced.
      final boolean shouldWipeCouchbaseDb;
      if (pendingAppType != null && !pendingAppType.isBlank() && user != null) {
        String lastLoggedInUserForAppType = appTypeDataSourceService.readPreferenceFromAppTypeDb(pendingAppType, PreferencesHelper.PreferenceKey.LAST_LOGGED_IN_USER.getValue());
        String incomingUserEmail = user.getEmail();
        if (lastLoggedInUserForAppType != null && !lastLoggedInUserForAppType.isBlank() && !lastLoggedInUserForAppType.equalsIgnoreCase(incomingUserEmail)) {
          log.info("initIdentity: DIFFERENT user detected for appType '{}' (was: '{}', now: '{}'). Forcing full data wipe.", pendingAppType, lastLoggedInUserForAppType, incomingUserEmail);
          wipeCouchbaseDb = true;
        }
      }
      // Final copy needed because the transaction lambda can only capture effectively final
      // variables and wipeCouchbaseDb may have been reassigned above.
      shouldWipeCouchbaseDb = wipeCouchbaseDb;

      // Deleting all identity tables first means the stored identity holds exactly the new data,
      // so loadIdentity's latest-token-for-host lookup finds the new token; an exception inside
      // rolls the callback back through TransactionTemplate.
      transactionTemplate.execute((status) -> {
        this.appPackageRepository.deleteAll();
        this.cachedDataRepository.deleteAll();
        this.oAuthAccessTokenRepository.deleteAll();
        this.userRepository.deleteAll();
        this.teamRepository.deleteAll();

        this.teamRepository.save(team);
        this.userRepository.save(user);
        this.oAuthAccessTokenRepository.save(oAuthAccessToken);
        this.appPackageRepository.saveAll(appPackages);
        this.userRepository.saveAll(teamMembers);

        // currentIdentity still holds the previous identity here because loadIdentity has not run
        // yet, so its sync gateway session is the one deleted; the replicator is deinitialized
        // before its database is deleted.
        if (shouldWipeCouchbaseDb) {
          if (currentIdentity != null) {
            syncGatewaySessionHelper.deleteSession(currentIdentity);
          }
          couchbaseReplicatorHelper.deinit();
          couchbaseDbService.deleteDatabase(couchbaseReplicatorHelper);
          couchbaseDbService.compactDatabase();
          jobDataRepository.deleteAll();
          storageDataRepository.deleteAll();
          actionDataRepository.deleteAll();
          preferencesHelper.resetDefaults();
          storageService.deleteAllFiles();
        }
        return true;
      });

      // Rebuilds currentIdentity from the rows just saved and records LAST_LOGGED_IN_USER; if
      // loading fails, currentIdentity becomes null and the event below carries null, since
      // SerializationUtils.clone returns null for null.
      this.loadIdentity();

      // Write preferences directly to the CURRENT database using appTypeDataSourceService.
      appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS.getValue(), "false");

      // We only need to populate the database with sample data for a "new" User.
      // E.g. a new User that signs in for the first time (or, like, first time after wiping the database)
      if (hasUserChanged) {
        // Run only when the caller reports a changed user: it requests a sync, marks sample data
        // and preloaded files as not done, and flags the initial sync for this user.
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.TRIGGER_SYNC.getValue(), "true");
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED.getValue(), "false");
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.SAMPLE_DATA_FILES_PRELOADED.getValue(), "false");
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER.getValue(), "true");
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.LATEST_SUCCESSFUL_SYNC_DATE.getValue(), null);

        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION.getValue(), "true");

        // These keys are removed rather than set, so stop flags and job ids left by a previous
        // user do not carry over.
        appTypeDataSourceService.deletePreferenceFromCurrentDb(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS.getValue());
        appTypeDataSourceService.deletePreferenceFromCurrentDb(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP.getValue());
        appTypeDataSourceService.deletePreferenceFromCurrentDb(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE.getValue());
      }

      // -------- carry over the APP_LOCALE captured before the DataSource switch to the new appType database.
      if (appLocaleToCarryOver != null && !appLocaleToCarryOver.isBlank()) {
        // appLocaleToCarryOver is set only on the pendingAppType path, and it is written after the
        // wipe's resetDefaults, so the locale survives a full reset.
        log.info("initIdentity: carrying over APP_LOCALE '{}' from previous appType to new appType '{}'", appLocaleToCarryOver, pendingAppType);
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.APP_LOCALE.getValue(), appLocaleToCarryOver);
      }

      // -------- notify dependent Services that the Identity is initialized
      // clone the Identity to ensure a snapshot of the Identity at this point in time
      this.applicationEventPublisher.publishEvent(new IdentityInitializedEvent(this, SerializationUtils.clone(this.currentIdentity)));

      // Reached only on success; every failure above leaves by an exception before the event is
      // published.
      log.info("initIdentity: COMPLETED successfully for pendingAppType='{}'", pendingAppType);
    }
  }

  /**
   * Null permissions count as not legacy. Example: "own_inspections-edit,x" and "a,team-view"
   * match, while "x_team-view" does not, because a name must follow the start or a comma.
   */
  static boolean hasLegacyPermissionNames(final UserEntity user) {
    return user.getPermissions() != null && LEGACY_PERMISSION_NAME.matcher(user.getPermissions()).find();
  }

  /**
   * Non-forced form, subject to the 60-second throttle.
   */
  public void refreshIdentityUserDataIfPossible() {
    this.refreshIdentityUserDataIfPossible(false);
  }

  /**
   * Through the Spring proxy this runs on the async executor; it never throws, because the
   * delegate catches and logs all errors.
   */
  @Async
  public void async_refreshIdentityUserDataIfPossible(final boolean force) {
    this.refreshIdentityUserDataIfPossible(force);
  }

  /**
   * Loads the identity first, so currentIdentity reflects the database even when the method
   * returns early because the device is offline.
   */
  public void refreshIdentityUserDataIfPossible(final boolean force) {
    synchronized (lock) {
      this.loadIdentity();

      // only refresh the Identity if we are online
      if (this.currentIdentity == null || connectivityMonitor.getStatus() != ConnectivityMonitor.Status.ONLINE) {
        return;
      }

      try {
        // only grab the access token and user id from the Identity cause we use that as the reference data
        String existingAccessToken = this.currentIdentity.getOAuthAccessToken().getAccessToken();
        // Team and user are re-read from the repositories rather than taken from the in-memory
        // identity, so updatedAt reflects the stored row.
        TeamEntity existingTeam = teamRepository.findById(this.currentIdentity.getTeam().getId()).orElse(null);
        UserEntity existingUser = userRepository.findById(this.currentIdentity.getUser().getId()).orElse(null);

        if (existingAccessToken == null || existingTeam == null || existingUser == null) {
          throw new IllegalStateException("Could not find currently stored user or team data");
        }

        // skip if the user data was updated or a refresh was attempted within the last 60 seconds
        Instant refreshInterval = Instant.now().minusSeconds(60);
        // Example: user row updated 30 seconds ago with no legacy names means loadedRecently, so a
        // non-forced call skips; legacy names make it false, leaving lastRefreshAttempt as the
        // only throttle.
        boolean loadedRecently = existingUser.getUpdatedAt().isAfter(refreshInterval) && !hasLegacyPermissionNames(existingUser);
        if (!force && (loadedRecently || this.lastRefreshAttempt.isAfter(refreshInterval))) {
          log.debug("Skipping user data refresh, current user data loaded or refresh attempted recently.");
          return;
        }
        lastRefreshAttempt = Instant.now();

        // request entities in parallel
        String currentAppType = AppTypeContextHolder.getAppType();
        CompletableFuture<UserProfileRemoteResponse> userProfileResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteUserProfile(existingAccessToken, currentAppType));
        CompletableFuture<TeamRemoteResponse> teamResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteTeam(existingAccessToken, currentAppType));
        CompletableFuture<AppPackagesRemoteResponse> appPackagesResponseFuture = CompletableFuture.supplyAsync(() -> this.fetchRemoteAppPackages(existingAccessToken));
        // Only the profile and package futures are joined here; the team future is awaited by its
        // own get() below, and a failure there arrives as an ExecutionException.
        CompletableFuture.allOf(userProfileResponseFuture, appPackagesResponseFuture).join();
        UserProfileRemoteResponse userProfileResponse = userProfileResponseFuture.get();
        TeamRemoteResponse teamResponse = teamResponseFuture.get();
        AppPackagesRemoteResponse appPackagesResponse = appPackagesResponseFuture.get();

        TeamEntity newTeam = TeamMapper.toEntity(teamResponse);
        UserEntity newUser = UserMapper.toEntity(userProfileResponse.getData());
        List<AppPackageEntity> appPackages = appPackagesResponse.getData().stream().map(AppPackageMapper::toEntity).collect(Collectors.toList());

        if (newTeam == null) {
          throw new IllegalStateException("Could not map TeamRemoteResponse to TeamEntity");
        }

        if (newUser == null) {
          throw new IllegalStateException("Could not map UserProfileResponse to UserEntity");
        }

        // Data for a different user or team id is refused, so a token that now belongs to someone
        // else cannot overwrite the stored identity.
        if (newTeam.getId().longValue() != existingTeam.getId().longValue() || newUser.getId().longValue() != existingUser.getId().longValue()) {
          throw new IllegalStateException("UserProfileResponse data does not match currently stored user id or team id");
        }

        // team members without the user itself
        List<UserEntity> teamMembers = UserMapper.toEntities(teamResponse.getData()).stream().filter(member -> member.getId().longValue() != newUser.getId().longValue()).toList();

        // Only app packages are replaced wholesale; team and user rows are saved over, users not
        // in the response are not deleted, and the token and cached data are left untouched.
        transactionTemplate.execute((status) -> {
          // re-save all entities
          this.appPackageRepository.deleteAll();
          this.appPackageRepository.saveAll(appPackages);

          this.teamRepository.save(newTeam);
          this.userRepository.save(newUser);
          this.userRepository.saveAll(teamMembers);

          return true;
        });

        // reload the Identity from the updated data
        this.loadIdentity();
      } catch (Exception e) {
        // Every failure is only logged and never propagated; for an ExecutionException the cause's
        // message is logged, and the identity stays as loaded at the start.
        String message = e.getMessage();
        if (e instanceof ExecutionException) {
          message = ((ExecutionException) e).getCause().getMessage();
        }
        log.error("Problem refreshing identity user data: {}", message);
      }
    }
  }

  /**
   * Returns the shared instance itself, without cloning, loading or locking, and may be null.
   */
  public Identity getCurrentIdentityWithoutLoading() {
    return this.currentIdentity;
  }

  /**
   * Callers get a deep copy, so mutating it cannot change the shared identity; when none is
   * loaded, it loads under the lock and may still return null.
   */
  public Identity getIdentity() {
    if (currentIdentity != null) {
      return SerializationUtils.clone(currentIdentity);
    }

    synchronized (lock) {
      this.loadIdentity();
      return SerializationUtils.clone(currentIdentity);
    }
  }

  /**
   * Checks only the in-memory field and never triggers a load.
   */
  public boolean isAuthenticated() {
    return this.currentIdentity != null;
  }

  /**
   * Replaces the in-memory identity only; repositories, events and LAST_LOGGED_IN_USER are not
   * touched.
   */
  public void setCurrentIdentity(final Identity identity) {
    synchronized (lock) {
      this.currentIdentity = identity;
    }
  }

  public void invalidateCurrentIdentity() {
    synchronized (lock) {
      log.info("Will invalidate current identity");

      // notify dependent Services that the Identity is invalidating
      this.applicationEventPublisher.publishEvent(new IdentityInvalidatingEvent(this));

      // Jobs are stopped before the token is deleted and the database closed.
      this.backgroundJobService.stopAllJobs();

      // invalidate the access token by deleting it from our locally stored database
      transactionTemplate.execute((status) -> {
        // keep all synced databases and files, even though the Identity is currently invalid.
        this.oAuthAccessTokenRepository.deleteAll();
        return true;
      });

      // deleteSession needs the old identity, so this runs before loadIdentity clears it.
      if (currentIdentity != null) {
        syncGatewaySessionHelper.deleteSession(currentIdentity);
      }
      couchbaseReplicatorHelper.deinit();
      couchbaseDbService.closeDatabase();

      // The DataSource is not switched on logout; the current appType database stays as it is.
      log.info("Identity invalidated. Keeping current appType '{}' — no database switch on logout.", AppTypeContextHolder.getAppType());

      // With the token rows gone, loadIdentity finds no token for the host, sets currentIdentity
      // to null and broadcasts the invalidation to websocket clients.
      this.loadIdentity();
    }
  }

  /**
   * Copies the in-memory identity into whatever database is current, inserting only rows that are
   * absent (by id, or by access token for the token) and never overwriting existing ones.
   */
  public void ensureIdentityDataInCurrentDb() {
    synchronized (lock) {
      if (currentIdentity == null) {
        log.warn("ensureIdentityDataInCurrentDb: no current identity, nothing to copy");
        return;
      }
      log.info("ensureIdentityDataInCurrentDb: writing identity data to current database");
      transactionTemplate.execute((status) -> {
        TeamEntity team = TeamMapper.toEntity(currentIdentity.getTeam());
        UserEntity user = UserMapper.toEntity(currentIdentity.getUser());
        OAuthAccessTokenEntity oAuthAccessToken = OAuthAccessTokenMapper.toEntity(currentIdentity.getOAuthAccessToken());
        // Domain objects are mapped back to entities; a stored team, user or token with the same
        // key is left as it is.
        if (teamRepository.findById(team.getId()).isEmpty()) {
          teamRepository.save(team);
        }
        if (userRepository.findById(user.getId()).isEmpty()) {
          userRepository.save(user);
        }
        if (oAuthAccessTokenRepository.findByAccessToken(oAuthAccessToken.getAccessToken()).isEmpty()) {
          oAuthAccessTokenRepository.save(oAuthAccessToken);
        }
        // Members other than the signed-in user are copied only when the team has a user list and
        // the member's id is not stored yet.
        if (currentIdentity.getTeam().getUsers() != null) {
          currentIdentity.getTeam().getUsers().stream()
              .filter(u -> u.getId().longValue() != user.getId().longValue())
              .map(UserMapper::toEntity)
              .filter(u -> userRepository.findById(u.getId()).isEmpty())
              .forEach(userRepository::save);
        }
        return true;
      });
    }
  }

  /**
   * Chains the lookups: newest token for this host (highest id), then its user, then that user's
   * team, then all users with that team id. Callers hold the lock; it never throws.
   */
  protected void loadIdentity() {
    try {
      transactionTemplate.execute((status) -> {
        OAuthAccessToken oAuthAccessToken = this.oAuthAccessTokenRepository.findFirstByHostOrderByIdDesc(this.getHost()).map(OAuthAccessTokenMapper::toDomain).orElse(null);
        User user = Optional.ofNullable(oAuthAccessToken).map(OAuthAccessToken::getUserId).map(userRepository::findById).map(u -> UserMapper.toDomain(u.orElse(null))).orElse(null);
        Team team = Optional.ofNullable(user).map(User::getTeamId).map(teamRepository::findById).map(t -> TeamMapper.toDomain(t.orElse(null))).orElse(null);
        // Fully load team entity (including all users)
        List<User> teamMembers = Optional.ofNullable(team).map(Team::getId).map(userRepository::findByTeamId).orElse(List.of()).stream().map(UserMapper::toDomain).toList();

        // All three must be present; a missing token, user or team clears the identity and tells
        // websocket clients.
        if (oAuthAccessToken != null && user != null && team != null) {
          team.setUsers(teamMembers);
          this.currentIdentity = new de.solretec.teamversion.edge.data.model.Identity(oAuthAccessToken, team, user);
        } else {
          // notify clients that the identity is invalidated
          this.currentIdentity = null;
          this.wsMessaging.convertAndSend("/topic/identity-invalidated", "");
        }
        return true;
      });

      // update LAST_LOGGED_IN_USER whenever identity is loaded to track which user the current database belongs to.
      if (currentIdentity != null) {
        final String userEmail = currentIdentity.getUser().getEmail();
        appTypeDataSourceService.writePreferenceToCurrentDb(PreferencesHelper.PreferenceKey.LAST_LOGGED_IN_USER.getValue(), userEmail);
      }
    } catch (Exception e) {
      // any error while loading invalidates the identity
      log.error("Could not load identity", e);
      // notify clients that the identity is invalidated
      this.currentIdentity = null;
      this.wsMessaging.convertAndSend("/topic/identity-invalidated", "");
    }
  }

  @SuppressWarnings("DataFlowIssue")
  protected UserProfileRemoteResponse fetchRemoteUserProfile(final String accessToken, final String appType) {
    final HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(accessToken);
    headers.setContentType(MediaType.APPLICATION_JSON);

    // Always call the appType-specific endpoint (user_profile_by_app_type_uri).
    // A 4xx response containing user_missing_role_for_app_type is handled by initIdentity().
    final String buildUrl = UriComponentsBuilder.fromUriString(userProfileRemoteUri).buildAndExpand(Map.of("appType", appType)).toUriString();
    RequestEntity<Void> request = RequestEntity.get(buildUrl).headers(headers).build();

    try {
      UserProfileRemoteResponse userProfileResponse = shortTimeoutRestTemplate.exchange(request, UserProfileRemoteResponse.class).getBody();
      validator.validate(userProfileResponse);
      return userProfileResponse;
    } catch (HttpStatusCodeException e) {
      log.error("fetchRemoteUserProfile: HTTP {} from {} — body={}", e.getStatusCode(), buildUrl, e.getResponseBodyAsString());
      throw e;
    } catch (ValidationException e) {
      throw new IllegalStateException("Could not validate UserProfileResponse: " + e.getMessage());
    }
  }

  @SuppressWarnings("DataFlowIssue")
  protected AppPackagesRemoteResponse fetchRemoteAppPackages(final String accessToken) {
    final HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(accessToken);
    headers.setContentType(MediaType.APPLICATION_JSON);
    RequestEntity<Void> request = RequestEntity.get(appPackagesRemoteUri).headers(headers).build();

    try {
      AppPackagesRemoteResponse appPackagesResponse = shortTimeoutRestTemplate.exchange(request, AppPackagesRemoteResponse.class).getBody();
      validator.validate(appPackagesResponse);
      return appPackagesResponse;
    } catch (HttpStatusCodeException e) {
      log.error("fetchRemoteAppPackages: HTTP {} from {} — body={}", e.getStatusCode(), appPackagesRemoteUri, e.getResponseBodyAsString());
      throw e;
    } catch (ValidationException e) {
      throw new IllegalStateException("Could not validate AppPackagesResponse: " + e.getMessage());
    }
  }

  @SuppressWarnings("DataFlowIssue")
  protected TeamRemoteResponse fetchRemoteTeam(final String accessToken, final String appType) {
    final HttpHeaders headers = new HttpHeaders();
    headers.setBearerAuth(accessToken);
    headers.setContentType(MediaType.APPLICATION_JSON);
    final String buildUrl = UriComponentsBuilder.fromUriString(teamRemoteUri).buildAndExpand(Map.of("appType", appType)).toUriString();
    RequestEntity<?> request = RequestEntity.get(buildUrl).headers(headers).build();

    try {
      TeamRemoteResponse teamResponse = shortTimeoutRestTemplate.exchange(request, TeamRemoteResponse.class).getBody();
      validator.validate(teamResponse);
      return teamResponse;
    } catch (HttpStatusCodeException e) {
      log.error("fetchRemoteTeam: HTTP {} from {} — body={}", e.getStatusCode(), buildUrl, e.getResponseBodyAsString());
      throw e;
    } catch (ValidationException e) {
      throw new IllegalStateException("Could not validate TeamResponse: " + e.getMessage());
    }
  }

  /**
   * Expands "/" through the RestTemplate's URI handler and takes its host; tokens are saved and
   * looked up by this host, so tokens stored for another backend host are not loaded.
   */
  protected String getHost() {
    return shortTimeoutRestTemplate.getUriTemplateHandler().expand("/").getHost();
  }

  public IdentityService(final ApplicationEventPublisher applicationEventPublisher, final TransactionTemplate transactionTemplate, final RestTemplate shortTimeoutRestTemplate, final OAuthAccessTokenRepository oAuthAccessTokenRepository, final UserRepository userRepository, final TeamRepository teamRepository, final BackgroundJobService backgroundJobService, final CachedDataRepository cachedDataRepository, final AppPackageRepository appPackageRepository, final ActionDataRepository actionDataRepository, final JobDataRepository jobDataRepository, final StorageDataRepository storageDataRepository, final CouchbaseDbService couchbaseDbService, final StorageService storageService, final CouchbaseReplicatorHelper couchbaseReplicatorHelper, final SyncGatewaySessionHelper syncGatewaySessionHelper, final ValidatorHelper validator, final ConnectivityMonitor connectivityMonitor, final PreferencesHelper preferencesHelper, final AppTypeDataSourceService appTypeDataSourceService) {
    this.applicationEventPublisher = applicationEventPublisher;
    this.transactionTemplate = transactionTemplate;
    this.shortTimeoutRestTemplate = shortTimeoutRestTemplate;
    this.oAuthAccessTokenRepository = oAuthAccessTokenRepository;
    this.userRepository = userRepository;
    this.teamRepository = teamRepository;
    this.backgroundJobService = backgroundJobService;
    this.cachedDataRepository = cachedDataRepository;
    this.appPackageRepository = appPackageRepository;
    this.actionDataRepository = actionDataRepository;
    this.jobDataRepository = jobDataRepository;
    this.storageDataRepository = storageDataRepository;
    this.couchbaseDbService = couchbaseDbService;
    this.storageService = storageService;
    this.couchbaseReplicatorHelper = couchbaseReplicatorHelper;
    this.syncGatewaySessionHelper = syncGatewaySessionHelper;
    this.validator = validator;
    this.connectivityMonitor = connectivityMonitor;
    this.preferencesHelper = preferencesHelper;
    this.appTypeDataSourceService = appTypeDataSourceService;
  }

  // Matches legacy permission names like 'own_inspections-edit', 'own_scoped_inspections-edit',
  // 'own_inspection_list_templates-edit', 'team_inspectionitems-edit', 'team-view', 'team_inspections-order-edit', etc.
  // Each name must start at the beginning of the list or after a comma.
  private static final Pattern LEGACY_PERMISSION_NAME = Pattern.compile(
    "(^|,)own_(scoped_)?(inspections|inspectionitems|inspectionlists|inspectionsections|inspectionpoints" +
      "|customers|contractors|inventory_items|products|inspection_list_templates|system_inspection_list_templates" +
      "|text_templates|assessment_lists)-" +
      "|(^|,)team_inspection(items|lists|sections|points)-" +
      "|(^|,)(team_inspections-order-edit|team-view|team-edit)(,|$)"
  );
}

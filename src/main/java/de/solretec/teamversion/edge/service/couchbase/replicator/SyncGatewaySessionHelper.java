/*
 * Gets a Sync Gateway session for an identity by POSTing to the backend session endpoint with the
 * identity's OAuth token as bearer auth, along with the app version and platform. The response is
 * validated, its first session entry is mapped to an entity for the user's id, and that entity
 * replaces every stored session row inside one transaction. resolveSession and deleteSession share
 * a lock, so replacing the store and deleting a user's rows never interleave.
 * fetchSyncGatewaySession logs and rethrows HTTP, connectivity and validation failures, and wraps
 * anything else in HttpConnectivityException.
 */
package de.solretec.teamversion.edge.service.couchbase.replicator;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.ValidatorHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.data.mapper.SyncGatewaySessionMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.SyncGatewaySession;
import de.solretec.teamversion.edge.data.model.entity.SyncGatewaySessionEntity;
import de.solretec.teamversion.edge.data.repository.SyncGatewaySessionRepository;
import de.solretec.teamversion.edge.service.response.SyncGatewaySessionRemoteResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class SyncGatewaySessionHelper {

	private static final Logger log = LoggerFactory.getLogger(SyncGatewaySessionHelper.class);
	protected final Object lock = new Object();
	/**
	 * Lets resolveSession run deleteAll and save as one transaction, so if the save throws, the
	 * delete is rolled back with it.
	 */
	protected final TransactionTemplate transactionTemplate;
	protected final RestTemplate shortTimeoutRestTemplate;
	protected final SyncGatewaySessionRepository syncGatewaySessionRepository;
	protected final ValidatorHelper validator;
	protected final PreferencesHelper preferencesHelper;

	@Value("${app.backend.sync_gateway_session_uri}")
	protected String syncGatewaySessionUrl;

	public SyncGatewaySessionHelper(
		final TransactionTemplate transactionTemplate,
		final RestTemplate shortTimeoutRestTemplate,
		final SyncGatewaySessionRepository syncGatewaySessionRepository,
		final ValidatorHelper validator,
		final PreferencesHelper preferencesHelper
	) {
		this.transactionTemplate = transactionTemplate;
		this.shortTimeoutRestTemplate = shortTimeoutRestTemplate;
		this.syncGatewaySessionRepository = syncGatewaySessionRepository;
		this.validator = validator;
		this.preferencesHelper = preferencesHelper;
	}

	public SyncGatewaySession resolveSession(Identity identity) {
		synchronized (this.lock) {
			// Fails on a null identity before any network request is made.
			ObjectUtils.requireNonEmpty(identity, "Missing Identity");

			SyncGatewaySessionRemoteResponse syncGatewaySessionResponse = this.fetchSyncGatewaySession(identity.getOAuthAccessToken().getAccessToken());
			// Only the first entry in data is used. The entity built from it carries the
			// identity's user id.
			SyncGatewaySessionRemoteResponse.SessionData sessionData = syncGatewaySessionResponse.getData().get(0);

			SyncGatewaySessionEntity syncGatewaySessionEntity = SyncGatewaySessionMapper.toEntity(sessionData, identity.getUser().getId());
			// The entity returned by save is what gets mapped back, so the domain object reflects
			// the persisted row.
			return SyncGatewaySessionMapper.toDomain(
				this.transactionTemplate.execute((status) -> {
					// deleteAll drops sessions of every user, not just this one. After the
					// transaction commits, the saved session is the only row this method leaves
					// behind.
					this.syncGatewaySessionRepository.deleteAll();
					return this.syncGatewaySessionRepository.save(syncGatewaySessionEntity);
				})
			);
		}
	}


	public void deleteSession(Identity identity) {
		synchronized (this.lock) {
			// Removes only rows whose user id matches this identity, under the same lock as
			// resolveSession.
			this.syncGatewaySessionRepository.deleteByUserId(identity.getUser().getId());
		}
	}


	protected SyncGatewaySessionRemoteResponse fetchSyncGatewaySession(String accessToken) {
		var headers = new HttpHeaders();
		// The token is the identity's OAuth access token, handed in by resolveSession.
		headers.setBearerAuth(accessToken);
		headers.setContentType(MediaType.APPLICATION_JSON);

		try {
			Map<String, String> body = new HashMap<>();
			// An unset APP_VERSION preference becomes "unknown", so the body always carries both
			// app_version and device_platform.
			var appVersion = this.preferencesHelper.getOrDefault(
				PreferencesHelper.PreferenceKey.APP_VERSION,
				String.class,
				"unknown"
			);

			body.put("app_version", appVersion);
			body.put("device_platform", "desktop");

			var request = RequestEntity
				.post(this.syncGatewaySessionUrl)
				.headers(headers)
				.body(body);

			SyncGatewaySessionRemoteResponse syncGatewaySessionResponse = this.shortTimeoutRestTemplate
				.exchange(request, SyncGatewaySessionRemoteResponse.class)
				.getBody();

			// A response that fails validation raises ValidationException, which the second catch
			// logs and rethrows.
			this.validator.validate(syncGatewaySessionResponse);
			return syncGatewaySessionResponse;
		} catch (HttpClientErrorException | HttpServerErrorException | HttpConnectivityException e) {
			log.error("Could not fetch Sync Gateways Session: {}", e.getMessage());
			throw e;
		} catch (ValidationException e) {
			log.error("Could not validate SyncGatewaySessionResponse: {}", e.getMessage());
			throw e;
		} catch (Exception e) {
			log.error("Unexpected error fetching Sync Gateway Session: {}", e.getMessage(), e);
			throw new HttpConnectivityException("Unexpected error fetching Sync Gateway Session", e);
		}
	}
}

-- Initial H2 schema: one table per JPA entity (data/model/entity), plus preferences_data and
-- logging_events, which are also written through plain JDBC. Timestamps are UTC instants.

CREATE TABLE preferences_data (
    preference_key   VARCHAR(255) NOT NULL PRIMARY KEY,
    preference_value CLOB,
    created_at       TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at       TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE users (
    id                       BIGINT NOT NULL PRIMARY KEY,
    team_id                  BIGINT,
    first_name               VARCHAR(255),
    last_name                VARCHAR(255),
    email                    VARCHAR(255),
    language                 VARCHAR(32),
    roles                    VARCHAR(4096),
    permissions              CLOB,
    logo                     VARCHAR(2048),
    deleted_at               TIMESTAMP,
    disabled_by_cqs_admin_at TIMESTAMP,
    licenses                 CLOB,
    created_at               TIMESTAMP,
    updated_at               TIMESTAMP
);
CREATE INDEX ix_users_team_id ON users (team_id);
CREATE INDEX ix_users_email ON users (email);

CREATE TABLE teams (
    id                       BIGINT NOT NULL PRIMARY KEY,
    name                     VARCHAR(255),
    logo                     VARCHAR(2048),
    disabled_by_cqs_admin_at TIMESTAMP,
    original_remote_response CLOB,
    created_at               TIMESTAMP,
    updated_at               TIMESTAMP
);

CREATE TABLE oauth_access_tokens (
    id            INT AUTO_INCREMENT PRIMARY KEY,
    user_id       BIGINT,
    host          VARCHAR(255),
    access_token  VARCHAR(8192),
    refresh_token VARCHAR(8192),
    expires_at    TIMESTAMP,
    created_at    TIMESTAMP,
    updated_at    TIMESTAMP
);
CREATE INDEX ix_oauth_access_tokens_host ON oauth_access_tokens (host);

CREATE TABLE sync_gateway_sessions (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT,
    session_id  VARCHAR(1024),
    expires_at  TIMESTAMP,
    cookie_name VARCHAR(255),
    created_at  TIMESTAMP,
    updated_at  TIMESTAMP
);

CREATE TABLE app_packages (
    id                   INT AUTO_INCREMENT PRIMARY KEY,
    package              VARCHAR(255),
    assessment_list_type VARCHAR(255),
    created_at           TIMESTAMP,
    updated_at           TIMESTAMP
);

CREATE TABLE cached_data (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    user_id     BIGINT,
    cache_key   VARCHAR(1024),
    cache_value CLOB,
    created_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    updated_at  TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    CONSTRAINT uq_cached_data_user_key UNIQUE (user_id, cache_key)
);

CREATE TABLE action_data (
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    type               VARCHAR(255),
    tag                VARCHAR(2048),
    parent_document_id VARCHAR(512),
    payload            CLOB,
    created_at         TIMESTAMP,
    updated_at         TIMESTAMP
);
CREATE INDEX ix_action_data_tag ON action_data (tag);
CREATE INDEX ix_action_data_parent ON action_data (parent_document_id);

CREATE TABLE jobs_data (
    id            BIGINT AUTO_INCREMENT PRIMARY KEY,
    type          VARCHAR(64),
    tag           VARCHAR(2048),
    description   VARCHAR(4096),
    status        VARCHAR(64),
    progress      INT DEFAULT 0 NOT NULL,
    attempted     INT DEFAULT 0 NOT NULL,
    payload       CLOB,
    reason        VARCHAR(8192),
    dispatched_at TIMESTAMP,
    created_at    TIMESTAMP,
    updated_at    TIMESTAMP
);
CREATE INDEX ix_jobs_data_status_type ON jobs_data (status, type, dispatched_at);
CREATE INDEX ix_jobs_data_tag ON jobs_data (tag);

CREATE TABLE storage_data (
    id                BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id           BIGINT,
    namespace_path    VARCHAR(255),
    directory_path    VARCHAR(2048),
    file_name         VARCHAR(1024),
    file_extension    VARCHAR(64),
    file_content_type VARCHAR(255),
    file_size         BIGINT,
    metadata          CLOB,
    created_at        TIMESTAMP,
    updated_at        TIMESTAMP
);
CREATE INDEX ix_storage_data_path ON storage_data (namespace_path, directory_path, file_name, file_extension);

CREATE TABLE logging_events (
    event_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    payload  CLOB
);

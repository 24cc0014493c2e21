-- MariaDB schema for the example host (example/conf/live/Application.xml uses these tables).
-- Load it as root:  mysql -uroot < example/schema.sql   (safe to load again: it keeps existing rows)

CREATE DATABASE IF NOT EXISTS wrench CHARACTER SET utf8mb4;

-- The module connects over TCP to 127.0.0.1, which MariaDB may name 'localhost' or '127.0.0.1'.
CREATE USER IF NOT EXISTS 'wrench'@'localhost' IDENTIFIED BY 'wrench';
CREATE USER IF NOT EXISTS 'wrench'@'127.0.0.1' IDENTIFIED BY 'wrench';
GRANT SELECT, INSERT, UPDATE, DELETE ON wrench.* TO 'wrench'@'localhost';
GRANT SELECT, INSERT, UPDATE, DELETE ON wrench.* TO 'wrench'@'127.0.0.1';

USE wrench;

-- wrench.token.resolver.sql: the user a token stands for. token is the md5 hex of the raw token that
-- players send as ?t=...; ip is the address the token is bound to, checked only with wrench.token.ip.check
-- (which then refuses a token whose ip is NULL); bitratelimit is in bits per second, 0 for none.
CREATE TABLE IF NOT EXISTS tokens (
    token        CHAR(32)     NOT NULL PRIMARY KEY,
    username     VARCHAR(64)  NOT NULL,
    ip           VARCHAR(45)  NULL,
    created      TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    encoder      BOOLEAN      NOT NULL DEFAULT FALSE,
    bitratelimit INT          NOT NULL DEFAULT 0
);

-- wrench.connect.accept.sql inserts a row per accepted connection,
-- wrench.disconnect.log.time.sql closes it when the connection ends.
CREATE TABLE IF NOT EXISTS connections (
    id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    clientid        VARCHAR(64)  NOT NULL,
    username        VARCHAR(64)  NOT NULL,
    hashedtoken     VARCHAR(128) NULL,
    ip              VARCHAR(45)  NULL,
    connected_at    TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    disconnected_at TIMESTAMP    NULL,
    elapsed_sec     DOUBLE       NULL,
    session         VARCHAR(128) NULL,
    stream          VARCHAR(255) NULL,
    KEY connections_clientid (clientid)
);

-- wrench.ppm.update.sql / wrench.ppm.insert.sql: playing time per session, refreshed by each monitor pass.
CREATE TABLE IF NOT EXISTS minutes (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username    VARCHAR(64)  NOT NULL,
    application VARCHAR(64)  NOT NULL,
    session     VARCHAR(128) NULL,
    total_sec   DOUBLE       NOT NULL DEFAULT 0,
    updated_at  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    KEY minutes_user (username, application)
);

-- Demo tokens: players connect with ?t=demo1, ?t=demo2 or ?t=studio1.
INSERT IGNORE INTO tokens (token, username, ip, encoder, bitratelimit) VALUES
    (MD5('demo1'),   'alice',  NULL,        FALSE, 0),        -- no address bound, no limit
    (MD5('demo2'),   'bob',    '127.0.0.1', FALSE, 1000000),  -- bound to 127.0.0.1, at most 1 Mbit/s in
    (MD5('studio1'), 'studio', NULL,        TRUE,  0);        -- an encoder: may publish with the encoder flag check on

-- The renai schema: load it once into the application's database with the mariadb or mysql
-- client, e.g. mariadb -u renai -p renai < renai.sql. Every statement can run again, so loading
-- it twice changes nothing.
-- Keys and values compare case-sensitively and byte for byte, hence utf8mb4_bin.

-- Instance registry

CREATE TABLE IF NOT EXISTS renai_instance (
    instance_id VARCHAR(64)  NOT NULL PRIMARY KEY,
    g           VARCHAR(255) NOT NULL,
    service     VARCHAR(255) NOT NULL,
    ip          VARCHAR(64),
    port        INT,
    status      VARCHAR(16)  NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_g_service (g, service)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

-- Live instances whose heartbeat (every 5 s) is at most 15 s old.
CREATE OR REPLACE VIEW renai_instance_valid AS
SELECT * FROM renai_instance WHERE status = 'Live' AND update_time > NOW() - INTERVAL 15 SECOND;
-- Pair store

CREATE TABLE IF NOT EXISTS renai_kv_pair (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    v           LONGTEXT,
    expire_time DATETIME,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k (k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE OR REPLACE VIEW renai_kv_pair_valid AS
SELECT * FROM renai_kv_pair WHERE expire_time IS NULL OR expire_time > NOW();

DROP PROCEDURE IF EXISTS renai_kv_pair_incr;
DELIMITER //
-- Adds iValue to the number under iKey (absent or expired: from 0) and returns it as lv.
CREATE PROCEDURE renai_kv_pair_incr(IN iKey VARCHAR(255), IN iValue BIGINT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    INSERT INTO renai_kv_pair(k, v) VALUES (iKey, iValue)
        ON DUPLICATE KEY UPDATE
            v = IF(expire_time <= NOW(), 0, COALESCE(CAST(v AS SIGNED), 0)) + iValue,
            expire_time = IF(expire_time <= NOW(), NULL, expire_time), update_time = NOW();
    SELECT CAST(v AS SIGNED) AS lv FROM renai_kv_pair WHERE k = iKey;
    COMMIT;
END //
DELIMITER ;

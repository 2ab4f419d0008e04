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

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

-- List store: a value's score is its position, 0, 1, 2, ... from the left.

CREATE TABLE IF NOT EXISTS renai_kv_list_key (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    expire_time DATETIME,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k (k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE IF NOT EXISTS renai_kv_list_value (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    v           LONGTEXT     NOT NULL,
    score       BIGINT       NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_k_score (k, score)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE OR REPLACE VIEW renai_kv_list_key_valid AS
SELECT * FROM renai_kv_list_key WHERE expire_time IS NULL OR expire_time > NOW();

-- A join view, so it stays updatable.
CREATE OR REPLACE VIEW renai_kv_list_value_valid AS
SELECT v.* FROM renai_kv_list_value v JOIN renai_kv_list_key k ON k.k = v.k
 WHERE k.expire_time IS NULL OR k.expire_time > NOW();

DROP PROCEDURE IF EXISTS renai_kv_list_renumber;
DROP PROCEDURE IF EXISTS renai_kv_list_insert;
DROP PROCEDURE IF EXISTS renai_kv_list_range;
DELIMITER //
-- Sets the scores of the list to 0, 1, 2, ... in order, leaving position iGap free (NULL: none).
CREATE PROCEDURE renai_kv_list_renumber(IN iKey VARCHAR(255), IN iGap INT)
BEGIN
    UPDATE renai_kv_list_value v JOIN (
        SELECT id, ROW_NUMBER() OVER (ORDER BY score, id) - 1 AS pos FROM renai_kv_list_value WHERE k = iKey
    ) p ON p.id = v.id
       SET v.score = p.pos + (p.pos >= COALESCE(iGap, p.pos + 1));
END //

-- Puts the values of the JSON array iValue, in order, at position iIdx (NULL: on the right).
-- flag 1 lets duplicates in, 2 leaves out values already in the list. An expired key starts empty.
CREATE PROCEDURE renai_kv_list_insert(IN iKey VARCHAR(255), IN iIdx INT, IN iValue LONGTEXT, IN flag INT)
BEGIN
    DECLARE vPos INT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    INSERT INTO renai_kv_list_key(k) VALUES (iKey) ON DUPLICATE KEY UPDATE update_time = NOW();
    DELETE FROM renai_kv_list_value WHERE k = iKey
       AND EXISTS (SELECT 1 FROM renai_kv_list_key WHERE k = iKey AND expire_time <= NOW());
    UPDATE renai_kv_list_key SET expire_time = NULL WHERE k = iKey AND expire_time <= NOW();
    SELECT COUNT(*) INTO vPos FROM renai_kv_list_value WHERE k = iKey;
    SET vPos = IF(iIdx IS NULL OR iIdx > vPos, vPos, iIdx);
    -- The new values all go in at vPos and are ordered among themselves by id.
    CALL renai_kv_list_renumber(iKey, vPos);
    INSERT INTO renai_kv_list_value(k, v, score)
    SELECT iKey, j.v, vPos
      FROM JSON_TABLE(iValue, '$[*]' COLUMNS(n FOR ORDINALITY, v JSON PATH '$')) j
     WHERE flag = 1
        OR (NOT EXISTS (SELECT 1 FROM renai_kv_list_value x WHERE x.k = iKey AND x.v = j.v)
            AND j.n = (SELECT MIN(d.n) FROM JSON_TABLE(iValue, '$[*]' COLUMNS(n FOR ORDINALITY, v JSON PATH '$')) d
                        WHERE d.v = j.v))
     ORDER BY j.n;
    CALL renai_kv_list_renumber(iKey, NULL);
    COMMIT;
END //

-- The window of size values from position iStart, from the left (rev -1) or the right (rev 1).
-- flag 1 returns it, 2 deletes it and counts the deleted into updated, 3 does both.
CREATE PROCEDURE renai_kv_list_range(IN iKey VARCHAR(255), IN iStart INT, IN size INT, IN rev INT, IN flag INT,
                                     OUT updated INT)
BEGIN
    DECLARE vLocked INT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    SET updated = 0;
    START TRANSACTION;
    SELECT COUNT(*) INTO vLocked FROM renai_kv_list_key WHERE k = iKey FOR UPDATE;
    IF flag IN (1, 3) THEN
        SELECT id, k, v, score FROM (
            SELECT id, k, v, score, IF(rev = 1, COUNT(*) OVER () - ROW_NUMBER() OVER w, ROW_NUMBER() OVER w - 1) AS pos
              FROM renai_kv_list_value_valid WHERE k = iKey WINDOW w AS (ORDER BY score, id)
        ) r WHERE pos >= iStart AND pos < iStart + size ORDER BY pos;
    END IF;
    IF flag IN (2, 3) THEN
        DELETE FROM renai_kv_list_value WHERE id IN (SELECT id FROM (
            SELECT id, IF(rev = 1, COUNT(*) OVER () - ROW_NUMBER() OVER w, ROW_NUMBER() OVER w - 1) AS pos
              FROM renai_kv_list_value_valid WHERE k = iKey WINDOW w AS (ORDER BY score, id)
        ) r WHERE pos >= iStart AND pos < iStart + size);
        SET updated = ROW_COUNT();
        CALL renai_kv_list_renumber(iKey, NULL);
    END IF;
    COMMIT;
END //
DELIMITER ;

-- Priority queue: ordered by score, ties by id.

CREATE TABLE IF NOT EXISTS renai_kv_queue_key (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    expire_time DATETIME,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k (k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE IF NOT EXISTS renai_kv_queue_value (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    v           LONGTEXT     NOT NULL,
    score       BIGINT       NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_k_score (k, score)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE OR REPLACE VIEW renai_kv_queue_key_valid AS
SELECT * FROM renai_kv_queue_key WHERE expire_time IS NULL OR expire_time > NOW();

CREATE OR REPLACE VIEW renai_kv_queue_value_valid AS
SELECT v.* FROM renai_kv_queue_value v JOIN renai_kv_queue_key k ON k.k = v.k
 WHERE k.expire_time IS NULL OR k.expire_time > NOW();

DROP PROCEDURE IF EXISTS renai_kv_queue_add;
DROP PROCEDURE IF EXISTS renai_kv_queue_range;
DROP PROCEDURE IF EXISTS renai_kv_queue_range_score;
DROP PROCEDURE IF EXISTS renai_kv_queue_rank;
DROP PROCEDURE IF EXISTS renai_kv_queue_incr;
DELIMITER //
-- Adds the (member, score) pairs of iValue, a JSON array of {"_1": member, "_2": score}.
-- flag 1 adds every pair, 2 only members not present, 3 also sets the score of present members.
-- An expired key starts empty.
CREATE PROCEDURE renai_kv_queue_add(IN iKey VARCHAR(255), IN iValue LONGTEXT, IN flag INT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    INSERT INTO renai_kv_queue_key(k) VALUES (iKey) ON DUPLICATE KEY UPDATE update_time = NOW();
    DELETE FROM renai_kv_queue_value WHERE k = iKey
       AND EXISTS (SELECT 1 FROM renai_kv_queue_key WHERE k = iKey AND expire_time <= NOW());
    UPDATE renai_kv_queue_key SET expire_time = NULL WHERE k = iKey AND expire_time <= NOW();
    IF flag = 3 THEN
        UPDATE renai_kv_queue_value q
          JOIN JSON_TABLE(iValue, '$[*]' COLUMNS(v JSON PATH '$._1', score BIGINT PATH '$._2')) j ON j.v = q.v
           SET q.score = j.score, q.update_time = NOW()
         WHERE q.k = iKey;
    END IF;
    INSERT INTO renai_kv_queue_value(k, v, score)
    SELECT iKey, j.v, j.score
      FROM JSON_TABLE(iValue, '$[*]' COLUMNS(n FOR ORDINALITY, v JSON PATH '$._1', score BIGINT PATH '$._2')) j
     WHERE flag = 1
        OR (NOT EXISTS (SELECT 1 FROM renai_kv_queue_value x WHERE x.k = iKey AND x.v = j.v)
            AND j.n = (SELECT MIN(d.n) FROM JSON_TABLE(iValue, '$[*]' COLUMNS(n FOR ORDINALITY, v JSON PATH '$._1')) d
                        WHERE d.v = j.v))
     ORDER BY j.n;
    COMMIT;
END //

-- Skips iStart entries of the order (rev -1 ascending, 1 descending) and takes size.
-- flag 1 returns them, 2 deletes them and counts the deleted into updated, 3 does both.
CREATE PROCEDURE renai_kv_queue_range(IN iKey VARCHAR(255), IN iStart INT, IN size INT, IN rev INT, IN flag INT,
                                      OUT updated INT)
BEGIN
    DECLARE vLocked INT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    SET updated = 0;
    START TRANSACTION;
    SELECT COUNT(*) INTO vLocked FROM renai_kv_queue_key WHERE k = iKey FOR UPDATE;
    IF flag IN (1, 3) THEN
        SELECT id, k, v, score FROM (
            SELECT id, k, v, score, IF(rev = 1, COUNT(*) OVER () - ROW_NUMBER() OVER w, ROW_NUMBER() OVER w - 1) AS pos
              FROM renai_kv_queue_value_valid WHERE k = iKey WINDOW w AS (ORDER BY score, id)
        ) r WHERE pos >= iStart AND pos < iStart + size ORDER BY pos;
    END IF;
    IF flag IN (2, 3) THEN
        DELETE FROM renai_kv_queue_value WHERE id IN (SELECT id FROM (
            SELECT id, IF(rev = 1, COUNT(*) OVER () - ROW_NUMBER() OVER w, ROW_NUMBER() OVER w - 1) AS pos
              FROM renai_kv_queue_value_valid WHERE k = iKey WINDOW w AS (ORDER BY score, id)
        ) r WHERE pos >= iStart AND pos < iStart + size);
        SET updated = ROW_COUNT();
    END IF;
    COMMIT;
END //

-- The entries with iStart <= score <= iEnd, ascending; flags as in renai_kv_queue_range.
CREATE PROCEDURE renai_kv_queue_range_score(IN iKey VARCHAR(255), IN iStart BIGINT, IN iEnd BIGINT, IN flag INT,
                                            OUT updated INT)
BEGIN
    DECLARE vLocked INT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    SET updated = 0;
    START TRANSACTION;
    SELECT COUNT(*) INTO vLocked FROM renai_kv_queue_key WHERE k = iKey FOR UPDATE;
    IF flag IN (1, 3) THEN
        SELECT id, k, v, score FROM renai_kv_queue_value_valid
         WHERE k = iKey AND score BETWEEN iStart AND iEnd ORDER BY score, id;
    END IF;
    IF flag IN (2, 3) THEN
        DELETE FROM renai_kv_queue_value WHERE k = iKey AND score BETWEEN iStart AND iEnd
           AND EXISTS (SELECT 1 FROM renai_kv_queue_key_valid WHERE k = iKey);
        SET updated = ROW_COUNT();
    END IF;
    COMMIT;
END //

-- One row per copy of the member, iv its 0-based position (rev -1 ascending, 1 descending).
CREATE PROCEDURE renai_kv_queue_rank(IN iKey VARCHAR(255), IN iValue LONGTEXT, IN rev INT)
BEGIN
    SELECT iv FROM (
        SELECT v, IF(rev = 1, COUNT(*) OVER () - ROW_NUMBER() OVER w, ROW_NUMBER() OVER w - 1) AS iv
          FROM renai_kv_queue_value_valid WHERE k = iKey WINDOW w AS (ORDER BY score, id)
    ) r WHERE v = iValue ORDER BY iv;
END //

-- Adds iScore to every copy of the member and returns the new scores as lv.
CREATE PROCEDURE renai_kv_queue_incr(IN iKey VARCHAR(255), IN iValue LONGTEXT, IN iScore BIGINT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    UPDATE renai_kv_queue_value SET score = score + iScore, update_time = NOW()
     WHERE k = iKey AND v = iValue AND EXISTS (SELECT 1 FROM renai_kv_queue_key_valid WHERE k = iKey);
    SELECT score AS lv FROM renai_kv_queue_value_valid WHERE k = iKey AND v = iValue ORDER BY id;
    COMMIT;
END //
DELIMITER ;

-- Map store

CREATE TABLE IF NOT EXISTS renai_kv_map_key (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    expire_time DATETIME,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k (k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE IF NOT EXISTS renai_kv_map_value (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    sub_k       VARCHAR(255) NOT NULL,
    v           LONGTEXT     NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k_sub_k (k, sub_k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE OR REPLACE VIEW renai_kv_map_key_valid AS
SELECT * FROM renai_kv_map_key WHERE expire_time IS NULL OR expire_time > NOW();

CREATE OR REPLACE VIEW renai_kv_map_value_valid AS
SELECT v.* FROM renai_kv_map_value v JOIN renai_kv_map_key k ON k.k = v.k
 WHERE k.expire_time IS NULL OR k.expire_time > NOW();

DROP PROCEDURE IF EXISTS renai_kv_map_open_key;
DROP PROCEDURE IF EXISTS renai_kv_map_set;
DROP PROCEDURE IF EXISTS renai_kv_map_get;
DROP PROCEDURE IF EXISTS renai_kv_map_incr;
DELIMITER //
-- Locks the key row of a map, creating it without expiry; an expired key starts empty.
CREATE PROCEDURE renai_kv_map_open_key(IN iKey VARCHAR(255))
BEGIN
    INSERT INTO renai_kv_map_key(k) VALUES (iKey) ON DUPLICATE KEY UPDATE update_time = NOW();
    DELETE FROM renai_kv_map_value WHERE k = iKey
       AND EXISTS (SELECT 1 FROM renai_kv_map_key WHERE k = iKey AND expire_time <= NOW());
    UPDATE renai_kv_map_key SET expire_time = NULL WHERE k = iKey AND expire_time <= NOW();
END //

-- Writes the (sub-key, value) pairs of iValue, a JSON array of {"_1": sub-key, "_2": value},
-- replacing existing values.
CREATE PROCEDURE renai_kv_map_set(IN iKey VARCHAR(255), IN iValue LONGTEXT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    CALL renai_kv_map_open_key(iKey);
    INSERT INTO renai_kv_map_value(k, sub_k, v)
    SELECT iKey, j.sub_k, j.v
      FROM JSON_TABLE(iValue, '$[*]' COLUMNS(sub_k VARCHAR(255) PATH '$._1', v JSON PATH '$._2')) j
        ON DUPLICATE KEY UPDATE v = VALUES(v), update_time = NOW();
    COMMIT;
END //

-- subKey is a JSON array of sub-keys: flag 1 returns their rows, 2 returns and deletes them,
-- 3 deletes them and counts the deleted into updated.
CREATE PROCEDURE renai_kv_map_get(IN iKey VARCHAR(255), IN subKey LONGTEXT, IN flag INT, OUT updated INT)
BEGIN
    DECLARE vLocked INT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    SET updated = 0;
    START TRANSACTION;
    SELECT COUNT(*) INTO vLocked FROM renai_kv_map_key WHERE k = iKey FOR UPDATE;
    IF flag IN (1, 2) THEN
        SELECT id, k, sub_k AS subK, v FROM renai_kv_map_value_valid
         WHERE k = iKey AND sub_k IN (SELECT s FROM JSON_TABLE(subKey, '$[*]' COLUMNS(s VARCHAR(255) PATH '$')) j);
    END IF;
    IF flag IN (2, 3) THEN
        DELETE FROM renai_kv_map_value
         WHERE k = iKey AND sub_k IN (SELECT s FROM JSON_TABLE(subKey, '$[*]' COLUMNS(s VARCHAR(255) PATH '$')) j)
           AND EXISTS (SELECT 1 FROM renai_kv_map_key_valid WHERE k = iKey);
        SET updated = ROW_COUNT();
    END IF;
    COMMIT;
END //

-- Adds iValue to the number under the sub-key (absent: from 0) and returns it as lv.
CREATE PROCEDURE renai_kv_map_incr(IN iKey VARCHAR(255), IN subKey VARCHAR(255), IN iValue BIGINT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    CALL renai_kv_map_open_key(iKey);
    INSERT INTO renai_kv_map_value(k, sub_k, v) VALUES (iKey, subKey, iValue)
        ON DUPLICATE KEY UPDATE v = CAST(v AS SIGNED) + iValue, update_time = NOW();
    SELECT CAST(v AS SIGNED) AS lv FROM renai_kv_map_value WHERE k = iKey AND sub_k = subKey;
    COMMIT;
END //
DELIMITER ;

-- Messaging

CREATE TABLE IF NOT EXISTS renai_msg_produce (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    topic       VARCHAR(255) NOT NULL,
    pt          INT          NOT NULL,
    k           VARCHAR(255),
    msg         LONGTEXT     NOT NULL,
    g           VARCHAR(255),
    producer    VARCHAR(64),
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_topic_pt (topic, pt, id),
    KEY idx_topic_time (topic, create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

-- One row per topic, partition and group: consumer holds the partition, consumed_id is acked,
-- occupied_id is handed out.
CREATE TABLE IF NOT EXISTS renai_msg_consume (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    topic       VARCHAR(255) NOT NULL,
    pt          INT          NOT NULL,
    g           VARCHAR(255) NOT NULL,
    consumer    VARCHAR(64),
    consumed_id BIGINT       NOT NULL DEFAULT 0,
    occupied_id BIGINT       NOT NULL DEFAULT 0,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_topic_pt_g (topic, pt, g)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE IF NOT EXISTS renai_msg_archive (
    topic VARCHAR(255) NOT NULL,
    KEY idx_topic (topic)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE IF NOT EXISTS renai_msg_produce_cal (
    topic VARCHAR(255) NOT NULL,
    KEY idx_topic (topic)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

DROP PROCEDURE IF EXISTS renai_msg_consume;
DELIMITER //
-- Hands instanceId up to size messages of one partition of iTopic for group iGroup: a partition
-- (0 to 2, DefaultMsgOperator.PARTITIONS) with messages past consumed_id that is free, held by
-- instanceId, or held by an instance that is gone or has not consumed for a minute.
CREATE PROCEDURE renai_msg_consume(IN iTopic VARCHAR(255), IN iGroup VARCHAR(255), IN size INT, IN iStart DATETIME,
                                   IN instanceId VARCHAR(64))
BEGIN
    DECLARE vPt INT;
    DECLARE vConsumed BIGINT;
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    -- The upsert locks the group's rows, so the consumers of one group take turns here.
    INSERT INTO renai_msg_consume(topic, pt, g) VALUES (iTopic, 0, iGroup), (iTopic, 1, iGroup), (iTopic, 2, iGroup)
        ON DUPLICATE KEY UPDATE topic = topic;
    SELECT c.pt, c.consumed_id INTO vPt, vConsumed FROM renai_msg_consume c
     WHERE c.topic = iTopic AND c.g = iGroup
       AND (c.consumer IS NULL OR c.consumer = instanceId OR c.update_time < NOW() - INTERVAL 1 MINUTE
            OR c.consumer NOT IN (SELECT instance_id FROM renai_instance_valid))
       AND EXISTS (SELECT 1 FROM renai_msg_produce m
                    WHERE m.topic = iTopic AND m.pt = c.pt AND m.id > c.consumed_id
                      AND (iStart IS NULL OR m.create_time >= iStart))
     ORDER BY c.update_time, c.pt LIMIT 1;
    IF vPt IS NOT NULL THEN
        SELECT id, topic, pt, k, msg, g, producer, create_time AS createTime FROM renai_msg_produce
         WHERE topic = iTopic AND pt = vPt AND id > vConsumed AND (iStart IS NULL OR create_time >= iStart)
         ORDER BY id LIMIT size;
        UPDATE renai_msg_consume SET consumer = instanceId, update_time = NOW(), occupied_id = (
            SELECT MAX(id) FROM (
                SELECT id FROM renai_msg_produce
                 WHERE topic = iTopic AND pt = vPt AND id > vConsumed AND (iStart IS NULL OR create_time >= iStart)
                 ORDER BY id LIMIT size) t)
         WHERE topic = iTopic AND pt = vPt AND g = iGroup;
    END IF;
    COMMIT;
END //
DELIMITER ;

-- Locks

CREATE TABLE IF NOT EXISTS renai_lock_record (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    k           VARCHAR(255) NOT NULL,
    v           VARCHAR(255) NOT NULL,
    expire_time DATETIME     NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_k (k)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

DROP PROCEDURE IF EXISTS renai_lock_lock;
DELIMITER //
-- Takes the lock on iKey for iValue (updated 1) unless an unexpired row holds it (updated 0).
CREATE PROCEDURE renai_lock_lock(IN iKey VARCHAR(255), IN iValue VARCHAR(255), IN expireSeconds INT, OUT updated INT)
BEGIN
    DELETE FROM renai_lock_record WHERE k = iKey AND expire_time <= NOW();
    INSERT IGNORE INTO renai_lock_record(k, v, expire_time) VALUES (iKey, iValue, NOW() + INTERVAL expireSeconds SECOND);
    SET updated = ROW_COUNT();
END //
DELIMITER ;

-- Full-text search: content keeps the server's case-insensitive collation.

CREATE TABLE IF NOT EXISTS renai_text (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    module      VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
    business_id VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
    content     LONGTEXT     NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_module_business_id (module, business_id),
    FULLTEXT KEY ft_content (content)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

DROP PROCEDURE IF EXISTS renai_text_save;
DROP PROCEDURE IF EXISTS renai_text_delete;
DROP PROCEDURE IF EXISTS renai_text_drop;
DROP PROCEDURE IF EXISTS renai_text_search;
DELIMITER //
-- Writes the texts of iValue, a JSON array of {"businessId": ..., "content": ...}, under iModule,
-- replacing existing ones.
CREATE PROCEDURE renai_text_save(IN iModule VARCHAR(255), IN iValue LONGTEXT)
BEGIN
    INSERT INTO renai_text(module, business_id, content)
    SELECT iModule, j.business_id, j.content
      FROM JSON_TABLE(iValue, '$[*]' COLUMNS(business_id VARCHAR(255) PATH '$.businessId',
                                             content LONGTEXT PATH '$.content')) j
        ON DUPLICATE KEY UPDATE content = VALUES(content), update_time = NOW();
END //

-- Deletes the texts whose ids are in the JSON array businessId and counts them into updated.
CREATE PROCEDURE renai_text_delete(IN iModule VARCHAR(255), IN businessId LONGTEXT, OUT updated INT)
BEGIN
    DELETE FROM renai_text WHERE module = iModule
       AND business_id IN (SELECT b FROM JSON_TABLE(businessId, '$[*]' COLUMNS(b VARCHAR(255) PATH '$')) j);
    SET updated = ROW_COUNT();
END //

CREATE PROCEDURE renai_text_drop(IN iModule VARCHAR(255))
BEGIN
    DELETE FROM renai_text WHERE module = iModule;
END //

-- script is the AGAINST argument as SQL text: a quoted term list and its mode. Best match first,
-- size texts from iStart; content only when flag is 1.
CREATE PROCEDURE renai_text_search(IN iModule VARCHAR(255), IN script LONGTEXT, IN flag INT, IN iStart INT, IN size INT)
BEGIN
    SET @renai_text_sql = CONCAT(
        'SELECT module, business_id AS businessId', IF(flag = 1, ', content', ''),
        ' FROM renai_text WHERE module = ? AND MATCH(content) AGAINST(', script, ')',
        ' ORDER BY MATCH(content) AGAINST(', script, ') DESC LIMIT ?, ?');
    SET @renai_text_module = iModule, @renai_text_start = iStart, @renai_text_size = size;
    PREPARE renai_text_stmt FROM @renai_text_sql;
    EXECUTE renai_text_stmt USING @renai_text_module, @renai_text_start, @renai_text_size;
    DEALLOCATE PREPARE renai_text_stmt;
END //
DELIMITER ;

-- Id generation

CREATE TABLE IF NOT EXISTS renai_id_generator (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    prefix      VARCHAR(255) NOT NULL,
    pattern     VARCHAR(64)  NOT NULL,
    v           BIGINT       NOT NULL DEFAULT 0,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_prefix_pattern (prefix, pattern)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

DROP PROCEDURE IF EXISTS renai_id_generate;
DELIMITER //
-- Adds step to the counter of (iPrefix, iPattern), from 0, and returns it as lv with iPattern as sv.
CREATE PROCEDURE renai_id_generate(IN iPrefix VARCHAR(255), IN iPattern VARCHAR(64), IN step INT)
BEGIN
    DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;
    START TRANSACTION;
    INSERT INTO renai_id_generator(prefix, pattern, v) VALUES (iPrefix, iPattern, step)
        ON DUPLICATE KEY UPDATE v = v + step, update_time = NOW();
    SELECT v AS lv, iPattern AS sv FROM renai_id_generator WHERE prefix = iPrefix AND pattern = iPattern;
    COMMIT;
END //
DELIMITER ;

-- File storage: one row per chunk of at most 15 MiB.

CREATE TABLE IF NOT EXISTS renai_file_system (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    module      VARCHAR(255) NOT NULL,
    business_id BIGINT       NOT NULL,
    seq         INT          NOT NULL,
    metadata    LONGTEXT,
    content     LONGBLOB     NOT NULL,
    create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_business_id (business_id),
    KEY idx_module (module)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

-- Bloom filter: one row per module, h0..h31 as GuavaBloomFilter.COLUMNS, unsigned so a mask with
-- the top bit set fits.

CREATE TABLE IF NOT EXISTS renai_bloom_filter (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    module      VARCHAR(255) NOT NULL,
    h0  BIGINT UNSIGNED NOT NULL DEFAULT 0, h1  BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h2  BIGINT UNSIGNED NOT NULL DEFAULT 0, h3  BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h4  BIGINT UNSIGNED NOT NULL DEFAULT 0, h5  BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h6  BIGINT UNSIGNED NOT NULL DEFAULT 0, h7  BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h8  BIGINT UNSIGNED NOT NULL DEFAULT 0, h9  BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h10 BIGINT UNSIGNED NOT NULL DEFAULT 0, h11 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h12 BIGINT UNSIGNED NOT NULL DEFAULT 0, h13 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h14 BIGINT UNSIGNED NOT NULL DEFAULT 0, h15 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h16 BIGINT UNSIGNED NOT NULL DEFAULT 0, h17 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h18 BIGINT UNSIGNED NOT NULL DEFAULT 0, h19 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h20 BIGINT UNSIGNED NOT NULL DEFAULT 0, h21 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h22 BIGINT UNSIGNED NOT NULL DEFAULT 0, h23 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h24 BIGINT UNSIGNED NOT NULL DEFAULT 0, h25 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h26 BIGINT UNSIGNED NOT NULL DEFAULT 0, h27 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h28 BIGINT UNSIGNED NOT NULL DEFAULT 0, h29 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    h30 BIGINT UNSIGNED NOT NULL DEFAULT 0, h31 BIGINT UNSIGNED NOT NULL DEFAULT 0,
    update_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_module (module)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

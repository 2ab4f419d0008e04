/*
 * Runs the SQL shared by the KV structure types against tables and views whose names come from the
 * KvType argument. Reads use the key view (getKView) or value view (getVView), and writes use the
 * key table (getKTable) or value table (getVTable). Those names are inserted with String.format,
 * and only keys and values are bound as parameters. Deletes that touch both tables run in one
 * TransactionTemplate transaction. Keys are written with MySQL INSERT ... ON DUPLICATE KEY UPDATE,
 * so saving an existing key updates its row instead of failing.
 */
package com.elrira.renai.core.kv.impl;

import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class KvCommonOperator {

    /**
     * Used for queries with positional parameters.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Used where a collection must expand into an IN list.
     */
    private final NamedParameterJdbcTemplate namedJdbcTemplate;

    /**
     * Wraps the deletes that span the key and value tables.
     */
    private final TransactionTemplate transactionTemplate;

    public KvCommonOperator(DefaultRenaiClient renaiClient) {
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.namedJdbcTemplate = renaiClient.getNamedJdbcTemplate();
        this.transactionTemplate = renaiClient.getTransactionTemplate();
    }

    public <T> void saveKey(String key, Integer expireSeconds, KvType type) {
        // expireSeconds may be null or positive; zero and negatives fail the assert when
        // assertions are enabled.
        assert StringUtils.isNotBlank(key) && (expireSeconds == null || expireSeconds > 0);
        // With no expiry, a new key gets no expire_time. An existing key keeps a future
        // expire_time but has an already-passed one reset to NULL, and its update_time is
        // refreshed.
        if (expireSeconds == null) {
            String sql = """
                    INSERT INTO %s(k) VALUES (?) ON DUPLICATE KEY
                    UPDATE expire_time = IF(expire_time <= NOW(), NULL, expire_time), update_time = NOW()""";
            sql = String.format(sql, type.getKTable());
            jdbcTemplate.update(sql, key);
        } else {
            // With an expiry, expire_time becomes NOW() plus expireSeconds on both insert and
            // duplicate; for example, 60 sets a deadline one minute ahead.
            String sql = """
                    INSERT INTO %s(k, expire_time) VALUES (?, DATE_ADD(NOW(), INTERVAL ? SECOND))
                    ON DUPLICATE KEY UPDATE expire_time = VALUES(expire_time), update_time = NOW()""";
            sql = String.format(sql, type.getKTable());
            jdbcTemplate.update(sql, key, expireSeconds);
        }
    }

    /**
     * Maps the view's columns by property name into RenaiKey and returns the first row, or null
     * when no row matches.
     */
    public RenaiKey key(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        String sql = "SELECT * FROM %s WHERE k = ?";
        sql = String.format(sql, type.getKView());
        List<RenaiKey> renaiKeys = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiKey.class), key);
        return CollectionUtils.isEmpty(renaiKeys) ? null : renaiKeys.get(0);
    }

    public List<RenaiKey> keys(List<String> keys, KvType type) {
        // A null or empty list returns an empty result without querying, which also keeps an empty
        // IN () out of the SQL.
        if (CollectionUtils.isEmpty(keys)) {
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM %s WHERE k IN (:keys)";
        sql = String.format(sql, type.getKView());
        Map<String, Object> params = new HashMap<>();
        params.put("keys", keys);
        return namedJdbcTemplate.query(sql, params, new BeanPropertyRowMapper<>(RenaiKey.class));
    }

    /**
     * Lists every row in the key view for the type.
     */
    public List<RenaiKey> keys(KvType type) {
        String sql = "SELECT * FROM %s";
        sql = String.format(sql, type.getKView());
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiKey.class));
    }

    /**
     * The pattern goes straight to LIKE, so callers supply their own % and _ wildcards.
     */
    public List<RenaiKey> like(String pattern, KvType type) {
        assert StringUtils.isNotBlank(pattern);
        String sql = "SELECT * FROM %s WHERE k LIKE ?";
        sql = String.format(sql, type.getKView());
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiKey.class), pattern);
    }

    /**
     * The pattern is a database regular expression matched against the key column.
     */
    public List<RenaiKey> regexp(String pattern, KvType type) {
        assert StringUtils.isNotBlank(pattern);
        String sql = "SELECT * FROM %s WHERE k REGEXP ?";
        sql = String.format(sql, type.getKView());
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiKey.class), pattern);
    }

    public List<RenaiValue> values(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        String sql = "SELECT * FROM %s WHERE k = ? ORDER BY %s";
        // Map values are ordered by update_time and every other type by score;
        // DefaultPriorityQOperator.members relies on this order.
        sql = String.format(sql, type.getVView(), KvType.Map.equals(type) ? "update_time" : "score");
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiValue.class), key);
    }

    /**
     * Counts rows in the key view, which are keys of this type, not values.
     */
    public int total(KvType type) {
        String sql = "SELECT COUNT(id) FROM %s";
        sql = String.format(sql, type.getKView());
        return jdbcTemplate.queryForObject(sql, Integer.class);
    }

    /**
     * Counts value rows for one key in the value view.
     */
    public int size(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        String sql = "SELECT COUNT(id) FROM %s WHERE k = ?";
        sql = String.format(sql, type.getVView());
        return jdbcTemplate.queryForObject(sql, Integer.class, key);
    }

    /**
     * Uses the same upsert as saveKey with seconds, so expiring a missing key creates it with that
     * deadline.
     */
    public void expire(String key, int expireSeconds, KvType type) {
        assert StringUtils.isNotBlank(key) && expireSeconds > 0;
        String sql = """
                INSERT INTO %s(k, expire_time) VALUES (?, DATE_ADD(NOW(), INTERVAL ? SECOND))
                ON DUPLICATE KEY UPDATE expire_time = VALUES(expire_time), update_time = NOW()""";
        sql = String.format(sql, type.getKTable());
        jdbcTemplate.update(sql, key, expireSeconds);
    }

    public boolean exists(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        String sql = "SELECT COUNT(id) FROM %s WHERE k = ?";
        sql = String.format(sql, type.getKView());
        // Returns true when the key view holds at least one row for the key.
        return jdbcTemplate.queryForObject(sql, Integer.class, key) > 0;
    }

    public <T> boolean contains(String key, T value, KvType type) {
        assert StringUtils.isNotBlank(key) && value != null;
        String sql = "SELECT COUNT(id) FROM %s WHERE k = ? AND v = ?";
        sql = String.format(sql, type.getVView());
        // The value is serialized with RenaiUtil.string so it compares against the stored v text.
        return jdbcTemplate.queryForObject(sql, Integer.class, key, RenaiUtil.string(value)) > 0;
    }

    /**
     * Deletes value rows from the table, not the view, and returns how many were removed; the key
     * row stays.
     */
    public int clear(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        String sql = "DELETE FROM %s WHERE k = ?";
        sql = String.format(sql, type.getVTable());
        return jdbcTemplate.update(sql, key);
    }

    public <T> boolean remove(String key, T value, KvType type) {
        assert StringUtils.isNotBlank(key) && value != null;
        String v = RenaiUtil.string(value);
        String sql = "DELETE FROM %s WHERE k = ? AND v = ?";
        sql = String.format(sql, type.getVTable());
        // Returns true when at least one row was removed; every duplicate of the value under the
        // key is deleted at once.
        return jdbcTemplate.update(sql, key, v) > 0;
    }

    public <T> int removeValues(String key, Collection<T> values, KvType type) {
        assert StringUtils.isNotBlank(key);
        // Null or empty values return 0 without a query; otherwise each value is serialized before
        // binding into the IN list.
        if (CollectionUtils.isEmpty(values)) {
            return 0;
        }
        String sql = "DELETE FROM %s WHERE k = :key AND v IN (:values)";
        sql = String.format(sql, type.getVTable());
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("values", values.stream().map(RenaiUtil::string).toList());
        return namedJdbcTemplate.update(sql, params);
    }

    /**
     * Deletes the key row and, when the type has a value table, its value rows, in one
     * transaction. The result reflects only the key row, so a key with no key row returns false
     * even if value rows were removed.
     */
    public boolean delete(String key, KvType type) {
        assert StringUtils.isNotBlank(key);
        return transactionTemplate.execute(action -> {
            String sql = "DELETE FROM %s WHERE k = ?";
            int count = jdbcTemplate.update(String.format(sql, type.getKTable()), key);
            if (StringUtils.isNotBlank(type.getVTable())) {
                jdbcTemplate.update(String.format(sql, type.getVTable()), key);
            }
            return count > 0;
        });
    }

    /**
     * The returned count covers key rows only; for example, deleting [a, b, c] when only a and c
     * exist returns 2.
     */
    public int delete(Collection<String> keys, KvType type) {
        if (CollectionUtils.isEmpty(keys)) {
            return 0;
        }
        return transactionTemplate.execute(action -> {
            String sql = "DELETE FROM %s WHERE k IN (:keys)";
            Map<String, Object> params = new HashMap<>();
            params.put("keys", keys);
            int count = namedJdbcTemplate.update(String.format(sql, type.getKTable()), params);
            if (StringUtils.isNotBlank(type.getVTable())) {
                namedJdbcTemplate.update(String.format(sql, type.getVTable()), params);
            }
            return count;
        });
    }

    /**
     * Removes every key row, and every value row when the type has a value table, in one
     * transaction.
     */
    public void flush(KvType type) {
        transactionTemplate.execute(action -> {
            String sql = "DELETE FROM %s WHERE 1=1";
            jdbcTemplate.update(String.format(sql, type.getKTable()));
            if (StringUtils.isNotBlank(type.getVTable())) {
                jdbcTemplate.update(String.format(sql, type.getVTable()));
            }
            return null;
        });
    }

}

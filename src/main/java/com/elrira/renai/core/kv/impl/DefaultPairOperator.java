/*
 * Implements single-value (pair) key-value operations. Key lookup, listing, expiry, existence and
 * deletion are forwarded to a KvCommonOperator with KvType.Pair. saveKey and the member-style
 * methods of the shared interface (values, size, contains, clear, remove, removeValues) throw
 * UnsupportedOperationException. Writes are MySQL upserts on renai_kv_pair, reads query
 * renai_kv_pair_valid, and increments call the KV_PAIR_INCR procedure.
 */
package com.elrira.renai.core.kv.impl;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.common.ValueResult;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.PairOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

public class DefaultPairOperator extends PairOperator {

    private final KvCommonOperator kvCommonOperator;
    private final JdbcTemplate jdbcTemplate;
    private final ProcedureHelper procedureHelper;

    public DefaultPairOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.kvCommonOperator = new KvCommonOperator(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    // region 通用操作

    /** Pair键 不支持 */
    @Override
    public void saveKey(String key, Integer expireSeconds) {
        throw new UnsupportedOperationException();
    }

    /** 获取Pair键 */
    @Override
    public RenaiKey key(String key) {
        return this.kvCommonOperator.key(key, KvType.Pair);
    }

    /** 批量获取Pair键 */
    @Override
    public List<RenaiKey> keys(List<String> keys) {
        return this.kvCommonOperator.keys(keys, KvType.Pair);
    }

    /** 获取全部Pair键 */
    @Override
    public List<RenaiKey> keys() {
        return this.kvCommonOperator.keys(KvType.Pair);
    }

    /** like Pair键 */
    @Override
    public List<RenaiKey> like(String pattern) {
        return this.kvCommonOperator.like(pattern, KvType.Pair);
    }

    /** regexp Pair键 */
    @Override
    public List<RenaiKey> regexp(String pattern) {
        return this.kvCommonOperator.regexp(pattern, KvType.Pair);
    }

    /** Pair键 不支持 */
    @Override
    public List<RenaiValue> values(String key) {
        throw new UnsupportedOperationException();
    }

    /** 查询Pair键总数 */
    @Override
    public int total() {
        return this.kvCommonOperator.total(KvType.Pair);
    }

    /** Pair键 不支持 */
    @Override
    public int size(String key) {
        throw new UnsupportedOperationException();
    }

    /** 设置Pair有效期 */
    @Override
    public void expire(String key, int expireSeconds) {
        this.kvCommonOperator.expire(key, expireSeconds, KvType.Pair);
    }

    /** Pair键是否存在 */
    @Override
    public boolean exists(String key) {
        return this.kvCommonOperator.exists(key, KvType.Pair);
    }

    /** Pair键 不支持 */
    @Override
    public <T> boolean contains(String key, T value) {
        throw new UnsupportedOperationException();
    }

    /** Pair键 不支持 */
    @Override
    public int clear(String key) {
        throw new UnsupportedOperationException();
    }

    /** Pair键 不支持 */
    @Override
    public <T> boolean remove(String key, T value) {
        throw new UnsupportedOperationException();
    }

    /** Pair键 不支持 */
    @Override
    public <T> int removeValues(String key, Collection<T> values) {
        throw new UnsupportedOperationException();
    }

    /** 删除Pair键 */
    @Override
    public boolean delete(String key) {
        return this.kvCommonOperator.delete(key, KvType.Pair);
    }

    /** 批量删除Pair键 */
    @Override
    public int delete(Collection<String> keys) {
        return this.kvCommonOperator.delete(keys, KvType.Pair);
    }

    /** 清空全部Pair键及值 */
    @Override
    public void flush() {
        this.kvCommonOperator.flush(KvType.Pair);
    }

    // endregion

    // region pair特有操作

    /** 新增或更新 */
    @Override
    public <T> void set(String key, T value) {
        // Requires a non-blank key and a non-null value.
        assert StringUtils.isNotBlank(key) && value != null;
        // On an existing key the value is replaced and update_time refreshed; an expire_time
        // already in the past is reset to NULL, so the key carries on without expiry, while a
        // future expire_time is kept. For example, a key due to expire in 60 s keeps that
        // deadline, but one that expired a minute ago becomes permanent again.
        String sql =
                "INSERT INTO renai_kv_pair(k, v) VALUES (?, ?) ON DUPLICATE KEY " +
                "UPDATE v = VALUES(v),\n" +
                "    expire_time = IF(expire_time <= NOW(), NULL, expire_time), " +
                "update_time = NOW()";
        jdbcTemplate.update(sql, key, RenaiUtil.string(value));
    }

    /** 新增或更新并设置有效期秒数 */
    @Override
    public <T> void set(String key, T value, int expireSeconds) {
        // expireSeconds must be at least 1.
        assert StringUtils.isNotBlank(key) && value != null && expireSeconds > 0;
        // expire_time is computed by the database as NOW() plus the given seconds, and on an
        // existing key VALUES(expire_time) overwrites any earlier deadline; set(k, v, 30) makes
        // the key due 30 s after the statement runs.
        String sql =
                "INSERT INTO renai_kv_pair(k, v, expire_time) VALUES (?, ?, DATE_ADD(NOW(), INTERVAL ? SECOND))\n" +
                "ON DUPLICATE KEY UPDATE v = VALUES(v), expire_time = VALUES(expire_time), update_time = NOW()";
        jdbcTemplate.update(sql, key, RenaiUtil.string(value), expireSeconds);
    }

    /** 获取 */
    @Override
    public <T> T get(String key, Class<T> clazz) {
        assert StringUtils.isNotBlank(key) && clazz != null;
        String sql = "SELECT v FROM renai_kv_pair_valid WHERE k = ?";
        // queryForList is used instead of queryForObject, so a missing key gives an empty list and
        // null rather than an EmptyResultDataAccessException; only the first row is parsed.
        List<String> values = jdbcTemplate.queryForList(sql, String.class, key);
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        return RenaiUtil.parse(values.get(0), clazz);
    }

    /** 自增操作 */
    @Override
    public long incr(String key, long num) {
        assert StringUtils.isNotBlank(key);
        // The key goes into the parameter map through procedureParams and num as VALUE; the value
        // after the increment is read back from ValueResult.getLv.
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.VALUE, num);
        ProcedureResult result = procedureHelper.call(Constants.KV_PAIR_INCR, params);
        return result.get(ValueResult.class).getLv();
    }

    // endregion
}

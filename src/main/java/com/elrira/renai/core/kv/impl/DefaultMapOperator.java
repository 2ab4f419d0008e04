/*
 * Implements map-type key-value operations, where each key holds members addressed by a sub key.
 * Key-level operations are forwarded to a KvCommonOperator with KvType.Map. Writes go through
 * commonSet and the KV_MAP_SET procedure; reads, pops and sub-key removals all go through
 * commonGet and the KV_MAP_GET procedure with a flag choosing the mode. Increments use
 * KV_MAP_INCR, and sub-key existence is checked by a direct SQL count. Values are serialized with
 * RenaiUtil.string and rebuilt with RenaiUtil.parse into the requested class.
 */
package com.elrira.renai.core.kv.impl;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.common.ValueResult;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.MapOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import io.vavr.Tuple2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultMapOperator extends MapOperator {

    private final KvCommonOperator kvCommonOperator;
    private final JdbcTemplate jdbcTemplate;
    private final ProcedureHelper procedureHelper;

    public DefaultMapOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.kvCommonOperator = new KvCommonOperator(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    // region 通用操作

    /** 保存集合键及有效期 */
    @Override
    public void saveKey(String key, Integer expireSeconds) {
        this.kvCommonOperator.saveKey(key, expireSeconds, KvType.Map);
    }

    /** 获取集合键 */
    @Override
    public RenaiKey key(String key) {
        return this.kvCommonOperator.key(key, KvType.Map);
    }

    /** 批量获取集合键 */
    @Override
    public List<RenaiKey> keys(List<String> keys) {
        return this.kvCommonOperator.keys(keys, KvType.Map);
    }

    /** 获取全部集合键 */
    @Override
    public List<RenaiKey> keys() {
        return this.kvCommonOperator.keys(KvType.Map);
    }

    /** like 集合键 */
    @Override
    public List<RenaiKey> like(String pattern) {
        return this.kvCommonOperator.like(pattern, KvType.Map);
    }

    /** regexp 集合键 */
    @Override
    public List<RenaiKey> regexp(String pattern) {
        return this.kvCommonOperator.regexp(pattern, KvType.Map);
    }

    /** 获取集合所有值 */
    @Override
    public List<RenaiValue> values(String key) {
        return this.kvCommonOperator.values(key, KvType.Map);
    }

    /** 查询集合键总数 */
    @Override
    public int total() {
        return this.kvCommonOperator.total(KvType.Map);
    }

    /** 查询集合总成员数 */
    @Override
    public int size(String key) {
        return this.kvCommonOperator.size(key, KvType.Map);
    }

    /** 设置集合有效期 */
    @Override
    public void expire(String key, int expireSeconds) {
        this.kvCommonOperator.expire(key, expireSeconds, KvType.Map);
    }

    /** 集合键是否存在 */
    @Override
    public boolean exists(String key) {
        return this.kvCommonOperator.exists(key, KvType.Map);
    }

    /** 是否含有某个值 */
    @Override
    public <T> boolean contains(String key, T value) {
        return this.kvCommonOperator.contains(key, value, KvType.Map);
    }

    /** 清空集合，保留键 */
    @Override
    public int clear(String key) {
        return this.kvCommonOperator.clear(key, KvType.Map);
    }

    /** 移除集合中的某个值 */
    @Override
    public <T> boolean remove(String key, T value) {
        return this.kvCommonOperator.remove(key, value, KvType.Map);
    }

    /** 移除集合中的某些值 */
    @Override
    public <T> int removeValues(String key, Collection<T> values) {
        return this.kvCommonOperator.removeValues(key, values, KvType.Map);
    }

    /** 删除集合键 */
    @Override
    public boolean delete(String key) {
        return this.kvCommonOperator.delete(key, KvType.Map);
    }

    /** 批量删除集合键 */
    @Override
    public int delete(Collection<String> keys) {
        return this.kvCommonOperator.delete(keys, KvType.Map);
    }

    /** 清空全部集合键及值 */
    @Override
    public void flush() {
        this.kvCommonOperator.flush(KvType.Map);
    }

    // endregion

    // region 集合特有操作

    /** 获取全部成员 */
    @Override
    public <T> Map<String, T> members(String key, Class<T> clazz) {
        assert clazz != null;
        // Members are keyed by sub key; if two rows share a sub key, the merge function keeps the
        // first one seen instead of letting Collectors.toMap throw IllegalStateException.
        List<RenaiValue> renaiValues = this.kvCommonOperator.values(key, KvType.Map);
        return renaiValues.stream()
                .collect(Collectors.toMap(RenaiValue::getSubK,
                        rv -> RenaiUtil.parse(rv.getV(), clazz), (v1, v2) -> v1));
    }

    /** 新增或更新集合子键的值 */
    @Override
    public <T> void put(String key, String subKey, T value) {
        // Wraps the single pair in a one-element list so it takes the same batch path as put(Map).
        this.commonSet(key, List.of(new Tuple2<>(subKey, value)));
    }

    /** 批量新增或更新集合子键的值 */
    @Override
    public <T> void put(String key, Map<String, T> map) {
        // Each entry becomes a (subKey, value) tuple, in the given map's iteration order.
        List<Tuple2<String, T>> list = map.entrySet().stream()
                .map(e -> new Tuple2<>(e.getKey(), e.getValue()))
                .toList();
        this.commonSet(key, list);
    }

    /** 统一set逻辑 */
    public <T> void commonSet(String key, List<Tuple2<String, T>> list) {
        // Every tuple needs a non-blank sub key and a non-null value, and the list must not be
        // empty.
        assert  StringUtils.isNotBlank(key) &&
                CollectionUtils.isNotEmpty(list) &&
                list.stream().noneMatch(t -> StringUtils.isBlank(t._1) || t._2 == null);
        Map<String, Object> params = procedureParams(key);
        // The whole tuple list is serialized into one string, so all sub keys are written in a
        // single procedure call.
        params.put(Constants.VALUE, RenaiUtil.string(list));
        procedureHelper.call(Constants.KV_MAP_SET, params);
    }

    /** 获取集合子键对应的值 */
    @Override
    public <T> T get(String key, String subKey, Class<T> clazz) {
        assert clazz != null;
        // Flag 1 reads without the pop mode; the pop methods pass 2 and removeKey and removeKeys
        // pass 3.
        ProcedureResult result = this.commonGet(key, List.of(subKey), 1);
        List<RenaiValue> values = result.list(RenaiValue.class);
        // A sub key with no row gives null rather than an exception.
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        return RenaiUtil.parse(values.get(0).getV(), clazz);
    }

    /** 批量获取集合子键对应的值 */
    @Override
    public <T> Map<String, T> get(String key, Collection<String> subKeys, Class<T> clazz) {
        assert clazz != null;
        // Sub keys with no row are simply absent from the returned map, so it can be smaller than
        // subKeys; duplicate sub keys in the result keep the first value.
        ProcedureResult result = this.commonGet(key, subKeys, 1);
        List<RenaiValue> values = result.list(RenaiValue.class);
        return values.stream()
                .collect(Collectors.toMap(RenaiValue::getSubK,
                        v -> RenaiUtil.parse(v.getV(), clazz),
                        (v1, v2) -> v1));
    }

    /** 弹出集合子键对应的值 */
    @Override
    public <T> T pop(String key, String subKey, Class<T> clazz) {
        assert clazz != null;
        // Same path as get but with flag 2, the mode the pop methods use.
        ProcedureResult result = this.commonGet(key, List.of(subKey), 2);
        List<RenaiValue> values = result.list(RenaiValue.class);
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        return RenaiUtil.parse(values.get(0).getV(), clazz);
    }

    /** 批量弹出集合子键对应的值 */
    @Override
    public <T> Map<String, T> pop(String key, Collection<String> subKeys, Class<T> clazz) {
        assert clazz != null;
        ProcedureResult result = this.commonGet(key, subKeys, 2);
        List<RenaiValue> values = result.list(RenaiValue.class);
        return values.stream()
                .collect(Collectors.toMap(RenaiValue::getSubK,
                        v -> RenaiUtil.parse(v.getV(), clazz),
                        (v1, v2) -> v1));
    }

    /** 删除集合子键 */
    @Override
    public boolean removeKey(String key, String subKey) {
        ProcedureResult result = this.commonGet(key, List.of(subKey), 3);
        // updated() is the row count reported by the procedure; any positive count means the sub
        // key was removed.
        return result.updated() > 0;
    }

    /** 批量删除集合子键 */
    @Override
    public int removeKeys(String key, Collection<String> subKeys) {
        ProcedureResult result = this.commonGet(key, subKeys, 3);
        return result.updated();
    }

    /** 统一get逻辑 */
    public ProcedureResult commonGet(String key, Collection<String> subKeys, int flag) {
        // Requires a non-blank key and at least one sub key.
        assert StringUtils.isNotBlank(key) && CollectionUtils.isNotEmpty(subKeys);
        Map<String, Object> params = procedureParams(key);
        // All sub keys are serialized together into one parameter, so a batch is one procedure
        // call.
        params.put(Constants.SUB_KEY, RenaiUtil.string(subKeys));
        params.put(Constants.FLAG, flag);
        return procedureHelper.call(Constants.KV_MAP_GET, params);
    }

    /** 是否包含子键 */
    @Override
    public boolean containsKey(String key, String subKey) {
        assert  StringUtils.isNoneBlank(key, subKey);
        String sql = "SELECT COUNT(id) FROM renai_kv_map_value_valid WHERE k = ? AND sub_k = ?";
        // COUNT always yields one row, so queryForObject returns a number; a count above zero
        // means at least one member has this sub key.
        return jdbcTemplate.queryForObject(sql, Integer.class, key, subKey) > 0;
    }

    /** 自增操作 */
    @Override
    public long incr(String key, String subKey, long num) {
        assert StringUtils.isNoneBlank(key, subKey);
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.SUB_KEY, subKey);
        // num goes in as the VALUE parameter, and the resulting value comes back as the lv field
        // of a ValueResult.
        params.put(Constants.VALUE, num);
        ProcedureResult result = procedureHelper.call(Constants.KV_MAP_INCR, params);
        return result.get(ValueResult.class).getLv();
    }

    // endregion
}

/*
 * Implements list-type key-value operations on top of a DefaultRenaiClient. Key-level operations
 * such as saving, listing, expiring and deleting keys are forwarded to a KvCommonOperator with
 * KvType.List. List-specific inserts and range reads call stored procedures through
 * ProcedureHelper, while value replacement and index lookups run SQL directly through
 * JdbcTemplate. Every add, addIfAbsent and insert variant funnels into commonInsert, and every
 * get, pop and range delete funnels into commonRange; they differ only in the flag and direction
 * they pass. Values are serialized with RenaiUtil.string on the way in and rebuilt with
 * RenaiUtil.parse into the caller's class on the way out.
 */
package com.elrira.renai.core.kv.impl;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.ListOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultListOperator extends ListOperator {

    private final KvCommonOperator kvCommonOperator;
    private final JdbcTemplate jdbcTemplate;
    private final ProcedureHelper procedureHelper;

    /**
     * Takes the JdbcTemplate and ProcedureHelper from the client once, so every call made by this
     * operator goes through that client's database access.
     */
    public DefaultListOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.kvCommonOperator = new KvCommonOperator(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    // region 通用操作

    /** 保存列表键及有效期 */
    @Override
    public void saveKey(String key, Integer expireSeconds) {
        // The common key operations here differ from the map and pair operators only in the KvType
        // handed to KvCommonOperator.
        this.kvCommonOperator.saveKey(key, expireSeconds, KvType.List);
    }

    /** 获取列表键 */
    @Override
    public RenaiKey key(String key) {
        return this.kvCommonOperator.key(key, KvType.List);
    }

    /** 批量获取列表键 */
    @Override
    public List<RenaiKey> keys(List<String> keys) {
        return this.kvCommonOperator.keys(keys, KvType.List);
    }

    /** 获取全部列表键 */
    @Override
    public List<RenaiKey> keys() {
        return this.kvCommonOperator.keys(KvType.List);
    }

    /** like 列表键 */
    @Override
    public List<RenaiKey> like(String pattern) {
        return this.kvCommonOperator.like(pattern, KvType.List);
    }

    /** regexp 列表键 */
    @Override
    public List<RenaiKey> regexp(String pattern) {
        return this.kvCommonOperator.regexp(pattern, KvType.List);
    }

    /** 获取列表所有值 */
    @Override
    public List<RenaiValue> values(String key) {
        return this.kvCommonOperator.values(key, KvType.List);
    }

    /** 查询列表键总数 */
    @Override
    public int total() {
        return this.kvCommonOperator.total(KvType.List);
    }

    /** 查询列表总成员数 */
    @Override
    public int size(String key) {
        return this.kvCommonOperator.size(key, KvType.List);
    }

    /** 设置列表有效期 */
    @Override
    public void expire(String key, int expireSeconds) {
        this.kvCommonOperator.expire(key, expireSeconds, KvType.List);
    }

    /** 列表键是否存在 */
    @Override
    public boolean exists(String key) {
        return this.kvCommonOperator.exists(key, KvType.List);
    }

    /** 是否含有某个值 */
    @Override
    public <T> boolean contains(String key, T value) {
        return this.kvCommonOperator.contains(key, value, KvType.List);
    }

    /** 清空列表，保留键 */
    @Override
    public int clear(String key) {
        return this.kvCommonOperator.clear(key, KvType.List);
    }

    /** 移除列表中的某个值 */
    @Override
    public <T> boolean remove(String key, T value) {
        return this.kvCommonOperator.remove(key, value, KvType.List);
    }

    /** 移除列表中的某些值 */
    @Override
    public <T> int removeValues(String key, Collection<T> values) {
        return this.kvCommonOperator.removeValues(key, values, KvType.List);
    }

    /** 删除列表键 */
    @Override
    public boolean delete(String key) {
        return this.kvCommonOperator.delete(key, KvType.List);
    }

    /** 批量删除列表键 */
    @Override
    public int delete(Collection<String> keys) {
        return this.kvCommonOperator.delete(keys, KvType.List);
    }

    /** 清空全部列表键及值 */
    @Override
    public void flush() {
        this.kvCommonOperator.flush(KvType.List);
    }

    // endregion

    // region 列表特有操作

    /** 获取全部成员 */
    @Override
    public <T> List<T> members(String key, Class<T> clazz) {
        // This and the other assert lines check preconditions only when the JVM runs with
        // assertions enabled (-ea); otherwise nothing is checked here.
        assert clazz != null;
        // Reuses the common value listing, so members come back in the order
        // KvCommonOperator.values returns them; each stored string is parsed into clazz, and the
        // list from Stream.toList is unmodifiable.
        List<RenaiValue> renaiValues = this.kvCommonOperator.values(key, KvType.List);
        return renaiValues.stream()
                .map(rv -> RenaiUtil.parse(rv.getV(), clazz))
                .toList();
    }

    /** 从右侧添加，允许添加重复数据 */
    @Override
    public <T> void add(String key, T value) {
        // List.of throws NullPointerException for a null value before the database is reached;
        // flag 1 is the mode shared with the batch add and the insert methods, which allow
        // duplicates.
        this.commonInsert(key, null, List.of(value), 1);
    }

    /** 从右侧批量添加，允许添加重复数据 */
    @Override
    public <T> void add(String key, Collection<T> values) {
        this.commonInsert(key, null, values, 1);
    }

    /** 从右侧添加，不允许添加重复数据 */
    @Override
    public <T> void addIfAbsent(String key, T value) {
        // Flag 2 is passed only by the two addIfAbsent methods, the mode documented as not adding
        // duplicates.
        this.commonInsert(key, null, List.of(value), 2);
    }

    /** 从右侧批量添加，不允许添加重复数据 */
    @Override
    public <T> void addIfAbsent(String key, Collection<T> values) {
        this.commonInsert(key, null, values, 2);
    }

    /** 插入指定位置 */
    @Override
    public <T> void insert(String key, int idx, T value) {
        // The index travels as a boxed Integer; the add methods pass null in this slot, which is
        // what separates appending on the right from inserting at a position.
        this.commonInsert(key, idx, List.of(value), 1);
    }

    /** 批量插入指定位置 */
    @Override
    public <T> void insert(String key, int idx, Collection<T> values) {
        this.commonInsert(key, idx, values, 1);
    }

    /** 统一插入逻辑 */
    private <T> void commonInsert(String key, Integer idx, Collection<T> values, int flag) {
        // Requires a non-blank key and a non-empty collection without null elements.
        assert  StringUtils.isNotBlank(key) &&
                CollectionUtils.isNotEmpty(values) &&
                values.stream().noneMatch(Objects::isNull);
        // procedureParams from the base class seeds the map with the key; the whole collection is
        // serialized into one VALUE string, so a batch of any size is a single procedure call.
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.IDX, idx);
        params.put(Constants.VALUE, RenaiUtil.string(values));
        params.put(Constants.FLAG, flag);
        procedureHelper.call(Constants.KV_LIST_INSERT, params);
    }

    /** 统一获取逻辑 */
    private <T> List<T> commonGet(String key, int start, int count, Class<T> clazz, boolean rev) {
        assert clazz != null;
        // Flag 1 is the read mode of the shared range procedure; the pop methods pass 3 and the
        // range deletes pass 2.
        ProcedureResult result = commonRange(key, start, count, rev, 1);
        // Each row comes back as a RenaiValue, and only its v field is kept and parsed into clazz.
        List<RenaiValue> values = result.list(RenaiValue.class);
        return values.stream()
                .map(v -> RenaiUtil.parse(v.getV(), clazz))
                .toList();
    }

    /** 获取左侧索引位置的值 */
    @Override
    public <T> T get(String key, int idx, Class<T> clazz) {
        // Asks for a range of length one starting at idx; an empty result is turned into null
        // instead of an exception.
        List<T> list = this.commonGet(key, idx, 1, clazz, false);
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    /** 获取左侧一段范围 */
    @Override
    public <T> List<T> get(String key, int start, int count, Class<T> clazz) {
        return this.commonGet(key, start, count, clazz, false);
    }

    /** 获取右侧索引位置的值 */
    @Override
    public <T> T revGet(String key, int idx, Class<T> clazz) {
        // rev=true makes commonRange send 1 instead of -1, so the index counts from the right end
        // of the list.
        List<T> list = this.commonGet(key, idx, 1, clazz, true);
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    /** 获取右侧一段范围 */
    @Override
    public <T> List<T> revGet(String key, int start, int count, Class<T> clazz) {
        return this.commonGet(key, start, count, clazz, true);
    }

    /** 统一弹出逻辑 */
    private <T> List<T> commonPop(String key, int start, int count, Class<T> clazz, boolean rev) {
        assert clazz != null;
        // Uses flag 3, the pop mode, and returns the parsed values the procedure hands back.
        ProcedureResult result = commonRange(key, start, count, rev, 3);
        List<RenaiValue> values = result.list(RenaiValue.class);
        return values.stream()
                .map(v -> RenaiUtil.parse(v.getV(), clazz))
                .toList();
    }

    /** 弹出左侧索引位置的值 */
    @Override
    public <T> T pop(String key, int idx, Class<T> clazz) {
        List<T> list = this.commonPop(key, idx, 1, clazz, false);
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    /** 弹出左侧一段范围 */
    @Override
    public <T> List<T> pop(String key, int idx, int count, Class<T> clazz) {
        return this.commonPop(key, idx, count, clazz, false);
    }

    /** 弹出右侧索引位置的值 */
    @Override
    public <T> T revPop(String key, int idx, Class<T> clazz) {
        List<T> list = this.commonPop(key, idx, 1, clazz, true);
        return CollectionUtils.isEmpty(list) ? null : list.get(0);
    }

    /** 弹出右侧一段范围 */
    @Override
    public <T> List<T> revPop(String key, int idx, int count, Class<T> clazz) {
        return this.commonPop(key, idx, count, clazz, true);
    }

    /** 统一删除逻辑 */
    private int commonDelete(String key, int start, int count, boolean rev) {
        // Only the row count reported by the procedure is used; no values are returned to the
        // caller.
        ProcedureResult result = commonRange(key, start, count, rev, 2);
        return result.updated();
    }

    /** 删除左侧一段 */
    @Override
    public int delete(String key, int start, int count) {
        return this.commonDelete(key, start, count, false);
    }

    /** 删除右侧一段 */
    @Override
    public int revDelete(String key, int start, int count) {
        return this.commonDelete(key, start, count, true);
    }

    /** 获取、删除或弹出一段的统一逻辑 */
    private ProcedureResult commonRange(String key, int start, int count, boolean rev, int flag) {
        // start must be 0 or more and count at least 1; for example get(key, 2, 3, String.class)
        // asks for three members beginning at position 2.
        assert StringUtils.isNotBlank(key) && start >= 0 && count > 0;
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.START, start);
        params.put(Constants.SIZE, count);
        // Direction is encoded as the integer 1 for reverse and -1 for forward, not as a boolean.
        params.put(Constants.REV, rev ? 1 : -1);
        params.put(Constants.FLAG, flag);
        // One procedure serves get, pop and delete; the flag picks the mode and the same start,
        // size and direction rules apply to all three.
        return procedureHelper.call(Constants.KV_LIST_RANGE, params);
    }

    /** 替换值 */
    @Override
    public <T> int replace(String key, T oldValue, T newValue) {
        assert  StringUtils.isNotBlank(key) &&
                oldValue != null &&
                newValue != null;
        // Updates every member whose stored string equals the serialized old value, so duplicates
        // are all replaced, and the return is the number of rows changed, 0 when nothing matched;
        // matching is on serialized strings, so the old value must serialize exactly as it was
        // stored.
        String sql = "UPDATE renai_kv_list_value_valid SET v = ? WHERE k =? AND v = ?";
        return jdbcTemplate.update(sql, RenaiUtil.string(newValue), key, RenaiUtil.string(oldValue));
    }

    /** 获取值所在索引不同位置 */
    @Override
    public <T> List<Integer> indexOf(String key, T value) {
        assert StringUtils.isNotBlank(key) && value != null;
        // Ascending ORDER BY score puts the smallest score first and the largest last;
        // firstIndexOf and lastIndexOf rely on that order.
        String sql = "SELECT score FROM renai_kv_list_value_valid WHERE k = ? AND v = ? ORDER BY score";
        return jdbcTemplate.queryForList(sql, Integer.class, key, RenaiUtil.string(value));
    }

    /** 获取值所在最前索引位置，不存在则返回空 */
    @Override
    public <T> Integer firstIndexOf(String key, T value) {
        List<Integer> idx = this.indexOf(key, value);
        // With scores [0, 4, 7] this returns 0; with no match the list is empty and the result is
        // null.
        return CollectionUtils.isEmpty(idx) ? null : idx.get(0);
    }

    /** 获取值所在最后索引位置，不存在则返回空 */
    @Override
    public <T> Integer lastIndexOf(String key, T value) {
        List<Integer> idx = this.indexOf(key, value);
        // With scores [0, 4, 7] this returns 7, the last element of the ascending list.
        return CollectionUtils.isEmpty(idx) ? null : idx.get(idx.size() - 1);
    }

    // endregion
}

/*
 * Implements a priority queue on a relational database, where each key owns values paired with
 * long scores. Generic key upkeep such as existence, expiry, listing and deletion goes to a shared
 * KvCommonOperator tagged with KvType.PriorityQ. Queue-specific work goes to stored procedures
 * through ProcedureHelper, using parameter maps started by procedureParams(key). Adds, positional
 * ranges and score ranges each funnel through one private helper that fixes an integer flag, so
 * the public variants differ only in the flag and direction they pass. Score lookups alone use
 * direct SQL, and returned RenaiValue or ValueResult rows are parsed into the caller's type with
 * RenaiUtil.parse.
 */
package com.elrira.renai.core.kv.impl;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.common.ValueResult;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.PriorityQOperator;
import com.elrira.renai.core.kv.RenaiKey;
import com.elrira.renai.core.kv.RenaiValue;
import com.elrira.renai.enums.KvType;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import io.vavr.Tuple2;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultPriorityQOperator extends PriorityQOperator {

    /**
     * Runs the type-agnostic SQL; every call from this class passes KvType.PriorityQ so it picks
     * the queue tables and views.
     */
    private final KvCommonOperator kvCommonOperator;

    /**
     * Used only by score(), which reads the valid-value view directly instead of calling a
     * procedure.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Executes the queue procedures for add, positional range, score range, rank and incr.
     */
    private final ProcedureHelper procedureHelper;


    /**
     * The collaborators are fetched once from the client here and reused for every later call.
     */
    public DefaultPriorityQOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.kvCommonOperator = new KvCommonOperator(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    /**
     * This override and the others down to flush() forward unchanged to KvCommonOperator with
     * KvType.PriorityQ and add no logic of their own.
     */
    @Override
    public void saveKey(String key, Integer expireSeconds) {
        kvCommonOperator.saveKey(key, expireSeconds, KvType.PriorityQ);
    }

    @Override
    public RenaiKey key(String key) {
        return kvCommonOperator.key(key, KvType.PriorityQ);
    }

    @Override
    public List<RenaiKey> keys(List<String> keys) {
        return kvCommonOperator.keys(keys, KvType.PriorityQ);
    }

    @Override
    public List<RenaiKey> keys() {
        return kvCommonOperator.keys(KvType.PriorityQ);
    }

    @Override
    public List<RenaiKey> like(String pattern) {
        return kvCommonOperator.like(pattern, KvType.PriorityQ);
    }

    @Override
    public List<RenaiKey> regexp(String pattern) {
        return kvCommonOperator.regexp(pattern, KvType.PriorityQ);
    }

    @Override
    public List<RenaiValue> values(String key) {
        return kvCommonOperator.values(key, KvType.PriorityQ);
    }

    @Override
    public int total() {
        return kvCommonOperator.total(KvType.PriorityQ);
    }

    @Override
    public int size(String key) {
        return kvCommonOperator.size(key, KvType.PriorityQ);
    }

    @Override
    public void expire(String key, int expireSeconds) {
        kvCommonOperator.expire(key, expireSeconds, KvType.PriorityQ);
    }

    @Override
    public boolean exists(String key) {
        return kvCommonOperator.exists(key, KvType.PriorityQ);
    }

    @Override
    public <T> boolean contains(String key, T value) {
        return kvCommonOperator.contains(key, value, KvType.PriorityQ);
    }

    @Override
    public int clear(String key) {
        return kvCommonOperator.clear(key, KvType.PriorityQ);
    }

    @Override
    public <T> boolean remove(String key, T value) {
        return kvCommonOperator.remove(key, value, KvType.PriorityQ);
    }

    @Override
    public <T> int removeValues(String key, Collection<T> values) {
        return kvCommonOperator.removeValues(key, values, KvType.PriorityQ);
    }

    @Override
    public boolean delete(String key) {
        return kvCommonOperator.delete(key, KvType.PriorityQ);
    }

    @Override
    public int delete(Collection<String> keys) {
        return kvCommonOperator.delete(keys, KvType.PriorityQ);
    }

    @Override
    public void flush() {
        kvCommonOperator.flush(KvType.PriorityQ);
    }

    @Override
    public <T> List<Tuple2<T, Long>> members(String key, Class<T> clazz) {
        assert clazz != null;
        // The values arrive ordered by score, because KvCommonOperator.values sorts non-Map types
        // by score. Each stored string is parsed into clazz and kept with its score. Like every
        // assert in this class, the check runs only when the JVM has assertions enabled.
        List<RenaiValue> renaiValues = kvCommonOperator.values(key, KvType.PriorityQ);
        return renaiValues.stream()
                .map(rv -> new Tuple2<>(RenaiUtil.parse(rv.getV(), clazz), rv.getScore()))
                .toList();
    }

    @Override
    public <T> void add(String key, T value, long score) {
        // The single-value overloads wrap the pair in a one-element list so that both overloads
        // share commonAdd; add sends flag 1.
        commonAdd(key, List.of(new Tuple2<>(value, score)), 1);
    }

    @Override
    public <T> void add(String key, List<Tuple2<T, Long>> list) {
        commonAdd(key, list, 1);
    }

    @Override
    public <T> void addIfAbsent(String key, T value, long score) {
        // The addIfAbsent variants send flag 2.
        commonAdd(key, List.of(new Tuple2<>(value, score)), 2);
    }

    @Override
    public <T> void addIfAbsent(String key, List<Tuple2<T, Long>> list) {
        commonAdd(key, list, 2);
    }

    @Override
    public <T> void addCover(String key, T value, long score) {
        // The addCover variants send flag 3.
        commonAdd(key, List.of(new Tuple2<>(value, score)), 3);
    }

    @Override
    public <T> void addCover(String key, List<Tuple2<T, Long>> list) {
        commonAdd(key, list, 3);
    }

    /**
     * Serializes the whole list of (value, score) pairs into one VALUE string, so a batch costs a
     * single KV_QUEUE_ADD call. FLAG carries 1, 2 or 3 from the public methods. The precondition
     * rejects a blank key, an empty list, and any pair whose value or score is null.
     */
    private <T> void commonAdd(String key, List<Tuple2<T, Long>> list, int flag) {
        assert StringUtils.isNotBlank(key) && CollectionUtils.isNotEmpty(list)
                && list.stream().noneMatch(t -> t._1 == null || t._2 == null);
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.VALUE, RenaiUtil.string(list));
        params.put(Constants.FLAG, flag);
        procedureHelper.call(Constants.KV_QUEUE_ADD, params);
    }

    /**
     * Positional read using flag 1. rev picks the direction, and each returned RenaiValue is
     * parsed into clazz with its score kept.
     */
    private <T> List<Tuple2<T, Long>> commonGet(String key, int start, int count, Class<T> clazz, boolean rev) {
        assert clazz != null;
        ProcedureResult result = commonRange(key, start, count, rev, 1);
        return result.list(RenaiValue.class).stream()
                .map(v -> new Tuple2<>(RenaiUtil.parse(v.getV(), clazz), v.getScore()))
                .toList();
    }

    @Override
    public <T> List<Tuple2<T, Long>> get(String key, int start, int count, Class<T> clazz) {
        return commonGet(key, start, count, clazz, false);
    }

    @Override
    public <T> List<Tuple2<T, Long>> revGet(String key, int start, int count, Class<T> clazz) {
        return commonGet(key, start, count, clazz, true);
    }

    @Override
    public <T> List<Tuple2<T, Long>> getByScore(String key, long start, long end, Class<T> clazz) {
        assert clazz != null;
        // Score-window read using flag 1 on KV_QUEUE_RANGE_SCORE, decoded the same way as
        // commonGet.
        ProcedureResult result = commonRangeScore(key, start, end, 1);
        return result.list(RenaiValue.class).stream()
                .map(v -> new Tuple2<>(RenaiUtil.parse(v.getV(), clazz), v.getScore()))
                .toList();
    }

    /**
     * Identical to commonGet except for flag 3, which pop and revPop use.
     */
    private <T> List<Tuple2<T, Long>> commonPop(String key, int start, int count, Class<T> clazz, boolean rev) {
        assert clazz != null;
        ProcedureResult result = commonRange(key, start, count, rev, 3);
        return result.list(RenaiValue.class).stream()
                .map(v -> new Tuple2<>(RenaiUtil.parse(v.getV(), clazz), v.getScore()))
                .toList();
    }

    @Override
    public <T> List<Tuple2<T, Long>> pop(String key, int start, int count, Class<T> clazz) {
        return commonPop(key, start, count, clazz, false);
    }

    @Override
    public <T> List<Tuple2<T, Long>> revPop(String key, int start, int count, Class<T> clazz) {
        return commonPop(key, start, count, clazz, true);
    }

    @Override
    public <T> List<Tuple2<T, Long>> popByScore(String key, long start, long end, Class<T> clazz) {
        assert clazz != null;
        // popByScore pairs flag 3 with the score-window procedure.
        ProcedureResult result = commonRangeScore(key, start, end, 3);
        return result.list(RenaiValue.class).stream()
                .map(v -> new Tuple2<>(RenaiUtil.parse(v.getV(), clazz), v.getScore()))
                .toList();
    }

    /**
     * Flag 2 on the positional procedure. Instead of rows, it returns the count reported by
     * result.updated().
     */
    private int commonDelete(String key, int start, int count, boolean rev) {
        ProcedureResult result = commonRange(key, start, count, rev, 2);
        return result.updated();
    }

    @Override
    public int delete(String key, int start, int count) {
        return commonDelete(key, start, count, false);
    }

    @Override
    public int revDelete(String key, int start, int count) {
        return commonDelete(key, start, count, true);
    }

    @Override
    public int deleteByScore(String key, long start, long end) {
        // deleteByScore sends flag 2 on the score window and returns the updated count.
        ProcedureResult result = commonRangeScore(key, start, end, 2);
        return result.updated();
    }

    /**
     * Builds every positional call; start must be non-negative and count positive. REV is sent as
     * 1 for reverse and -1 for forward, not as a boolean. For example, revGet(k, 0, 10, c) sends
     * START=0, SIZE=10, REV=1, FLAG=1.
     */
    private ProcedureResult commonRange(String key, int start, int count, boolean rev, int flag) {
        assert StringUtils.isNotBlank(key) && start >= 0 && count > 0;
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.START, start);
        params.put(Constants.SIZE, count);
        params.put(Constants.REV, rev ? 1 : -1);
        params.put(Constants.FLAG, flag);
        return procedureHelper.call(Constants.KV_QUEUE_RANGE, params);
    }

    /**
     * The score-window counterpart sends START and END with start <= end, so a single score such
     * as getByScore(k, 5, 5, c) is allowed; no REV is sent.
     */
    public ProcedureResult commonRangeScore(String key, long start, long end, int flag) {
        assert StringUtils.isNotBlank(key) && start <= end;
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.START, start);
        params.put(Constants.END, end);
        params.put(Constants.FLAG, flag);
        return procedureHelper.call(Constants.KV_QUEUE_RANGE_SCORE, params);
    }

    @Override
    public <T> List<Long> score(String key, T value) {
        // The value is serialized with RenaiUtil.string to match the stored v column. One score
        // comes back per matching row, so a value stored more than once yields several scores, in
        // ascending order.
        assert StringUtils.isNotBlank(key) && value != null;
        String sql = "SELECT score FROM renai_kv_queue_value_valid WHERE k = ? AND v = ? ORDER BY score";
        return jdbcTemplate.queryForList(sql, Long.class, key, RenaiUtil.string(value));
    }

    @Override
    public <T> Long minScore(String key, T value) {
        // Returns the smallest score from score(), or null when the value is absent; for example,
        // scores [4, 9] give 4.
        return score(key, value).stream().min(Comparator.comparing(s -> s)).orElse(null);
    }

    @Override
    public <T> Long maxScore(String key, T value) {
        // Returns the largest score, or null when absent; for example, scores [4, 9] give 9.
        return score(key, value).stream().max(Comparator.comparing(s -> s)).orElse(null);
    }

    /**
     * Calls KV_QUEUE_RANK with the serialized value and REV sent as 1 or -1. It returns the iv
     * field of each ValueResult row the procedure reports.
     */
    private <T> List<Integer> commonRank(String key, T value, boolean rev) {
        assert StringUtils.isNotBlank(key) && value != null;
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.VALUE, RenaiUtil.string(value));
        params.put(Constants.REV, rev ? 1 : -1);
        ProcedureResult result = procedureHelper.call(Constants.KV_QUEUE_RANK, params);
        return result.list(ValueResult.class)
                .stream()
                .map(ValueResult::getIv)
                .toList();
    }

    @Override
    public <T> List<Integer> rank(String key, T value) {
        return commonRank(key, value, false);
    }

    @Override
    public <T> Integer highestRank(String key, T value) {
        // highestRank takes the minimum of the forward ranks and lowestRank the maximum. For
        // example, ranks [2, 7] give 2 and 7, and an empty list gives null.
        return commonRank(key, value, false).stream().min(Comparator.comparing(s -> s)).orElse(null);
    }

    @Override
    public <T> Integer lowestRank(String key, T value) {
        return commonRank(key, value, false).stream().max(Comparator.comparing(s -> s)).orElse(null);
    }

    @Override
    public <T> List<Integer> revRank(String key, T value) {
        return commonRank(key, value, true);
    }

    @Override
    public <T> Integer revHighestRank(String key, T value) {
        // The same min/max choice, applied to the reverse ranks.
        return commonRank(key, value, true).stream().min(Comparator.comparing(s -> s)).orElse(null);
    }

    @Override
    public <T> Integer revLowestRank(String key, T value) {
        return commonRank(key, value, true).stream().max(Comparator.comparing(s -> s)).orElse(null);
    }

    @Override
    public <T> List<Long> incr(String key, T value, long score) {
        // Sends the serialized value and the given score to KV_QUEUE_INCR and returns the lv field
        // of each ValueResult row.
        assert StringUtils.isNotBlank(key) && value != null;
        Map<String, Object> params = procedureParams(key);
        params.put(Constants.VALUE, RenaiUtil.string(value));
        params.put(Constants.SCORE, score);
        ProcedureResult result = procedureHelper.call(Constants.KV_QUEUE_INCR, params);
        return result.list(ValueResult.class)
                .stream()
                .map(ValueResult::getLv)
                .toList();
    }

}

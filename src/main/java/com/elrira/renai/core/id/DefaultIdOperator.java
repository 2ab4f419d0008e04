/*
 * Generates sequence-based ids by reserving blocks of values through a stored procedure and
 * handing them out from an in-memory cache keyed by prefix and current time string. A reservation
 * of step × 100 values happens on a cache miss, or when the cached range cannot fit another step.
 * Later requests are served by advancing the cached current value. RenaiIdSpec then turns the
 * resulting number and time string into a long id or a prefixed code.
 */
package com.elrira.renai.core.id;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.ValueResult;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.enums.TimePattern;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultIdOperator extends IdOperator {

    private static final int CACHE_SIZE = 50;
    private static final int STEP_TIMES = 100;

    /**
     * Maps each key to a pair of the last value handed out and the upper end of the reserved
     * range. The map is read and written only inside the synchronized commonGenerate.
     */
    private final Map<String, Tuple2<Long, Long>> cacheMap = new LRUCache(CACHE_SIZE);
    private final JdbcTemplate jdbcTemplate;
    private final ProcedureHelper procedureHelper;

    public DefaultIdOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    @Override
    public long generate() {
        RenaiIdSpec idSpec = new RenaiIdSpec(Constants.DEFAULT, TimePattern.EPOCHM, 5);
        return generate(idSpec);
    }

    @Override
    public long generate(RenaiIdSpec renaiIdSpec) {
        ValueResult result = commonGenerate(renaiIdSpec);
        return renaiIdSpec.returnId(result);
    }

    @Override
    public String generateCode(RenaiIdSpec renaiIdSpec) {
        ValueResult result = commonGenerate(renaiIdSpec);
        return renaiIdSpec.returnCode(result);
    }

    // Serves ids from the cached (current, max) range; when exhausted, reserves STEP_TIMES steps at once
    private synchronized ValueResult commonGenerate(RenaiIdSpec renaiIdSpec){
        String prefix = renaiIdSpec.getPrefix(), time = renaiIdSpec.time();
        int step = renaiIdSpec.step();
        assert StringUtils.isNotBlank(prefix) && StringUtils.isNotBlank(time) && (step > 0);
        ValueResult result = new ValueResult();
        // The key includes the formatted time, so each new time period starts a new entry and a
        // new reservation.
        String cacheKey = prefix + Constants.DELIMITER + time;
        Tuple2<Long, Long> cacheStep = cacheMap.get(cacheKey);
        // Example with step 1: if the procedure returns 100 for a reservation of 100, real is 1
        // and the cache holds (1, 100). Later calls return 2, 3 … 100, and at (100, 100) the next
        // call reserves again.
        if(cacheStep == null || cacheStep._1 + step > cacheStep._2){
            int bigStep = step * STEP_TIMES;
            result = doGenerate(prefix, time, bigStep);
            long real = result.getLv() - bigStep + step;
            cacheMap.put(cacheKey, new Tuple2<>(real, result.getLv()));
            result.setLv(real);
        } else {
            result.setLv(cacheStep._1 + step);
            // On a cache hit the time string is set locally; on a reservation it comes from the
            // procedure's result.
            result.setSv(time);
            cacheMap.put(cacheKey, new Tuple2<>(cacheStep._1 + step, cacheStep._2));
        }
        return result;
    }

    private ValueResult doGenerate(String prefix, String pattern, int step){
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.PREFIX, prefix);
        params.put(Constants.PATTERN, pattern);
        params.put(Constants.STEP, step);
        // The procedure receives the enlarged step, and the lv of its result is taken as the top
        // of the reserved block.
        ProcedureResult result = procedureHelper.call(Constants.ID_GENERATE, params);
        return result.get(ValueResult.class);
    }

    @Override
    public int delete(String prefix) {
        assert StringUtils.isNotBlank(prefix);
        String sql = "DELETE FROM renai_id_generator WHERE prefix = ?";
        // This does not clear the cache, so ranges already cached for the prefix keep being
        // served.
        return jdbcTemplate.update(sql, prefix);
    }

    public static class LRUCache extends LinkedHashMap<String, Tuple2<Long, Long>> {
        int capacity;

        public LRUCache(int capacity) {
            // Access order makes each get count as a use, so the least recently requested key is
            // evicted once more than 50 keys exist. The unused part of an evicted key's range is
            // dropped, and its next call reserves a new block.
            super(capacity, 0.75f, true);
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Tuple2<Long, Long>> eldest) {
            return size() > capacity;
        }
    }

}

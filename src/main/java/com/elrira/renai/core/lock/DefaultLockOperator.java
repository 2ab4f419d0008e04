/*
 * Provides database-backed key/value locks. Acquiring calls the stored procedure named by
 * Constants.LOCK_LOCK with key, value and expiry, and counts it as success when the procedure
 * reports updated rows. Releasing and bulk removal delete from renai_lock_record with plain SQL.
 * The timed variant repeats the single attempt, pausing between tries.
 */
package com.elrira.renai.core.lock;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class DefaultLockOperator extends LockOperator {
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedJdbcTemplate;
    private final ProcedureHelper procedureHelper;

    public DefaultLockOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.namedJdbcTemplate = renaiClient.getNamedJdbcTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    @Override
    public boolean lock(String k, String v, int expireSeconds) {
        // These checks run only with assertions enabled; otherwise blank arguments go straight to
        // the procedure.
        assert StringUtils.isNoneBlank(k, v) && expireSeconds > 0;
        return commonLock(k, v, expireSeconds);
    }

    @Override
    public boolean lock(String k, String v, int expireSeconds, int timeout) {
        assert StringUtils.isNoneBlank(k, v) && expireSeconds > 0 && timeout > 0;
        // waitSecond counts attempts. With timeout 3 there are three tries, each failure followed
        // by RenaiUtil.sleep(1), and the third failure still sleeps before returning false.
        int waitSecond = 0;
        while (waitSecond < timeout) {
            if (commonLock(k, v, expireSeconds)) {
                return true;
            }
            ++waitSecond;
            RenaiUtil.sleep(1);
        }
        return false;
    }

    private boolean commonLock(String k, String v, int expireSeconds) {
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.KEY, k);
        params.put(Constants.VALUE, v);
        params.put(Constants.EXPIRE_SECONDS, expireSeconds);
        ProcedureResult result = procedureHelper.call(Constants.LOCK_LOCK, params);
        return result.updated() > 0;
    }

    @Override
    public boolean unlock(String k, String v) {
        assert StringUtils.isNoneBlank(k, v);
        String sql = "DELETE FROM renai_lock_record WHERE k = ? AND v = ?";
        // Matching both k and v means a caller with a different value deletes nothing and gets
        // false.
        return jdbcTemplate.update(sql, k, v) > 0;
    }

    @Override
    public int delete(Collection<String> keys) {
        assert CollectionUtils.isNotEmpty(keys);
        String sql = "DELETE FROM renai_lock_record WHERE k IN (:keys)";
        Map<String, Object> params = new HashMap<>();
        params.put("keys", keys);
        // The named template expands the collection into one placeholder per key. The result
        // counts only rows actually removed, whatever their values.
        return namedJdbcTemplate.update(sql, params);
    }

}

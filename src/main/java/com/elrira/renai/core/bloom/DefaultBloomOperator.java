/*
 * Bloom filter kept in the MySQL table renai_bloom_filter, whose rows are keyed by module and hold
 * numbered bit columns h<n>. GuavaBloomFilter.calculate turns a value into (column number, bit
 * mask) pairs. put ORs each mask into its column with an upsert, mightContain asks whether a
 * module row shares a set bit with every mask, and delete removes the module's rows.
 */
package com.elrira.renai.core.bloom;

import com.elrira.renai.core.instance.DefaultRenaiClient;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultBloomOperator extends BloomOperator {

    private final JdbcTemplate jdbcTemplate;

    public DefaultBloomOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
    }

    @Override
    public <T> boolean put(String module, T value) {
        assert StringUtils.isNotBlank(module) && value != null;
        List<Tuple2<Integer, Long>> hashList = GuavaBloomFilter.calculate(value);
        String sql = "INSERT INTO renai_bloom_filter(module, %s) VALUES (?, %s) ON DUPLICATE KEY UPDATE %s, update_time = NOW()";
        String columns = hashList.stream().map(t -> "h" + t._1).collect(Collectors.joining(","));
        // With pairs (3, 16) and (7, 1), the columns become "h3,h7", the values become "0 | 16,0 |
        // 1", and the updates become "h3 = h3 | 16,h7 = h7 | 1". Bits are therefore only ever
        // added.
        String values = hashList.stream().map(t -> "0 | " + t._2).collect(Collectors.joining(","));
        String updates = hashList.stream().map(t -> String.format("h%s = h%s | %s", t._1, t._1, t._2)).collect(Collectors.joining(","));
        sql = String.format(sql, columns, values, updates);
        // Only module is bound as a parameter; column numbers and masks are formatted into the SQL
        // text. Returns true when the statement reports any affected row.
        return jdbcTemplate.update(sql, module) > 0;
    }

    @Override
    public <T> boolean mightContain(String module, T value) {
        assert StringUtils.isNotBlank(module) && value != null;
        List<Tuple2<Integer, Long>> hashList = GuavaBloomFilter.calculate(value);
        String sql = "SELECT id FROM renai_bloom_filter WHERE module = ? AND %s";
        List<String> conditions = new ArrayList<>();
        // Each condition needs the column to share at least one set bit with its mask, and joining
        // with AND requires this for every pair, e.g. " h3 & 16 > 0 AND h7 & 1 > 0 ".
        hashList.forEach(t -> conditions.add(String.format(" h%s & %s > 0 ", t._1, t._2)));
        sql = String.format(sql, String.join("AND", conditions));
        // True when any row matches. Since bits from different values overlap, a true can come
        // from values other than the one asked about.
        return CollectionUtils.isNotEmpty(jdbcTemplate.queryForList(sql, Integer.class, module));
    }

    @Override
    public boolean delete(String module) {
        // Removes all of the module's rows, so its bits start empty again; returns true when any
        // row was removed.
        String sql = "DELETE FROM renai_bloom_filter WHERE module = ?";
        return jdbcTemplate.update(sql, module) > 0;
    }
}

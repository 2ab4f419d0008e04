/*
 * Implements topic messaging on database tables. Producers insert rows into renai_msg_produce as
 * one transactional batch, assigning each row one of PARTITIONS partitions. Each row is tagged
 * with the client instance's g and service joined by Constants.DELIMITER, plus its instance id.
 * Consumers fetch through the stored procedure named by Constants.MSG_CONSUME and acknowledge by
 * advancing consumed_id in renai_msg_consume. Replay pages through renai_msg_produce by id. When
 * produce or ack fails with a lock exception, they pause 100 ms and call themselves again.
 */
package com.elrira.renai.core.msg;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultMsgOperator extends MsgOperator {
    private final static Logger log = LoggerFactory.getLogger(DefaultMsgOperator.class);
    /**
     * calPartition yields 0 to PARTITIONS-1, and ack asserts pt falls in that same range.
     */
    private static final int PARTITIONS = 3;
    /**
     * Round-robin counter for keyless messages. It is not static, so each operator instance cycles
     * on its own.
     */
    private final AtomicLong COUNT = new AtomicLong(0);
    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final ProcedureHelper procedureHelper;

    public DefaultMsgOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.jdbcTemplate = renaiClient.getJdbcTemplate();
        this.transactionTemplate = renaiClient.getTransactionTemplate();
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    @Override
    public <T> void produce(String topic, String key, T value) {
        commonProduce(topic, List.of(new Tuple2<>(key, value)));
    }

    @Override
    public <T> void produce(String topic, List<Tuple2<String, T>> msgs) {
        commonProduce(topic, msgs);
    }

    private <T> void commonProduce(String topic, List<Tuple2<String, T>> msgs) {
        // Null message values are rejected only when assertions are enabled.
        assert StringUtils.isNotBlank(topic) && CollectionUtils.isNotEmpty(msgs) &&
                    msgs.stream().noneMatch(msg -> Objects.isNull(msg._2));
        try {
            // The batch commits or rolls back as a unit, so a retry after a lock exception resends
            // every message.
            transactionTemplate.execute(action -> {
                String sql = "INSERT INTO renai_msg_produce(topic, pt, k, msg, g, producer) VALUES(?, ?, ?, ?, ?, ?)";
                // Each row holds the topic, the partition, the key, the serialized value, the
                // joined g and service, and the instance id.
                List<Object[]> params = msgs.stream()
                                            .map(msg -> new Object[]{
                                                    topic, calPartition(msg._1), msg._1, RenaiUtil.string(msg._2),
                                                    renaiClient.instance.getG() + Constants.DELIMITER + renaiClient.instance.getService(),
                                                    renaiClient.instance.getInstanceId()
                                            }).toList();
                return jdbcTemplate.batchUpdate(sql, params);
            });
        } catch (CannotAcquireLockException e) {
            log.debug(String.format("[Produce error] topic:%s", topic), e);
            // 如果发生锁异常，重新发送
            RenaiUtil.sleepMS(100);
            // The retry has no attempt limit; each further lock exception adds another recursive
            // call.
            commonProduce(topic, msgs);
        }
    }

    /**
     * A non-blank key always maps to the same partition. Blank or null keys, including the empty
     * key RenaiTopic sends, rotate across partitions.
     */
    private int calPartition(String key) {
        if (StringUtils.isNotBlank(key)) {
            // 计算128位hash值
            long hash = Hashing.murmur3_128().hashString(key, Charsets.UTF_8).asLong();
            // Java's remainder keeps the dividend's sign, so hash -7 gives -1 and abs makes it
            // partition 1. Applying abs after the remainder avoids Math.abs(Long.MIN_VALUE)
            // staying negative.
            return (int) Math.abs(hash % PARTITIONS);
        }
        // Successive keyless messages get 0, 1, 2, 0, and so on, so a keyless batch spreads over
        // all partitions.
        return (int) (COUNT.getAndIncrement() % PARTITIONS);
    }

    @Override
    public List<RenaiMsg> consume(String topic, String group, int count, Date start) {
        assert StringUtils.isNotBlank(topic) && StringUtils.isNotBlank(group) && count > 0;
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.TOPIC, topic);
        params.put(Constants.GROUP, group);
        params.put(Constants.SIZE, count);
        params.put(Constants.START, start);
        // This instance's id is passed in, and ack filters the consumer column by the same id.
        params.put(Constants.INSTANCE, renaiClient.instance.getInstanceId());
        ProcedureResult result = procedureHelper.call(Constants.MSG_CONSUME, params);
        List<RenaiMsg> renaiMsgs = result.list(RenaiMsg.class);
        logConsume(topic, group, renaiMsgs);
        return renaiMsgs;
    }

    private void logConsume(String topic, String group, List<RenaiMsg> renaiMsgs) {
        if (log.isDebugEnabled()) {
            // An empty result logs pt -1 and no ids; otherwise only the first message's partition
            // is logged.
            int pt = -1;
            List<Long> msgIds = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(renaiMsgs)) {
                pt = renaiMsgs.get(0).getPt();
                msgIds = renaiMsgs.stream().map(RenaiMsg::getId).toList();
            }
            log.debug("[Consume] topic:{}, group:{}, pt:{}, msgId:{}", topic, group, pt, msgIds);
        }
    }

    @Override
    public void ack(String topic, int pt, String group, long msgId) {
        assert StringUtils.isNotBlank(topic) && pt >= 0 && pt < PARTITIONS && StringUtils.isNotBlank(group);
        // The consumer filter limits the update to rows whose consumer is this instance.
        // consumed_id <= ? stops an ack from moving backwards, and occupied_id >= ? stops acking
        // past what is occupied. For example, with consumed 10 and occupied 20, msgId 15 updates
        // the row, while msgId 25 matches nothing.
        String sql = """
                UPDATE renai_msg_consume SET consumed_id = ?
                    WHERE topic = ? AND pt = ? AND g = ? AND consumer = ?
                      AND consumed_id <= ? AND occupied_id >= ?""";
        log.debug(String.format("[Ack] topic:%s, pt:%s, group:%s, msgId:%s", topic, pt, group, msgId));
        try {
            int acked = jdbcTemplate.update(sql,
                    msgId, topic, pt, group, renaiClient.instance.getInstanceId(), msgId, msgId);
            // A failed match is only logged, and the caller receives no signal.
            if (acked == 0) {
                log.error(String.format("[Ack fail] topic:%s, pt:%s, group:%s, msgId:%s", topic, pt, group, msgId));
            }
        } catch (CannotAcquireLockException e) {
            log.debug(String.format("[Ack error] topic:%s, pt:%s, group:%s, msgId:%s", topic, pt, group, msgId), e);
            // 如果发生锁异常，重新发送
            RenaiUtil.sleepMS(100);
            // This uses the same unbounded retry-by-recursion as produce.
            ack(topic, pt, group, msgId);
        }
    }

    @Override
    public List<RenaiMsg> replay(String topic, Date startTime, Date endTime, int count, long curId) {
        // id > curId is keyset paging: the caller passes the last id it saw, and rows come back in
        // id order.
        String sql = """
                SELECT * FROM renai_msg_produce
                 WHERE topic = ? AND id > ? AND create_time >= ? AND create_time <= ?
                 ORDER BY id LIMIT ?""";
        return this.jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiMsg.class),
                topic, curId, startTime, endTime, count);
    }

    @Override
    public List<RenaiMsg> replay(String topic, long minId, long maxId, int count, long curId) {
        // id > curId combines with the range, so curId 0 with minId 5 starts the first page at id
        // 5.
        String sql = """
                SELECT * FROM renai_msg_produce
                 WHERE topic = ? AND id > ? AND id >= ? AND id <= ?
                 ORDER BY id LIMIT ?""";
        return this.jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(RenaiMsg.class),
                topic, curId, minId, maxId, count);
    }

    @Override
    public int delete(String topic) {
        assert StringUtils.isNotBlank(topic);
        // All four deletes commit together. The returned count covers only renai_msg_produce rows.
        return transactionTemplate.execute(action -> {
            jdbcTemplate.update("DELETE FROM renai_msg_consume WHERE topic = ?", topic);
            jdbcTemplate.update("DELETE FROM renai_msg_archive WHERE topic = ?", topic);
            jdbcTemplate.update("DELETE FROM renai_msg_produce_cal WHERE topic = ?", topic);
            return jdbcTemplate.update("DELETE FROM renai_msg_produce WHERE topic = ?", topic);
        });
    }
}

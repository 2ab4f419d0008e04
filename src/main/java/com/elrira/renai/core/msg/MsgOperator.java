/*
 * Defines the abstract contract for topic messaging back ends and keeps the client for subclasses.
 * Values are produced singly or as key/value tuples, and consumed in batches per group. Consumers
 * acknowledge by partition and message id. Replay pages after a cursor id within a time or id
 * range, and delete clears a whole topic.
 */
package com.elrira.renai.core.msg;

import com.elrira.renai.RenaiClient;

import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;

/**
 * topic 消息处理基类
 */
public abstract class MsgOperator {
    public MsgOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    protected final RenaiClient renaiClient;

    public abstract <T> void produce(String topic, String key, T value);

    public abstract <T> void produce(String topic, List<Tuple2<String, T>> msgs);

    public abstract List<RenaiMsg> consume(String topic, String group, int count, Date start);

    public abstract void ack(String topic, int pt, String group, long msgId);

    /**
     * 重放消息
     * @param topic topic
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param count 数量
     * @param curId curId
     * @return msgs
     */
    public abstract List<RenaiMsg> replay(String topic, Date startTime, Date endTime, int count, long curId);

    public abstract List<RenaiMsg> replay(String topic, long minId, long maxId, int count, long curId);

    public abstract int delete(String topic);
}

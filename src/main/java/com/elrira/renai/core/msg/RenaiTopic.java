/*
 * Provides a typed front end for one topic and consumer group, forwarding every call to the
 * client's message operator. Produce methods without a key send an empty key. The blocking consume
 * loop fetches a batch, passes each parsed value to a callback, and acks only the last message
 * handled. Replay pages through history with a moving id cursor until a short page returns. The
 * tuning fields are volatile, so another thread can change them while these loops run.
 */
package com.elrira.renai.core.msg;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.common.RenaiUtil;

import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenaiTopic<T> {
    private final static Logger log = LoggerFactory.getLogger(RenaiTopic.class);
    private final MsgOperator msgOperator;
    public final String topic;
    public final String group;
    public final Class<T> clazz;
    // 单次获取消息数量
    private volatile int count = 100;
    // 消息处理间隔
    private volatile int interval = 1;
    // 重放消息数量
    private volatile int replayCount = 500;

    public RenaiTopic(RenaiClient renaiClient, String topic, String group, Class<T> clazz) {
        this.msgOperator = renaiClient.msg();
        this.group = group;
        this.topic = topic;
        this.clazz = clazz;
    }

    public void produce(T value) {
        msgOperator.produce(topic, "", value);
    }

    public void produce(List<T> values) {
        List<Tuple2<String, T>> msgs = values.stream().map(v -> new Tuple2<>("", v)).toList();
        msgOperator.produce(topic, msgs);
    }

    public void produce(String key, T value) {
        msgOperator.produce(topic, key, value);
    }

    public void produceMsg(List<Tuple2<String, T>> msgs) {
        msgOperator.produce(topic, msgs);
    }

    public List<RenaiMsg> consume() {
        return msgOperator.consume(topic, group, count, null);
    }

    public List<RenaiMsg> consume(Date startTime) {
        return msgOperator.consume(topic, group, count, startTime);
    }

    public void ack(RenaiMsg msg) {
        msgOperator.ack(topic, msg.getPt(), group, msg.getId());
    }

    public void consume(Consumer<T> consumer) {
        consume(consumer, null);
    }

    public void consume(Consumer<T> consumer, Date startTime) {
        // The loop ends only when the thread is interrupted, and Thread.interrupted() clears that
        // flag.
        while (!Thread.interrupted()) {
            RenaiMsg lastMsg = null;
            List<RenaiMsg> msgList = consume(startTime);
            // The first parse or callback failure stops the batch, leaving that message and later
            // ones unacknowledged. For batch ids 1 to 5, a failure at 3 acks 2.
            for (RenaiMsg msg : msgList) {
                try {
                    T value = RenaiUtil.parse(msg.getMsg(), clazz);
                    consumer.accept(value);
                    lastMsg = msg;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    break;
                }
            }
            // An empty batch, or one whose first message fails, sends no ack.
            if (lastMsg != null) {
                ack(lastMsg);
            }
            RenaiUtil.sleep(interval);
        }
    }

    public void replay(Consumer<T> consumer, Date startTime, Date endTime) {
        int size = replayCount;
        long curId = 0;
        // size starts equal to replayCount so the loop runs at least once, and a short page ends
        // it. For example, with 500 per page and 1200 messages the pages are 500, 500 and 200.
        // Exceptions are not caught here, so a bad message ends the replay.
        while (size == replayCount) {
            List<RenaiMsg> renaiMsgs = msgOperator.replay(topic, startTime, endTime, replayCount, curId);
            for (RenaiMsg msg : renaiMsgs) {
                T value = RenaiUtil.parse(msg.getMsg(), clazz);
                consumer.accept(value);
                // The last id seen becomes the next page's lower bound.
                curId = msg.getId();
            }
            size = renaiMsgs.size();
        }
    }

    public void replay(Consumer<T> consumer, long minId, long maxId) {
        int size = replayCount;
        long curId = 0;
        // This uses the same paging as the time-based replay, but the operator filters by id range
        // instead of time.
        while (size == replayCount) {
            List<RenaiMsg> renaiMsgs = msgOperator.replay(topic, minId, maxId, replayCount, curId);
            for (RenaiMsg msg : renaiMsgs) {
                T value = RenaiUtil.parse(msg.getMsg(), clazz);
                consumer.accept(value);
                curId = msg.getId();
            }
            size = renaiMsgs.size();
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setReplayCount(int replayCount) {
        this.replayCount = replayCount;
    }
}

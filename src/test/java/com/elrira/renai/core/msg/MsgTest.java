/*
 * Tests a topic-based message log. Messages are produced with or without a key, consumed by named
 * groups that acknowledge them, and replayed by id or time range. Message bodies come back
 * serialized, so a string "a" reads as "\"a\"". Each test uses its own topic, and the last test
 * runs two client instances on one data source to check which instance owns a partition.
 */
package com.elrira.renai.core.msg;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.instance.DefaultRenaiClient;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MsgTest {

    record Item(String name, int size) {
    }

    private final MsgOperator msg = TestDb.client().msg();

    private static String topic(String name) {
        return "topic-" + name + "-" + UUID.randomUUID();
    }

    /**
     * Batches are compared by message id in order, which shows whether the same messages came
     * back.
     */
    private static List<Long> ids(List<RenaiMsg> msgs) {
        return msgs.stream().map(RenaiMsg::getId).toList();
    }

    @Test
    void topicProducesConsumesReplaysAndDeletes() throws InterruptedException {
        String t = topic("main");
        RenaiTopic<Item> topic = TestDb.client().topic(t, Item.class);
        topic.produce(new Item("a", 1));
        topic.produce("key", new Item("b", 2));
        topic.produce(List.of(new Item("c", 3), new Item("d", 4)));
        topic.produceMsg(List.of(new Tuple2<>("other", new Item("e", 5))));
        List<Item> received = new CopyOnWriteArrayList<>();
        // consume keeps delivering to the handler until its thread is interrupted, and the join
        // check expects the thread to end within 10 seconds.
        Thread consumer = new Thread(() -> topic.consume(received::add));
        consumer.start();
        assertTrue(TestDb.await(20, () -> received.size() >= 5));
        consumer.interrupt();
        consumer.join(10000);
        assertFalse(consumer.isAlive());
        Set<Item> all = Set.of(new Item("a", 1), new Item("b", 2), new Item("c", 3), new Item("d", 4), new Item("e", 5));
        assertEquals(5, received.size());
        // The comparison uses sets because the test does not depend on delivery order across the
        // keyed and unkeyed messages.
        assertEquals(all, new HashSet<>(received));

        List<Item> replayed = new ArrayList<>();
        // A window of 60 seconds either side of now covers every message produced above.
        topic.replay(replayed::add, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000));
        assertEquals(all, new HashSet<>(replayed));
        assertEquals(5, msg.delete(t));
    }

    @Test
    void unackedBatchComesBackAndAckOutsideTheWindowChangesNothing() {
        String t = topic("ack");
        msg.produce(t, List.of(new Tuple2<>("k", "a"), new Tuple2<>("k", "b"), new Tuple2<>("k", "c")));
        // The arguments are the group, a maximum batch size and a start time, where null means no
        // start limit.
        List<RenaiMsg> batch = msg.consume(t, "g", 10, null);
        assertEquals(3, batch.size());
        assertEquals("\"a\"", batch.get(0).getMsg());
        // Messages that are not acknowledged are delivered again to the same group.
        assertEquals(ids(batch), ids(msg.consume(t, "g", 10, null)));

        RenaiMsg last = batch.get(2);
        // An id past the pending range acknowledges nothing, so the full batch comes back.
        msg.ack(t, last.getPt(), "g", last.getId() + 1000);
        assertEquals(ids(batch), ids(msg.consume(t, "g", 10, null)));
        // Acknowledging covers messages up to and including the given id. The first id removes one
        // message, and the last id removes the rest.
        msg.ack(t, last.getPt(), "g", batch.get(0).getId());
        assertEquals(ids(batch.subList(1, 3)), ids(msg.consume(t, "g", 10, null)));
        msg.ack(t, last.getPt(), "g", last.getId());
        assertTrue(msg.consume(t, "g", 10, null).isEmpty());
        // Acknowledgements belong to one group, so a new group still receives all three messages.
        assertEquals(ids(batch), ids(msg.consume(t, "second", 10, null)));
    }

    @Test
    void consumeFromAStartTimeSkipsOlderMessages() throws InterruptedException {
        String t = topic("start");
        msg.produce(t, "k", "old");
        // The 1.1-second sleep puts "new" in a later second than "old". Cutting now down to whole
        // seconds (for example 6100 ms becomes 6000 ms) gives a start after "old" and no later
        // than "new".
        Thread.sleep(1100);
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000);
        msg.produce(t, "k", "new");
        List<RenaiMsg> batch = TestDb.client().topic(t, "g", String.class).consume(start);
        assertEquals(List.of("\"new\""), batch.stream().map(RenaiMsg::getMsg).toList());
    }

    @Test
    void replayPagesPastReplayCount() {
        String t = topic("replay");
        RenaiTopic<Integer> topic = TestDb.client().topic(t, Integer.class);
        topic.produce(List.of(1, 2, 3, 4, 5));
        // A replay count of 2 is the page size, so replaying five messages takes three pages and
        // checks that paging keeps every message in order.
        topic.setReplayCount(2);
        List<RenaiMsg> all = msg.replay(t, 0, Long.MAX_VALUE, 10, 0);
        List<Integer> byIds = new ArrayList<>();
        // The id range is inclusive from the first id to the fifth.
        topic.replay(byIds::add, all.get(0).getId(), all.get(4).getId());
        assertEquals(List.of(1, 2, 3, 4, 5), byIds);
        List<Integer> byTime = new ArrayList<>();
        topic.replay(byTime::add, new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 60000));
        assertEquals(List.of(1, 2, 3, 4, 5), byTime);
    }

    @Test
    void partitionStaysWithItsLiveHolderAndPassesOnWhenItStops() throws InterruptedException {
        String t = topic("holder");
        DefaultRenaiClient first = new DefaultRenaiClient(TestDb.dataSource());
        DefaultRenaiClient second = new DefaultRenaiClient(TestDb.dataSource());
        // Consuming only begins once both instances report the "Live" status.
        assertTrue(TestDb.await(10, () -> "Live".equals(first.realStatus().getStatus())
                && "Live".equals(second.realStatus().getStatus())));
        first.msg().produce(t, "k", "a");
        List<RenaiMsg> held = first.msg().consume(t, "g", 10, null);
        assertEquals(1, held.size());
        // While the first instance is live it holds the partition, so the second instance receives
        // nothing.
        assertTrue(second.msg().consume(t, "g", 10, null).isEmpty());
        first.shutdown();
        // After the first instance shuts down, the unacknowledged message goes to the second
        // instance.
        assertEquals(ids(held), ids(second.msg().consume(t, "g", 10, null)));
        second.shutdown();
    }
}

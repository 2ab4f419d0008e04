/*
 * Tests a keyed priority queue that keeps member/score pairs in ascending score order and allows
 * the same member to appear more than once as separate entries. The tests use both the shared
 * operator, which takes the key on each call, and a typed handle bound to one key. Both read and
 * write the same stored entries. Every test builds its own key, so no test sees another test's
 * entries.
 */
package com.elrira.renai.core.kv;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.kv.model.RenaiPriorityQ;

import io.vavr.Tuple2;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PriorityQTest {

    private final PriorityQOperator queue = TestDb.client().priorityQ();

    /**
     * The random UUID suffix gives each call a new key, so data left in the reused database from
     * earlier runs never reaches these assertions.
     */
    private static String key(String name) {
        return "queue-" + name + "-" + UUID.randomUUID();
    }

    private static Tuple2<String, Long> entry(String member, long score) {
        return new Tuple2<>(member, score);
    }

    @Test
    void queueOperationsThroughOperatorAndHandle() {
        String k = key("main");
        RenaiPriorityQ<String> q = TestDb.client().priorityQ(k, String.class);
        q.add("a", 5);
        q.add(List.of(entry("b", 1), entry("c", 9)));
        q.addIfAbsent("d", 3);
        // c's score changes from 9 to 2, so c moves from last place to second; d was absent, so
        // addIfAbsent inserted it.
        q.addCover("c", 2);
        q.addCover(List.of(entry("e", 7)));
        // Sorting a5, b1, c2, d3, e7 by score gives b1, c2, d3, a5, e7.
        assertEquals(List.of(entry("b", 1), entry("c", 2), entry("d", 3), entry("a", 5), entry("e", 7)), q.members());
        // The arguments are an offset and a count, and positions start at zero, so (1, 2) skips b
        // and returns the next two entries.
        assertEquals(List.of(entry("c", 2), entry("d", 3)), q.get(1, 2));
        assertEquals(List.of(entry("e", 7), entry("a", 5)), q.revGet(0, 2));
        // Both score bounds are inclusive, so c at 2 and a at 5 are both returned.
        assertEquals(List.of(entry("c", 2), entry("d", 3), entry("a", 5)), q.getByScore(2, 5));
        assertEquals(List.of(5L), q.score("a"));
        // Rank results are lists because a member can have several entries. a has ascending rank 3
        // and reverse rank 1, since only e scores higher.
        assertEquals(List.of(3), q.rank("a"));
        assertEquals(List.of(1), q.revRank("a"));
        // incr returns the new score, 1 + 10 = 11, which makes b the highest entry.
        assertEquals(List.of(11L), q.incr("b", 10));
        // The pops remove entries as well as return them: c2 is now the lowest, b11 the highest,
        // and d3 is the only entry in [3, 4]. That leaves a5 and e7, and the operator reads the
        // same result through the key.
        assertEquals(List.of(entry("c", 2)), q.pop(0, 1));
        assertEquals(List.of(entry("b", 11)), q.revPop(0, 1));
        assertEquals(List.of(entry("d", 3)), q.popByScore(3, 4));
        assertEquals(List.of(entry("a", 5), entry("e", 7)), queue.members(k, String.class));

        // The queue is now f1, a5, e7, g8, h20. delete removes f1, revDelete removes h20 and
        // deleteByScore removes e7, which leaves a5 and g8.
        q.add(List.of(entry("f", 1), entry("g", 8), entry("h", 20)));
        assertEquals(1, q.delete(0, 1));
        assertEquals(1, q.revDelete(0, 1));
        assertEquals(1, q.deleteByScore(6, 7));
        assertEquals(2, q.size());
        assertTrue(q.contains("g"));
        assertTrue(q.remove("g"));
        // The stored value comes back serialized with surrounding quotes, while removeValues takes
        // the plain member and returns how many entries it removed.
        assertEquals(List.of("\"a\""), q.values(k).stream().map(RenaiValue::getV).toList());
        assertEquals(1, q.removeValues(List.of("a")));
        assertTrue(q.exists());
        assertTrue(q.delete());
        assertFalse(q.exists());
        // flush clears entries under every key, including this test's extra key, so the total
        // afterwards is zero.
        queue.add(key("flush"), "x", 1);
        queue.flush();
        assertEquals(0, queue.total());
    }

    @Test
    void addIfAbsentKeepsAndAddCoverOverwritesEveryCopy() {
        String k = key("cover");
        queue.add(k, List.of(entry("a", 1), entry("a", 4)));
        // a already exists, so both of its entries (1 and 4) keep their scores; only b is
        // inserted.
        queue.addIfAbsent(k, List.of(entry("a", 9), entry("b", 2)));
        assertEquals(List.of(1L, 4L), queue.score(k, "a"));
        // addCover gives every copy of a the score 6 instead of adding a third copy.
        queue.addCover(k, List.of(entry("a", 6), entry("c", 3)));
        assertEquals(List.of(6L, 6L), queue.score(k, "a"));
        assertEquals(List.of(entry("b", 2), entry("c", 3), entry("a", 6), entry("a", 6)), queue.members(k, String.class));
    }

    @Test
    void scoreWindowIsInclusive() {
        String k = key("window");
        queue.add(k, List.of(entry("a", 1), entry("b", 2), entry("c", 3), entry("d", 4)));
        // Both bounds are inclusive: scores 2 and 3 match and the entries at 1 and 4 stay.
        assertEquals(List.of(entry("b", 2), entry("c", 3)), queue.getByScore(k, 2, 3, String.class));
        assertEquals(2, queue.deleteByScore(k, 2, 3));
        assertEquals(List.of(entry("a", 1), entry("d", 4)), queue.members(k, String.class));
    }

    @Test
    void ranksOfDuplicatesAndOfAnAbsentMember() {
        String k = key("rank");
        // In ascending order x holds ranks 0 and 2. In reverse order (b4, x3, a2, x1) it holds
        // ranks 1 and 3. "Highest" means the smaller rank number.
        queue.add(k, List.of(entry("x", 1), entry("a", 2), entry("x", 3), entry("b", 4)));
        assertEquals(List.of(0, 2), queue.rank(k, "x"));
        assertEquals(0, queue.highestRank(k, "x"));
        assertEquals(2, queue.lowestRank(k, "x"));
        assertEquals(List.of(1, 3), queue.revRank(k, "x"));
        assertEquals(1, queue.revHighestRank(k, "x"));
        assertEquals(3, queue.revLowestRank(k, "x"));
        assertEquals(1L, queue.minScore(k, "x"));
        assertEquals(3L, queue.maxScore(k, "x"));
        // For an absent member, list results are empty and single results are null. incr does not
        // create the member.
        assertEquals(List.of(), queue.rank(k, "zz"));
        assertNull(queue.highestRank(k, "zz"));
        assertNull(queue.minScore(k, "zz"));
        assertEquals(List.of(), queue.incr(k, "zz", 1));
    }

    @Test
    void revOrderCountsFromTheHighestScoreAndPopRemoves() {
        String k = key("rev");
        // Reverse order is a30, c20, b10, so offset 1 with count 2 pops c and b.
        queue.add(k, List.of(entry("a", 30), entry("b", 10), entry("c", 20)));
        assertEquals(List.of(entry("c", 20), entry("b", 10)), queue.revPop(k, 1, 2, String.class));
        assertEquals(List.of(entry("a", 30)), queue.members(k, String.class));
        // Only one entry is left, so offset 1 is past the end and the pop returns nothing.
        assertEquals(List.of(), queue.pop(k, 1, 1, String.class));
    }
}

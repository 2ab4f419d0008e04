/*
 * Tests the pair type: single values set and read by key, counters, key lookups by list, LIKE and
 * regexp, expiry, deletion and flush. RenaiPair handles take an initial value, an expiry and a
 * local cache time. Expired pairs read as null, and incr restarts them from zero without an
 * expiry. A set without expiry keeps a future expiry but clears a past one.
 */
package com.elrira.renai.core.kv;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.kv.model.RenaiPair;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PairTest {

    record Point(int x, String label) {
    }

    private final PairOperator pair = TestDb.client().pair();

    private static String key(String name) {
        return "pair-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void pairOperationsThroughOperatorAndHandle() {
        String k = key("main");
        pair.set(k, new Point(1, "a"));
        assertEquals(new Point(1, "a"), pair.get(k, Point.class));
        // Setting a value of another type overwrites the old one; get parses the stored JSON as
        // the class it is given.
        pair.set(k, "text");
        assertEquals("text", pair.get(k, String.class));
        String n = key("num");
        assertEquals(5, pair.incr(n, 5));
        // incr on a new key starts at 0, and a negative delta subtracts.
        assertEquals(3, pair.incr(n, -2));
        // The counter is stored as the JSON number 3, so it parses as a Long.
        assertEquals(3L, pair.get(n, Long.class));

        assertEquals(k, pair.key(k).getK());
        // Keys that don't exist are left out, so two of three come back.
        assertEquals(2, pair.keys(List.of(k, n, "pair-missing")).size());
        assertTrue(pair.keys().size() >= 2 && pair.total() >= 2);
        assertEquals(List.of(k), pair.like(k.substring(0, 20) + "%").stream().map(RenaiKey::getK).toList());
        assertEquals(List.of(n), pair.regexp("^" + n + "$").stream().map(RenaiKey::getK).toList());
        pair.expire(k, 60);
        assertNotNull(pair.key(k).getExpireTime());
        assertTrue(pair.exists(k));
        assertTrue(pair.delete(k));
        assertFalse(pair.exists(k));
        assertNull(pair.get(k, String.class));
        // Only n still exists, so the count is 1.
        assertEquals(1, pair.delete(List.of(n, "pair-missing")));

        // Initial value 1 and expiry 60 s; the last argument, as the cache test below shows, is
        // how many seconds get serves a locally cached value.
        RenaiPair<Integer> handle = TestDb.client().pair(key("handle"), 1, Integer.class, 60, 1);
        assertEquals(1, handle.get());
        assertEquals(3, handle.incr(2));
        // get reads 3 inside the 1 s cache window, so incr refreshes the handle's cached value;
        // set does likewise for 7.
        assertEquals(3, handle.get());
        handle.set(7);
        assertEquals(7, handle.get());
        handle.expire(30);
        assertNotNull(handle.key().getExpireTime());
        assertTrue(handle.exists());
        assertTrue(handle.delete());
        assertFalse(handle.exists());
    }

    @Test
    void expiredPairIsGoneAndIncrStartsItAgainFromZero() throws InterruptedException {
        String k = key("expire");
        pair.set(k, 10, 2);
        assertEquals(10, pair.get(k, Integer.class));
        Thread.sleep(2100);
        assertNull(pair.get(k, Integer.class));
        assertFalse(pair.exists(k));
        // incr after expiry starts again from 0 and leaves the key without an expiry.
        assertEquals(4, pair.incr(k, 4));
        assertNull(pair.key(k).getExpireTime());
    }

    @Test
    void setWithoutExpiryKeepsAFutureExpiryAndClearsAPastOne() throws InterruptedException {
        String future = key("future");
        String past = key("past");
        pair.set(future, 1, 60);
        pair.set(past, 1, 2);
        Thread.sleep(2100);
        // Setting without expiry keeps an expiry that is still in the future but clears one
        // already past, so past's new value stays readable.
        pair.set(future, 2);
        pair.set(past, 2);
        assertNotNull(pair.key(future).getExpireTime());
        assertNull(pair.key(past).getExpireTime());
        assertEquals(2, pair.get(past, Integer.class));
    }

    @Test
    void handleReadsThroughItsLocalCacheUntilItExpires() throws InterruptedException {
        String k = key("cache");
        // The handle caches a; b written through the operator is not seen until the 1 s cache time
        // has passed.
        RenaiPair<String> handle = TestDb.client().pair(k, "a", String.class, null, 1);
        pair.set(k, "b");
        assertEquals("a", handle.get());
        Thread.sleep(1100);
        assertEquals("b", handle.get());
    }

    @Test
    void flushEmptiesTheStore() {
        pair.set(key("flush"), 1);
        // flush deletes every pair key, so total is 0 afterwards.
        pair.flush();
        assertEquals(0, pair.total());
    }
}

/*
 * Tests the map type through MapOperator and RenaiMap handles. It covers putting one or many
 * sub-keys, reading and popping some, removing by sub-key or by value, and incrementing counters.
 * It also covers replacing a sub-key's value, expiry and flush. Missing sub-keys are skipped
 * rather than failing, and an expired map behaves as empty.
 */
package com.elrira.renai.core.kv;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.kv.model.RenaiMap;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MapTest {

    record Item(String name, int size) {
    }

    private final MapOperator map = TestDb.client().map();

    private static String key(String name) {
        return "map-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void mapOperationsThroughOperatorAndHandle() {
        String k = key("main");
        RenaiMap<Integer> m = TestDb.client().map(k, Integer.class);
        m.put("a", 1);
        m.put(Map.of("b", 2, "c", 3));
        assertEquals(Map.of("a", 1, "b", 2, "c", 3), m.members());
        assertEquals(1, m.get("a"));
        assertNull(m.get("zz"));
        // Missing sub-keys are left out of the result map, not mapped to null.
        assertEquals(Map.of("a", 1, "b", 2), m.get(List.of("a", "b", "zz")));
        assertEquals(1, m.pop("a"));
        // pop returns what it removes; zz is missing and simply absent from the result.
        assertEquals(Map.of("b", 2), m.pop(List.of("b", "zz")));
        assertTrue(m.containsKey("c"));
        assertTrue(m.removeKey("c"));
        assertFalse(m.removeKey("c"));
        m.put(Map.of("d", 4, "e", 5, "f", 6));
        assertEquals(2, m.removeKeys(List.of("d", "e", "zz")));
        // incr adds 4 to the stored 6, giving 10; on the missing sub-key n it starts from 0,
        // giving 3.
        assertEquals(10, m.incr("f", 4));
        assertEquals(3, m.incr("n", 3));
        assertEquals(Map.of("f", 10, "n", 3), map.members(k, Integer.class));

        assertEquals(2, m.size());
        // contains, remove and removeValues match by value, not by sub-key: removing 10 drops f,
        // then only 3 of 3 and 99 is found.
        assertTrue(m.contains(10));
        assertEquals(2, m.values(k).size());
        assertTrue(m.remove(10));
        assertEquals(1, m.removeValues(List.of(3, 99)));
        m.put("g", 7);
        // clear reports the one entry g that was left, and the key itself still exists afterwards.
        assertEquals(1, m.clear());
        assertTrue(m.exists());
        assertTrue(m.delete());
        assertFalse(m.exists());
        map.put(key("flush"), "x", 1);
        map.flush();
        assertEquals(0, map.total());
    }

    @Test
    void putReplacesTheValueOfAnExistingSubKey() {
        String k = key("replace");
        map.put(k, "a", new Item("old", 1));
        // Putting a again replaces its value rather than adding a second entry, so size stays 2
        // and the old item is gone.
        map.put(k, Map.of("a", new Item("new", 2), "b", new Item("b", 3)));
        assertEquals(new Item("new", 2), map.get(k, "a", Item.class));
        assertEquals(2, map.size(k));
        assertTrue(map.contains(k, new Item("new", 2)));
        assertFalse(map.contains(k, new Item("old", 1)));
    }

    @Test
    void expiredMapReadsAsEmptyAndStartsAgainEmpty() throws InterruptedException {
        String k = key("expired");
        RenaiMap<Integer> m = TestDb.client().map(k, Integer.class, 2);
        m.put(Map.of("a", 1, "b", 2));
        Thread.sleep(2100);
        assertFalse(m.exists());
        assertEquals(Map.of(), m.members());
        assertNull(m.get("a"));
        assertFalse(m.containsKey("a"));
        // incr on an expired map starts from 0 in a fresh map.
        assertEquals(5, m.incr("a", 5));
        assertEquals(Map.of("a", 5), m.members());
    }
}

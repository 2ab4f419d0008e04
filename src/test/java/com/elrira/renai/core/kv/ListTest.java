/*
 * Tests the list type through ListOperator and RenaiList handles. It covers appending, skipping
 * values already present, inserting at a position, and reading by index from either end. It also
 * covers popping, replacing, deleting ranges, key queries, expiry and flush. Positions close up
 * after a removal and shift after an insert. An expired list reads as empty and starts over on the
 * next add.
 */
package com.elrira.renai.core.kv;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.kv.model.RenaiList;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListTest {

    record Item(String name, int size) {
    }

    private final ListOperator list = TestDb.client().list();

    private static String key(String name) {
        return "list-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void listOperationsThroughOperatorAndHandle() {
        String k = key("main");
        RenaiList<String> handle = TestDb.client().list(k, String.class);
        handle.add("a");
        handle.add(List.of("b", "c", "b"));
        handle.addIfAbsent("c");
        handle.addIfAbsent(List.of("d", "a"));
        handle.insert(1, "x");
        handle.insert(0, List.of("p", "q"));
        // Trace: the adds give a,b,c,b; addIfAbsent skips c, then adds d but not a; insert(1, x)
        // gives a,x,b,c,b,d; insert(0, [p,q]) puts both ahead of a.
        assertEquals(List.of("p", "q", "a", "x", "b", "c", "b", "d"), handle.members());
        assertEquals("a", handle.get(2));
        // get(3, 2) reads two items from index 3; revGet(1, 2) starts one from the end and reads
        // toward the front, so b comes before c.
        assertEquals(List.of("x", "b"), handle.get(3, 2));
        assertEquals("d", handle.revGet(0));
        assertEquals(List.of("b", "c"), handle.revGet(1, 2));
        // Index 8 is one past the last item, so get returns null rather than throwing.
        assertNull(handle.get(8));
        // Both b positions come back; lastIndexOf gives null when the value is absent.
        assertEquals(List.of(4, 6), handle.indexOf("b"));
        assertEquals(4, handle.firstIndexOf("b"));
        assertEquals(6, handle.lastIndexOf("b"));
        assertNull(handle.lastIndexOf("zz"));
        // Trace: pop(0) takes p and revPop(0) takes d, leaving q,a,x,b,c,b; pop(1, 2) takes a,x;
        // revPop(0, 1) takes the last b; replace changes the one b left and returns 1.
        assertEquals("p", handle.pop(0));
        assertEquals("d", handle.revPop(0));
        assertEquals(List.of("a", "x"), handle.pop(1, 2));
        assertEquals(List.of("b"), handle.revPop(0, 1));
        assertEquals(1, handle.replace("b", "B"));
        assertEquals(List.of("q", "B", "c"), handle.members());
        // delete(0, 1) drops q and revDelete(0, 1) drops c, each returning the count removed.
        assertEquals(1, handle.delete(0, 1));
        assertEquals(1, handle.revDelete(0, 1));
        assertEquals(List.of("B"), list.members(k, String.class));

        list.add(k, List.of("e", "f", "g"));
        assertEquals(4, handle.size());
        assertTrue(handle.contains("e"));
        assertTrue(handle.remove("e"));
        // h is not in the list, so two of the three values are counted.
        assertEquals(2, handle.removeValues(List.of("f", "g", "h")));
        // values(k) returns the stored rows, whose v is the value's JSON text, hence the quotes.
        assertEquals(List.of("\"B\""), handle.values(k).stream().map(RenaiValue::getV).toList());
        // clear removes the one value but keeps the key, as exists shows next.
        assertEquals(1, handle.clear());
        assertTrue(handle.exists());
        assertEquals(k, handle.key().getK());
        // The first 20 characters, list-main- plus the start of the UUID, make a LIKE prefix that
        // matches only this key.
        assertEquals(List.of(k), list.like(k.substring(0, 20) + "%").stream().map(RenaiKey::getK).toList());
        assertEquals(List.of(k), list.regexp("^" + k + "$").stream().map(RenaiKey::getK).toList());
        assertEquals(1, list.keys(List.of(k, "list-missing")).size());
        assertTrue(list.keys().size() >= 1 && list.total() >= 1);
        handle.expire(60);
        assertNotNull(handle.key().getExpireTime());
        assertTrue(handle.delete());
        assertFalse(handle.exists());

        String other = key("other");
        // saveKey with a null expiry makes a key with no values; k is already deleted, so deleting
        // both counts only one.
        list.saveKey(other, null);
        assertEquals(1, list.delete(List.of(other, k)));
        list.add(key("flush"), "x");
        list.flush();
        assertEquals(0, list.total());
    }

    @Test
    void insertInTheMiddleShiftsTheLaterPositions() {
        String k = key("insert");
        list.add(k, List.of("a", "b", "c"));
        // Inserting two values at position 1 moves b and c from 1 and 2 up to 3 and 4.
        list.insert(k, 1, List.of("x", "y"));
        assertEquals(List.of("a", "x", "y", "b", "c"), list.members(k, String.class));
        assertEquals(List.of(3), list.indexOf(k, "b"));
        // Position 99 is past the end, so z is appended at index 5.
        list.insert(k, 99, "z");
        assertEquals(5, list.firstIndexOf(k, "z"));
    }

    @Test
    void addIfAbsentLeavesOutValuesAlreadyThere() {
        String k = key("absent");
        list.add(k, new Item("a", 1));
        // Only b,2's first copy in the batch is added, and a,1 is skipped; a,2 differs in size, so
        // it counts as a new value.
        list.addIfAbsent(k, List.of(new Item("a", 1), new Item("b", 2), new Item("b", 2), new Item("a", 2)));
        assertEquals(List.of(new Item("a", 1), new Item("b", 2), new Item("a", 2)), list.members(k, Item.class));
        assertTrue(list.contains(k, new Item("b", 2)));
    }

    @Test
    void revWindowsCountFromTheNewest() {
        String k = key("rev");
        list.add(k, List.of(1, 2, 3, 4, 5));
        // revGet counts from the last element: offset 1 is 4, then 3, while get from index 1 gives
        // 2, 3.
        assertEquals(List.of(4, 3), list.revGet(k, 1, 2, Integer.class));
        assertEquals(List.of(2, 3), list.get(k, 1, 2, Integer.class));
        assertEquals(2, list.revDelete(k, 0, 2));
        assertEquals(List.of(1, 2, 3), list.members(k, Integer.class));
    }

    @Test
    void popRemovesWhatItReturnsAndPositionsCloseUp() {
        String k = key("pop");
        list.add(k, List.of("a", "b", "c", "d"));
        assertEquals(List.of("b", "c"), list.pop(k, 1, 2, String.class));
        assertEquals(List.of("a", "d"), list.members(k, String.class));
        // With b and c popped, d moves from index 3 to 1.
        assertEquals(1, list.firstIndexOf(k, "d"));
        // Index 5 is past the end, so pop returns null.
        assertNull(list.pop(k, 5, String.class));
    }

    @Test
    void expiredListReadsAsEmpty() throws InterruptedException {
        String k = key("expired");
        RenaiList<String> handle = TestDb.client().list(k, String.class, 2);
        handle.add(List.of("a", "b"));
        // 2100 ms passes the 2 s expiry given to the handle.
        Thread.sleep(2100);
        assertFalse(handle.exists());
        assertEquals(List.of(), handle.members());
        assertNull(handle.get(0));
        assertEquals(0, handle.size());
        // Adding to an expired key starts a fresh list holding only c.
        handle.add("c");
        assertEquals(List.of("c"), handle.members());
    }
}

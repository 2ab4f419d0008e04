/*
 * Tests the id generator: plain ids that increase, prefixed ids made of a time pattern and a
 * zero-padded counter, random steps, continuity across cached blocks, and two clients drawing on
 * one sequence at once. Each prefix carries a UUID, so every sequence starts from 1.
 */
package com.elrira.renai.core.id;

import com.elrira.renai.TestDb;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.enums.TimePattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdTest {

    private final IdOperator id = TestDb.client().id();

    private static String prefix(String name) {
        return "id-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void generatesIdsAndCodesForEveryTimePattern() {
        long first = id.generate();
        assertTrue(id.generate() > first);

        String prefix = prefix("main");
        RenaiIdSpec spec = new RenaiIdSpec(prefix, TimePattern.Y, 4);
        String year = TimePattern.Y.format();
        // With pattern Y and width 4, the first id is the formatted year followed by 0001;
        // generateCode puts the prefix in front, and the counter has moved on to 0002.
        assertEquals(Long.parseLong(year + "0001"), id.generate(spec));
        assertEquals(prefix + year + "0002", id.generateCode(spec));
        // With random on and step 10, only increasing order is checked, not the size of each gap.
        spec.setRandom(true);
        spec.setStep(10);
        long last = id.generate(spec);
        for (int i = 0; i < 20; i++) {
            long next = id.generate(spec);
            assertTrue(next > last);
            last = next;
        }
        // delete(prefix) removes this prefix's sequence and returns 1.
        assertEquals(1, id.delete(prefix));

        String patterns = prefix("patterns");
        for (TimePattern pattern : TimePattern.values()) {
            // The time text is read before and after generating, so a pattern that ticks over in
            // between still passes; width 3 puts the counter in the last three digits, so % 1000
            // is 1 and / 1000 is the time part.
            long before = Long.parseLong(pattern.format());
            long generated = id.generate(new RenaiIdSpec(patterns, pattern, 3));
            long after = Long.parseLong(pattern.format());
            assertEquals(1, generated % 1000);
            assertTrue(generated / 1000 >= before && generated / 1000 <= after, pattern + " gave " + generated);
        }
    }

    @Test
    void nextBlockContinuesAboveTheCachedOne() {
        RenaiIdSpec spec = new RenaiIdSpec(prefix("block"), TimePattern.YY, 5);
        String year = TimePattern.YY.format();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 101; i++) {
            ids.add(id.generate(spec));
        }
        // The 100th and 101st ids, at indexes 99 and 100, must be consecutive, so moving to the
        // next block neither skips nor repeats a number.
        assertEquals(Long.parseLong(year + "00100"), ids.get(99));
        assertEquals(Long.parseLong(year + "00101"), ids.get(100));
    }

    @Test
    void twoClientsGeneratingAtOnceGiveNoDuplicate() {
        // A second client, built on its own, competes with the shared one on the same prefix; 500
        // ids each must give 1000 distinct values.
        DefaultRenaiClient other = new DefaultRenaiClient(TestDb.dataSource());
        RenaiIdSpec spec = new RenaiIdSpec(prefix("race"), TimePattern.YY, 5);
        CompletableFuture<List<Long>> mine = CompletableFuture.supplyAsync(() -> generate(id, spec));
        CompletableFuture<List<Long>> theirs = CompletableFuture.supplyAsync(() -> generate(other.id(), spec));
        Set<Long> all = new HashSet<>(mine.join());
        all.addAll(theirs.join());
        assertEquals(1000, all.size());
        other.shutdown();
    }

    private static List<Long> generate(IdOperator operator, RenaiIdSpec spec) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            ids.add(operator.generate(spec));
        }
        return ids;
    }
}

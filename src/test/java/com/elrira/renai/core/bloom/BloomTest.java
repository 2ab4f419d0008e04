/*
 * Checks the bloom operator on the shared test client. A value put into a module reports as
 * possibly present. Values never put, and other modules, mostly report absent. Deleting a module
 * clears it. Each module name carries a random UUID, so rows from earlier runs never meet a test.
 */
package com.elrira.renai.core.bloom;

import com.elrira.renai.TestDb;

import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BloomTest {

    record User(String name) {
    }

    private final BloomOperator bloom = TestDb.client().bloom();

    private static String module(String name) {
        return "bloom-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void putValuesMightBeContainedUntilDeleted() {
        String module = module("main");
        assertTrue(bloom.put(module, new User("ann")));
        assertTrue(bloom.put(module, "plain"));
        assertTrue(bloom.mightContain(module, new User("ann")));
        assertTrue(bloom.mightContain(module, "plain"));
        // bob was never put; this relies on a false positive being very unlikely with only two
        // values in the module.
        assertFalse(bloom.mightContain(module, new User("bob")));
        // A module that was never written reports nothing, even for a value put elsewhere.
        assertFalse(bloom.mightContain(module("other"), "plain"));
        assertTrue(bloom.delete(module));
        assertFalse(bloom.mightContain(module, "plain"));
    }

    @Test
    void everyPutValueIsReportedAndFewOthersAre() {
        String module = module("rate");
        IntStream.range(0, 200).forEach(i -> bloom.put(module, "member-" + i));
        assertTrue(IntStream.range(0, 200).allMatch(i -> bloom.mightContain(module, "member-" + i)));
        long falsePositives = IntStream.range(0, 300).filter(i -> bloom.mightContain(module, "stranger-" + i)).count();
        // The bound allows a 5% false-positive rate; a filter the size of GuavaBloomFilter (5
        // hashes over 2048 bits) holding 200 values gives about (1 - e^(-1000/2048))^5, near 0.9%,
        // or roughly 3 of 300.
        assertTrue(falsePositives <= 15, falsePositives + " of 300 reported");
    }
}

/*
 * Exercises the file store through the shared client's fs operator. It covers saving, reading back
 * by id and by module, and deleting by id and by module. It also covers content spanning more than
 * one chunk, a chunk insert that fails partway, and empty content. Module names carry a random
 * UUID so tests don't see each other's rows.
 */
package com.elrira.renai.core.fs;

import com.elrira.renai.TestDb;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FsTest {

    private final FsOperator fs = TestDb.client().fs();

    private static String module(String name) {
        return "fs-" + name + "-" + UUID.randomUUID();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void savesQueriesAndDeletesFilesByIdAndModule() {
        String module = module("main");
        String other = module("other");
        // save returns the id that query(id) and delete(id) take; the assertions below show it
        // equals the file's businessId.
        long a = fs.save(module, Map.of("name", "a.txt"), bytes("hello"));
        long b = fs.save(module, bytes("world"));
        long c = fs.save(other, bytes("elsewhere"));

        RenaiFile file = fs.query(a);
        assertArrayEquals(bytes("hello"), file.getContent());
        assertEquals(Map.of("name", "a.txt"), file.getMetadata());
        assertEquals(module, file.getModule());
        assertEquals(a, file.getBusinessId());
        assertEquals(Set.of("hello", "world"),
                Set.copyOf(fs.query(module).stream().map(f -> new String(f.getContent(), StandardCharsets.UTF_8)).toList()));

        assertTrue(fs.delete(a));
        // A second delete of the same id finds nothing and returns false.
        assertFalse(fs.delete(a));
        assertNull(fs.query(a));
        // Only b is left in the module after a's removal, so the count is 1, and the other
        // module's file c survives.
        assertEquals(1, fs.delete(module));
        assertNull(fs.query(b));
        assertEquals(List.of(c), fs.query(other).stream().map(RenaiFile::getBusinessId).toList());
    }

    @Test
    void fileOverOneChunkComesBackByteForByte() {
        // The fixed seed makes the random content the same on every run, so a mismatch can be
        // reproduced.
        byte[] content = new byte[16 * 1024 * 1024 + 7];
        new Random(42).nextBytes(content);
        long id = fs.save(module("large"), content);
        assertArrayEquals(content, fs.query(id).getContent());
        assertTrue(fs.delete(id));
    }

    @Test
    void failedChunkInsertLeavesNoChunkOfTheFile() {
        String module = module("failing");
        JdbcTemplate jdbc = TestDb.client().getJdbcTemplate();
        // The trigger signals an error for the chunk with seq 1 of this test's modules only, so a
        // 16 MiB save fails partway while other tests' inserts pass.
        jdbc.execute("CREATE TRIGGER renai_test_fail_chunk BEFORE INSERT ON renai_file_system FOR EACH ROW"
                + " IF NEW.module LIKE 'fs-failing-%' AND NEW.seq = 1 THEN SIGNAL SQLSTATE '45000'; END IF");
        try {
            assertThrows(RuntimeException.class, () -> fs.save(module, new byte[16 * 1024 * 1024]));
        } finally {
            jdbc.execute("DROP TRIGGER renai_test_fail_chunk");
        }
        // An empty result shows that no chunk of the failed file remains.
        assertTrue(fs.query(module).isEmpty());
    }

    @Test
    void emptyContentGivesAnIdThatQueriesAsNull() {
        // Zero bytes still yield a positive id, but query(id) returns null for it, as it does for
        // a deleted file.
        long id = fs.save(module("empty"), new byte[0]);
        assertTrue(id > 0);
        assertNull(fs.query(id));
    }
}

/*
 * Tests a full-text index that stores records under business ids inside a module. Typed records
 * are saved serialized, and raw text is saved as RenaiText. Searches cover natural matching,
 * boolean must and must-not terms, prefixes, query expansion and raw boolean-mode scripts, with
 * paging by offset and limit. Each test uses its own module name.
 */
package com.elrira.renai.core.search;

import com.elrira.renai.TestDb;
import com.elrira.renai.enums.SearchType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchTest {

    record Doc(String title, String body) {
    }

    private static RenaiSearch<Doc> search(String name) {
        return TestDb.client().search("search-" + name + "-" + UUID.randomUUID(), Doc.class);
    }

    private static Set<String> set(List<String> ids) {
        return Set.copyOf(ids);
    }

    @Test
    void searchSavesFindsInEveryModeAndDeletes() {
        RenaiSearch<Doc> search = search("main");
        search.save("1", new Doc("java programming", "spring jdbc templates"));
        search.save(Map.of("2", new Doc("python scripting", "django templates"), "3", new Doc("rust systems", "cargo crates")));
        // RenaiText saves raw text under the handle's module instead of a serialized record.
        search.save(new RenaiText(search.module, "4", "notes about kotlin coroutines"));
        search.save(List.of(new RenaiText(search.module, "5", "golang goroutines beside kotlin")));

        // match returns the stored records, and a set is used because ranking order is not part of
        // the check.
        assertEquals(Set.of(new Doc("java programming", "spring jdbc templates"), new Doc("python scripting", "django templates")),
                Set.copyOf(search.match("templates")));
        // A list of words matches any of them: java finds 1 and rust finds 3.
        assertEquals(Set.of("1", "3"), set(search.matchId(List.of("java", "rust"))));
        // Two records contain "templates". Offset 1 skips the first, which leaves one result.
        assertEquals(1, search.matchText("templates", 1, 5).size());
        // Records 1 and 2 contain "templates", and the must-not term removes 2.
        assertEquals(List.of("1"), search.bool().must("templates").mustNot("python").execId());
        assertEquals(List.of("1"), search.bool().startWith("prog").execId());
        // Records 4 and 5 both contain kotlin. lower pushes 5, which contains golang, below 4.
        assertEquals(List.of("4", "5"), search.bool().match("kotlin").lower("golang").execText().stream().map(RenaiText::getBusinessId).toList());
        assertTrue(search.expansionId("kotlin").contains("4"));
        assertEquals(List.of(new Doc("rust systems", "cargo crates")), search.script("'+rust -java' IN BOOLEAN MODE"));
        // With false as the flag, the operator search returns only ids, and the content stays
        // null, as the replace test shows.
        assertEquals(List.of("2"), TestDb.client().search().search(search.module, SearchType.natural, "django", false, 0, 10)
                .stream().map(RenaiText::getBusinessId).toList());

        // A second delete of the same id returns false because the id is already gone.
        assertTrue(search.delete("5"));
        assertFalse(search.delete("5"));
        // Only ids 3 and 4 still exist, so the count is 2.
        assertEquals(2, search.delete(List.of("3", "4", "9")));
        // drop removes the whole module, so later searches find nothing.
        search.drop();
        assertEquals(List.of(), search.matchId("templates"));
    }

    @Test
    void boolOperatorsAndPaging() {
        RenaiSearch<Doc> search = search("bool");
        search.save(Map.of("1", new Doc("database replication", "mariadb"), "2", new Doc("database backups", "postgres"),
                "3", new Doc("replication lag", "mariadb")));
        // Records 1 and 2 contain "database", and excluding "replication" leaves only 2.
        assertEquals(List.of("2"), search.bool().must("database").mustNot("replication").execId());
        assertEquals(Set.of("1", "3"), set(search.bool().startWith("replic").execId()));
        assertEquals(List.of(), search.matchId("nonexistentword"));
        // "database" matches two records, and offset 1 leaves one.
        assertEquals(1, search.bool().match("database").execId(1, 5).size());
        assertEquals(2, search.scriptId("'mariadb' IN BOOLEAN MODE", 0, 5).size());
    }

    @Test
    void idsWithoutContentAndSaveReplaces() {
        RenaiSearch<Doc> search = search("replace");
        search.save("1", new Doc("first version", "draft"));
        // Saving an existing id replaces its text, so the old word "draft" no longer matches.
        search.save("1", new Doc("second version", "final"));
        assertEquals(List.of(), search.matchId("draft"));
        assertEquals(List.of(new Doc("second version", "final")), search.match("final"));
        List<RenaiText> texts = search.expansionText("version");
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).getContent().contains("second"));
        RenaiText idOnly = TestDb.client().search().search(search.module, SearchType.natural, "final", false, 0, 5).get(0);
        assertEquals("1", idOnly.getBusinessId());
        assertNull(idOnly.getContent());
    }

    @Test
    void wordWithASingleQuoteSearchesWithoutError() {
        RenaiSearch<Doc> search = search("quote");
        // The apostrophe inside the word goes through both the plain match and the boolean query
        // without an error.
        search.save("1", new Doc("meeting with O'Neil", "today"));
        assertEquals(List.of("1"), search.matchId("O'Neil"));
        assertEquals(List.of("1"), search.bool().must("O'Neil").execId());
    }
}

/*
 * Typed front end bound to one module and one result class, delegating all storage and search work
 * to the client's SearchOperator. Saves wrap values into RenaiText under this module, deletes and
 * drop act on this module only. Each search kind comes in three forms: Text returns raw RenaiText
 * hits, the plain form parses each hit's content into T with RenaiUtil.parse, and Id requests hits
 * without content and returns only business ids. Forms without start and count return the first
 * 100 hits.
 */
package com.elrira.renai.core.search;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.enums.SearchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Renai search
 */
public class RenaiSearch<T> {

    /**
     * Fetched once from the client; public, so RenaiBoolSearch reads it directly.
     */
    public final SearchOperator searchOperator;

    public final String module;

    public final Class<T> clazz;

    /**
     * No checks on module or clazz here; a blank module is only caught by the operator's asserts.
     */
    public RenaiSearch(RenaiClient renaiClient, String module, Class<T> clazz) {
        this.searchOperator = renaiClient.search();
        this.module = module;
        this.clazz = clazz;
    }

    /**
     * The text keeps whatever module it carries and is not forced into this search's module.
     */
    public void save(RenaiText text) {
        searchOperator.save(text);
    }

    public void save(Collection<RenaiText> texts) {
        searchOperator.save(texts);
    }

    /**
     * The raw value is stored as the text's content under this module and the given id.
     */
    public void save(String businessId, T value) {
        searchOperator.save(new RenaiText(module, businessId, value));
    }

    /**
     * Map keys become business ids. An empty map gives an empty list, which the operator's
     * assertion rejects; with assertions off, reading its first element throws
     * IndexOutOfBoundsException.
     */
    public void save(Map<String, T> values) {
        List<RenaiText> texts = new ArrayList<>();
        values.forEach((k, v) -> texts.add(new RenaiText(module, k, v)));
        searchOperator.save(texts);
    }

    /**
     * True only when the procedure reports at least one deleted row.
     */
    public boolean delete(String businessId) {
        return searchOperator.delete(module, businessId);
    }

    public int delete(Collection<String> businessIds) {
        return searchOperator.delete(module, businessIds);
    }

    /**
     * Removes every text of this module through the drop procedure.
     */
    public void drop() {
        searchOperator.drop(module);
    }

    /**
     * natural search
     */
    public List<RenaiText> matchText(String word) {
        // Natural search with content; hits are returned as stored, without parsing.
        return searchOperator.search(module, SearchType.natural, word, Boolean.TRUE, 0, 100);
    }

    public List<RenaiText> matchText(List<String> words) {
        return searchOperator.search(module, SearchType.natural, words, Boolean.TRUE, 0, 100);
    }

    public List<RenaiText> matchText(String word, int start, int count) {
        return searchOperator.search(module, SearchType.natural, word, Boolean.TRUE, start, count);
    }

    public List<RenaiText> matchText(List<String> words, int start, int count) {
        return searchOperator.search(module, SearchType.natural, words, Boolean.TRUE, start, count);
    }

    /**
     * Each hit's content is parsed into the bound class.
     */
    public List<T> match(String word) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, word, Boolean.TRUE, 0, 100);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<T> match(List<String> words) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, words, Boolean.TRUE, 0, 100);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<T> match(String word, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, word, Boolean.TRUE, start, count);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<T> match(List<String> words, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, words, Boolean.TRUE, start, count);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    /**
     * Content is not requested, so only the business id of each hit is available.
     */
    public List<String> matchId(String word) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, word, Boolean.FALSE, 0, 100);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> matchId(List<String> words) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, words, Boolean.FALSE, 0, 100);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> matchId(String word, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, word, Boolean.FALSE, start, count);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> matchId(List<String> words, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.natural, words, Boolean.FALSE, start, count);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    /**
     * bool search
     */
    public RenaiBoolSearch<T> bool() {
        // Each call starts a fresh builder with an empty op list that shares this instance's
        // operator, module and class.
        return new RenaiBoolSearch<>(this);
    }

    /**
     * expansion search
     */
    public List<RenaiText> expansionText(String word) {
        // Expansion search only takes a single word, unlike the natural match forms.
        return searchOperator.search(module, SearchType.expansion, word, Boolean.TRUE, 0, 100);
    }

    public List<RenaiText> expansionText(String word, int start, int count) {
        return searchOperator.search(module, SearchType.expansion, word, Boolean.TRUE, start, count);
    }

    public List<T> expansion(String word) {
        List<RenaiText> result = searchOperator.search(module, SearchType.expansion, word, Boolean.TRUE, 0, 100);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<T> expansion(String word, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.expansion, word, Boolean.TRUE, start, count);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<String> expansionId(String word) {
        List<RenaiText> result = searchOperator.search(module, SearchType.expansion, word, Boolean.FALSE, 0, 100);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> expansionId(String word, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, SearchType.expansion, word, Boolean.FALSE, start, count);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }


    /**
     * script search
     */
    public List<RenaiText> scriptText(String script) {
        // The script goes to the procedure as written, so the caller must quote and escape terms
        // and add the mode.
        return searchOperator.search(module, script, Boolean.TRUE, 0, 100);
    }

    public List<RenaiText> scriptText(String script, int start, int count) {
        return searchOperator.search(module, script, Boolean.TRUE, start, count);
    }

    public List<T> script(String script) {
        List<RenaiText> result = searchOperator.search(module, script, Boolean.TRUE, 0, 100);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    public List<T> script(String script, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, script, Boolean.TRUE, start, count);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), clazz)).toList();
    }

    /**
     * Same as script but without content, returning only business ids.
     */
    public List<String> scriptId(String script) {
        List<RenaiText> result = searchOperator.search(module, script, Boolean.FALSE, 0, 100);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> scriptId(String script, int start, int count) {
        List<RenaiText> result = searchOperator.search(module, script, Boolean.FALSE, start, count);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

}

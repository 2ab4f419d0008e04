/*
 * Collects boolean search ops for one RenaiSearch and runs them through that search's operator,
 * module and result class. Each match, must, mustNot, startWith or lower call appends one
 * SearchOps of the matching type and returns this for chaining. The list is never cleared, so
 * calling an exec method again reruns the same query, and later additions widen it. The exec
 * methods differ only in whether content is requested and whether hits come back parsed into T, as
 * raw RenaiText, or as business ids.
 */
package com.elrira.renai.core.search;

import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.enums.SearchType;

import java.util.ArrayList;
import java.util.List;

/**
 * bool search
 *
 */
public class RenaiBoolSearch<T> {

    /**
     * Source of the operator, module and class used by every exec method.
     */
    private final RenaiSearch<T> renaiSearch;

    /**
     * Ops are kept in call order, and the script lists their terms in that order.
     */
    private final List<SearchOps> ops;

    public RenaiBoolSearch(RenaiSearch<T> renaiSearch) {
        this.renaiSearch = renaiSearch;
        this.ops = new ArrayList<>();
    }

    /**
     * List.of throws a NullPointerException for a null word.
     */
    public RenaiBoolSearch<T> match(String word) {
        ops.add(new SearchOps(SearchType.bool_match, List.of(word)));
        return this;
    }

    public RenaiBoolSearch<T> match(List<String> words) {
        ops.add(new SearchOps(SearchType.bool_match, words));
        return this;
    }

    public RenaiBoolSearch<T> must(String word) {
        ops.add(new SearchOps(SearchType.bool_must, List.of(word)));
        return this;
    }

    public RenaiBoolSearch<T> must(List<String> words) {
        ops.add(new SearchOps(SearchType.bool_must, words));
        return this;
    }

    public RenaiBoolSearch<T> mustNot(String word) {
        ops.add(new SearchOps(SearchType.bool_mustNot, List.of(word)));
        return this;
    }

    public RenaiBoolSearch<T> mustNot(List<String> words) {
        ops.add(new SearchOps(SearchType.bool_mustNot, words));
        return this;
    }

    /**
     * Words of this type end up unquoted in the script with the type's symbol after them.
     */
    public RenaiBoolSearch<T> startWith(String word) {
        ops.add(new SearchOps(SearchType.bool_startWith, List.of(word)));
        return this;
    }

    public RenaiBoolSearch<T> startWith(List<String> words) {
        ops.add(new SearchOps(SearchType.bool_startWith, words));
        return this;
    }

    /**
     * Each call adds a separate op, so words of one type can appear in more than one op.
     */
    public RenaiBoolSearch<T> lower(String word) {
        ops.add(new SearchOps(SearchType.bool_lower, List.of(word)));
        return this;
    }

    public RenaiBoolSearch<T> lower(List<String> words) {
        ops.add(new SearchOps(SearchType.bool_lower, words));
        return this;
    }

    /**
     * Without paging arguments, only the first 100 hits are returned, starting at 0; each hit's
     * content is parsed into the bound class.
     */
    public List<T> exec() {
        // If no op was added, the operator's assertion rejects the empty list when assertions are
        // enabled.
        List<RenaiText> result = renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.TRUE, 0, 100);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), renaiSearch.clazz)).toList();
    }

    public List<T> exec(int start, int count) {
        List<RenaiText> result = renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.TRUE, start, count);
        return result.stream().map(r -> RenaiUtil.parse(r.getContent(), renaiSearch.clazz)).toList();
    }

    /**
     * Returns hits as stored, with module, id and content, and without parsing.
     */
    public List<RenaiText> execText() {
        return renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.TRUE, 0, 100);
    }

    public List<RenaiText> execText(int start, int count) {
        return renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.TRUE, start, count);
    }

    /**
     * Passing FALSE makes the procedure return hits without content, so only the business ids are
     * read.
     */
    public List<String> execId() {
        List<RenaiText> result = renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.FALSE, 0, 100);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

    public List<String> execId(int start, int count) {
        List<RenaiText> result = renaiSearch.searchOperator.search(renaiSearch.module, ops, Boolean.FALSE, start, count);
        return result.stream().map(RenaiText::getBusinessId).toList();
    }

}

/*
 * Abstract contract for storing, deleting, dropping and searching texts grouped by module. It
 * offers single and batch forms of save and delete, and four search forms that take one typed
 * word, a typed word list, a list of SearchOps, or a raw script. Every search takes a content flag
 * and a start and count for paging.
 */
package com.elrira.renai.core.search;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.enums.SearchType;

import java.util.Collection;
import java.util.List;

/**
 * search operator
 *
 */
public abstract class SearchOperator {

    /**
     * Held for subclasses; DefaultSearchOperator reads its ProcedureHelper from a client at
     * construction.
     */
    protected final RenaiClient renaiClient;

    /**
     * The client is stored as given, without a null check.
     */
    public SearchOperator(RenaiClient renaiClient) {
        this.renaiClient = renaiClient;
    }

    /**
     * save
     */
    public abstract void save(RenaiText text);

    /**
     * save
     */
    public abstract void save(Collection<RenaiText> texts);

    /**
     * delete
     */
    public abstract boolean delete(String module, String businessId);

    /**
     * delete
     */
    public abstract int delete(String module, Collection<String> businessIds);

    /**
     * drop
     */
    public abstract void drop(String module);

    /**
     * simple search
     */
    public abstract List<RenaiText> search(String module, SearchType type, String word, boolean withContent, int start, int count);

    /**
     * simple search
     */
    public abstract List<RenaiText> search(String module, SearchType type, List<String> words, boolean withContent, int start, int count);

    /**
     * complex search
     */
    public abstract List<RenaiText> search(String module, List<SearchOps> ops, boolean withContent, int start, int count);

    /**
     * script search
     */
    public abstract List<RenaiText> search(String module, String script, boolean withContent, int start, int count);


}

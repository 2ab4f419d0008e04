/*
 * Turns every save, delete, drop and search into one stored-procedure call through the client's
 * ProcedureHelper, passing a map of named parameters. Saves and deletes pack the texts or business
 * ids into one string with RenaiUtil.string. Searches first build a query script from SearchOps,
 * or take a caller's script as given, then read the procedure result back as a RenaiText list. The
 * asserts check input only when the JVM runs with assertions enabled.
 */
package com.elrira.renai.core.search;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;
import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.enums.SearchType;
import com.elrira.renai.procedure.ProcedureHelper;
import com.elrira.renai.procedure.ProcedureResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DefaultSearchOperator extends SearchOperator {

    /**
     * Taken once from the client at construction; every procedure call in this class goes through
     * it.
     */
    private final ProcedureHelper procedureHelper;

    public DefaultSearchOperator(DefaultRenaiClient renaiClient) {
        super(renaiClient);
        this.procedureHelper = renaiClient.getProcedureHelper();
    }

    @Override
    public void save(RenaiText text) {
        // With assertions disabled a null text is not caught here and fails with a
        // NullPointerException at text.getModule() in the next line.
        assert text != null && StringUtils.isNoneBlank(text.getModule(), text.getBusinessId()) && Objects.nonNull(text.getContent());
        commonSave(text.getModule(), List.of(text));
    }


    @Override
    public void save(Collection<RenaiText> texts) {
        assert CollectionUtils.isNotEmpty(texts) && texts.stream().noneMatch(t -> StringUtils.isAnyBlank(t.getModule(), t.getBusinessId()) || Objects.isNull(t.getContent()));
        // The procedure receives only the module of the first text in iteration order for the
        // whole batch; the copy to an ArrayList exists just to index that first element.
        commonSave(new ArrayList<>(texts).get(0).getModule(), texts);
    }

    private void commonSave(String module, Collection<RenaiText> texts) {
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.MODULE, module);
        params.put(Constants.VALUE, RenaiUtil.string(texts));
        this.procedureHelper.call(Constants.TEXT_SAVE, params);
    }

    @Override
    public boolean delete(String module, String businessId) {
        assert StringUtils.isNotBlank(module) && StringUtils.isNotBlank(businessId);
        // True when the procedure reports at least one updated row for the id, false when nothing
        // matched.
        return commonDelete(module, List.of(businessId)) > 0;
    }

    @Override
    public int delete(String module, Collection<String> businessIds) {
        assert StringUtils.isNotBlank(module) && CollectionUtils.isNotEmpty(businessIds);
        return commonDelete(module, businessIds);
    }

    private int commonDelete(String module, Collection<String> businessIds) {
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.MODULE, module);
        params.put(Constants.BUSINESS_ID, RenaiUtil.string(businessIds));
        ProcedureResult result = this.procedureHelper.call(Constants.TEXT_DELETE, params);
        // The updated count from the procedure is returned unchanged, so ids that did not exist
        // are not counted.
        return result.updated();
    }

    @Override
    public void drop(String module) {
        assert StringUtils.isNotBlank(module);
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.MODULE, module);
        // The procedure result is ignored, so the caller cannot tell whether the module held any
        // texts.
        this.procedureHelper.call(Constants.TEXT_DROP, params);
    }

    @Override
    public List<RenaiText> search(String module, SearchType type, String word, boolean withContent, int start, int count) {
        assert StringUtils.isNotBlank(module) && type != null && StringUtils.isNotBlank(word);
        // A single word is wrapped into a one-op list so it goes through the same script builder
        // as the multi-op searches.
        String script = transferToScript(List.of(new SearchOps(type, List.of(word))));
        return commonSearch(module, script, withContent, start, count);
    }

    @Override
    public List<RenaiText> search(String module, SearchType type, List<String> words, boolean withContent, int start, int count) {
        assert StringUtils.isNotBlank(module) && type != null && CollectionUtils.isNotEmpty(words);
        String script = transferToScript(List.of(new SearchOps(type, words)));
        return commonSearch(module, script, withContent, start, count);
    }

    @Override
    public List<RenaiText> search(String module, List<SearchOps> ops, boolean withContent, int start, int count) {
        assert StringUtils.isNotBlank(module) && CollectionUtils.isNotEmpty(ops);
        String script = transferToScript(ops);
        return commonSearch(module, script, withContent, start, count);
    }

    @Override
    public List<RenaiText> search(String module, String script, boolean withContent, int start, int count) {
        // The caller's script reaches the procedure verbatim, with no quoting or escaping applied.
        assert StringUtils.isNotBlank(module) && StringUtils.isNotBlank(script);
        return commonSearch(module, script, withContent, start, count);
    }

    private List<RenaiText> commonSearch(String module, String script, boolean withContent, int start, int count) {
        Map<String, Object> params = params(module);
        params.put(Constants.SCRIPT, script);
        // Flag 1 asks for content with each hit and -1 for business ids only; the Id-style callers
        // pass false.
        params.put(Constants.FLAG, withContent ? 1 : -1);
        params.put(Constants.START, start);
        params.put(Constants.SIZE, count);
        ProcedureResult result = this.procedureHelper.call(Constants.TEXT_SEARCH, params);
        return result.list(RenaiText.class);
    }

    private Map<String, Object> params(String module) {
        Map<String, Object> params = new HashMap<>();
        params.put(Constants.MODULE, module);
        return params;
    }


    /**
     * Builds one single-quoted term list followed by the mode. For example, one op of type T with
     * words a and b gives 'S"a" S"b" ' M, where S is the type's symbol and M its mode. For
     * bool_startWith the word goes unquoted with the symbol after it, as in prog*, since a quoted
     * phrase cannot take a trailing *.
     */
    private String transferToScript(List<SearchOps> ops) {
        // Collects the distinct modes of all ops; the script ends with one mode, so ops whose
        // types map to different modes cannot share one script.
        List<String> modes = ops.stream().map(op -> SearchType.mode(op.getType())).distinct().toList();
        // With assertions off, mixed modes pass through and only the first mode in the list is
        // appended.
        assert modes.size() == 1;
        StringBuilder builder = new StringBuilder();
        builder.append("'");
        for (SearchOps s : ops) {
            String symbol = SearchType.symbol(s.getType());
            for (String word : s.getWords()) {
                // Escaped before any quotes or symbols are added, so the quotes wrapped around the
                // word are never doubled.
                String literal = escapeWord(word);
                if (SearchType.bool_startWith.equals(s.getType())) {
                    builder.append(literal).append(symbol).append(" ");
                } else {
                    builder.append(symbol).append("\"").append(literal).append("\"").append(" ");
                }
            }
        }
        // Closes the term list with a quote and a space, then appends the one shared mode.
        builder.append("' ").append(modes.get(0));
        return builder.toString();
    }

    private static String escapeWord(String word) {
        // Example: it's becomes it''s and a\b becomes a\\b; double quotes inside the word are left
        // as they are.
        return word.replace("\\", "\\\\").replace("'", "''");
    }

}

package com.elrira.renai.core.search;

import com.elrira.renai.enums.SearchType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One search term group: its words all take the type's operator.
 */
@Data
@AllArgsConstructor
public class SearchOps {
    private SearchType type;
    private List<String> words;
}

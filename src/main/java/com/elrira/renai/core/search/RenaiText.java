package com.elrira.renai.core.search;

import com.elrira.renai.common.RenaiUtil;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A searchable text; content holds the JSON text of the saved value.
 */
@Data
@NoArgsConstructor
public class RenaiText {
    private String module;
    private String businessId;
    private String content;

    public RenaiText(String module, String businessId, Object value) {
        this.module = module;
        this.businessId = businessId;
        this.content = RenaiUtil.string(value);
    }
}

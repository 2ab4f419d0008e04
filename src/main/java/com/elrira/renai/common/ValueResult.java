/*
 * Lombok @Data holder for a Long, an Integer and a String value, with generated accessors.
 */
package com.elrira.renai.common;

import lombok.Data;

@Data
public class ValueResult {
    private Long lv;
    private Integer iv;
    private String sv;
}

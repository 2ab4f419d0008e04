package com.elrira.renai.common;

import lombok.Data;

@Data
public class ValueResult {
    private Long lv;
    private Integer iv;
    private String sv;

    public Long getLv() {
        return lv;
    }

    public Integer getIv() {
        return iv;
    }

    public String getSv() {
        return sv;
    }

    public void setLv(Long lv) {
        this.lv = lv;
    }

    public void setIv(Integer iv) {
        this.iv = iv;
    }

    public void setSv(String sv) {
        this.sv = sv;
    }
}

package com.elrira.renai.core.fs;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored file, or one chunk of it; chunks of one file share businessId and are ordered by seq.
 */
@Data
@NoArgsConstructor
public class RenaiFile {
    private long id;
    private String module;
    private long businessId;
    private int seq;
    private Map<String, Object> metadata;
    private byte[] content;
    private Date createTime;

    public RenaiFile(String module, Map<String, Object> metadata, byte[] content) {
        this.module = module;
        this.metadata = metadata;
        this.content = content;
    }

    /**
     * A new file with every field of this one but the content.
     */
    public RenaiFile copy(byte[] content) {
        RenaiFile file = new RenaiFile(module, metadata, content);
        file.setId(id);
        file.setBusinessId(businessId);
        file.setSeq(seq);
        file.setCreateTime(createTime);
        return file;
    }
}

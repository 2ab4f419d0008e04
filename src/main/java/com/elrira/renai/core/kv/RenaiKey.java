package com.elrira.renai.core.kv;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A key row of a KV type; expireTime is null for a key without expiry.
 */
@Data
public class RenaiKey {
    private Long id;
    private String k;
    private LocalDateTime expireTime;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}

package com.elrira.renai.core.kv;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A value row of a KV type: v is the value's JSON text, subK the map sub-key, score the list
 * position or the queue priority.
 */
@Data
public class RenaiValue {
    private Long id;
    private String k;
    private String subK;
    private String v;
    private Long score;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
}

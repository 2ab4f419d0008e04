package com.elrira.renai.core.msg;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A row of renai_msg_produce; msg is the value's JSON text.
 */
@Data
public class RenaiMsg {
    private long id;
    private String topic;
    private int pt;
    private String k;
    private String msg;
    private String g;
    private String producer;
    private LocalDateTime createTime;
}

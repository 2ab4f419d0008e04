/*
 * Holds one registered instance's row: the constructor copies the group, service and port out of
 * an InstanceSpec and takes the id and IP from the caller.
 */
package com.elrira.renai.core.instance;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of renai_instance.
 */
@Data
@NoArgsConstructor
public class RenaiInstance {
    private String instanceId;
    private String g;
    private String service;
    private String ip;
    private int port;
    private String status;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    /**
     * Only the constructor's own fields are set here; status, createTime and updateTime stay null
     * until filled from elsewhere.
     */
    public RenaiInstance(String instanceId, String ip, InstanceSpec instanceSpec) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.g = instanceSpec.getG();
        this.service = instanceSpec.getService();
        this.port = instanceSpec.getPort();
    }
}

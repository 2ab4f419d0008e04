package com.elrira.renai.core.instance;

import com.elrira.renai.common.Constants;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The group, service and port an instance registers with.
 */
@Data
@NoArgsConstructor
public class InstanceSpec {
    private String g = Constants.DEFAULT;
    private String service = Constants.DEFAULT;
    private int port;
}

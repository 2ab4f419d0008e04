/*
 * Holds the MySQL URL, credentials and pool limits that DefaultRenaiClient copies into its Hikari
 * pool. The three-argument constructor keeps the defaults of 10 connections and 600 idle seconds,
 * while the all-arguments constructor requires both.
 */
package com.elrira.renai.core.instance;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RenaiDataSource {
    /**
     * mysql连接地址
     */
    private String dbURL;
    /**
     * mysql连接用户
     */
    private String dbUser;
    /**
     * mysql连接密码
     */
    private String dbPassword;
    /**
     * 连接池最大连接数 默认10
     */
    private int maxConnections = 10;
    /**
     * 连接池最大空闲时间(秒) 默认10分钟
     */
    private int maxIdleSeconds = 600;

    public RenaiDataSource(String dbURL, String dbUser, String dbPassword) {
        this.dbURL = dbURL;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }
}

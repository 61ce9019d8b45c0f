/*
 * Scope of a certificate status query: code 0 asks the server, code 1 searches only local storage.
 */
package com.zentafen.smf.constant;

/**
 * 证书状态查询范围枚举
 */
public enum LocalOnly {
    /**
     * 查询服务端
     **/
    SERVER(0),
    /**
     * 仅查询终端存储
     **/
    LOCAL(1);

    private final int code;

    LocalOnly(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

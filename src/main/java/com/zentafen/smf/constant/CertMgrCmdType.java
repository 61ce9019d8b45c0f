/*
 * Certificate-management commands with codes 0 to 4: authenticate only, enrol, extend, revoke, and
 * unlock the PIN.
 */
package com.zentafen.smf.constant;

/**
 * 快速证书管理命令枚举
 */
public enum CertMgrCmdType {
    /**
     * 仅认证
     **/
    INIT_AUTH(0),
    /**
     * 申请证书
     **/
    ENROLL_CERT(1),
    /**
     * 证书延期
     **/
    DELAY_CERT(2),
    /**
     * 注销证书
     **/
    REVOKE_CERT(3),
    /**
     * 解锁PIN码
     **/
    UNLOCK_CERT(4);

    private final int code;

    CertMgrCmdType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

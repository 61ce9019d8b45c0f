/*
 * Roles in a two-party key agreement: the initiator is code 0 and the responder is code 1.
 */
package com.zentafen.smf.constant;

/**
 * 密钥协商角色枚举
 */
public enum SctRole {
    /**
     * 发起方
     **/
    CLIENT(0),
    /**
     * 响应方
     **/
    SERVER(1);

    private final int code;

    SctRole(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

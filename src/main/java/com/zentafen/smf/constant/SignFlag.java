/*
 * PKCS#7 signing mode: code 0 embeds the original content, and code 1 leaves it out as detached.
 */
package com.zentafen.smf.constant;

/**
 * PKCS#7签名方式枚举
 */
public enum SignFlag {
    /**
     * 带原文签名
     **/
    ATTACHED(0),
    /**
     * 不带原文签名
     **/
    DETACHED(1);

    private final int code;

    SignFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

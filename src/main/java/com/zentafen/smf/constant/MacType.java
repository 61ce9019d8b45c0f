/*
 * HMAC algorithms and their codes: HMAC-SM3 is 1, HMAC-SHA1 is 2, and HMAC-SHA256 is 3.
 */
package com.zentafen.smf.constant;

/**
 * MAC算法枚举
 */
public enum MacType {
    /**
     * HMAC-SM3
     **/
    HMAC_SM3(1),
    /**
     * HMAC-SHA1
     **/
    HMAC_SHA1(2),
    /**
     * HMAC-SHA256
     **/
    HMAC_SHA256(3);

    private final int code;

    MacType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

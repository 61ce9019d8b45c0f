/*
 * Digest algorithms and their codes: SM3 is 1, SHA-1 is 2, SHA-256 is 3, each read through
 * getCode.
 */
package com.zentafen.smf.constant;

/**
 * 摘要算法枚举
 */
public enum DigestType {
    /**
     * SM3
     **/
    SM3(1),
    /**
     * SHA-1
     **/
    SHA1(2),
    /**
     * SHA-256
     **/
    SHA256(3);

    private final int code;

    DigestType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

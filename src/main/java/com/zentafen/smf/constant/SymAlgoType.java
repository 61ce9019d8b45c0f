/*
 * Session-key algorithms with codes and key sizes: SM4 is 1 (16 bytes), AES128 is 2 (16 bytes),
 * AES256 is 3 (32 bytes).
 */
package com.zentafen.smf.constant;

/**
 * 会话密钥算法枚举
 */
public enum SymAlgoType {
    /**
     * SM4会话密钥（16字节）
     **/
    SM4(1),
    /**
     * AES128会话密钥（16字节）
     **/
    AES128(2),
    /**
     * AES256会话密钥（32字节）
     **/
    AES256(3);

    private final int code;

    SymAlgoType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

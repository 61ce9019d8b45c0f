/*
 * Encoding of a returned signature value: raw binary is code 0, and Base64 text is code 1.
 */
package com.zentafen.smf.constant;

/**
 * 签名值格式枚举
 */
public enum SignFormatType {
    /**
     * 原始二进制
     **/
    BINARY(0),
    /**
     * Base64编码
     **/
    BASE64(1);

    private final int code;

    SignFormatType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

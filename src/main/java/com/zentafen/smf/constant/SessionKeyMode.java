/*
 * Output encoding of a session key: Base64 text is code 0, and hexadecimal text is code 1.
 */
package com.zentafen.smf.constant;

/**
 * 会话密钥输出格式枚举
 */
public enum SessionKeyMode {
    /**
     * Base64编码
     **/
    BASE64(0),
    /**
     * 十六进制编码
     **/
    HEX(1);

    private final int code;

    SessionKeyMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

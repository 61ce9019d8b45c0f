/*
 * Cipher direction codes: encrypt is 1 and decrypt is 0, the same values that int-taking overloads
 * accept.
 */
package com.zentafen.smf.constant;

/**
 * 加解密选项枚举
 */
public enum CipherOption {
    /**
     * 加密
     **/
    ENCRYPT(1),
    /**
     * 解密
     **/
    DECRYPT(0);

    private final int code;

    CipherOption(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

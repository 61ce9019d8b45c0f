/*
 * Picks which of a user's two certificates or keys is meant: signing is code 1, encryption is code
 * 2.
 */
package com.zentafen.smf.constant;

/**
 * 证书类型枚举
 */
public enum CertType {
    /**
     * 签名证书
     **/
    SIGN(1),
    /**
     * 加密证书
     **/
    ENC(2);

    private final int code;

    CertType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

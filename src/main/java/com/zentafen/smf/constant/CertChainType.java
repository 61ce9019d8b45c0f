/*
 * Names the form a certificate chain is supplied in; its only value, a PEM file, has code 0.
 */
package com.zentafen.smf.constant;

/**
 * 证书链形式枚举
 */
public enum CertChainType {
    /**
     * PEM格式证书链文件
     **/
    PEM_FILE(0);

    private final int code;

    CertChainType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Tells how a certificate to be checked is encoded: Base64 DER text is code 0, PEM text is code 1.
 */
package com.zentafen.smf.constant;

/**
 * 待校验证书形式枚举
 */
public enum CertChainVerifyCertType {
    /**
     * Base64编码的DER证书
     **/
    B64_DER(0),
    /**
     * PEM格式证书
     **/
    PEM(1);

    private final int code;

    CertChainVerifyCertType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

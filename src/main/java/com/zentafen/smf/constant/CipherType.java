/*
 * Asymmetric ciphertext layouts with codes 0 to 2: DER (raw output for RSA), or SM2 parts joined
 * as C1C3C2 or C1C2C3.
 */
package com.zentafen.smf.constant;

/**
 * 非对称密文格式枚举
 */
public enum CipherType {
    /**
     * DER编码（RSA为原始密文）
     **/
    DER(0),
    /**
     * SM2密文C1C3C2拼接
     **/
    C1C3C2(1),
    /**
     * SM2密文C1C2C3拼接
     **/
    C1C2C3(2);

    private final int code;

    CipherType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Asymmetric key algorithms and their integer codes: RSA is 1 and SM2 is 2.
 */
package com.zentafen.smf.constant;

/**
 * 非对称密钥算法枚举
 */
public enum KeyAlgoType {
    /**
     * RSA
     **/
    RSA(1),
    /**
     * SM2
     **/
    SM2(2);

    private final int code;

    KeyAlgoType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Lists the public key formats, each with a numeric code returned by getCode. ECC and SM2 share
 * code 0x03 in DER form and 0x05 in plain form, so a code alone cannot tell those pairs apart.
 */
package com.zentafen.smf.constant;

/**
 * 公钥类型枚举
 *
 */
public enum PubkeyType {
    /**
     * 证书中公钥
     **/
    PUBKEY_IN_CERT(0x00),
    /**
     * 公钥(拓展)
     **/
    PUBKEY_DER(0x01),
    /**
     * RSA公钥
     **/
    PUBKEY_DER_RSA(0x02),
    /**
     * ECC公钥
     **/
    PUBKEY_DER_ECC(0x03),
    /**
     * SM2公钥
     **/
    PUBKEY_DER_SM2(0x03),
    /**
     * SKF公钥
     **/
    PUBKEY_DER_SKF(0x04),
    /**
     * ECC公钥明文
     **/
    PUBKEY_EXPOSED_ECC(0x05),
    /**
     * SM2公钥明文
     **/
    PUBKEY_EXPOSED_SM2(0x05);

    private final int code;

    PubkeyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

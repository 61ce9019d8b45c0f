/*
 * Selects which item is pulled out of signed data: original content 0, signer certificate 1,
 * signature value 2.
 */
package com.zentafen.smf.constant;

/**
 * 签名数据解析项枚举
 */
public enum SignDataItem {
    /**
     * 签名原文
     **/
    CONTENT(0),
    /**
     * 签名者证书
     **/
    SIGNER_CERT(1),
    /**
     * 签名值
     **/
    SIGNATURE(2);

    private final int code;

    SignDataItem(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

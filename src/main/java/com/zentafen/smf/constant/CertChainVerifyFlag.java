package com.zentafen.smf.constant;

/**
 * <ul>
 * <li>业务描述：证书链验证标识</li>
 * </ul>
 */
public class CertChainVerifyFlag {
    /**
     * 标识验证全部
     */
    public static final int FLAG_VERIFY_ALL = 0;

    /**
     * 标识仅验证颁发者和验证时间
     */
    public static final int FLAG_VERIFY_PARTIAL = 0x00080000;

    /**
     * 标识不验证证书有效期
     */
    public static final int FLAG_VERIFY_NOT_VERIFY_CERT_EXPIRE_DATE = 0x00200000;

}

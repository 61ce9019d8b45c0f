/*
 * Names the symmetric cipher and mode pairs for AES, SM4, DES and 3DES, each with a string form.
 * Text input is turned into a constant through valueOfByDesc, which matches that string form
 * without regard to case.
 */
package com.zentafen.smf.constant;

/**
 * 对称密钥加解密算法类型
 */
public enum SymmetricAlgorithmType {
    // AES 加解密算法类型
    AES128_CBC("AES128_CBC"),
    AES128_ECB("AES128_ECB"),
    AES128_CTR("AES128_CTR"),
    AES128_CFB("AES128_CFB"),
    AES128_OFB("AES128_OFB"),

    AES256_CBC("AES256_CBC"),
    AES256_ECB("AES256_ECB"),
    AES256_CTR("AES256_CTR"),
    AES256_CFB("AES256_CFB"),
    AES256_OFB("AES256_OFB"),

    // SM4 加解密算法类型
    SM4_CBC("SM4_CBC"),
    SM4_ECB("SM4_ECB"),
    SM4_CTR("SM4_CTR"),
    SM4_CFB("SM4_CFB"),
    SM4_OFB("SM4_OFB"),

    // DES 加解密算法类型
    DES_CBC("DES_CBC"),
    DES_ECB("DES_ECB"),
    DES_CFB("DES_CFB"),
    DES_OFB("DES_OFB"),

    // 3DES 加解密算法类型
    THIRD_DES_ECB("3DES_ECB"),
    THIRD_DES_CBC("3DES_CBC"),
    THIRD_DES_OFB("3DES_OFB"),
    THIRD_DES_CFB("3DES_CFB"),

    AES128_GCM("AES128_GCM"),
    AES256_GCM("AES256_GCM"),
    SM4_GCM("SM4_GCM");


    /**
     * The string form is the lookup key for valueOfByDesc. Apart from the four 3DES members, it
     * matches the constant's own name.
     */
    private final String desc;

    SymmetricAlgorithmType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Upper-cases the input and compares it with each constant's string form in declaration order,
     * so "sm4_cbc" resolves to SM4_CBC. Input that matches nothing throws an SmfException built
     * from ERROR_CIPHER_TYPE_PARAM (-30008), with the rejected text in its detail. A null argument
     * fails with a NullPointerException at toUpperCase.
     */
    public static SymmetricAlgorithmType valueOfByDesc(String algType) {
        for (SymmetricAlgorithmType value : values()) {
            if (value.getDesc().equals(algType.toUpperCase())) {
                return value;
            }
        }
        throw ErrorCode.ERROR_CIPHER_TYPE_PARAM.toException("不支持此算法：" + algType);
    }
}

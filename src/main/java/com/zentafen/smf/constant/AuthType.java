/*
 * Maps each authentication method (SMS, two third-party SMS variants, password, third-party
 * password) to the integer codes 1 to 5.
 */
package com.zentafen.smf.constant;

/**
 * 认证类型枚举
 */
public enum AuthType {
    /**
     * 短信认证
     **/
    SM(1),
    /**
     * 第三方短信认证
     **/
    SM_THIRD_1(2),
    /**
     * 第三方短信认证（虚拟用户）
     **/
    SM_THIRD_2(3),
    /**
     * 口令认证
     **/
    PWD(4),
    /**
     * 第三方口令认证
     **/
    PWD_THIRD(5);

    private final int code;

    AuthType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

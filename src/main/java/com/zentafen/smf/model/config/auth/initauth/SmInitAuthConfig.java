/*
 * SM-type initial authentication config built around a phone number fixed at construction; it uses
 * the one-argument parent constructor, so getUserAccount returns null, and the ID card number is
 * optional.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

/**
 * SM方式初始化使用的配置内容
 */
public class SmInitAuthConfig extends InitAuthConfig {
    /**
     * 手机号
     */
    private final String phone;

    private String userCardID;// 用户身份证号，（可选）

    public SmInitAuthConfig(String phone) {
        super(AuthType.SM);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setUserCardID(String cardID) {
        this.userCardID = cardID;
    }

    public String getUserCardID() {
        return userCardID;
    }
}

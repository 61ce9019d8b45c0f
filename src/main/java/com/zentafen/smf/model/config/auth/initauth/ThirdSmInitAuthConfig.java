/*
 * Settings that start third-party SMS authentication: the type is fixed to SM_THIRD_1, and the
 * phone number and ID number are held for the request. ThirdSmDoAuthConfig, which completes the
 * exchange, uses the same type.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmInitAuthConfig extends InitAuthConfig {
    private final String phone;

    private final String idNumber;// 用户身份证号

    public ThirdSmInitAuthConfig(String userAccount, String phone, String idNumber) {
        super(AuthType.SM_THIRD_1, userAccount);
        this.phone = phone;
        this.idNumber = idNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getIdNumber() {
        return idNumber;
    }
}

/*
 * Settings for completing SMS authentication: the constructor fixes the type to AuthType.SM and
 * stores the account together with the smsAuth value.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

public class SmDoAuthConfig extends DoAuthConfig {

    private final String smsAuth;

    public SmDoAuthConfig(String userAccount, String smsAuth) {
        super(AuthType.SM, userAccount);
        this.smsAuth = smsAuth;
    }

    public String getSmsAuth() {
        return smsAuth;
    }
}

/*
 * Settings for completing third-party SMS authentication: the type is fixed to SM_THIRD_1, and the
 * account and authSms value are kept unchanged.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmDoAuthConfig extends DoAuthConfig {

    private final String authSms;

    public ThirdSmDoAuthConfig(String userAccount, String authSms) {
        super(AuthType.SM_THIRD_1, userAccount);
        this.authSms = authSms;
    }

    public String getAuthSms() {
        return authSms;
    }
}

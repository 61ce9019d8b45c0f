/*
 * Completion settings for the virtual-user variant of third-party SMS authentication: the type is
 * fixed to SM_THIRD_2, the same type ThirdSmInitAuthWithVirtualUserConfig uses to start it.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

public class ThirdSmDoAuthWithVirtualUserConfig extends DoAuthConfig {

    private final String authSms;

    public ThirdSmDoAuthWithVirtualUserConfig(String userAccount, String authSms) {
        super(AuthType.SM_THIRD_2, userAccount);
        this.authSms = authSms;
    }

    public String getAuthSms() {
        return authSms;
    }
}

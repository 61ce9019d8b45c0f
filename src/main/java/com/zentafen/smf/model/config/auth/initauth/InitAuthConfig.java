/*
 * Holds the settings shared by initial authentication configs: an authentication type that each
 * subclass constructor fixes, and an optional user account that only the two-argument constructor
 * sets, both read through getters.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.model.config.SmfApiConfig;

public abstract class InitAuthConfig extends SmfApiConfig {
    protected AuthType authType;// 认证类型
    private String userAccount; // 用户帐号，（可选）

    protected InitAuthConfig(AuthType authType) {
        this.authType = authType;
    }

    protected InitAuthConfig(AuthType authType, String userAccount) {
        this.authType = authType;
        this.userAccount = userAccount;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getUserAccount() {
        return userAccount;
    }
}

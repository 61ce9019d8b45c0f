/*
 * Holds password authentication settings. The constructor fixes the type to AuthType.PWD and
 * stores the account, password and auth code once, while the third-party flag stays mutable
 * through setThirdAuth.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;

/**
 * 口令鉴别参数
 */
public class PwdDoAuthConfig extends DoAuthConfig {

    /**
     * Final and set only by the constructor, which accepts null without checking.
     */
    private final String userPwd;
    private final String authCode;

    /**
     * 是否第三方鉴别(默认是非第三方)
     */
    private boolean isThirdAuth = false;

    public PwdDoAuthConfig(String userAccount, String userPwd, String authCode) {
        // The auth type is fixed here, so every instance reports AuthType.PWD from getAuthType.
        super(AuthType.PWD, userAccount);
        this.userPwd = userPwd;
        this.authCode = authCode;
    }

    /**
     * 用户口令
     */
    public String getUserPwd() {
        return userPwd;
    }

    /**
     * 鉴别码
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * 是否第三方鉴别(默认是非第三方)
     */
    public boolean isThirdAuth() {
        return isThirdAuth;
    }

    /**
     * [设置] 是否第三方鉴别(默认是非第三方)
     */
    public void setThirdAuth(boolean thirdAuth) {
        isThirdAuth = thirdAuth;
    }

}

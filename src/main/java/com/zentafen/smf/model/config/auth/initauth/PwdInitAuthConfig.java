/*
 * Password-type initial authentication config: the constructor fixes the type to AuthType.PWD and
 * stores the account, while the login password is supplied afterwards through setUserAuthExt.
 */
package com.zentafen.smf.model.config.auth.initauth;

import com.zentafen.smf.constant.AuthType;

public class PwdInitAuthConfig extends InitAuthConfig {
    private String userAuthExt;

    /**
     * @param userAccount 用户登录帐号
     */
    public PwdInitAuthConfig(String userAccount) {
        super(AuthType.PWD, userAccount);
    }

    public String getUserAuthExt() {
        return userAuthExt;
    }

    /**
     * @param userAuthExt 用户登录密码
     */
    public void setUserAuthExt(String userAuthExt) {
        this.userAuthExt = userAuthExt;
    }
}

/*
 * Abstract base for authentication call settings. It fixes the AuthType at construction and
 * carries an optional user account and a timeout that subclasses inherit.
 */
package com.zentafen.smf.model.config.auth.doauth;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.model.config.SmfApiConfig;

/**
 * API调用参数
 */
public abstract class DoAuthConfig extends SmfApiConfig {

    /**
     * The default of 3000 applies unless setTimeout is called. setTimeout accepts any int,
     * including zero or negative values.
     */
    private int timeout = 3000;

    protected String userAccount;

    protected AuthType authType;

    /**
     * Leaves userAccount null, so getUserAccount returns null for configs built this way.
     */
    protected DoAuthConfig(AuthType authType) {
        this.authType = authType;
    }

    protected DoAuthConfig(AuthType authType, String userAccount) {
        this.authType = authType;
        this.userAccount = userAccount;
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * 超时时间,默认为3000
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * [设置] 超时时间,默认为3000
     *
     * @param timeout 超时时间
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUserAccount() {
        return userAccount;
    }
}

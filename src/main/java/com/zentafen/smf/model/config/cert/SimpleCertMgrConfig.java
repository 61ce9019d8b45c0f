/*
 * Simple-mode certificate enrolment config that carries a login account and password, fixed once
 * constructed because neither has a setter, plus an optional third-party authentication flag, off
 * by default, and its extension string.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;

/**
 * 证书申请简单模式下的配置数据
 */
public class SimpleCertMgrConfig extends CertMgrConfig {
    /**
     * 简单申请模式
     * 用户名
     */
    private String userAccount;
    /**
     * 简单申请模式
     * 用户密码
     */
    private String userPwd;

    private boolean thirdAuth = false;// 第三方认证
    private String authExt;// 第三方认证扩展

    /**
     * 使用简单模式申请证书
     *
     * @param pin         证书申请PIN码
     * @param userAccount 用户登录帐号
     * @param userPwd     用户登录密码
     */
    public SimpleCertMgrConfig(String pin, String userAccount, String userPwd) {
        super(pin, CertMgrType.CERT_MGR_SIMPLE);
        this.userAccount = userAccount;
        this.userPwd = userPwd;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public boolean isThirdAuth() {
        return thirdAuth;
    }

    public void setThirdAuth(boolean thirdAuth) {
        this.thirdAuth = thirdAuth;
    }

    public void setAuthExt(String authExt) {
        this.authExt = authExt;
    }

    /**
     * Returns the value stored by setAuthExt; the getter and setter names differ, so both must be
     * found when renaming the field.
     */
    public String getUserAuthExt() {
        return authExt;
    }
}

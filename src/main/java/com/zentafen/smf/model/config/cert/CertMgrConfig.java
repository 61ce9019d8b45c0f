/*
 * Carries the parameters of a certificate management call: the operation type, the PIN, one
 * certificate id or several, an alias, a certificate directory and a devDfk value. The operation
 * defaults to enrolment unless the CertOption constructor or setCertOption changes it. The
 * offline, online and simple subclasses all go through the PIN constructor and then add their own
 * fields.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.model.config.SmfApiConfig;

/**
 * 证书管理模块使用的配置数据
 */
public class CertMgrConfig extends SmfApiConfig {
    private CertOption certOption = CertOption.CERTMGR_CERT_ENROLL;// 证书操作类型
    private String pin;// 证书操作使用的PIN码
    private String certId;

    private String[] certIds;//对多数据进行操作时用到的属性
    private String certAlias;// 证书别名

    private String certDir;

    private String devDfk;

    public String getCertDir() {
        return certDir;
    }

    public void setCertDir(String certDir) {
        this.certDir = certDir;
    }

    public String getDevDfk() {
        return devDfk;
    }

    public void setDevDfk(String devDfk) {
        this.devDfk = devDfk;
    }

    public CertMgrConfig(CertOption certOption) {
        this.certOption = certOption;
    }

    /**
     * Stores only the PIN; certOption keeps its initializer value CERTMGR_CERT_ENROLL, which every
     * mode subclass inherits unless setCertOption is called.
     */
    public CertMgrConfig(String pin, CertMgrType certMgrType) {
        this.pin = pin;
    }

    public CertOption getCertOption() {
        return certOption;
    }

    public void setCertOption(CertOption certOption) {
        this.certOption = certOption;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String[] getCertIds() {
        return certIds;
    }

    /**
     * Unlike the other setters this one returns this for chaining; the array is kept by reference,
     * so later changes by the caller show through getCertIds.
     */
    public CertMgrConfig setCertIds(String[] certIds) {
        this.certIds = certIds;
        return this;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }
}

/*
 * Offline-mode certificate enrolment config that adds the requested certificate DN, given at
 * construction and changeable later, and an admin PIN that only its setter fills, on top of the
 * parent's PIN.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;

/**
 * 证书申请离线模式下的配置数据
 */
public class OfflineCertMgrConfig extends CertMgrConfig {
    private String certDn;// 申请证书的DN
    private String adminPin;

    /**
     * 使用离线模式申请证书
     *
     * @param pin    证书申请PIN码
     * @param certDn 申请证书的DN
     */
    public OfflineCertMgrConfig(String pin, String certDn) {
        super(pin, CertMgrType.CERT_MGR_OFFLINE);
        this.certDn = certDn;
    }

    public String getCertDn() {
        return certDn;
    }

    public void setCertDn(String certDn) {
        this.certDn = certDn;
    }

    public String getAdminPin() {
        return adminPin;
    }

    public void setAdminPin(String adminPin) {
        this.adminPin = adminPin;
    }
}

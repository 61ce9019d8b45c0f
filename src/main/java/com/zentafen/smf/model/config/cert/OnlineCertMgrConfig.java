/*
 * Online-mode certificate enrolment config that adds no fields and only passes its PIN to the
 * parent constructor.
 */
package com.zentafen.smf.model.config.cert;

import com.zentafen.smf.constant.CertMgrType;

/**
 * 证书申请在线模式下的配置数据
 */
public class OnlineCertMgrConfig extends CertMgrConfig {

    /**
     * 使用在线模式申请证书
     *
     * @param pin 证书申请PIN码
     */
    public OnlineCertMgrConfig(String pin) {
        super(pin, CertMgrType.CERT_MGR_ONLINE);
    }
}

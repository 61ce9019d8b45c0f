package com.zentafen.smf.constant;

/**
 * 证书管理类型枚举
 */
public enum CertMgrType {
    /**
     * 在线模式
     **/
    CERT_MGR_ONLINE,
    /**
     * 简单模式（口令认证）
     **/
    CERT_MGR_SIMPLE,
    /**
     * 离线模式
     **/
    CERT_MGR_OFFLINE
}

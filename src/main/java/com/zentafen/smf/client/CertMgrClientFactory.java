/*
 * Hands out CertMgrClient objects, either newly built from a CertMgrType or looked up by tid in
 * CertMgrClient's static CERT_MGR_CLIENT_MAP.
 */
package com.zentafen.smf.client;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.CertMgrType;

/**
 * <ul>
 * <li>业务描述：证书管理客户端工厂类</li>
 * </ul>
 * 
 */
public class CertMgrClientFactory {

    /**
     * 功能描述：获取CertMgrClient客户端<br>
     * 所需参数：CertMgrType的枚举类型<br>
     * 返回类型：CertMgrClient的客户端对象<br>
     * 异常类型：<br>
     */
    public static CertMgrClient getInstance(CertMgrType certMgrType) {
        // Each call builds a new client, and this method does not cache it.
        return new CertMgrClient(certMgrType);
    }


    /**
     * 功能描述：根据tid获取已实例化的CertMgrClient客户端<br>
     * 所需参数：String tid（客户端的标志id）<br>
     * 返回类型：CertMgrClient（证书管理客户端）。<br>
     * 异常类型：RuntimeException（不存在对应的客户端时）<br>
     */
    public static CertMgrClient getInstance(String tid) {
        CertMgrClient client = CertMgrClient.CERT_MGR_CLIENT_MAP.get(tid);
        // An unknown tid throws a RuntimeException instead of returning null.
        if (client == null) {
            throw new RuntimeException("不存在此用户对应的证书管理客户端，请先实例化客户端");
        }
        return client;
    }

}
